// Stand-in for the Bukkit API (stubs/): not the real server.
package standin;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;
import java.util.logging.Formatter;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The stand-in server: plugins, players, permissions, commands and the console lines. */
public final class StandInServer implements Server {
    private record Offline(String name, UUID id, boolean played) implements OfflinePlayer {
        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPlayedBefore() {
            return played;
        }

        @Override
        public boolean isOnline() {
            return Bukkit.getPlayer(id) != null;
        }
    }

    private final Path directory;
    private final boolean folia;
    private final Logger logger = logger("");
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager = new StandInPluginManager(logger);
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Boolean>> nodes = new ConcurrentHashMap<>();
    private final Map<String, String> permissions = new ConcurrentHashMap<>();
    private final List<PluginCommand> commands = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    private StandInServer(Path directory, boolean folia) {
        this.directory = directory;
        this.folia = folia;
        this.scheduler = new StandInScheduler(logger, folia);
    }

    /** Starts a server working in the directory and makes it the Bukkit server. */
    public static StandInServer start(Path workingDirectory, boolean folia) {
        StandInServer server = new StandInServer(workingDirectory, folia);
        Bukkit.setServer(server);
        server.logger.info("Stand-in server started" + (folia ? " in Folia mode" : ""));
        return server;
    }

    /** Loads the plugin from a jar or classes directory and enables it, on the main thread. */
    public Plugin loadPlugin(Path jarOrClassesDirectory) {
        return scheduler.call(() -> {
            PluginClassLoader loader = new PluginClassLoader(this, jarOrClassesDirectory.toUri().toURL(),
                    getClass().getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                throw new IllegalArgumentException("No plugin.yml in " + jarOrClassesDirectory);
            }
            Map<?, ?> yml;
            try (InputStream in = descriptor.openStream()) {
                yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            }
            String name = required(yml, "name");
            loader.description = new PluginDescriptionFile(name, required(yml, "version"), required(yml, "main"));
            loader.dataFolder = directory.resolve("plugins").resolve(name).toFile();
            loader.logger = logger("[" + name + "] ");
            JavaPlugin plugin = Class.forName(loader.description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            addPermissions(yml.get("permissions"));
            addCommands(yml.get("commands"), plugin);
            plugins.add(plugin);
            logger.info("Enabling " + name + " v" + loader.description.getVersion());
            try {
                // Unlike Bukkit, the stub calls no onLoad before onEnable.
                plugin.onEnable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + name, t);
                disable(plugin);
            }
            return plugin;
        });
    }

