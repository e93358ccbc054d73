// Stand-in for the economy plug-in that sits behind Vault on a real server: balances per player,
// kept in memory. A withdrawal larger than the balance fails and leaves the balance as it was.
package stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;

public class MemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(Player player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public void setBalance(Player player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    @Override
    public boolean has(Player player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(Player player, double amount) {
        if (amount < 0 || !has(player, amount)) {
            return new EconomyResponse(false);
        }
        setBalance(player, getBalance(player) - amount);
        return new EconomyResponse(true);
    }

    @Override
    public String format(double amount) {
        return String.format("%.2f 金币", amount);
    }
}
