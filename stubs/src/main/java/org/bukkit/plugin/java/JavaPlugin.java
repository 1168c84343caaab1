// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.PluginClassLoader;

/** A plugin's main class; it must be created by the stand-in's plugin class loader. */
public abstract class JavaPlugin implements Plugin {
    /**
     * Every plugin detail comes from this loader; unlike Bukkit's JavaPlugin there is no
     * saveResource, getResource or onLoad.
     */
    private final PluginClassLoader loader;
    private FileConfiguration config;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader pluginLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        loader = pluginLoader;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return loader.description().getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return loader.description();
    }

    @Override
    public final Server getServer() {
        return loader.server();
    }

    @Override
    public final Logger getLogger() {
        return loader.logger();
    }

    @Override
    public final File getDataFolder() {
        return loader.dataFolder();
    }

    /** Null when plugin.yml lacks the command. */
    public PluginCommand getCommand(String name) {
        return loader.server().command(name, this);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        URL bundled = loader.findResource("config.yml");
        if (bundled != null) {
            YamlConfiguration defaults = new YamlConfiguration();
            try (InputStream in = bundled.openStream()) {
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                config.setDefaults(defaults);
            } catch (IOException | InvalidConfigurationException e) {
                getLogger().log(Level.SEVERE, "Bad bundled config.yml", e);
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile(), e);
        }
    }

    /** Copies config.yml out of the jar unless the data folder already has one. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) {
            return;
        }
        URL bundled = loader.findResource("config.yml");
        if (bundled == null) {
            throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
        }
        try (InputStream in = bundled.openStream()) {
            Files.createDirectories(getDataFolder().toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }
}
