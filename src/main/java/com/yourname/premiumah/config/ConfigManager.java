/*
 * Wraps the plugin's config.yml. reload writes the default file if it is missing, rereads it from
 * disk, and caches three derived values: restricted materials, permission-based listing limits and
 * GUI listing slots. Every other getter reads the live FileConfiguration with a fallback and often
 * clamps the result. reload must run before any getter, because config starts out null.
 */
package com.yourname.premiumah.config;

import com.yourname.premiumah.model.SortMode;
import com.yourname.premiumah.util.MaterialUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    private final JavaPlugin plugin;
    private FileConfiguration config;
    /**
     * The cached views start empty and immutable, and each reload replaces them as a whole.
     */
    private Set<Material> restrictedMaterials = Set.of();
    private List<LimitPermission> limitPermissions = List.of();
    private List<Integer> listingSlots = List.of();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        // The three loaders read this.config, so they must run after the new config has been
        // assigned.
        this.restrictedMaterials = loadRestrictedMaterials();
        this.limitPermissions = loadLimitPermissions();
        this.listingSlots = loadListingSlots();
    }

    public FileConfiguration raw() {
        return config;
    }

    public boolean debug() {
        return config.getBoolean("settings.debug", false);
    }

    public String prefix() {
        return config.getString("settings.command-prefix", "<#c79542>Dirt Auctions <#6b7280>»");
    }

    public boolean economyEnabled() {
        return config.getBoolean("economy.enabled", true);
    }

    public boolean requireEconomy() {
        return config.getBoolean("economy.require-economy", true);
    }

    public boolean allowSellerSelfPurchase() {
        return config.getBoolean("settings.allow-seller-self-purchase", false);
    }

    public boolean requireInventorySpaceToBuy() {
        return config.getBoolean("settings.require-inventory-space-to-buy", false);
    }

    public boolean claimFullInventoryPurchases() {
        // This is true only when the action equals CLAIM, ignoring case. For example, "claim"
        // gives true and "DROP" gives false.
        return config.getString("claims.buyer-full-inventory-action", "CLAIM").equalsIgnoreCase("CLAIM");
    }

    /**
     * Both conditions must hold. If instant-seller-payment is true but the action is "claim", the
     * result is false.
     */
    public boolean instantSellerPayment() {
        String action = config.getString("claims.seller-payment-action", "INSTANT");
        return config.getBoolean("economy.instant-seller-payment", true) && !"CLAIM".equalsIgnoreCase(action);
    }

    public int chatPriceTimeoutSeconds() {
        return Math.max(5, config.getInt("settings.chat-price-timeout-seconds", 45));
    }

    public long clickDebounceMillis() {
        return Math.max(0L, config.getLong("settings.click-debounce-millis", 350L));
    }

    /**
     * Seconds are floored at 10, then converted at 20 server ticks per second. The default of 60
     * gives 1200 ticks.
     */
    public long listingExpireCheckTicks() {
        long seconds = Math.max(10L, config.getLong("settings.listing-expire-check-seconds", 60L));
        return seconds * 20L;
    }

    public SortMode defaultSort() {
        return SortMode.fromString(config.getString("settings.default-sort", "NEWEST"), SortMode.NEWEST);
    }

    /**
     * The duration is floored at 60 seconds. The default of 604800 seconds gives 604,800,000 ms,
     * which is seven days.
     */
    public long defaultListingDurationMillis() {
        long seconds = Math.max(60L, config.getLong("listings.default-duration-seconds", 604_800L));
        return seconds * 1000L;
    }

    public boolean allowCancelActiveListings() {
        return config.getBoolean("listings.allow-cancel-active-listings", true);
    }

    public boolean reclaimAdminRemovedItems() {
        return config.getBoolean("listings.reclaim-admin-removed-items", true);
    }

    public double minPrice() {
        return Math.max(0.0, config.getDouble("economy.price.min", 1.0));
    }

    /**
     * This never drops below minPrice. With max set to 0 and min left at 1, it returns 1.0.
     */
    public double maxPrice() {
        return Math.max(minPrice(), config.getDouble("economy.price.max", 1000000000.0));
    }

    public boolean listingFeeEnabled() {
        return config.getBoolean("economy.listing-fee.enabled", false);
    }

    public double listingFee() {
        return Math.max(0.0, config.getDouble("economy.listing-fee.amount", 0.0));
    }

    public boolean salesTaxEnabled() {
        return config.getBoolean("economy.sales-tax.enabled", false);
    }

    public double salesTaxPercent() {
        // The percent is clamped to the range 0 to 100, so a configured 150 becomes 100.
        return Math.max(0.0, Math.min(100.0, config.getDouble("economy.sales-tax.percent", 0.0)));
    }

    public boolean soundsEnabled() {
        return config.getBoolean("sounds.enabled", true);
    }

    public String soundName(String key) {
        return config.getString("sounds." + key, "");
    }

    /**
     * The size is clamped to 9..54, then rounded down to a whole number of rows. For example, 30
     * becomes 27, 100 becomes 54 and 3 becomes 9.
     */
    public int guiSize(String key) {
        int requested = config.getInt("gui.size." + key, 54);
        int clamped = Math.max(9, Math.min(54, requested));
        return clamped - (clamped % 9);
    }

    public String guiTitle(String key) {
        return config.getString("gui.titles." + key, key);
    }

    public boolean fillerEnabled() {
        return config.getBoolean("gui.filler.enabled", true);
    }

    public Material fillerMaterial() {
        return MaterialUtil.parse(config.getString("gui.filler.material", "BLACK_STAINED_GLASS_PANE"))
                .orElse(Material.BLACK_STAINED_GLASS_PANE);
    }

    public String fillerName() {
        return config.getString("gui.filler.name", " ");
    }

    public List<Integer> listingSlots() {
        return listingSlots;
    }

    /**
     * The button is built fresh on every call rather than cached. An unknown material falls back
     * to STONE, and a missing name falls back to the key.
     */
    public ButtonConfig button(String key) {
        String path = "gui.buttons." + key;
        Material material = MaterialUtil.parse(config.getString(path + ".material", "STONE")).orElse(Material.STONE);
        String name = config.getString(path + ".name", key);
        List<String> lore = config.getStringList(path + ".lore");
        return new ButtonConfig(material, name, lore);
    }

    public List<String> guiLore(String key) {
        return config.getStringList("gui-lore." + key);
    }

    /**
     * The result is the largest of the default and the amounts of every permission the player
     * holds, so permissions can only raise the limit. For example, with a default of 5 and granted
     * amounts of 10 and 3, the limit is 10.
     */
    public int listingLimit(Player player) {
        int limit = Math.max(0, config.getInt("listing-limits.default", 5));
        for (LimitPermission permission : limitPermissions) {
            if (player.hasPermission(permission.permission())) {
                limit = Math.max(limit, permission.amount());
            }
        }
        return limit;
    }

    /**
     * The bypass permission wins over both modes. The mode is upper-cased, so "whitelist" works,
     * and any value other than WHITELIST acts as a blacklist.
     */
    public boolean isItemAllowed(Player player, Material material) {
        if (player.hasPermission("premiumah.bypass.restrictions")) {
            return true;
        }
        String mode = config.getString("item-restrictions.mode", "BLACKLIST").toUpperCase(Locale.ROOT);
        if ("WHITELIST".equals(mode)) {
            return restrictedMaterials.contains(material);
        }
        return !restrictedMaterials.contains(material);
    }

    private Set<Material> loadRestrictedMaterials() {
        Set<Material> materials = new HashSet<>();
        for (String entry : config.getStringList("item-restrictions.materials")) {
            // Entries that fail to parse are silently dropped.
            MaterialUtil.parse(entry).ifPresent(materials::add);
        }
        return Collections.unmodifiableSet(materials);
    }

    private List<LimitPermission> loadLimitPermissions() {
        List<LimitPermission> permissions = new ArrayList<>();
        // A map is kept only if it has a String permission and a numeric amount. The amount is
        // truncated and floored at zero, so 7.9 becomes 7 and -2 becomes 0.
        for (Map<?, ?> map : config.getMapList("listing-limits.permissions")) {
            Object permission = map.get("permission");
            Object amount = map.get("amount");
            if (permission instanceof String permissionString && amount instanceof Number number) {
                permissions.add(new LimitPermission(permissionString, Math.max(0, number.intValue())));
            }
        }
        return List.copyOf(permissions);
    }

    private List<Integer> loadListingSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int slot : config.getIntegerList("gui.listing-slots")) {
            // Only slots 0 to 53 are kept, which fits the largest inventory size. Duplicates stay.
            if (slot >= 0 && slot < 54) {
                slots.add(slot);
            }
        }
        // The fallback takes the inner seven columns of rows 1 to 3, which are slots 10 to 16, 19
        // to 25 and 28 to 34. That gives 21 slots.
        if (slots.isEmpty()) {
            for (int slot = 10; slot <= 34; slot++) {
                int column = slot % 9;
                if (column > 0 && column < 8) {
                    slots.add(slot);
                }
            }
        }
        return List.copyOf(slots);
    }

    /**
     * Bukkit returns null here when the path has no section, so callers must handle null.
     */
    public ConfigurationSection section(String path) {
        return config.getConfigurationSection(path);
    }
}
