/*
 * Startup stops before any field is set when Vault has no economy, so onDisable must check manager
 * for null. registerEvents runs only after a full start, so onQuit can use configValues and
 * manager without a check. The settings, messages and stats store are built once and handed to
 * both the manager and the command executor. Stakes left by an earlier run are refunded before
 * /coinflip gets its executor.
 */
package it.lanvefen.coinflip;

import java.io.File;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class: hooks the Vault economy, builds the settings, messages, stats and flips, registers
 * /coinflip and the quit listener, and refunds open stakes on start and stop.
 */
public final class GeoCoinFlipPlugin extends JavaPlugin implements Listener {
    private ConfigValues configValues;
    private MessageService messages;
    private CoinFlipManager manager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none, so a deleted config
        // comes back with its defaults on the next start.
        saveDefaultConfig();
        Economy economy = Bukkit.getServicesManager().load(Economy.class);
        if (economy == null) {
            getLogger().severe("No Vault economy is registered; disabling GeoCoinFlip.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        configValues = ConfigValues.from(getConfig());
        messages = new MessageService(getConfig());
        StatsStore statsStore = new StatsStore(new File(getDataFolder(), "stats.properties"), getLogger());
        manager = new CoinFlipManager(this, economy, configValues, messages, statsStore);
        // Runs before the command is wired up, so leftover stakes are back with their owners
        // before the command can be used.
        manager.refundPersistedOnStartup();

        CoinFlipCommand executor = new CoinFlipCommand(this, manager, economy, messages, configValues, statsStore);
        PluginCommand command = getCommand("coinflip");
        command.setExecutor(executor);
        command.setTabCompleter(executor);
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        if (manager != null) {
            manager.refundAllOnShutdown();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Reads the field on each quit, so a reload that changes cancel-on-quit takes effect for
        // the next quit.
        if (configValues.cancelOnQuit) {
            manager.cancelAllOwned(event.getPlayer().getUniqueId(), "quit");
        }
    }

    public MessageService getMessages() {
        return messages;
    }

    public ConfigValues getPluginConfigValues() {
        return configValues;
    }

    /**
     * Re-reads config.yml; open flips get the new settings and messages at once.
     */
    public void reloadPluginConfiguration() {
        // reloadConfig rereads the file, so the getConfig calls below see the edited values rather
        // than those read at start.
        reloadConfig();
        configValues = ConfigValues.from(getConfig());
        messages = new MessageService(getConfig());
        manager.updateRuntime(configValues, messages);
    }
}
