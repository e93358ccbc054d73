// Stand-in for Vault's Economy API, with the members EconomyManager calls. Vault takes an
// OfflinePlayer where these take the Player that is handed in.
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

public interface Economy {

    boolean has(Player player, double amount);

    EconomyResponse withdrawPlayer(Player player, double amount);

    String format(double amount);
}
