// Stand-in for an economy plug-in behind Vault: balances in memory, by player UUID, from 0.
package com.yourname.standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public final class MemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new HashMap<>();

    @Override
    public boolean isEnabled() {
        // Always true in this stub, whereas a real economy plug-in behind Vault reports whether it
        // is currently enabled.
        return true;
    }

    @Override
    public String getName() {
        return "MemoryEconomy";
    }

    public synchronized double getBalance(UUID player) {
        return balances.getOrDefault(player, 0D);
    }

    public synchronized void setBalance(UUID player, double amount) {
        balances.put(player, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player.getUniqueId()) >= amount;
    }

    /** Refused for a negative amount or a short balance. */
    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player.getUniqueId());
        if (amount < 0 || balance < amount) {
            return new EconomyResponse(amount, balance, false, "Insufficient funds");
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, true, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player.getUniqueId());
        if (amount < 0) {
            return new EconomyResponse(amount, balance, false, "Cannot deposit a negative amount");
        }
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, true, null);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
