package cn.dranoto.syvote.manager;

import cn.dranoto.syvote.SyVote;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Hooks the economy registered with Vault, if the Vault plugin is present. hasEnough and withdraw
 * need that economy, so callers check isEnabled first.
 */
public class EconomyManager {

    private Economy economy;

    public EconomyManager(SyVote plugin) {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return;
        }
        RegisteredServiceProvider<Economy> provider = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (provider != null) {
            economy = provider.getProvider();
        }
    }

    public boolean isEnabled() {
        return economy != null;
    }

    public boolean hasEnough(Player player, double amount) {
        return economy.has(player, amount);
    }

    public boolean withdraw(Player player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /**
     * Without an economy the amount is still given as plain text, since a free creation reports its
     * cost too.
     */
    public String format(double amount) {
        return economy != null ? economy.format(amount) : String.valueOf(amount);
    }
}