    /** Does what the console does with one line, then lets one tick pass. */
    public void execute(String line) {
        // '#' starts a comment, at the start of a line or after its words.
        String text = line.replaceFirst("#.*", "").strip();
        if (text.isEmpty()) {
            return;
        }
        System.out.println("> " + text);
        String[] words = text.split("\\s+");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> stop();
                case "wait" -> waitTicks(number(words, 1, "ticks"));
                default -> {
                    scheduler.call(() -> {
                        handle(text, words);
                        return null;
                    });
                    waitTicks(1);
                }
            }
        } catch (IllegalArgumentException e) {
            System.out.println("[error] " + e.getMessage());
        }
    }

    /** The completions the player gets for a partial command line; a trailing space starts an empty argument. */
    public List<String> tabComplete(String player, String partialLine) {
        return scheduler.call(() -> completions(online(player), partialLine));
    }

    public void waitTicks(int ticks) {
        scheduler.waitTicks(ticks);
    }

    public StandInPlayer player(String name) {
        return (StandInPlayer) getPlayerExact(name);
    }

    public StandInConsoleSender console() {
        return console;
    }

    public String title(Inventory inventory) {
        return ((StandInInventory) inventory).title;
    }

    /** Disables the plugins, stops the threads and clears the Bukkit server. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        scheduler.call(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                disable(plugins.get(i));
            }
            return null;
        });
        scheduler.shutdown();
        logger.info("Stand-in server stopped");
        Bukkit.setServer(null);
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public StandInScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // This is a copy taken at the time of the call, whereas CraftBukkit returns a live
        // unmodifiable view of the online players.
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        String known = seen.get(name.toLowerCase(Locale.ROOT));
        String exact = known != null ? known : name;
        return new Offline(exact, offlineUuid(exact), known != null);
    }

    @Override
    public StandInConsoleSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54: " + size);
        }
        return new StandInInventory(owner, size, title);
    }

    /** The command with this name or alias, of this owner (any when null). */
    public PluginCommand command(String name, Plugin owner) {
        for (PluginCommand command : commands) {
            if ((owner == null || command.getPlugin() == owner) && (command.getName().equalsIgnoreCase(name)
                    || command.getAliases().stream().anyMatch(name::equalsIgnoreCase))) {
                return command;
            }
        }
        return null;
    }

    boolean folia() {
        return folia;
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    Map<String, Boolean> nodes(String name) {
        return nodes.getOrDefault(name.toLowerCase(Locale.ROOT), Map.of());
    }

    /** A node set for the sender wins; else its plugin.yml default; an operator holds every undeclared node. */
    boolean hasPermission(String node, boolean op, Map<String, Boolean> set) {
        String key = node.toLowerCase(Locale.ROOT);
        String byDefault = permissions.get(key);
        return set.containsKey(key) ? set.get(key) : byDefault == null ? op : switch (byDefault) {
            case "true" -> true;
            case "op", "isop", "operator" -> op;
            case "not op", "notop", "!op" -> !op;
            // Values that Bukkit also accepts, such as admin, isoperator or !operator, give false
            // here, where Bukkit reads them as op or not op.
            default -> false;
        };
    }

    boolean isPermissionSet(String node, boolean op, Map<String, Boolean> set) {
        String key = node.toLowerCase(Locale.ROOT);
        return set.containsKey(key) || permissions.containsKey(key) && hasPermission(key, op, set);
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String text = item.getType() + " x" + item.getAmount();
        return meta != null && meta.hasDisplayName() ? text + " \"" + meta.getDisplayName() + "\"" : text;
    }

    /** A logger printing "[LEVEL] prefix message" and any stack trace to standard output. */
    static Logger logger(String prefix) {
        Logger logger = new Logger(prefix.isEmpty() ? "Server" : prefix.trim(), null) {
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final Formatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord entry) {
                synchronized (System.out) {
                    System.out.println("[" + entry.getLevel() + "] " + prefix + formatter.formatMessage(entry));
                    if (entry.getThrown() != null) {
                        entry.getThrown().printStackTrace(System.out);
                    }
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void disable(JavaPlugin plugin) {
        if (!plugins.remove(plugin)) {
            return;
        }
        logger.info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
        commands.removeIf(command -> command.getPlugin() == plugin);
        try {
            ((PluginClassLoader) plugin.getClass().getClassLoader()).close();
        } catch (java.io.IOException e) {
            logger.log(Level.WARNING, "Could not close " + plugin.getName() + "'s class loader", e);
        }
    }

    private void addPermissions(Object section) {
        if (section instanceof Map<?, ?> map) {
            map.forEach((node, definition) -> {
                // Only each node's default is read. Children are ignored, so granting a parent
                // node grants nothing beyond itself, unlike Bukkit, where children follow the
                // parent.
                Object byDefault = definition instanceof Map<?, ?> fields ? fields.get("default") : null;
                permissions.put(lower(node), byDefault == null ? "op" : lower(byDefault));
            });
        }
    }

    private void addCommands(Object section, JavaPlugin plugin) {
        if (section instanceof Map<?, ?> map) {
            map.forEach((name, definition) -> {
                Map<?, ?> fields = definition instanceof Map<?, ?> m ? m : Map.of();
                Object aliases = fields.get("aliases");
                List<String> aliasList = aliases instanceof List<?> list ? list.stream().map(StandInServer::lower).toList()
                        : aliases == null ? List.of() : List.of(lower(aliases));
                Object usage = fields.get("usage");
                commands.add(new PluginCommand(lower(name), aliasList, usage == null ? null : usage.toString(), plugin));
            });
        }
    }

    private void handle(String line, String[] words) {
        String name = words.length > 1 ? words[1] : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(name);
            case "quit" -> quit(online(name));
            case "op" -> {
                ops.add(word(words, 1, "player").toLowerCase(Locale.ROOT));
                logger.info("Made " + name + " a server operator");
            }
            case "perm" -> {
                boolean value = words.length < 4 || Boolean.parseBoolean(words[3]);
                nodes.computeIfAbsent(word(words, 1, "player").toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>())
                        .put(word(words, 2, "node").toLowerCase(Locale.ROOT), value);
                logger.info("Set " + words[2] + " to " + value + " for " + name);
            }
            case "cmd" -> dispatch(online(name), rest(line, 2));
            case "console" -> dispatch(console, rest(line, 1));
            case "tab" -> {
                List<String> result = completions(online(name), rest(line, 2));
                System.out.println("[tab] " + (result.isEmpty() ? "(none)" : String.join(", ", result)));
            }
            case "click" -> online(name).click(number(words, 2, "raw slot"),
                    words.length > 3 ? item(words, 3) : null);
            case "collect" -> online(name).collect(number(words, 2, "raw slot"));
            case "drag" -> {
                Set<Integer> slots = new LinkedHashSet<>();
                for (int i = 4; i < words.length; i++) {
                    slots.add(number(words, i, "raw slot"));
                }
                online(name).drag(item(words, 2), slots);
            }
            case "close" -> {
                if (!online(name).closeTop()) {
                    throw new IllegalArgumentException(name + " has no inventory open");
                }
            }
            case "show" -> show(online(name));
            default -> throw new IllegalArgumentException("Unknown line (see README)");
        }
    }

    private void join(String name) {
        if (!name.matches("\\w{1,16}")) {
            throw new IllegalArgumentException("Not a player name: " + name);
        }
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(this, name);
        online.put(player.getUniqueId(), player);
        seen.put(name.toLowerCase(Locale.ROOT), name);
        logger.info(name + " joined the game");
        // Only PlayerJoinEvent is fired. A real join fires the login events before it.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        player.closeTop();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOffline();
        online.remove(player.getUniqueId());
        scheduler.retire(player);
        logger.info(player.getName() + " left the game");
    }

    private void dispatch(CommandSender sender, String commandLine) {
        // No PlayerCommandPreprocessEvent or ServerCommandEvent is fired before the command runs,
        // unlike Bukkit.
        String text = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = text.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        // Only commands declared in plugin.yml files are known, so built-in server commands such
        // as help get the unknown-command reply here.
        PluginCommand command = label.isEmpty() ? null : command(label, null);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private List<String> completions(CommandSender sender, String partial) {
        String[] parts = (partial.startsWith("/") ? partial.substring(1) : partial).split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = command(label, null);
        try {
            List<String> result = command == null ? null
                    : command.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
            return result == null ? List.of() : result;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " tab completed " + partial, t);
            return List.of();
        }
    }

    private void show(StandInPlayer player) {
        String tag = "[show " + player.getName() + "] ";
        Inventory top = player.openTop();
        System.out.println(tag + (top == null ? "no inventory open"
                : "\"" + title(top) + "\", " + top.getSize() + " slots"));
        int base = top == null ? 0 : top.getSize();
        for (int raw = 0; raw < base + 36; raw++) {
            ItemStack item = raw < base ? top.getItem(raw) : player.ownInventory().getItem(raw - base);
            if (item != null) {
                System.out.println(tag + "  slot " + raw + (raw < base ? ": " : " (own): ") + describe(item));
            }
        }
        System.out.println(tag + "cursor: " + (player.cursor() == null ? "empty" : describe(player.cursor())));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            throw new IllegalArgumentException(name.isEmpty() ? "Missing player" : name + " is not online");
        }
        return player;
    }

    private static ItemStack item(String[] words, int index) {
        Material material = Material.getMaterial(word(words, index, "material").toUpperCase(Locale.ROOT));
        if (material == null || material == Material.AIR) {
            throw new IllegalArgumentException("Unknown material " + words[index]);
        }
        int amount = number(words, index + 1, "amount");
        if (amount < 1 || amount > 64) {
            throw new IllegalArgumentException("The amount must be 1 to 64");
        }
        return new ItemStack(material, amount);
    }

    private static String word(String[] words, int index, String what) {
        if (index >= words.length) {
            throw new IllegalArgumentException("Missing " + what);
        }
        return words[index];
    }

    private static int number(String[] words, int index, String what) {
        try {
            return Integer.parseInt(word(words, index, what));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number for " + what + ": " + words[index]);
        }
    }

    /** The line after its first words, keeping the spaces inside and at the end. */
    private static String rest(String line, int skip) {
        String[] parts = line.split("\\s+", skip + 1);
        if (parts.length <= skip) {
            throw new IllegalArgumentException("Missing command line");
        }
        return parts[skip];
    }

    private static String required(Map<?, ?> yml, String key) {
        if (yml == null || yml.get(key) == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return String.valueOf(yml.get(key));
    }

    private static String lower(Object value) {
        return String.valueOf(value).toLowerCase(Locale.ROOT);
    }

}
