/*
 * Runs the marketplace operations (listing, buying, cancelling, admin removal, expiry and
 * claiming) against the in-memory ListingManager and ClaimManager, and moves money through
 * EconomyService. The listing, purchase, cancel, removal, expiry and claim operations are
 * synchronized on this manager. Each checks permissions and config first, then changes listings
 * and claims, and finishes with saveAll so storage matches memory. Whatever cannot be handed over
 * at once becomes a ClaimRecord that the owner later redeems through claim: unsold or cancelled
 * items, items that do not fit, and deferred seller payments. A repeating task started by
 * startTasks expires overdue listings, and results come back as ActionResult or
 * ListingCreationResult carrying a message key and placeholders.
 */
package com.yourname.premiumah.manager;

import com.yourname.premiumah.config.ConfigManager;
import com.yourname.premiumah.config.MessageManager;
import com.yourname.premiumah.economy.EconomyService;
import com.yourname.premiumah.model.ActionResult;
import com.yourname.premiumah.model.ClaimReason;
import com.yourname.premiumah.model.ClaimRecord;
import com.yourname.premiumah.model.ClaimType;
import com.yourname.premiumah.model.Listing;
import com.yourname.premiumah.model.ListingCreationResult;
import com.yourname.premiumah.model.ListingStatus;
import com.yourname.premiumah.storage.StorageManager;
import com.yourname.premiumah.util.IdGenerator;
import com.yourname.premiumah.util.InventoryUtil;
import com.yourname.premiumah.util.MaterialUtil;
import com.yourname.premiumah.util.TextUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Central business service. GUIs, commands, and admin tools should call this
 * instead of mutating listings/storage directly.
 */
public final class AuctionHouseManager {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final MessageManager messages;
    private final StorageManager storage;
    private final ListingManager listings;
    private final ClaimManager claims;
    private final EconomyService economy;
    /**
     * Handle of the repeating expiry timer; null while no timer is scheduled.
     */
    private BukkitTask expirationTask;

