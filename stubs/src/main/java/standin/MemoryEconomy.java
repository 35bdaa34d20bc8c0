// Stand-in for the economy plug-in behind Vault: balances held in memory, by player UUID.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

final class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    double balance(UUID uuid) {
        return balances.getOrDefault(uuid, 0D);
    }

    void set(UUID uuid, double amount) {
        balances.put(uuid, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId());
        if (amount > balance) {
            return new EconomyResponse(0D, balance, ResponseType.FAILURE, "Insufficient funds");
        }
        set(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId()) + amount;
        set(player.getUniqueId(), balance);
        return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
