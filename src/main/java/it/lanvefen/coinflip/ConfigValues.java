/*
 * Reads the settings section of the plugin config once into immutable fields. It applies a default
 * for each missing key and clamps each value into a usable range, so the rest of the plugin can
 * use them without checking again. Instances come only from the from method.
 */
package it.lanvefen.coinflip;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigValues {
    public final double minBet;
    public final double maxBet;
    public final double taxPercent;
    public final int maxActivePerPlayer;
    public final int cooldownSeconds;
    public final int expireSeconds;
    public final int listPageSize;
    public final int decimalPlaces;
    public final boolean broadcastOnCreate;
    public final boolean broadcastOnResult;
    public final boolean cancelOnQuit;
    public final boolean refundActiveOnShutdown;
    public final boolean refundStaleOnStartup;

    private ConfigValues(double minBet, double maxBet, double taxPercent, int maxActivePerPlayer,
                         int cooldownSeconds, int expireSeconds, int listPageSize, int decimalPlaces,
                         boolean broadcastOnCreate, boolean broadcastOnResult, boolean cancelOnQuit,
                         boolean refundActiveOnShutdown, boolean refundStaleOnStartup) {
        this.minBet = minBet;
        this.maxBet = maxBet;
        this.taxPercent = taxPercent;
        this.maxActivePerPlayer = maxActivePerPlayer;
        this.cooldownSeconds = cooldownSeconds;
        this.expireSeconds = expireSeconds;
        this.listPageSize = listPageSize;
        this.decimalPlaces = decimalPlaces;
        this.broadcastOnCreate = broadcastOnCreate;
        this.broadcastOnResult = broadcastOnResult;
        this.cancelOnQuit = cancelOnQuit;
        this.refundActiveOnShutdown = refundActiveOnShutdown;
        this.refundStaleOnStartup = refundStaleOnStartup;
    }

    public static ConfigValues from(FileConfiguration cfg) {
        // A minimum bet of zero or less becomes 0.01. The maximum is raised to at least the
        // minimum; for example a minimum of 100 with a maximum of 50 gives a maximum of 100.
        double minBet = Math.max(0.01D, cfg.getDouble("settings.min-bet", 100D));
        double maxBet = Math.max(minBet, cfg.getDouble("settings.max-bet", 1000000D));
        // Held between 0 and 100 so the payout in CoinFlipManager never exceeds the pot.
        double taxPercent = clamp(cfg.getDouble("settings.tax-percent", 0D), 0D, 100D);
        int maxActivePerPlayer = Math.max(1, cfg.getInt("settings.max-active-per-player", 3));
        int cooldownSeconds = Math.max(0, cfg.getInt("settings.cooldown-seconds", 5));
        // Expiry is at least 10 s; a setting of 5 becomes 10.
        int expireSeconds = Math.max(10, cfg.getInt("settings.expire-seconds", 120));
        int listPageSize = Math.max(1, cfg.getInt("settings.list-page-size", 7));
        // Kept between 0 and 8 places for normalizeMoney's rounding; for example 12 becomes 8 and
        // -1 becomes 0.
        int decimalPlaces = Math.max(0, Math.min(8, cfg.getInt("settings.decimal-places", 2)));
        boolean broadcastOnCreate = cfg.getBoolean("settings.broadcast-on-create", true);
        boolean broadcastOnResult = cfg.getBoolean("settings.broadcast-on-result", true);
        boolean cancelOnQuit = cfg.getBoolean("settings.cancel-on-quit", false);
        boolean refundActiveOnShutdown = cfg.getBoolean("settings.refund-active-on-shutdown", true);
        boolean refundStaleOnStartup = cfg.getBoolean("settings.refund-stale-on-startup", true);
        return new ConfigValues(minBet, maxBet, taxPercent, maxActivePerPlayer, cooldownSeconds,
                expireSeconds, listPageSize, decimalPlaces, broadcastOnCreate, broadcastOnResult,
                cancelOnQuit, refundActiveOnShutdown, refundStaleOnStartup);
    }

    /**
     * Returns min when value is below it and max when above it; otherwise the value is unchanged.
     */
    private static double clamp(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
