/*
 * Delivers configured display text to command senders, using one TextCodec for parsing and one
 * BukkitAudiences instance created at construction for player delivery. Players receive the parsed
 * Adventure component, while any other sender receives the same text flattened to a section-coded
 * legacy string. The two send overloads differ only in whether placeholders are substituted first,
 * and close releases the audiences.
 */
package io.garvitor.betterenderchest.text;

import io.garvitor.betterenderchest.libs.kyori.adventure.platform.bukkit.BukkitAudiences;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends display text to command senders: players get Adventure components,
 * other senders get legacy strings.
 */
public final class TextBridge {

    private final JavaPlugin plugin;
    private final TextCodec codec;
    private final BukkitAudiences audiences;
    /**
     * Guards close so the audiences are released at most once, even when close is called
     * repeatedly or from several threads at the same time.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public TextBridge(JavaPlugin plugin, TextCodec codec) {
        this.plugin = plugin;
        this.codec = codec;
        this.audiences = BukkitAudiences.create(plugin);
    }

    public void send(CommandSender sender, String source) {
        if (sender instanceof Player) {
            audiences.player((Player) sender).sendMessage(codec.parse(source));
        } else {
            sender.sendMessage(codec.toLegacy(source));
        }
    }

    public void send(CommandSender sender, String source, Map<String, String> placeholders) {
        if (sender instanceof Player) {
            audiences.player((Player) sender).sendMessage(codec.parse(source, placeholders));
        } else {
            sender.sendMessage(codec.toLegacy(source, placeholders));
        }
    }

    public TextCodec codec() {
        return codec;
    }

    public void close() {
        if (closed.compareAndSet(false, true)) {
            audiences.close();
        }
    }
}
