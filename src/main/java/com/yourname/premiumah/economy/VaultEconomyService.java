/*
 * Wraps the Vault Economy provider. The provider is looked up when the object is built and again
 * on each reload(), and every call is guarded against the provider being absent. Money calls
 * report success only when Vault's EconomyResponse says the transaction succeeded.
 */
package com.yourname.premiumah.economy;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Economy through the Vault provider registered with the server. Without a provider every
 * transaction is refused. Building it without Vault on the server throws NoClassDefFoundError.
 */
public final class VaultEconomyService implements EconomyService {

    private final JavaPlugin plugin;
    private Economy economy;

    public VaultEconomyService(JavaPlugin plugin) {
        this.plugin = plugin;
        // The provider is resolved at once, so isAvailable() is correct right after construction.
        // A provider registered later needs another reload().
        reload();
    }

    @Override
    public void reload() {
        RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        // A missing registration leaves economy null. Every method below checks for this.
        economy = registration == null ? null : registration.getProvider();
    }

    @Override
    public boolean isAvailable() {
        // A provider that is present can still report itself disabled, which also counts as
        // unavailable.
        return economy != null && economy.isEnabled();
    }

    @Override
    public String providerName() {
        return economy == null ? "None" : economy.getName();
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return economy != null && economy.has(player, amount);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        // The result comes from the response's transactionSuccess(), not from the call returning.
        // A withdrawal the provider refuses gives false.
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    @Override
    public String format(double amount) {
        // With no provider, amounts use the same two-decimal, dot-separated form as
        // NoopEconomyService.
        return economy == null ? String.format(Locale.ROOT, "%.2f", amount) : economy.format(amount);
    }
}
