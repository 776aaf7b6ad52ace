/*
 * Starts and stops the auction plugin. onEnable loads config and messages, then storage, then
 * fills the listing and claim managers from it, and picks an economy service. Only then does it
 * wire the central auction manager, the GUI manager, the commands, the listeners and the scheduled
 * tasks. Each manager gets its dependencies through its constructor, so this order matters.
 * reloadPluginState reuses the same objects: it saves and stops work before rereading everything.
 * onDisable checks each manager for null, so a partly completed enable still shuts down without a
 * NullPointerException.
 */
package com.yourname.premiumah;

import com.yourname.premiumah.command.AhAdminCommand;
import com.yourname.premiumah.command.AhCommand;
import com.yourname.premiumah.config.ConfigManager;
import com.yourname.premiumah.config.MessageManager;
import com.yourname.premiumah.economy.EconomyService;
import com.yourname.premiumah.economy.NoopEconomyService;
import com.yourname.premiumah.economy.VaultEconomyService;
import com.yourname.premiumah.gui.GuiManager;
import com.yourname.premiumah.listener.ChatInputListener;
import com.yourname.premiumah.listener.InventoryGuiListener;
import com.yourname.premiumah.listener.PlayerSessionListener;
import com.yourname.premiumah.manager.AuctionHouseManager;
import com.yourname.premiumah.manager.ClaimManager;
import com.yourname.premiumah.manager.ListingManager;
import com.yourname.premiumah.storage.StorageManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public final class PremiumAHPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private MessageManager messageManager;
    private StorageManager storageManager;
    private ListingManager listingManager;
    private ClaimManager claimManager;
    private EconomyService economyService;
    private AuctionHouseManager auctionHouseManager;
    private GuiManager guiManager;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        // Config is reloaded first because the message manager and createEconomyService both read
        // from it.
        configManager.reload();

        messageManager = new MessageManager(this, configManager);
        messageManager.reload();

        storageManager = new StorageManager(this);
        // Storage is loaded before the listing and claim managers are built, so their
        // loadFromStorage calls read persisted data.
        storageManager.load();

        listingManager = new ListingManager(storageManager);
        claimManager = new ClaimManager(storageManager);
        listingManager.loadFromStorage();
        claimManager.loadFromStorage();

        economyService = createEconomyService();
        // The economy service always exists from here on, even when it is a no-op one, so later
        // code never needs a null check.
        economyService.reload();

        auctionHouseManager = new AuctionHouseManager(
                this,
                configManager,
                messageManager,
                storageManager,
                listingManager,
                claimManager,
                economyService
        );

        // The GUI manager comes after the auction manager because it takes that manager as a
        // dependency.
        guiManager = new GuiManager(this, configManager, messageManager, listingManager, claimManager, auctionHouseManager);

        // Commands and listeners are registered only after guiManager exists, since every one of
        // them is constructed with it.
        registerCommands();
        registerListeners();
        auctionHouseManager.startTasks();

        // The warning appears only when the marketplace is not ready and the config says economy
        // is required.
        if (!auctionHouseManager.marketplaceReady() && configManager.requireEconomy()) {
            getLogger().warning("No usable economy provider was found. Players can open GUIs and claims, but listing and buying are disabled.");
        }

        getLogger().info("Dirt Auctions enabled.");
    }

    @Override
    public void onDisable() {
        if (auctionHouseManager != null) {
            auctionHouseManager.stopTasks();
        }
        // After stopTasks, every scheduler task still owned by this plugin is cancelled as a
        // catch-all.
        Bukkit.getScheduler().cancelTasks(this);
        if (guiManager != null) {
            guiManager.shutdown();
        }
        if (auctionHouseManager != null) {
            // Everything is saved before storage is closed, so pending data can still be written.
            auctionHouseManager.saveAll();
        }
        if (storageManager != null) {
            storageManager.close();
        }
        if (listingManager != null) {
            // The in-memory caches are cleared only after saving, so nothing is lost.
            listingManager.clear();
        }
        if (claimManager != null) {
            claimManager.clear();
        }
        HandlerList.unregisterAll(this);
        getLogger().info("Dirt Auctions disabled cleanly.");
    }

    /**
     * The existing economy service object is reused and only reloaded, so switching
     * economy.enabled needs a restart. Commands and listeners are not registered again, and
     * guiManager is shut down but not rebuilt.
     */
    public void reloadPluginState() {
        if (auctionHouseManager != null) {
            auctionHouseManager.stopTasks();
            // Tasks stop and data is saved before storage reloads, so in-memory changes are
            // written rather than overwritten by the reread.
            auctionHouseManager.saveAll();
        }
        if (guiManager != null) {
            guiManager.shutdown();
        }
        configManager.reload();
        messageManager.reload();
        storageManager.load();
        listingManager.loadFromStorage();
        claimManager.loadFromStorage();
        economyService.reload();
        auctionHouseManager.startTasks();
    }

    public ConfigManager configManager() {
        return configManager;
    }

    public MessageManager messageManager() {
        return messageManager;
    }

    public ListingManager listingManager() {
        return listingManager;
    }

    public ClaimManager claimManager() {
        return claimManager;
    }

    public AuctionHouseManager auctionHouseManager() {
        return auctionHouseManager;
    }

    public GuiManager guiManager() {
        return guiManager;
    }

    /**
     * Returns a NoopEconomyService when economy is off in config or Vault classes are missing.
     * Either way, startup continues.
     */
    private EconomyService createEconomyService() {
        if (!configManager.economyEnabled()) {
            getLogger().warning("Economy is disabled in config.yml. Marketplace listing and buying are disabled.");
            return new NoopEconomyService();
        }

        try {
            return new VaultEconomyService(this);
        } catch (NoClassDefFoundError error) {
            getLogger().warning("Vault API is not available. Install Vault or a compatible injector for CMI economy support.");
            return new NoopEconomyService();
        }
    }

    private void registerCommands() {
        AhCommand ahCommand = new AhCommand(guiManager, auctionHouseManager, messageManager);
        PluginCommand ah = getCommand("ah");
        // getCommand returns null when plugin.yml does not declare the command, so that command is
        // skipped instead of failing enable.
        if (ah != null) {
            ah.setExecutor(ahCommand);
            ah.setTabCompleter(ahCommand);
        }

        AhAdminCommand ahAdminCommand = new AhAdminCommand(this, guiManager, auctionHouseManager, listingManager, messageManager);
        PluginCommand ahAdmin = getCommand("ahadmin");
        if (ahAdmin != null) {
            ahAdmin.setExecutor(ahAdminCommand);
            ahAdmin.setTabCompleter(ahAdminCommand);
        }
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new InventoryGuiListener(guiManager), this);
        Bukkit.getPluginManager().registerEvents(new ChatInputListener(guiManager), this);
        Bukkit.getPluginManager().registerEvents(new PlayerSessionListener(guiManager), this);
    }
}
