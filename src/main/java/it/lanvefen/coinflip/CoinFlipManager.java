/*
 * Holds open coin-flip bets in memory, moves staked money through the Vault economy, and mirrors
 * the open set to a properties file in the plugin data folder. createFlip withdraws the creator's
 * stake and holds it. acceptFlip pays the winner; a cancel, expiry or shutdown deposits the stake
 * back. The accept, cancel and expiry paths claim a flip by removing it from the concurrent map,
 * so only one of them acts on a given flip. Every change to the map is followed by
 * saveActiveFlips, and refundPersistedOnStartup repays what an earlier run left in that file.
 * Results carry a message key on failure for the caller to show.
 */
package it.lanvefen.coinflip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class CoinFlipManager {
    private final GeoCoinFlipPlugin plugin;
    private final Economy economy;
    private final StatsStore statsStore;
    /**
     * Decides every roll in acceptFlip.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by flip id. Removing an entry is how a path claims the flip, so every path checks the
     * value returned by remove.
     */
    private final Map<Integer, CoinFlip> activeFlips = new ConcurrentHashMap<Integer, CoinFlip>();
    /**
     * Ids restart at 1 for each new manager. Persisted flips are only refunded and never put back
     * into this map, so old ids cannot clash here.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final File activeFile;
    /**
     * Not final because updateRuntime swaps both fields while flips stay open.
     */
    private ConfigValues config;
    private MessageService messages;

    public CoinFlipManager(GeoCoinFlipPlugin plugin, Economy economy, ConfigValues config, MessageService messages, StatsStore statsStore) {
        this.plugin = plugin;
        this.economy = economy;
        this.config = config;
        this.messages = messages;
        this.statsStore = statsStore;
        this.activeFile = new File(plugin.getDataFolder(), "active-coinflips.properties");
    }

    /**
     * Flips already open keep the expiry time stored when they were made, so a new expire-seconds
     * value only affects later flips. Tax, decimal places and broadcast settings are read at use
     * time, so they apply at once to open flips.
     */
    public void updateRuntime(ConfigValues config, MessageService messages) {
        this.config = config;
        this.messages = messages;
    }

    /**
     * The amount is rounded before the balance check and the withdrawal, so the stake held equals
     * what a later refund deposits. This method checks no bet limits, cooldown or per-player cap
     * of its own.
     */
    public CreateResult createFlip(Player player, Side side, double rawAmount) {
        double amount = normalizeMoney(rawAmount);
        if (!economy.has(player, amount)) {
            return CreateResult.fail("not-enough-money", "");
        }
        EconomyResponse take = economy.withdrawPlayer(player, amount);
        if (!take.transactionSuccess()) {
            return CreateResult.fail("economy-error", safeError(take));
        }

        long now = System.currentTimeMillis();
        // The long literal keeps the product in long math; for example 120 s gives an expiry
        // 120000 ms after now.
        long expiresAt = now + config.expireSeconds * 1000L;
        CoinFlip flip = new CoinFlip(nextId.getAndIncrement(), player.getUniqueId(), player.getName(), side, amount, now, expiresAt);
        activeFlips.put(flip.getId(), flip);
        // Saved before the expiry task is queued, so the file already lists the flip while its
        // stake is held.
        saveActiveFlips();
        scheduleExpiration(flip);
        return CreateResult.success(flip);
    }

    /**
     * The acceptor's stake is withdrawn before the flip is claimed. A lost race is then undone by
     * a refund rather than leaving the acceptor charged.
     */
    public AcceptResult acceptFlip(Player acceptor, int id) {
        CoinFlip flip = activeFlips.get(id);
        if (flip == null) {
            return AcceptResult.fail("flip-not-found", "");
        }
        if (flip.getCreatorUuid().equals(acceptor.getUniqueId())) {
            return AcceptResult.fail("cannot-accept-own", "");
        }
        if (!economy.has(acceptor, flip.getAmount())) {
            return AcceptResult.fail("not-enough-money", "");
        }
        EconomyResponse take = economy.withdrawPlayer(acceptor, flip.getAmount());
        if (!take.transactionSuccess()) {
            return AcceptResult.fail("economy-error", safeError(take));
        }

        // The flip may have been taken or cancelled meanwhile; give the acceptor's bet back then.
        CoinFlip current = activeFlips.remove(id);
        if (current == null) {
            refund(Bukkit.getOfflinePlayer(acceptor.getUniqueId()), flip.getAmount());
            return AcceptResult.fail("flip-not-found", "");
        }
        saveActiveFlips();

        Side roll = random.nextBoolean() ? Side.HEADS : Side.TAILS;
        // The creator wins when the roll matches the side they picked; otherwise the acceptor
        // wins, who implicitly holds the opposite side.
        boolean creatorWins = (roll == current.getCreatorSide());
        UUID winnerUuid = creatorWins ? current.getCreatorUuid() : acceptor.getUniqueId();
        String winnerName = creatorWins ? current.getCreatorName() : acceptor.getName();
        UUID loserUuid = creatorWins ? acceptor.getUniqueId() : current.getCreatorUuid();
        String loserName = creatorWins ? acceptor.getName() : current.getCreatorName();

        // Worked example with 2 decimal places and 2.5 % tax: a stake of 33.33 gives a pot of
        // 66.66 and a tax of 1.6665, which rounds HALF_UP to 1.67. The payout is then 64.99, and
        // the tax stays with neither player.
        double pot = normalizeMoney(current.getAmount() * 2.0);
        double tax = normalizeMoney(pot * (config.taxPercent / 100.0));
        // Keeps the tax within zero and the pot, so the payout can never be negative.
        if (tax < 0) tax = 0;
        if (tax > pot) tax = pot;
        double payout = normalizeMoney(pot - tax);

        // Deposits through OfflinePlayer, so the winner is paid even if they logged out after
        // creating the flip.
        EconomyResponse give = economy.depositPlayer(Bukkit.getOfflinePlayer(winnerUuid), payout);
        // The flip was already removed and saved. On a failed payout both stakes go back and the
        // flip is not reopened; a stake whose refund fails too is logged.
        if (!give.transactionSuccess()) {
            EconomyResponse creatorRefund = refund(Bukkit.getOfflinePlayer(current.getCreatorUuid()), current.getAmount());
            EconomyResponse acceptorRefund = refund(Bukkit.getOfflinePlayer(acceptor.getUniqueId()), current.getAmount());
            boolean refunded = creatorRefund.transactionSuccess() && acceptorRefund.transactionSuccess();
            plugin.getLogger().warning("Coinflip payment failed; " + (refunded ? "bets refunded" : "not all bets refunded") + ". Error: " + safeError(give));
            if (!creatorRefund.transactionSuccess()) {
                plugin.getLogger().warning("Coinflip refund failed for " + current.getCreatorName() + ": " + safeError(creatorRefund));
            }
            if (!acceptorRefund.transactionSuccess()) {
                plugin.getLogger().warning("Coinflip refund failed for " + acceptor.getName() + ": " + safeError(acceptorRefund));
            }
            return AcceptResult.fail("economy-error", safeError(give));
        }

        // Stats are recorded only after a successful payout, with the single stake and the net
        // payout.
        statsStore.record(winnerUuid, winnerName, loserUuid, loserName, current.getAmount(), payout);
        Map<String, String> ph = placeholders(current);
        ph.put("acceptor", acceptor.getName());
        ph.put("winner", winnerName);
        ph.put("loser", loserName);
        ph.put("roll", roll.displayName());
        ph.put("payout", economy.format(payout));
        ph.put("tax", economy.format(tax));
        ph.put("pot", economy.format(pot));

        if (config.broadcastOnResult) {
            messages.broadcast("flip-result", ph);
        }

        // Direct win and lose messages reach only players who are online. The broadcast above is
        // the only notice for anyone offline.
        Player winner = Bukkit.getPlayer(winnerUuid);
        Player loser = Bukkit.getPlayer(loserUuid);
        if (winner != null) messages.send(winner, "win", ph);
        if (loser != null) messages.send(loser, "lose", ph);

        return AcceptResult.success(current, roll, winnerName, loserName, payout, tax);
    }

    /**
     * In admin mode the owner check is skipped. A null actor is reported as "Console" to the
     * creator's message.
     */
    public CancelResult cancelFlip(Player actor, int id, boolean adminMode) {
        CoinFlip flip = activeFlips.get(id);
        if (flip == null) {
            return CancelResult.fail("flip-not-found", "");
        }
        if (!adminMode && !flip.getCreatorUuid().equals(actor.getUniqueId())) {
            return CancelResult.fail("no-permission", "");
        }
        return cancelInternal(flip, actor == null ? "Console" : actor.getName(), adminMode);
    }

    /**
     * Console cancels always run in admin mode and need no player.
     */
    public CancelResult cancelFlipFromConsole(int id) {
        CoinFlip flip = activeFlips.get(id);
        if (flip == null) {
            return CancelResult.fail("flip-not-found", "");
        }
        return cancelInternal(flip, "Console", true);
    }

    /**
     * Iterates a snapshot, so removing flips during the loop is fine. Only flips whose refund
     * succeeded are counted; the others stay open.
     */
    public int cancelAllOwned(UUID ownerUuid, String reason) {
        int count = 0;
        for (CoinFlip flip : getActiveFlips()) {
            if (flip.getCreatorUuid().equals(ownerUuid) && cancelForSystem(flip, reason)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shared by both cancel entry points. The flip is removed before the refund so that an accept
     * or expiry running at the same time cannot also use it.
     */
    private CancelResult cancelInternal(CoinFlip flip, String staffName, boolean adminMode) {
        CoinFlip current = activeFlips.remove(flip.getId());
        if (current == null) {
            return CancelResult.fail("flip-not-found", "");
        }
        EconomyResponse refund = refund(Bukkit.getOfflinePlayer(current.getCreatorUuid()), current.getAmount());
        if (!refund.transactionSuccess()) {
            // Refund failed: keep the flip open so the money is not lost.
            activeFlips.put(current.getId(), current);
            saveActiveFlips();
            return CancelResult.fail("economy-error", safeError(refund));
        }
        saveActiveFlips();
        Map<String, String> ph = placeholders(current);
        ph.put("staff", staffName);
        Player creator = Bukkit.getPlayer(current.getCreatorUuid());
        if (creator != null) {
            // The admin message is sent only when the staff name differs from the creator's name,
            // ignoring case. An admin cancelling their own flip therefore gets the normal message.
            if (adminMode && !creator.getName().equalsIgnoreCase(staffName)) {
                messages.send(creator, "cancelled-by-admin", ph);
            } else {
                messages.send(creator, "cancelled", ph);
            }
        }
        return CancelResult.success(current, adminMode);
    }

    /**
     * Same claim, refund and restore steps as cancelInternal, but it reports only true or false.
     * It fills a "reason" placeholder, using a fixed fallback text when reason is null.
     */
    private boolean cancelForSystem(CoinFlip flip, String reason) {
        CoinFlip current = activeFlips.remove(flip.getId());
        if (current == null) return false;
        EconomyResponse refund = refund(Bukkit.getOfflinePlayer(current.getCreatorUuid()), current.getAmount());
        if (!refund.transactionSuccess()) {
            activeFlips.put(current.getId(), current);
            saveActiveFlips();
            return false;
        }
        saveActiveFlips();
        Map<String, String> ph = placeholders(current);
        ph.put("reason", reason == null ? "sistema" : reason);
        Player creator = Bukkit.getPlayer(current.getCreatorUuid());
        if (creator != null) {
            messages.send(creator, "cancelled", ph);
        }
        return true;
    }

    /**
     * Called by the scheduled task. Removal first makes expiry one-shot. Unlike the cancel paths,
     * a failed refund here is only logged and the flip is not put back.
     */
    public void expireFlip(int id) {
        CoinFlip flip = activeFlips.remove(id);
        if (flip == null) return;
        EconomyResponse refund = refund(Bukkit.getOfflinePlayer(flip.getCreatorUuid()), flip.getAmount());
        if (!refund.transactionSuccess()) {
            plugin.getLogger().warning("Expired coinflip refund failed for " + flip.getCreatorName() + ": " + safeError(refund));
        }
        saveActiveFlips();
        Player creator = Bukkit.getPlayer(flip.getCreatorUuid());
        if (creator != null) {
            messages.send(creator, "expired", placeholders(flip));
        }
    }

    /**
     * With refunds disabled, the open flips are written to the file so the next startup can repay
     * them. With refunds enabled, each creator is repaid, failures are only logged, and the map
     * and file are cleared in every case.
     */
    public void refundAllOnShutdown() {
        if (!config.refundActiveOnShutdown) {
            saveActiveFlips();
            return;
        }
        if (activeFlips.isEmpty()) {
            clearActiveFile();
            return;
        }
        for (CoinFlip flip : getActiveFlips()) {
            EconomyResponse refund = refund(Bukkit.getOfflinePlayer(flip.getCreatorUuid()), flip.getAmount());
            if (!refund.transactionSuccess()) {
                plugin.getLogger().warning("Shutdown refund failed for " + flip.getCreatorName() + ": " + safeError(refund));
            }
        }
        activeFlips.clear();
        clearActiveFile();
    }

    /**
     * Must run before the first createFlip of this run. saveActiveFlips rewrites the whole file
     * from the map, which would drop the earlier entries, and this method would then also refund
     * flips that are still open.
     */
    public void refundPersistedOnStartup() {
        // When disabled, the file is left alone until the next save overwrites or deletes it.
        if (!config.refundStaleOnStartup || !activeFile.exists()) {
            return;
        }
        Properties props = new Properties();
        try (FileInputStream stream = new FileInputStream(activeFile)) {
            props.load(stream);
        } catch (IOException exception) {
            plugin.getLogger().warning("Unable to read active-coinflips.properties: " + exception.getMessage());
            return;
        }

        int refunded = 0;
        // Entries that deserializeFlip cannot parse are skipped without a refund. The file is
        // still deleted at the end, so they are not retried.
        for (String key : props.stringPropertyNames()) {
            CoinFlip flip = deserializeFlip(key, props.getProperty(key));
            if (flip == null) continue;
            EconomyResponse refund = refund(Bukkit.getOfflinePlayer(flip.getCreatorUuid()), flip.getAmount());
            if (refund.transactionSuccess()) {
                refunded++;
            } else {
                plugin.getLogger().warning("Persisted coinflip refund failed for " + flip.getCreatorName() + ": " + safeError(refund));
            }
        }
        if (refunded > 0) {
            plugin.getLogger().info("Refunded " + refunded + " suspended coinflip(s) from a previous shutdown.");
        }
        clearActiveFile();
    }

    public CoinFlip getById(int id) {
        return activeFlips.get(id);
    }

    /**
     * A sorted copy, oldest first, that callers may change or iterate while the map changes. Flips
     * with equal creation times keep no fixed order.
     */
    public List<CoinFlip> getActiveFlips() {
        List<CoinFlip> list = new ArrayList<CoinFlip>(activeFlips.values());
        Collections.sort(list, Comparator.comparingLong(CoinFlip::getCreatedAtMillis));
        return list;
    }

    public int countActive(UUID creator) {
        int count = 0;
        for (CoinFlip flip : activeFlips.values()) {
            if (flip.getCreatorUuid().equals(creator)) count++;
        }
        return count;
    }

    /**
     * Matches the creator name ignoring case. Returns null both when nothing matches and when more
     * than one flip matches.
     */
    public CoinFlip findSingleByCreatorName(String playerName) {
        if (playerName == null) return null;
        CoinFlip match = null;
        for (CoinFlip flip : activeFlips.values()) {
            if (flip.getCreatorName().equalsIgnoreCase(playerName)) {
                // Ambiguous: the player has more than one open flip.
                if (match != null) {
                    return null;
                }
                match = flip;
            }
        }
        return match;
    }

    /**
     * Relies on getActiveFlips being sorted oldest first, so the first match is the oldest.
     */
    public CoinFlip findOldestOwned(UUID playerUuid) {
        CoinFlip oldest = null;
        for (CoinFlip flip : getActiveFlips()) {
            if (flip.getCreatorUuid().equals(playerUuid)) {
                oldest = flip;
                break;
            }
        }
        return oldest;
    }

    /**
     * "player" and "creator" hold the same name, as do "seconds" and "time", so message templates
     * may use either key. The amount is formatted by the economy provider.
     */
    public Map<String, String> placeholders(CoinFlip flip) {
        Map<String, String> ph = new HashMap<String, String>();
        ph.put("id", Integer.toString(flip.getId()));
        ph.put("player", flip.getCreatorName());
        ph.put("creator", flip.getCreatorName());
        ph.put("side", flip.getCreatorSide().displayName());
        ph.put("opposite", flip.getAcceptorSide().displayName());
        ph.put("amount", economy.format(flip.getAmount()));
        ph.put("seconds", Long.toString(flip.secondsLeft()));
        ph.put("time", Long.toString(flip.secondsLeft()));
        return ph;
    }

    /**
     * NaN and infinities become 0. BigDecimal.valueOf goes through the shortest decimal string of
     * the double, so 2.675 rounds to 2.68 at 2 places instead of being cut by binary error.
     */
    public double normalizeMoney(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) return 0D;
        return BigDecimal.valueOf(amount).setScale(config.decimalPlaces, RoundingMode.HALF_UP).doubleValue();
    }

    public String format(double amount) {
        return economy.format(normalizeMoney(amount));
    }

    private void scheduleExpiration(final CoinFlip flip) {
        // A tick is 50 ms, for example 120 s left becomes 2400 ticks, rounded up. The delay is at
        // least 1 tick.
        long delayTicks = Math.max(1L, (flip.getExpiresAtMillis() - System.currentTimeMillis() + 49L) / 50L);
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // The flip may already be gone through accept or cancel; then the task does
                // nothing.
                CoinFlip current = activeFlips.get(flip.getId());
                if (current != null && System.currentTimeMillis() >= current.getExpiresAtMillis()) {
                    expireFlip(current.getId());
                } else if (current != null) {
                    // Ticks can run ahead of the clock: wait again for what is left.
                    scheduleExpiration(current);
                }
            }
        }, delayTicks);
    }

    /**
     * Every refund rounds with the current decimal places before depositing.
     */
    private EconomyResponse refund(OfflinePlayer player, double amount) {
        return economy.depositPlayer(player, normalizeMoney(amount));
    }

    /**
     * Returns a fixed fallback text when the response or its message is null or blank, so log
     * lines and results always carry some error text.
     */
    private String safeError(EconomyResponse response) {
        if (response == null || response.errorMessage == null || response.errorMessage.trim().isEmpty()) {
            return "sconosciuto";
        }
        return response.errorMessage;
    }

    /**
     * Rewrites the whole file from the current map. When the map is empty the file is deleted
     * instead, so an absent file means no stakes are held. If the data folder cannot be created,
     * nothing is written.
     */
    private void saveActiveFlips() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Unable to create the plugin data folder.");
            return;
        }
        if (activeFlips.isEmpty()) {
            clearActiveFile();
            return;
        }
        Properties props = new Properties();
        for (CoinFlip flip : activeFlips.values()) {
            props.setProperty(Integer.toString(flip.getId()), serializeFlip(flip));
        }
        try (FileOutputStream stream = new FileOutputStream(activeFile)) {
            props.store(stream, "GeoCoinFlip active coinflips");
        } catch (IOException exception) {
            plugin.getLogger().warning("Unable to save active-coinflips.properties: " + exception.getMessage());
        }
    }

    private void clearActiveFile() {
        if (activeFile.exists() && !activeFile.delete()) {
            plugin.getLogger().warning("Unable to delete active-coinflips.properties.");
        }
    }

    // Format: uuid|name|side|amount|createdAt|expiresAt
    private String serializeFlip(CoinFlip flip) {
        // The amount is written with Double's string form, which Double.parseDouble reads back to
        // the same value.
        return flip.getCreatorUuid() + "|"
                + escape(flip.getCreatorName()) + "|"
                + flip.getCreatorSide().name() + "|"
                + flip.getAmount() + "|"
                + flip.getCreatedAtMillis() + "|"
                + flip.getExpiresAtMillis();
    }

    /**
     * The -1 limit keeps trailing empty fields, so an empty name still yields six parts. Extra
     * parts are ignored, and any parse error returns null, so one bad entry cannot stop the
     * startup refund loop.
     */
    private CoinFlip deserializeFlip(String key, String value) {
        try {
            int id = Integer.parseInt(key);
            String[] parts = value.split("\\|", -1);
            if (parts.length < 6) return null;
            UUID creatorUuid = UUID.fromString(parts[0]);
            String name = unescape(parts[1]);
            Side side = Side.valueOf(parts[2]);
            double amount = Double.parseDouble(parts[3]);
            long created = Long.parseLong(parts[4]);
            long expires = Long.parseLong(parts[5]);
            return new CoinFlip(id, creatorUuid, name, side, amount, created, expires);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A null name is stored as an empty string.
     */
    private String escape(String text) {
        return text == null ? "" : text.replace("|", "%7C");
    }

    private String unescape(String text) {
        return text == null ? "" : text.replace("%7C", "|");
    }

    /**
     * On success the key and error are empty. On failure the flip is null and messageKey names the
     * message to show.
     */
    public static final class CreateResult {
        public final boolean success;
        public final CoinFlip flip;
        public final String messageKey;
        public final String error;

        private CreateResult(boolean success, CoinFlip flip, String messageKey, String error) {
            this.success = success;
            this.flip = flip;
            this.messageKey = messageKey;
            this.error = error;
        }

        public static CreateResult success(CoinFlip flip) {
            return new CreateResult(true, flip, "", "");
        }

        public static CreateResult fail(String key, String error) {
            return new CreateResult(false, null, key, error);
        }
    }

    /**
     * A failed accept carries no flip or roll, empty names and zero amounts.
     */
    public static final class AcceptResult {
        public final boolean success;
        public final CoinFlip flip;
        public final Side roll;
        public final String winnerName;
        public final String loserName;
        public final double payout;
        public final double tax;
        public final String messageKey;
        public final String error;

        private AcceptResult(boolean success, CoinFlip flip, Side roll, String winnerName, String loserName, double payout, double tax, String messageKey, String error) {
            this.success = success;
            this.flip = flip;
            this.roll = roll;
            this.winnerName = winnerName;
            this.loserName = loserName;
            this.payout = payout;
            this.tax = tax;
            this.messageKey = messageKey;
            this.error = error;
        }

        public static AcceptResult success(CoinFlip flip, Side roll, String winnerName, String loserName, double payout, double tax) {
            return new AcceptResult(true, flip, roll, winnerName, loserName, payout, tax, "", "");
        }

        public static AcceptResult fail(String key, String error) {
            return new AcceptResult(false, null, null, "", "", 0D, 0D, key, error);
        }
    }

    /**
     * adminMode is false on every failure, whatever mode was requested.
     */
    public static final class CancelResult {
        public final boolean success;
        public final CoinFlip flip;
        public final boolean adminMode;
        public final String messageKey;
        public final String error;

        private CancelResult(boolean success, CoinFlip flip, boolean adminMode, String messageKey, String error) {
            this.success = success;
            this.flip = flip;
            this.adminMode = adminMode;
            this.messageKey = messageKey;
            this.error = error;
        }

        public static CancelResult success(CoinFlip flip, boolean adminMode) {
            return new CancelResult(true, flip, adminMode, "", "");
        }

        public static CancelResult fail(String key, String error) {
            return new CancelResult(false, null, false, key, error);
        }
    }
}
