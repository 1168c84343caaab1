/*
 * Bukkit plugin entry point that builds the ender chest services on enable and takes them down on
 * disable. onEnable creates them in dependency order. The config loads first because the
 * permission service, the ender chest service and the auto-save timer read it. The text codec
 * feeds the text bridge. The YAML repository, rooted at an "enderchests" folder under the data
 * folder, feeds the persistence service, which the ender chest service wraps. Commands and the
 * listener are registered only after every service exists, since each is handed the plugin itself.
 */
package io.garvitor.betterenderchest;

import io.garvitor.betterenderchest.command.BetterEnderChestMainCommand;
import io.garvitor.betterenderchest.command.EnderChestAdminCommand;
import io.garvitor.betterenderchest.command.EnderChestCommand;
import io.garvitor.betterenderchest.config.BetterEnderChestConfig;
import io.garvitor.betterenderchest.listener.EnderChestListener;
import io.garvitor.betterenderchest.service.EnderChestService;
import io.garvitor.betterenderchest.service.PermissionService;
import io.garvitor.betterenderchest.storage.ChestPersistenceService;
import io.garvitor.betterenderchest.storage.ChestRepository;
import io.garvitor.betterenderchest.storage.YamlChestRepository;
import io.garvitor.betterenderchest.text.TextBridge;
import io.garvitor.betterenderchest.text.TextCodec;
import io.garvitor.betterenderchest.utils.FoliaAPI;

import org.bukkit.plugin.java.JavaPlugin;

public final class BetterEnderChestPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared in onDisable, so getInstance returns null outside
     * that window.
     */
    private static BetterEnderChestPlugin instance;

    private BetterEnderChestConfig pluginConfig;
    private TextCodec textCodec;
    private TextBridge textBridge;
    private FoliaAPI foliaApi;
    private PermissionService permissionService;
    private ChestRepository chestRepository;
    private ChestPersistenceService persistenceService;
    private EnderChestService enderChestService;

    @Override
    public void onEnable() {
        instance = this;

        pluginConfig = new BetterEnderChestConfig(this);
        // Must run before anything below reads settings. reload also copies the default config
        // file when it is absent and rewrites invalid values.
        pluginConfig.reload();
        textCodec = new TextCodec();
        textBridge = new TextBridge(this, textCodec);
        foliaApi = new FoliaAPI(this);
        getLogger().info(foliaApi.isFolia()
                ? "Folia mode: enabled"
                : "Folia mode: disabled (Bukkit/Paper scheduler fallback)");

        permissionService = new PermissionService(pluginConfig);
        chestRepository = new YamlChestRepository(getLogger(), getDataFolder().toPath().resolve("enderchests"));
        persistenceService = new ChestPersistenceService(chestRepository, getLogger());
        enderChestService = new EnderChestService(this, pluginConfig, permissionService, persistenceService, foliaApi);
        // Codec and bridge are passed through setters after construction, and both calls happen
        // before any command or listener is registered.
        enderChestService.setTextCodec(textCodec);
        enderChestService.setTextBridge(textBridge);

        registerCommands();
        registerListeners();
        // Runs last, so the first timer run finds enderChestService already built.
        startAutoSaveTask();

        getLogger().info("BetterEnderChest enabled.");
        getLogger().info("Author: Nimbus Works");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows a failed or partial onEnable, where later
        // fields were never assigned.
        if (enderChestService != null) {
            enderChestService.shutdown();
        }
        if (foliaApi != null) {
            foliaApi.cancelPluginTasks();
        }
        if (textBridge != null) {
            textBridge.close();
            textBridge = null;
        }
        textCodec = null;
        instance = null;
        getLogger().info("BetterEnderChest disabled.");
    }

    /**
     * "ec" and "enderchest" share one EnderChestCommand instance. Each name must be declared in
     * plugin.yml; otherwise getCommand returns null, only a severe log line is written, and that
     * command stays unhandled.
     */
    private void registerCommands() {
        EnderChestCommand ecCommand = new EnderChestCommand(this);
        if (getCommand("ec") != null) {
            getCommand("ec").setExecutor(ecCommand);
            getCommand("ec").setTabCompleter(ecCommand);
        } else {
            getLogger().severe("Failed to register 'ec' command - command not found in plugin.yml");
        }
        if (getCommand("enderchest") != null) {
            getCommand("enderchest").setExecutor(ecCommand);
            getCommand("enderchest").setTabCompleter(ecCommand);
        } else {
            getLogger().severe("Failed to register 'enderchest' command - command not found in plugin.yml");
        }

        EnderChestAdminCommand adminCommand = new EnderChestAdminCommand(this);
        if (getCommand("ecadmin") != null) {
            getCommand("ecadmin").setExecutor(adminCommand);
            getCommand("ecadmin").setTabCompleter(adminCommand);
        } else {
            getLogger().severe("Failed to register 'ecadmin' command - command not found in plugin.yml");
        }

        BetterEnderChestMainCommand mainCommand = new BetterEnderChestMainCommand(this);
        if (getCommand("betterenderchest") != null) {
            getCommand("betterenderchest").setExecutor(mainCommand);
            getCommand("betterenderchest").setTabCompleter(mainCommand);
        } else {
            getLogger().severe("Failed to register 'betterenderchest' command - command not found in plugin.yml");
        }
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new EnderChestListener(this), this);
    }

    /**
     * The same value serves as initial delay and period, so the first pass runs one full interval
     * after enable: with the default 300 seconds that is 6000 ticks.
     */
    private void startAutoSaveTask() {
        if (!pluginConfig.isAutoSaveEnabled()) {
            return;
        }
        long periodTicks = pluginConfig.getAutoSaveIntervalTicks();
        foliaApi.runGlobalTimer(task -> enderChestService.scheduleAutoSavePass(), periodTicks, periodTicks);
    }

    /**
     * Re-reads the config only; the auto-save timer started at enable keeps its original period
     * and is neither started nor stopped by a reload.
     */
    public void reloadConfigValues() {
        if (pluginConfig != null) {
            pluginConfig.reload();
        }
    }

    public static BetterEnderChestPlugin getInstance() {
        return instance;
    }

    public BetterEnderChestConfig getPluginConfig() {
        return pluginConfig;
    }

    public PermissionService getPermissionService() {
        return permissionService;
    }

    public ChestRepository getChestRepository() {
        return chestRepository;
    }

    public EnderChestService getEnderChestService() {
        return enderChestService;
    }

    public TextBridge getTextBridge() {
        return textBridge;
    }
}
