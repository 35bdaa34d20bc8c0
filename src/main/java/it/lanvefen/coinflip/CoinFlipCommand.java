/*
 * Handles the coin-flip command and its tab completion. onCommand matches the first argument
 * case-insensitively against several aliases and hands off to one handler per action, falling back
 * to help. Each handler checks permission and arguments, leaves the betting work to the manager,
 * and renders the outcome through message keys with placeholder maps. Messages and config are
 * fetched again from the plugin on every command, so a reload takes effect without rebuilding this
 * executor. The per-player creation cooldown is kept only in this object's map and is not
 * persisted.
 */
package it.lanvefen.coinflip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class CoinFlipCommand implements CommandExecutor, TabCompleter {

    private final GeoCoinFlipPlugin plugin;
    private final CoinFlipManager manager;
    private final Economy economy;
    private final StatsStore statsStore;

    /**
     * Not final because both are replaced on every command and again after a reload.
     */
    private MessageService messages;
    private ConfigValues config;

    /**
     * Maps a player UUID to the epoch millis until which creating is blocked; expired entries are
     * removed lazily by cooldownLeft.
     */
    private final Map<UUID, Long> createCooldown = new HashMap<>();

    public CoinFlipCommand(GeoCoinFlipPlugin plugin,
                           CoinFlipManager manager,
                           Economy economy,
                           MessageService messages,
                           ConfigValues config,
                           StatsStore statsStore) {
        this.plugin = plugin;
        this.manager = manager;
        this.economy = economy;
        this.messages = messages;
        this.config = config;
        this.statsStore = statsStore;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Refreshed first so every handler below sees the current configuration and messages.
        this.messages = plugin.getMessages();
        this.config = plugin.getPluginConfigValues();

        if (args.length == 0 || equalsAny(args[0], "help", "aiuto", "?")) {
            sendHelp(sender, label);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);

        if (equalsAny(sub, "create", "crea", "new", "nuovo")) {
            handleCreate(sender, label, args);
            return true;
        }

        if (equalsAny(sub, "accept", "accetta", "join", "play")) {
            handleAccept(sender, label, args);
            return true;
        }

        if (equalsAny(sub, "list", "lista", "l")) {
            handleList(sender, label, args);
            return true;
        }

        if (equalsAny(sub, "cancel", "annulla", "remove", "delete")) {
            handleCancel(sender, label, args);
            return true;
        }

        if (equalsAny(sub, "stats", "stat", "profilo")) {
            handleStats(sender, args);
            return true;
        }

        if (equalsAny(sub, "reload", "ricarica")) {
            handleReload(sender);
            return true;
        }

        // Unknown subcommands also show help; returning true in every branch keeps Bukkit from
        // printing its own usage text.
        sendHelp(sender, label);
        return true;
    }

    /**
     * Checks run in a fixed order (player, permission, arguments, side, amount, bounds, active
     * limit, cooldown, balance) and the first failure sends its message and stops. The cooldown is
     * recorded only after the manager reports success, so rejected attempts never start it.
     */
    private void handleCreate(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "only-players");
            return;
        }

        if (!has(player, "geocoinflip.create")) {
            messages.send(player, "no-permission");
            return;
        }

        if (args.length < 3) {
            messages.send(player, "usage-create");
            return;
        }

        Side side = Side.parse(args[1]);
        if (side == null) {
            messages.send(player, "invalid-side");
            return;
        }

        OptionalDouble amountOptional = parseAmount(args[2]);
        if (!amountOptional.isPresent()) {
            messages.send(player, "invalid-amount");
            return;
        }

        // The amount is normalised before the bounds check, so min and max are compared against
        // the value that will actually be wagered.
        double amount = manager.normalizeMoney(amountOptional.getAsDouble());

        if (amount < config.minBet) {
            messages.send(player, "bet-too-low", moneyMap("min", config.minBet));
            return;
        }

        if (amount > config.maxBet) {
            messages.send(player, "bet-too-high", moneyMap("max", config.maxBet));
            return;
        }

        // The limit is inclusive: with a limit of 3 and 3 active flips the player is refused.
        if (manager.countActive(player.getUniqueId()) >= config.maxActivePerPlayer) {
            Map<String, String> ph = new HashMap<>();
            ph.put("limit", Integer.toString(config.maxActivePerPlayer));
            messages.send(player, "active-limit", ph);
            return;
        }

        long cooldown = cooldownLeft(player.getUniqueId());
        if (cooldown > 0L) {
            Map<String, String> ph = new HashMap<>();
            ph.put("seconds", Long.toString(cooldown));
            messages.send(player, "cooldown", ph);
            return;
        }

        if (!economy.has(player, amount)) {
            Map<String, String> ph = new HashMap<>();
            ph.put("amount", economy.format(amount));
            messages.send(player, "not-enough-money", ph);
            return;
        }

        // Even after the balance check, creation can still fail inside the manager; the result
        // then supplies its own message key and error text.
        CoinFlipManager.CreateResult result = manager.createFlip(player, side, amount);

        if (!result.success) {
            Map<String, String> ph = new HashMap<>();
            ph.put("amount", economy.format(amount));
            ph.put("error", result.error);
            messages.send(player, result.messageKey, ph);
            return;
        }

        // The 1000L literal makes the product a long. For example, 30 cooldown seconds blocks
        // creation until now plus 30000 ms.
        createCooldown.put(player.getUniqueId(), System.currentTimeMillis() + config.cooldownSeconds * 1000L);

        Map<String, String> ph = manager.placeholders(result.flip);
        messages.send(player, "flip-created", ph);

        if (config.broadcastOnCreate) {
            // The broadcast reuses the same placeholder map as the creator's own message.
            messages.broadcast("flip-created-broadcast", ph);
        }
    }

    private void handleAccept(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "only-players");
            return;
        }

        if (!has(player, "geocoinflip.accept")) {
            messages.send(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            messages.sendRaw(player, "&eUsage: &f/" + label + " accept <id|player>", Collections.emptyMap());
            return;
        }

        // The token may be a numeric id (optionally prefixed with #) or a creator name.
        CoinFlip flip = resolveFlip(args[1]);
        if (flip == null) {
            messages.send(player, "flip-not-found");
            return;
        }

        // The manager looks the flip up again by id, so it can fail if the flip has gone since it
        // was resolved. The failure message uses the amount from the flip resolved here.
        CoinFlipManager.AcceptResult result = manager.acceptFlip(player, flip.getId());
        if (!result.success) {
            Map<String, String> ph = new HashMap<>();
            ph.put("amount", economy.format(flip.getAmount()));
            ph.put("error", result.error);
            messages.send(player, result.messageKey, ph);
            return;
        }

        Map<String, String> ph = manager.placeholders(result.flip);
        ph.put("acceptor", player.getName());
        messages.send(player, "accepted", ph);
    }

    private void handleList(CommandSender sender, String label, String[] args) {
        if (!has(sender, "geocoinflip.list")) {
            messages.send(sender, "no-permission");
            return;
        }

        List<CoinFlip> active = manager.getActiveFlips();

        if (active.isEmpty()) {
            messages.send(sender, "no-active-flips");
            return;
        }

        // A page that is not a number, or is below 1, becomes 1; a page past the end is clamped to
        // the last page below.
        int requestedPage = 1;
        if (args.length >= 2) {
            try {
                requestedPage = Math.max(1, Integer.parseInt(args[1]));
            } catch (NumberFormatException ignored) {
                requestedPage = 1;
            }
        }

        int pageSize = config.listPageSize;
        // Example: 23 active flips with a page size of 10 give 3 pages. Requesting page 5 yields
        // page 3, start 20 and end 23, so three lines are shown.
        int totalPages = Math.max(1, (int) Math.ceil((double) active.size() / pageSize));
        int page = Math.min(requestedPage, totalPages);
        int start = (page - 1) * pageSize;
        int end = Math.min(active.size(), start + pageSize);

        Map<String, String> header = new HashMap<>();
        header.put("page", Integer.toString(page));
        header.put("pages", Integer.toString(totalPages));
        messages.send(sender, "list-header", header);

        for (int i = start; i < end; i++) {
            CoinFlip flip = active.get(i);
            Map<String, String> ph = manager.placeholders(flip);
            messages.send(sender, "list-line", ph);
        }

        Map<String, String> footer = new HashMap<>();
        footer.put("page", Integer.toString(page));
        footer.put("pages", Integer.toString(totalPages));
        // On the last page, next points at that same page.
        footer.put("next", Integer.toString(Math.min(totalPages, page + 1)));
        footer.put("label", label);
        messages.send(sender, "list-footer", footer);
    }

    private void handleCancel(CommandSender sender, String label, String[] args) {
        if (!has(sender, "geocoinflip.cancel")) {
            messages.send(sender, "no-permission");
            return;
        }

        // Computed before the sender-type split, but only the player path uses it.
        boolean canCancelOthers = has(sender, "geocoinflip.cancel.others");

        // The console can only cancel by numeric id; names are not resolved here, and the
        // manager's console path takes no owner argument.
        if (!(sender instanceof Player player)) {
            if (args.length < 2) {
                messages.sendRaw(sender, "&eConsole usage: &f/" + label + " cancel <id>", Collections.emptyMap());
                return;
            }

            Integer id = parseId(args[1]);
            if (id == null) {
                messages.send(sender, "flip-not-found");
                return;
            }

            CoinFlipManager.CancelResult result = manager.cancelFlipFromConsole(id);
            sendCancelResult(sender, result);
            return;
        }

        CoinFlip flip;

        if (args.length >= 2) {
            flip = resolveFlip(args[1]);
        } else {
            // With no argument, a player cancels their own oldest flip.
            flip = manager.findOldestOwned(player.getUniqueId());
        }

        if (flip == null) {
            messages.send(player, "flip-not-found");
            return;
        }

        // The admin flag is set only when cancelling another player's flip with the others
        // permission. Cancelling one's own flip always goes through as a normal owner cancel.
        boolean admin = canCancelOthers && !flip.getCreatorUuid().equals(player.getUniqueId());
        CoinFlipManager.CancelResult result = manager.cancelFlip(player, flip.getId(), admin);
        sendCancelResult(player, result);
    }

    /**
     * Shared by the console and player cancel paths so both report results the same way.
     */
    private void sendCancelResult(CommandSender sender, CoinFlipManager.CancelResult result) {
        if (!result.success) {
            Map<String, String> ph = new HashMap<>();
            ph.put("error", result.error);
            messages.send(sender, result.messageKey, ph);
            return;
        }

        messages.send(sender, "cancelled", manager.placeholders(result.flip));
    }

    private void handleStats(CommandSender sender, String[] args) {
        if (!has(sender, "geocoinflip.stats")) {
            messages.send(sender, "no-permission");
            return;
        }

        PlayerStats stats = null;
        String requested = null;

        // An exact online name is preferred and creates a record if needed. An offline name is
        // only looked up, and a miss leads to player-not-found.
        if (args.length >= 2) {
            requested = args[1];
            Player online = Bukkit.getPlayerExact(requested);

            if (online != null) {
                stats = statsStore.getOrCreate(online.getUniqueId(), online.getName());
            } else {
                stats = statsStore.findByName(requested);
            }
        } else {
            if (!(sender instanceof Player player)) {
                // This usage text hardcodes /cf instead of using the label the command was invoked
                // with.
                messages.sendRaw(sender, "&eConsole usage: &f/cf stats <player>", Collections.emptyMap());
                return;
            }

            stats = statsStore.getOrCreate(player.getUniqueId(), player.getName());
            requested = player.getName();
        }

        if (stats == null) {
            messages.send(sender, "player-not-found");
            return;
        }

        Map<String, String> ph = new HashMap<>();
        // Falls back to the typed name when the stored record has no last name.
        ph.put("player", stats.getLastName() == null ? requested : stats.getLastName());
        ph.put("wins", Long.toString(stats.getWins()));
        ph.put("losses", Long.toString(stats.getLosses()));
        ph.put("played", Long.toString(stats.getPlayed()));
        // Profit and wagered are normalised the same way as bets before formatting.
        ph.put("profit", economy.format(manager.normalizeMoney(stats.getProfit())));
        ph.put("wagered", economy.format(manager.normalizeMoney(stats.getTotalWagered())));

        messages.send(sender, "stats", ph);
    }

    private void handleReload(CommandSender sender) {
        if (!has(sender, "geocoinflip.reload")) {
            messages.send(sender, "no-permission");
            return;
        }

        plugin.reloadPluginConfiguration();

        // Re-read after the reload so the confirmation below is sent with the freshly loaded
        // messages.
        this.messages = plugin.getMessages();
        this.config = plugin.getPluginConfigValues();

        messages.send(sender, "reload");
    }

    private void sendHelp(CommandSender sender, String label) {
        if (!has(sender, "geocoinflip.use")) {
            messages.send(sender, "no-permission");
            return;
        }

        Map<String, String> ph = new HashMap<>();
        ph.put("label", label);

        // Help lines come straight from the plugin config; %label% is substituted here and label
        // is also passed as a placeholder.
        List<String> lines = plugin.getConfig().getStringList("messages.help");
        for (String line : lines) {
            messages.sendRaw(sender, line.replace("%label%", label), ph);
        }
    }

    /**
     * A numeric id is tried first, so a token such as 12 is never looked up as a creator name.
     */
    private CoinFlip resolveFlip(String token) {
        Integer id = parseId(token);
        if (id != null) {
            return manager.getById(id);
        }

        return manager.findSingleByCreatorName(token);
    }

    private Integer parseId(String value) {
        try {
            // For example, #7 and 7 both give 7, while abc gives null.
            return Integer.parseInt(value.startsWith("#") ? value.substring(1) : value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission);
    }

    private long cooldownLeft(UUID player) {
        Long until = createCooldown.get(player);
        if (until == null) {
            return 0L;
        }

        // remaining time rounded up to whole seconds
        long seconds = (until - System.currentTimeMillis() + 999L) / 1000L;
        // Example: with 1500 ms left this gives (1500 + 999) / 1000 = 2; with 500 ms already past
        // it gives 499 / 1000 = 0, so the entry is removed.
        if (seconds <= 0L) {
            createCooldown.remove(player);
            return 0L;
        }

        return seconds;
    }

    /**
     * Builds a one-entry placeholder map holding the normalised, economy-formatted value under the
     * given key.
     */
    private Map<String, String> moneyMap(String key, double value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, economy.format(manager.normalizeMoney(value)));
        return map;
    }

    /**
     * Accepts underscores and spaces as digit separators, a trailing k, m or b multiplier, and a
     * comma as the decimal point. For example, 1,5k becomes 1.5 times 1000, which is 1500; note
     * that 1,000 therefore parses as 1.0.
     */
    private OptionalDouble parseAmount(String raw) {
        if (raw == null) {
            return OptionalDouble.empty();
        }

        String value = raw.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace(" ", "");

        if (value.isEmpty()) {
            return OptionalDouble.empty();
        }

        double multiplier = 1.0D;
        // A bare suffix such as k leaves an empty string, which Double.parseDouble rejects, so the
        // result is empty.
        char suffix = value.charAt(value.length() - 1);

        if (suffix == 'k') {
            multiplier = 1_000.0D;
            value = value.substring(0, value.length() - 1);
        } else if (suffix == 'm') {
            multiplier = 1_000_000.0D;
            value = value.substring(0, value.length() - 1);
        } else if (suffix == 'b') {
            multiplier = 1_000_000_000.0D;
            value = value.substring(0, value.length() - 1);
        }

        value = value.replace(',', '.');

        try {
            double parsed = Double.parseDouble(value) * multiplier;

            // Double.parseDouble accepts inputs like NaN and Infinity, so those are rejected here
            // along with zero and negative values.
            if (Double.isNaN(parsed) || Double.isInfinite(parsed) || parsed <= 0.0D) {
                return OptionalDouble.empty();
            }

            return OptionalDouble.of(parsed);
        } catch (NumberFormatException ignored) {
            return OptionalDouble.empty();
        }
    }

    /**
     * Case-insensitive match against any of the given aliases; returns false when no choices are
     * given.
     */
    private boolean equalsAny(String value, String... choices) {
        for (String choice : choices) {
            if (value.equalsIgnoreCase(choice)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only canonical English subcommand names are suggested, each shown only when the sender
        // holds the matching permission.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();

            if (has(sender, "geocoinflip.create")) options.add("create");
            if (has(sender, "geocoinflip.accept")) options.add("accept");
            if (has(sender, "geocoinflip.list")) options.add("list");
            if (has(sender, "geocoinflip.cancel")) options.add("cancel");
            if (has(sender, "geocoinflip.stats")) options.add("stats");
            if (has(sender, "geocoinflip.reload")) options.add("reload");

            return startsWith(options, args[0]);
        }

        if (args.length == 2 && equalsAny(args[0], "create", "crea", "new", "nuovo")) {
            return startsWith(Arrays.asList("heads", "tails"), args[1]);
        }

        // Suggests the id and creator name of every active flip, including for cancel, where the
        // sender may not own them.
        if (args.length == 2 && equalsAny(args[0], "accept", "accetta", "join", "play", "cancel", "annulla")) {
            List<String> options = new ArrayList<>();

            for (CoinFlip flip : manager.getActiveFlips()) {
                options.add(Integer.toString(flip.getId()));
                options.add(flip.getCreatorName());
            }

            return startsWith(options, args[1]);
        }

        if (args.length == 2 && equalsAny(args[0], "stats", "stat", "profilo")) {
            List<String> options = new ArrayList<>();

            // Stored last names may be null; startsWith drops those.
            for (PlayerStats stats : statsStore.all()) {
                options.add(stats.getLastName());
            }

            return startsWith(options, args[1]);
        }

        return Collections.emptyList();
    }

    /**
     * Filters by case-insensitive prefix, a null token matching everything. Duplicates are
     * removed, such as a creator with several flips, and the result is sorted.
     */
    private List<String> startsWith(List<String> values, String token) {
        String needle = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();

        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(needle) && !out.contains(value)) {
                out.add(value);
            }
        }

        Collections.sort(out);
        return out;
    }
}
