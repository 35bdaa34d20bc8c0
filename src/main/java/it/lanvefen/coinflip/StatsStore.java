/*
 * Every readable entry is loaded into a concurrent map once, at construction. After that only the
 * map is used, and the whole map is written back after each record. Read and write failures are
 * logged rather than thrown, so the plugin keeps running with whatever loaded.
 */
package it.lanvefen.coinflip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Stats by player UUID, read from the stats file when created and rewritten on every record.
 * Each property is uuid=wins|losses|profit|wagered|name.
 */
public final class StatsStore {
    private final File file;
    private final Logger logger;
    private final Map<UUID, PlayerStats> stats = new ConcurrentHashMap<UUID, PlayerStats>();

    public StatsStore(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
        // With no file, the map starts empty and the file first appears on the first save.
        if (!file.exists()) {
            return;
        }
        Properties props = new Properties();
        try (FileInputStream stream = new FileInputStream(file)) {
            props.load(stream);
        } catch (IOException exception) {
            logger.warning("Unable to read " + file.getName() + ": " + exception.getMessage());
        }
        for (String key : props.stringPropertyNames()) {
            try {
                // The limit of 5 keeps any '|' in the name inside the last part. For example,
                // 3|1|150.0|400.0|Bob gives wins 3, losses 1, profit 150, wagered 400 and name
                // Bob.
                String[] parts = props.getProperty(key).split("\\|", 5);
                stats.put(UUID.fromString(key), new PlayerStats(parts[4], Long.parseLong(parts[0]),
                        Long.parseLong(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
            } catch (RuntimeException ignored) {
                logger.warning("Skipping unreadable stats entry " + key);
            }
        }
    }

    /**
     * The winner gains the payout less the stake; the loser loses the stake. Both wagered it.
     */
    public void record(UUID winnerUuid, String winnerName, UUID loserUuid, String loserName, double amount, double payout) {
        getOrCreate(winnerUuid, winnerName).record(true, amount, payout - amount);
        getOrCreate(loserUuid, loserName).record(false, amount, -amount);
        save();
    }

    public PlayerStats getOrCreate(UUID uuid, String name) {
        PlayerStats playerStats = stats.computeIfAbsent(uuid, key -> new PlayerStats(name, 0L, 0L, 0D, 0D));
        // The name is overwritten even for an existing player, so findByName matches the latest
        // name seen.
        playerStats.setLastName(name);
        return playerStats;
    }

    /**
     * The name is compared ignoring case; null when no stored player has it.
     */
    public PlayerStats findByName(String name) {
        // When two stored players share a name, the first met in the map's unspecified iteration
        // order is returned.
        for (PlayerStats playerStats : stats.values()) {
            if (name.equalsIgnoreCase(playerStats.getLastName())) {
                return playerStats;
            }
        }
        return null;
    }

    public List<PlayerStats> all() {
        return new ArrayList<PlayerStats>(stats.values());
    }

    private void save() {
        Properties props = new Properties();
        for (Map.Entry<UUID, PlayerStats> entry : stats.entrySet()) {
            PlayerStats s = entry.getValue();
            props.setProperty(entry.getKey().toString(), s.getWins() + "|" + s.getLosses() + "|" + s.getProfit()
                    + "|" + s.getTotalWagered() + "|" + s.getLastName());
        }
        // Creates the data folder when missing; the file is then rewritten whole, not appended.
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            props.store(stream, "GeoCoinFlip player stats");
        } catch (IOException exception) {
            logger.warning("Unable to save " + file.getName() + ": " + exception.getMessage());
        }
    }
}