    public AuctionHouseManager(JavaPlugin plugin, ConfigManager config, MessageManager messages, StorageManager storage,
                               ListingManager listings, ClaimManager claims, EconomyService economy) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.storage = storage;
        this.listings = listings;
        this.claims = claims;
        this.economy = economy;
    }

    /**
     * Cancels any existing timer before scheduling, so repeated calls leave a single timer;
     * expireListings first runs 100 ticks later, then every listingExpireCheckTicks ticks on the
     * server thread.
     */
    public void startTasks() {
        stopTasks();
        expirationTask = Bukkit.getScheduler().runTaskTimer(plugin, this::expireListings, 100L, config.listingExpireCheckTicks());
    }

    public void stopTasks() {
        if (expirationTask != null) {
            expirationTask.cancel();
            expirationTask = null;
        }
    }

    /**
     * Both the config switch and a usable provider are required; creating listings, buying and
     * redeeming money claims all refuse when this is false.
     */
    public boolean marketplaceReady() {
        return config.economyEnabled() && economy.isAvailable();
    }

    /**
     * Listings and claims are copied into storage before storage.save writes, so the saved data
     * reflects the latest in-memory state.
     */
    public synchronized void saveAll() {
        listings.saveToStorage();
        claims.saveToStorage();
        storage.save();
    }

    /**
     * Checks stop at the first failure, each returning its own message key; the listing fee is
     * withdrawn only after all other checks pass, so a rejected listing costs the seller nothing.
     */
    public synchronized ListingCreationResult createListing(Player seller, ItemStack item, double price) {
        if (!seller.hasPermission("premiumah.sell")) {
            return ListingCreationResult.fail("no-permission", Map.of());
        }
        if (!marketplaceReady()) {
            return ListingCreationResult.fail("economy-unavailable", Map.of());
        }
        if (InventoryUtil.isAir(item)) {
            return ListingCreationResult.fail("no-item-in-hand", Map.of());
        }
        // Rejects NaN and infinities as well as zero or negatives; e.g. a price of 0 returns
        // invalid-price even for bypass holders.
        if (!Double.isFinite(price) || price <= 0D) {
            return ListingCreationResult.fail("invalid-price", Map.of());
        }

        // The bypass permission skips only the min and max price bounds; the item block list and
        // the listing limit still apply.
        boolean bypassRestrictions = seller.hasPermission("premiumah.bypass.restrictions");
        if (!bypassRestrictions && price < config.minPrice()) {
            return ListingCreationResult.fail("price-too-low", Map.of("min", economy.format(config.minPrice())));
        }
        if (!bypassRestrictions && price > config.maxPrice()) {
            return ListingCreationResult.fail("price-too-high", Map.of("max", economy.format(config.maxPrice())));
        }
        if (!config.isItemAllowed(seller, item.getType())) {
            return ListingCreationResult.fail("item-blocked", Map.of());
        }

        int limit = config.listingLimit(seller);
        if (listings.activeCount(seller.getUniqueId()) >= limit) {
            return ListingCreationResult.fail("listing-limit", Map.of("limit", String.valueOf(limit)));
        }

        // The fee is zero for premiumah.bypass.fees holders or when fees are disabled; a withdraw
        // that fails after a passing has check reports economy-unavailable.
        double fee = seller.hasPermission("premiumah.bypass.fees") ? 0D : (config.listingFeeEnabled() ? config.listingFee() : 0D);
        if (fee > 0D) {
            if (!economy.has(seller, fee)) {
                return ListingCreationResult.fail("not-enough-money", Map.of("price", economy.format(fee)));
            }
            if (!economy.withdraw(seller, fee)) {
                return ListingCreationResult.fail("economy-unavailable", Map.of());
            }
        }

        String id = nextListingId();
        long now = System.currentTimeMillis();
        // The stored item is a clone, so later changes to the passed stack do not alter the
        // listing; expiry is creation time plus the configured duration.
        Listing listing = new Listing(id, seller.getUniqueId(), seller.getName(), item.clone(), price,
                now, now + config.defaultListingDurationMillis(), ListingStatus.ACTIVE, null, null, now);

        listings.add(listing);
        saveAll();

        // With a fee of 5 the key is listing-created-fee; with no fee it is listing-created,
        // though the fee placeholder is still filled with the formatted zero.
        String key = fee > 0D ? "listing-created-fee" : "listing-created";
        Map<String, String> placeholders = placeholders(
                "id", listing.id(),
                "item", itemName(item),
                "price", economy.format(price),
                "fee", economy.format(fee)
        );
        return ListingCreationResult.success(listing, key, placeholders);
    }

    /**
     * Availability and inventory room are settled before any money moves, the buyer is charged
     * before the seller is paid, and the listing is marked sold only once payment has gone
     * through.
     */
    public synchronized ActionResult buyListing(Player buyer, String listingId) {
        if (!buyer.hasPermission("premiumah.buy")) {
            return ActionResult.fail("no-permission", Map.of());
        }
        if (!marketplaceReady()) {
            return ActionResult.fail("economy-unavailable", Map.of());
        }

        Optional<Listing> optional = listings.get(listingId);
        if (optional.isEmpty()) {
            return ActionResult.fail("listing-not-found", Map.of());
        }

        Listing listing = optional.get();
        long now = System.currentTimeMillis();
        // A listing past its expiry but still ACTIVE is expired here on the spot, creating the
        // seller's return claim, rather than waiting for the timer.
        if (!listing.isActive(now)) {
            if (listing.status() == ListingStatus.ACTIVE && listing.expiresAt() <= now) {
                expireListingInternal(listing);
                saveAll();
            }
            return ActionResult.fail("listing-no-longer-available", Map.of());
        }
        if (!config.allowSellerSelfPurchase() && listing.sellerUuid().equals(buyer.getUniqueId())) {
            return ActionResult.fail("cannot-buy-own", Map.of());
        }

        ItemStack item = listing.item();
        boolean fitsInventory = InventoryUtil.canFit(buyer.getInventory(), item);
        // When the item does not fit, the purchase goes ahead only if space is not required and
        // claim delivery is enabled; e.g. require=false with claim=true lets it through and the
        // item is stored as a claim below.
        if (!fitsInventory && (config.requireInventorySpaceToBuy() || !config.claimFullInventoryPurchases())) {
            return ActionResult.fail("inventory-full", Map.of());
        }

        if (!economy.has(buyer, listing.price())) {
            return ActionResult.fail("not-enough-money", Map.of("price", economy.format(listing.price())));
        }

        if (!economy.withdraw(buyer, listing.price())) {
            return ActionResult.fail("economy-unavailable", Map.of());
        }

        double sellerAmount = sellerProceeds(listing);
        OfflinePlayer seller = Bukkit.getOfflinePlayer(listing.sellerUuid());
        // With instant payment the seller's account is credited now; otherwise the after-tax
        // amount waits as a MONEY claim for the seller.
        if (config.instantSellerPayment()) {
            if (!economy.deposit(seller, sellerAmount)) {
                // Best-effort refund of the buyer; the listing stays untouched.
                economy.deposit(buyer, listing.price());
                return ActionResult.fail("economy-unavailable", Map.of());
            }
        } else {
            addMoneyClaim(listing.sellerUuid(), listing.sellerName(), listing.id(), sellerAmount, ClaimReason.SALE_PAYMENT);
        }

        // Marked sold only after the seller side succeeded, so a failed deposit above leaves the
        // listing buyable.
        listing.soldTo(buyer.getUniqueId(), buyer.getName());

        boolean deliveredToInventory = true;
        if (fitsInventory) {
            // Even after canFit, addItem can return leftovers; each leftover stack becomes a
            // separate purchase-delivery claim and the result switches to purchase-claim.
            Map<Integer, ItemStack> leftovers = InventoryUtil.addItem(buyer.getInventory(), item);
            if (!leftovers.isEmpty()) {
                deliveredToInventory = false;
                for (ItemStack leftover : leftovers.values()) {
                    addItemClaim(buyer.getUniqueId(), buyer.getName(), listing.id(), leftover, ClaimReason.PURCHASE_DELIVERY);
                }
            }
        } else {
            deliveredToInventory = false;
            addItemClaim(buyer.getUniqueId(), buyer.getName(), listing.id(), item, ClaimReason.PURCHASE_DELIVERY);
        }

        saveAll();

        // The seller is notified only when online; offline sellers get no message from this
        // method.
        Player onlineSeller = Bukkit.getPlayer(listing.sellerUuid());
        if (onlineSeller != null) {
            messages.send(onlineSeller, "sold-notify", placeholders(
                    "buyer", buyer.getName(),
                    "price", economy.format(listing.price()),
                    "item", itemName(item),
                    "id", listing.id()
            ));
        }

        return ActionResult.success(deliveredToInventory ? "purchase-success" : "purchase-claim", placeholders(
                "price", economy.format(listing.price()),
                "item", itemName(item),
                "seller", listing.sellerName(),
                "id", listing.id()
        ));
    }

    /**
     * The config switch is checked before lookup, so with cancelling disabled even a valid listing
     * answers listing-no-longer-available; the item goes back to the seller as a claim, not
     * straight into an inventory.
     */
    public synchronized ActionResult cancelListing(Player player, String listingId) {
        if (!config.allowCancelActiveListings()) {
            return ActionResult.fail("listing-no-longer-available", Map.of());
        }

        Optional<Listing> optional = listings.get(listingId);
        if (optional.isEmpty()) {
            return ActionResult.fail("listing-not-found", Map.of());
        }

        Listing listing = optional.get();
        // The seller or holders of premiumah.admin.remove may cancel.
        if (!listing.sellerUuid().equals(player.getUniqueId()) && !player.hasPermission("premiumah.admin.remove")) {
            return ActionResult.fail("no-permission", Map.of());
        }
        if (!listing.isActive(System.currentTimeMillis())) {
            return ActionResult.fail("listing-no-longer-available", Map.of());
        }

        listing.status(ListingStatus.CANCELLED);
        addItemClaim(listing.sellerUuid(), listing.sellerName(), listing.id(), listing.item(), ClaimReason.CANCELLED_LISTING);
        saveAll();

        return ActionResult.success("listing-cancelled", placeholders("id", listing.id()));
    }

    /**
     * An ACTIVE listing returns its item as a claim only when reclaimAdminRemovedItems is set; a
     * listing in any other status is relabelled REMOVED with no claim, and the seller is told if
     * online either way.
     */
    public synchronized ActionResult adminRemoveListing(String listingId) {
        Optional<Listing> optional = listings.get(listingId);
        if (optional.isEmpty()) {
            return ActionResult.fail("listing-not-found", Map.of());
        }

        Listing listing = optional.get();
        if (listing.status() == ListingStatus.ACTIVE) {
            listing.status(ListingStatus.REMOVED);
            if (config.reclaimAdminRemovedItems()) {
                addItemClaim(listing.sellerUuid(), listing.sellerName(), listing.id(), listing.item(), ClaimReason.ADMIN_REMOVED);
            }
        } else {
            listing.status(ListingStatus.REMOVED);
        }
        saveAll();

        Player seller = Bukkit.getPlayer(listing.sellerUuid());
        if (seller != null) {
            messages.send(seller, "listing-removed-admin", placeholders("id", listing.id()));
        }

        return ActionResult.success("listing-removed-admin", placeholders("id", listing.id()));
    }

    /**
     * Only the status is tested, not the clock, so an ACTIVE listing can be expired before its
     * time; the return claim follows expireListingInternal.
     */
    public synchronized ActionResult forceExpireListing(String listingId) {
        Optional<Listing> optional = listings.get(listingId);
        if (optional.isEmpty()) {
            return ActionResult.fail("listing-not-found", Map.of());
        }

        Listing listing = optional.get();
        if (listing.status() != ListingStatus.ACTIVE) {
            return ActionResult.fail("listing-no-longer-available", Map.of());
        }

        expireListingInternal(listing);
        saveAll();
        return ActionResult.success("listing-expired", placeholders("id", listing.id()));
    }

    /**
     * Requires premiumah.expired for both item and money claims, and the claim must belong to the
     * caller; unknown ids answer nothing-to-claim.
     */
    public synchronized ActionResult claim(Player player, String claimId) {
        if (!player.hasPermission("premiumah.expired")) {
            return ActionResult.fail("no-permission", Map.of());
        }

        Optional<ClaimRecord> optional = claims.get(claimId);
        if (optional.isEmpty()) {
            return ActionResult.fail("nothing-to-claim", Map.of());
        }

        ClaimRecord claim = optional.get();
        if (!claim.ownerUuid().equals(player.getUniqueId())) {
            return ActionResult.fail("no-permission", Map.of());
        }

        // Money claims are removed only after the deposit succeeds, so a failed deposit keeps the
        // claim for a later attempt; the formatted amount fills the item placeholder.
        if (claim.type() == ClaimType.MONEY) {
            if (!marketplaceReady()) {
                return ActionResult.fail("economy-unavailable", Map.of());
            }
            if (!economy.deposit(player, claim.moneyAmount())) {
                return ActionResult.fail("economy-unavailable", Map.of());
            }
            claims.remove(claim.id());
            saveAll();
            return ActionResult.success("item-reclaimed", placeholders("item", economy.format(claim.moneyAmount()), "id", claim.listingId()));
        }

        ItemStack item = claim.item();
        // An empty item claim is discarded rather than left in the list.
        if (InventoryUtil.isAir(item)) {
            claims.remove(claim.id());
            saveAll();
            return ActionResult.fail("nothing-to-claim", Map.of());
        }

        if (!InventoryUtil.canFit(player.getInventory(), item)) {
            return ActionResult.fail("inventory-full", Map.of());
        }

        Map<Integer, ItemStack> leftovers = InventoryUtil.addItem(player.getInventory(), item);
        if (!leftovers.isEmpty()) {
            // Only what did not fit stays in the claim, so the part added cannot be claimed again.
            claim.item(leftovers.get(0));
            saveAll();
            return ActionResult.fail("inventory-full", Map.of());
        }

        // The claim is removed before the listing check, because markListingClaimedIfComplete only
        // promotes the listing once no item claim for it remains.
        claims.remove(claim.id());
        markListingClaimedIfComplete(claim.listingId());
        saveAll();
        return ActionResult.success("item-reclaimed", placeholders("item", itemName(item), "id", claim.listingId()));
    }

    /**
     * Timer callback; each overdue ACTIVE listing is expired and its online seller notified, and
     * storage is written once at the end only if something changed.
     */
    public synchronized void expireListings() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Listing listing : listings.expiredActiveListings(now)) {
            expireListingInternal(listing);
            Player seller = Bukkit.getPlayer(listing.sellerUuid());
            if (seller != null) {
                messages.send(seller, "listing-expired", placeholders("id", listing.id()));
            }
            changed = true;
        }
        if (changed) {
            saveAll();
        }
    }

    /**
     * Adds to the cache without saving; callers in this class follow up with saveAll. The money
     * amount is fixed at 0 for item claims.
     */
    public ClaimRecord addItemClaim(UUID ownerUuid, String ownerName, String listingId, ItemStack item, ClaimReason reason) {
        ClaimRecord claim = new ClaimRecord(nextClaimId(), ownerUuid, ownerName, listingId, ClaimType.ITEM, reason,
                item, 0D, System.currentTimeMillis());
        claims.add(claim);
        return claim;
    }

    /**
     * Money claims carry no item; the amount is what claim deposits later.
     */
    public ClaimRecord addMoneyClaim(UUID ownerUuid, String ownerName, String listingId, double amount, ClaimReason reason) {
        ClaimRecord claim = new ClaimRecord(nextClaimId(), ownerUuid, ownerName, listingId, ClaimType.MONEY, reason,
                null, amount, System.currentTimeMillis());
        claims.add(claim);
        return claim;
    }

    /**
     * Tax is skipped when disabled or when the seller is online with premiumah.bypass.tax, so an
     * offline seller is always taxed. E.g. price 200 at 5% gives 190, and a percent above 100 is
     * clamped to 0.
     */
    public double sellerProceeds(Listing listing) {
        double amount = listing.price();
        if (!config.salesTaxEnabled()) {
            return amount;
        }

        Player seller = Bukkit.getPlayer(listing.sellerUuid());
        if (seller != null && seller.hasPermission("premiumah.bypass.tax")) {
            return amount;
        }

        double tax = amount * (config.salesTaxPercent() / 100D);
        return Math.max(0D, amount - tax);
    }

    public String formatMoney(double amount) {
        return economy.format(amount);
    }

    /**
     * Prefers the plain display name, else a prettified material name, and appends the count when
     * above one, e.g. a stack of 16 becomes name x16; air yields Air.
     */
    public String itemName(ItemStack item) {
        if (InventoryUtil.isAir(item)) {
            return "Air";
        }

        ItemMeta meta = item.getItemMeta();
        String name;
        if (meta != null && meta.hasDisplayName()) {
            name = TextUtil.plain(meta.displayName());
        } else {
            name = MaterialUtil.pretty(item.getType());
        }
        if (item.getAmount() > 1) {
            return name + " x" + item.getAmount();
        }
        return name;
    }

    /**
     * No-op unless ACTIVE, so repeated calls cannot expire twice; the return claim is skipped if
     * an item claim already exists for this listing.
     */
    private void expireListingInternal(Listing listing) {
        if (listing.status() != ListingStatus.ACTIVE) {
            return;
        }
        listing.status(ListingStatus.EXPIRED);
        if (!claims.hasItemClaimForListing(listing.id())) {
            addItemClaim(listing.sellerUuid(), listing.sellerName(), listing.id(), listing.item(), ClaimReason.EXPIRED_LISTING);
        }
    }

    /**
     * Only EXPIRED, CANCELLED or REMOVED listings become CLAIMED, and only when no item claim for
     * them is left; any other status is kept.
     */
    private void markListingClaimedIfComplete(String listingId) {
        if (listingId == null || claims.hasItemClaimForListing(listingId)) {
            return;
        }
        listings.get(listingId).ifPresent(listing -> {
            if (listing.status() == ListingStatus.EXPIRED || listing.status() == ListingStatus.CANCELLED || listing.status() == ListingStatus.REMOVED) {
                listing.status(ListingStatus.CLAIMED);
            }
        });
    }

    /**
     * Draws ids from IdGenerator until one is not already used by a listing.
     */
    private String nextListingId() {
        String id;
        do {
            id = IdGenerator.listingId();
        } while (listings.contains(id));
        return id;
    }

    /**
     * Same retry, checked against existing claim ids.
     */
    private String nextClaimId() {
        String id;
        do {
            id = IdGenerator.claimId();
        } while (claims.get(id).isPresent());
        return id;
    }

    /**
     * Reads arguments as key, value pairs; a null value becomes an empty string and an odd
     * trailing key is ignored, e.g. ("id","A1","x") gives {id=A1}.
     */
    private Map<String, String> placeholders(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return map;
    }
}
