package com.yourname.premiumah.economy;

import org.bukkit.OfflinePlayer;

/**
 * Thin economy abstraction used by the rest of the plugin.
 */
public interface EconomyService {

    void reload();

    /**
     * Both this and the economy config flag must be true before any sale, purchase or money claim
     * goes ahead.
     */
    boolean isAvailable();

    String providerName();

    boolean has(OfflinePlayer player, double amount);

    boolean withdraw(OfflinePlayer player, double amount);

    boolean deposit(OfflinePlayer player, double amount);

    String format(double amount);
}
