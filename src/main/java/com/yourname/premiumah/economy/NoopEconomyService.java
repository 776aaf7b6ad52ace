/*
 * Economy that does nothing: it reports no provider, refuses has, withdraw and deposit, and
 * formats amounts with two decimals, so callers can treat a missing economy like any refused
 * payment.
 */
package com.yourname.premiumah.economy;

import java.util.Locale;

import org.bukkit.OfflinePlayer;

/**
 * Used when the economy is disabled or Vault is missing. Never available, and refuses every
 * transaction.
 */
public final class NoopEconomyService implements EconomyService {

    @Override
    public void reload() {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String providerName() {
        return "None";
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return false;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return false;
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        return false;
    }

    @Override
    public String format(double amount) {
        // Locale.ROOT always uses a dot, so 1250.5 prints as "1250.50" whatever the server's
        // locale.
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
