/*
 * Builds and drives the auction-house chest menus. Each menu is a fresh inventory owned by a
 * GuiHolder that records its type, page, context string and, for list views, which slot shows
 * which listing or claim id, so clicks resolve to ids rather than to item contents. Click, drag,
 * close and chat events are routed by holder type. Per-player state lives in three concurrent
 * maps: browse sort and filter, pending sell sessions, and click debounce times. The sell flow
 * moves one item between the sell slot, a SellSession and a chat price prompt, and returns the
 * item on close, cancel, timeout, quit or shutdown.
 */
package com.yourname.premiumah.gui;

import com.yourname.premiumah.config.ButtonConfig;
import com.yourname.premiumah.config.ConfigManager;
import com.yourname.premiumah.config.MessageManager;
import com.yourname.premiumah.manager.AuctionHouseManager;
import com.yourname.premiumah.manager.ClaimManager;
import com.yourname.premiumah.manager.ListingManager;
import com.yourname.premiumah.model.ActionResult;
import com.yourname.premiumah.model.ClaimRecord;
import com.yourname.premiumah.model.ClaimType;
import com.yourname.premiumah.model.Listing;
import com.yourname.premiumah.model.ListingCreationResult;
import com.yourname.premiumah.model.SortMode;
import com.yourname.premiumah.util.InventoryUtil;
import com.yourname.premiumah.util.MaterialUtil;
import com.yourname.premiumah.util.TextUtil;
import com.yourname.premiumah.util.TimeUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class GuiManager {
    /**
     * The one top-inventory slot a player may put an item into. openSell, the click, drag and
     * close handlers, the price prompt and confirmSell all read or write this slot.
     */
    private static final int SELL_ITEM_SLOT = 22;

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final MessageManager messages;
    private final ListingManager listings;
    private final ClaimManager claims;
    private final AuctionHouseManager auctionHouse;
    /**
     * Sort mode and material filter for each player, shared by the browse and admin views. An
     * entry is created lazily with the configured default sort, kept between opens so paging keeps
     * the same order, and dropped on quit or shutdown.
     */
    private final Map<UUID, BrowseState> browseStates = new ConcurrentHashMap<>();
    /**
     * A pending sale per player, holding the item, the price and the prompt flags. It exists from
     * opening the sell menu until the listing is created, or until the item is returned by cancel,
     * close, timeout, quit or shutdown.
     */
    private final Map<UUID, SellSession> sellSessions = new ConcurrentHashMap<>();
    /**
     * Time in epoch milliseconds of each player's last accepted top-inventory click, read by
     * canClick.
     */
    private final Map<UUID, Long> clickDebounce = new ConcurrentHashMap<>();

    public GuiManager(JavaPlugin plugin, ConfigManager config, MessageManager messages, ListingManager listings, ClaimManager claims, AuctionHouseManager auctionHouse) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.listings = listings;
        this.claims = claims;
        this.auctionHouse = auctionHouse;
    }

    /**
     * The slot numbers here must match those tested in handleMainClick. The admin button is placed
     * only with permission; without it slot 31 holds filler or nothing.
     */
    public void openMain(Player player) {
        GuiHolder holder = new GuiHolder(GuiType.MAIN, player.getUniqueId(), 0, null, null, null);
        Inventory inventory = create(holder, config.guiSize("main"), config.guiTitle("main"), Map.of());
        fill(inventory);
        inventory.setItem(11, button("browse", Map.of()));
        inventory.setItem(13, button("sell", Map.of()));
        inventory.setItem(15, button("my-listings", Map.of()));
        inventory.setItem(29, button("claims", Map.of()));
        if (player.hasPermission("premiumah.admin")) {
            inventory.setItem(31, button("admin", Map.of()));
        }
        inventory.setItem(33, button("close", Map.of()));
        player.openInventory(inventory);
        play(player, "open");
    }

    /**
     * Uses the stored browse state, so the sort and filter chosen earlier still apply when the
     * player returns or turns pages.
     */
    public void openBrowse(Player player, int requestedPage) {
        BrowseState state = browseState(player);
        List<Listing> active = listings.activeListings(state.sortMode(), state.filter());
        openListingView(player, GuiType.BROWSE, active, requestedPage, "browse", null, state.sortMode(), state.filter());
    }

    public void openMyListings(Player player, int requestedPage) {
        List<Listing> own = listings.activeListingsBySeller(player.getUniqueId(), SortMode.NEWEST);
        openListingView(player, GuiType.MY_LISTINGS, own, requestedPage, "my-listings", null, SortMode.NEWEST, null);
    }

    /**
     * Shows the same list as browse, but the ADMIN holder type routes clicks to handleAdminClick,
     * where right or shift click removes a listing.
     */
    public void openAdmin(Player player, int requestedPage) {
        BrowseState state = browseState(player);
        List<Listing> active = listings.activeListings(state.sortMode(), state.filter());
        openListingView(player, GuiType.ADMIN, active, requestedPage, "admin", null, state.sortMode(), state.filter());
    }

    /**
     * The seller name goes into the holder context so that openByType reopens this seller-only
     * view when paging. Sort is fixed to newest and no filter is applied.
     */
    public void openAdminForSeller(Player player, String sellerName, int requestedPage) {
        List<Listing> active = listings.activeListingsBySellerName(sellerName, SortMode.NEWEST);
        openListingView(player, GuiType.ADMIN, active, requestedPage, "admin", sellerName, SortMode.NEWEST, null);
    }

    /**
     * Paging follows the same layout as the listing views. For example, with 28 configured slots,
     * page index 2 shows claims 56 to 83. The title shows the page as one-based.
     */
    public void openClaims(Player player, int requestedPage) {
        List<ClaimRecord> playerClaims = claims.claimsFor(player.getUniqueId());
        int page = normalizePage(requestedPage, playerClaims.size());
        GuiHolder holder = new GuiHolder(GuiType.CLAIMS, player.getUniqueId(), page, null, SortMode.NEWEST, null);
        Inventory inventory = create(holder, config.guiSize("claims"), config.guiTitle("claims"), Map.of("page", String.valueOf(page + 1)));
        fill(inventory);
        List<Integer> slots = config.listingSlots();
        int start = page * slots.size();
        for (int i = 0; i < slots.size(); i++) {
            int index = start + i;
            if (index >= playerClaims.size()) {
                break;
            }
            ClaimRecord claim = playerClaims.get(index);
            int slot = slots.get(i);
            // Recording the claim id per slot lets a click claim by id, even if the claims list
            // has changed since the menu was drawn.
            holder.claimSlots().put(slot, claim.id());
            inventory.setItem(slot, claimItem(claim));
        }
        addPagedControls(inventory, page, playerClaims.size(), slots.size(), "back");
        player.openInventory(inventory);
        play(player, "open");
    }

    /**
     * The permission check comes before a session is created, so a refused player leaves no
     * session behind.
     */
    public void openSell(Player player, boolean takeHeldItem) {
        if (!player.hasPermission("premiumah.sell")) {
            messages.send(player, "no-permission");
            play(player, "fail");
            return;
        }
        // Reuses an existing session, so the item and price survive the round trip through the
        // chat price prompt.
        SellSession session = sellSessions.computeIfAbsent(player.getUniqueId(), ignored -> new SellSession());
        // The held item is taken only when the session has no item yet, so reopening after a price
        // is set never pulls a second item from the hand. The hand is cleared after the item is
        // stored in the session.
        if (takeHeldItem && InventoryUtil.isAir(session.rawItem())) {
            ItemStack held = player.getInventory().getItemInMainHand();
            if (!InventoryUtil.isAir(held)) {
                session.item(held);
                player.getInventory().setItemInMainHand(null);
            }
        }
        // Reset flags so a later close of this menu returns the item, rather than being skipped as
        // a prompt-in-progress or finished sale.
        session.awaitingPrice(false);
        session.completed(false);
        GuiHolder holder = new GuiHolder(GuiType.SELL, player.getUniqueId(), 0, null, null, null);
        Inventory inventory = create(holder, config.guiSize("sell"), config.guiTitle("sell"), Map.of());
        fill(inventory);
        inventory.setItem(SELL_ITEM_SLOT, session.item());
        // The price button reads "Not set" while the session price is zero or below, which is also
        // the value confirmSell rejects.
        inventory.setItem(20, customItem(Material.GOLD_INGOT, "<#f5d58a>Set Price", List.of("<#9ca3af>Current: <#ffffff>" + (session.price() <= 0 ? "Not set" : auctionHouse.formatMoney(session.price())), "<#6ee7b7>Click to type a price."), Map.of()));
        inventory.setItem(24, button("confirm", Map.of()));
        inventory.setItem(36, button("back", Map.of()));
        inventory.setItem(40, button("cancel", Map.of()));
        player.openInventory(inventory);
        play(player, "open");
    }

    /**
     * Looks the listing up again and checks it is active at the current time. A sold, removed or
     * expired listing sends the player back to browse page 0. The listing id is kept as the holder
     * context for handleConfirmClick.
     */
    public void openConfirmBuy(Player player, String listingId) {
        Listing listing = listings.get(listingId).orElse(null);
        if (listing == null || !listing.isActive(System.currentTimeMillis())) {
            messages.send(player, "listing-no-longer-available");
            play(player, "fail");
            openBrowse(player, 0);
            return;
        }
        GuiHolder holder = new GuiHolder(GuiType.CONFIRM_BUY, player.getUniqueId(), 0, listing.id(), null, null);
        Inventory inventory = create(holder, config.guiSize("confirm-buy"), config.guiTitle("confirm-buy"), Map.of());
        fill(inventory);
        inventory.setItem(11, button("confirm", Map.of()));
        inventory.setItem(13, listingItem(listing, "confirm-buy"));
        inventory.setItem(15, button("cancel", Map.of()));
        player.openInventory(inventory);
        play(player, "open");
    }

    /**
     * Only menus owned by a GuiHolder are handled. For example, with a 54-slot top inventory, raw
     * slots 0 to 53 are the menu and 54 and up are the player's own inventory. Clicks in the
     * player's inventory are allowed, except shift-clicks, which would move items into the menu.
     */
    public void handleClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof GuiHolder holder)) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        int rawSlot = event.getRawSlot();
        boolean inTop = rawSlot < topSize;
        if (holder.type() != GuiType.SELL && !inTop) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
            }
            return;
        }
        if (holder.type() == GuiType.SELL && !inTop) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
            }
            return;
        }
        // The sell slot is the one top slot left uncancelled, so the player can place or take the
        // item there. The change is copied into the session a tick later; until then the session
        // holds no copy, so a close, Back or Cancel in between returns only what the slot holds.
        if (holder.type() == GuiType.SELL && rawSlot == SELL_ITEM_SLOT) {
            event.setCancelled(false);
            SellSession session = sellSessions.get(player.getUniqueId());
            if (session != null) {
                session.item(null);
            }
            // The slot contents only change after the event, so read them on the next tick
            Bukkit.getScheduler().runTask(plugin, () -> syncSellSlot(player, event.getView().getTopInventory()));
            return;
        }
        // Every other top-slot click is cancelled before dispatch, so buttons and filler can never
        // be taken out.
        event.setCancelled(true);
        // A negative raw slot is a click outside the window. canClick also records the click time
        // when it accepts, so it is checked only once per event.
        if (rawSlot < 0 || !canClick(player)) {
            return;
        }
        switch (holder.type()) {
            case MAIN -> handleMainClick(player, rawSlot);
            case BROWSE -> handleBrowseClick(player, holder, rawSlot, event.getClick());
            case MY_LISTINGS -> handleMyListingsClick(player, holder, rawSlot);
            case CLAIMS -> handleClaimsClick(player, holder, rawSlot);
            case SELL -> handleSellClick(player, event.getView().getTopInventory(), rawSlot);
            case CONFIRM_BUY -> handleConfirmClick(player, holder, rawSlot);
            case ADMIN -> handleAdminClick(player, holder, rawSlot, event.getClick());
        }
    }

    /**
     * Drags that stay in the player's own inventory pass untouched. A drag into the top inventory
     * is allowed only if every top slot it covers is the sell slot; the session is then synced a
     * tick later, as for clicks. Any other top slot cancels the whole drag.
     */
    public void handleDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof GuiHolder holder)) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        boolean touchesTop = event.getRawSlots().stream().anyMatch(slot -> slot < topSize);
        if (!touchesTop) {
            return;
        }
        if (holder.type() == GuiType.SELL && event.getRawSlots().stream().allMatch(slot -> slot == SELL_ITEM_SLOT || slot >= topSize)) {
            Bukkit.getScheduler().runTask(plugin, () -> syncSellSlot(player, event.getView().getTopInventory()));
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Only the sell menu returns anything on close. A session awaiting a chat price is skipped
     * because beginPricePrompt closed the menu on purpose and holds the item. A completed session
     * has already listed or returned its item. Otherwise the slot contents are preferred, with the
     * session copy used when the slot is empty, and the session is then discarded.
     */
    public void handleClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (!(event.getInventory().getHolder() instanceof GuiHolder holder) || holder.type() != GuiType.SELL) {
            return;
        }
        SellSession session = sellSessions.get(player.getUniqueId());
        if (session == null || session.awaitingPrice() || session.completed()) {
            return;
        }
        ItemStack item = event.getInventory().getItem(SELL_ITEM_SLOT);
        if (InventoryUtil.isAir(item)) {
            item = session.item();
        }
        returnItem(player, item);
        sellSessions.remove(player.getUniqueId());
    }

    /**
     * Chat events arrive off the main thread, so this reads the concurrent session map and cancels
     * the message so the typed price is not broadcast. The inventory and session work is handed to
     * the main thread with runTask.
     */
    public void handleChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        SellSession session = sellSessions.get(player.getUniqueId());
        if (session == null || !session.awaitingPrice()) {
            return;
        }
        event.setCancelled(true);
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        Bukkit.getScheduler().runTask(plugin, () -> completePricePrompt(player, input));
    }

    /**
     * Only stores the mode; it takes effect the next time a browse or admin view opens.
     */
    public void setSort(Player player, SortMode sortMode) {
        browseState(player).sortMode(sortMode);
    }

    /**
     * Open menus are closed first. The remaining sessions, such as those waiting for a chat price
     * with no menu open, then get their item back if the player is online. The loop walks a copy
     * of the keys while it removes entries.
     */
    public void shutdown() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof GuiHolder) {
                player.closeInventory();
            }
        }
        for (UUID uuid : new ArrayList<>(sellSessions.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            SellSession session = sellSessions.remove(uuid);
            if (player != null && session != null && !InventoryUtil.isAir(session.rawItem())) {
                returnItem(player, session.rawItem());
            }
            if (session != null) {
                session.cancelTimeout();
            }
        }
        sellSessions.clear();
        browseStates.clear();
        clickDebounce.clear();
    }

    /**
     * Gives a pending sale item back to the leaving player's inventory, or drops it at their feet
     * if full, and cancels any price timeout so it cannot fire after the player has left.
     */
    public void handleQuit(Player player) {
        SellSession session = sellSessions.remove(player.getUniqueId());
        if (session != null) {
            session.cancelTimeout();
            if (!InventoryUtil.isAir(session.rawItem())) {
                returnItem(player, session.rawItem());
            }
        }
        browseStates.remove(player.getUniqueId());
        clickDebounce.remove(player.getUniqueId());
    }

    /**
     * Slot numbers mirror openMain. Slot 31 rechecks admin permission, since the button is placed
     * only for admins.
     */
    private void handleMainClick(Player player, int slot) {
        play(player, "click");
        if (slot == 11) {
            openBrowse(player, 0);
        } else if (slot == 13) {
            openSell(player, true);
        } else if (slot == 15) {
            openMyListings(player, 0);
        } else if (slot == 29) {
            openClaims(player, 0);
        } else if (slot == 31 && player.hasPermission("premiumah.admin")) {
            openAdmin(player, 0);
        } else if (slot == 33) {
            player.closeInventory();
        }
    }

    /**
     * A listing slot resolves to its id and is looked up again, so a listing gone since drawing
     * gives a message and a refresh. Right-click is tested before shift-click, so a
     * shift-right-click by a player with remove permission removes the listing. A shift-click by
     * anyone else sets the filter to the item's material and restarts at page 0. A plain click
     * opens the purchase confirmation.
     */
    private void handleBrowseClick(Player player, GuiHolder holder, int slot, ClickType click) {
        if (holder.listingSlots().containsKey(slot)) {
            Listing listing = listings.get(holder.listingSlots().get(slot)).orElse(null);
            if (listing == null) {
                messages.send(player, "listing-no-longer-available");
                play(player, "fail");
                openBrowse(player, holder.page());
            } else if (click.isRightClick() && player.hasPermission("premiumah.admin.remove")) {
                ActionResult result = auctionHouse.adminRemoveListing(listing.id());
                messages.send(player, result.messageKey(), result.placeholders());
                play(player, result.success() ? "success" : "fail");
                openBrowse(player, holder.page());
            } else if (click.isShiftClick()) {
                browseState(player).filter(listing.rawItem().getType());
                openBrowse(player, 0);
            } else {
                openConfirmBuy(player, listing.id());
            }
            return;
        }
        handlePagedControl(player, holder, slot, GuiType.BROWSE);
    }

    /**
     * Any click on one of the player's own listings asks the auction house to cancel it by id. The
     * view then reopens on the same page, which normalizePage pulls back if that page is now
     * empty.
     */
    private void handleMyListingsClick(Player player, GuiHolder holder, int slot) {
        if (holder.listingSlots().containsKey(slot)) {
            ActionResult result = auctionHouse.cancelListing(player, holder.listingSlots().get(slot));
            messages.send(player, result.messageKey(), result.placeholders());
            play(player, result.success() ? "success" : "fail");
            openMyListings(player, holder.page());
            return;
        }
        handlePagedControl(player, holder, slot, GuiType.MY_LISTINGS);
    }

    /**
     * Claims by the slot's recorded id, then redraws the same page so the claimed entry
     * disappears.
     */
    private void handleClaimsClick(Player player, GuiHolder holder, int slot) {
        if (holder.claimSlots().containsKey(slot)) {
            ActionResult result = auctionHouse.claim(player, holder.claimSlots().get(slot));
            messages.send(player, result.messageKey(), result.placeholders());
            play(player, result.success() ? "success" : "fail");
            openClaims(player, holder.page());
            return;
        }
        handlePagedControl(player, holder, slot, GuiType.CLAIMS);
    }

    /**
     * Slot numbers mirror openSell: 20 price, 24 confirm, 36 back, 40 cancel. Back does not close
     * the menu itself because opening the main menu replaces it.
     */
    private void handleSellClick(Player player, Inventory inventory, int slot) {
        play(player, "click");
        if (slot == 20) {
            beginPricePrompt(player, inventory);
        } else if (slot == 24) {
            confirmSell(player, inventory);
        } else if (slot == 36) {
            closeSellReturningItem(player, inventory, true);
            openMain(player);
        } else if (slot == 40) {
            closeSellReturningItem(player, inventory, false);
        }
    }

    /**
     * The holder context is the listing id chosen in openConfirmBuy. A successful purchase returns
     * to browse page 0; a failed one closes the menu after the message.
     */
    private void handleConfirmClick(Player player, GuiHolder holder, int slot) {
        if (slot == 11) {
            ActionResult result = auctionHouse.buyListing(player, holder.context());
            messages.send(player, result.messageKey(), result.placeholders());
            play(player, result.success() ? "success" : "fail");
            if (result.success()) {
                openBrowse(player, 0);
            } else {
                player.closeInventory();
            }
        } else if (slot == 15) {
            play(player, "click");
            openBrowse(player, 0);
        }
    }

    /**
     * Either a right-click or a shift-click removes the listing outright; any other click goes to
     * the normal purchase confirmation.
     */
    private void handleAdminClick(Player player, GuiHolder holder, int slot, ClickType click) {
        if (holder.listingSlots().containsKey(slot)) {
            Listing listing = listings.get(holder.listingSlots().get(slot)).orElse(null);
            if (listing == null) {
                messages.send(player, "listing-no-longer-available");
                openAdmin(player, holder.page());
            } else if (click.isRightClick() || click.isShiftClick()) {
                ActionResult result = auctionHouse.adminRemoveListing(listing.id());
                messages.send(player, result.messageKey(), result.placeholders());
                play(player, result.success() ? "success" : "fail");
                openAdmin(player, holder.page());
            } else {
                openConfirmBuy(player, listing.id());
            }
            return;
        }
        handlePagedControl(player, holder, slot, GuiType.ADMIN);
    }

    /**
     * Shared footer handling: 45 previous, 49 back to main, 53 next, 50 cycle sort and 48 clear
     * filter, with the last two only for browse and admin. Next is not bounded here; normalizePage
     * clamps it when the view opens. Sort and filter changes restart at page 0 because the list
     * order or contents change.
     */
    private void handlePagedControl(Player player, GuiHolder holder, int slot, GuiType type) {
        play(player, "click");
        if (slot == 45) {
            openByType(player, type, Math.max(0, holder.page() - 1), holder.context());
        } else if (slot == 49) {
            openMain(player);
        } else if (slot == 53) {
            openByType(player, type, holder.page() + 1, holder.context());
        } else if (slot == 50 && (type == GuiType.BROWSE || type == GuiType.ADMIN)) {
            BrowseState state = browseState(player);
            state.sortMode(state.sortMode().next());
            openByType(player, type, 0, holder.context());
        } else if (slot == 48 && (type == GuiType.BROWSE || type == GuiType.ADMIN)) {
            browseState(player).filter(null);
            openByType(player, type, 0, holder.context());
        }
    }

    /**
     * An ADMIN view with a non-blank context is the seller-only view, so paging keeps showing that
     * seller.
     */
    private void openByType(Player player, GuiType type, int page, String context) {
        switch (type) {
            case BROWSE -> openBrowse(player, page);
            case MY_LISTINGS -> openMyListings(player, page);
            case CLAIMS -> openClaims(player, page);
            case ADMIN -> {
                if (context == null || context.isBlank()) {
                    openAdmin(player, page);
                } else {
                    openAdminForSeller(player, context, page);
                }
            }
            default -> openMain(player);
        }
    }

    /**
     * Common builder for browse, my-listings and admin. The holder records every slot-to-listing
     * id pair before the menu opens, so the click handlers can resolve any shown listing. Own
     * listings use the "my-listing" lore, and all others use "listing".
     */
    private void openListingView(Player player, GuiType type, List<Listing> source, int requestedPage, String titleKey, String context, SortMode sortMode, Material filter) {
        int page = normalizePage(requestedPage, source.size());
        GuiHolder holder = new GuiHolder(type, player.getUniqueId(), page, context, sortMode, filter);
        Inventory inventory = create(holder, config.guiSize(titleKey), config.guiTitle(titleKey), Map.of("page", String.valueOf(page + 1)));
        fill(inventory);
        List<Integer> slots = config.listingSlots();
        // First listing index for this page. For example, page 1 with 28 slots starts at listing
        // 28.
        int start = page * slots.size();
        String loreKey = type == GuiType.MY_LISTINGS ? "my-listing" : "listing";
        for (int i = 0; i < slots.size(); i++) {
            int index = start + i;
            if (index >= source.size()) {
                break;
            }
            Listing listing = source.get(index);
            int slot = slots.get(i);
            holder.listingSlots().put(slot, listing.id());
            inventory.setItem(slot, listingItem(listing, loreKey));
        }
        addPagedControls(inventory, page, source.size(), slots.size(), "back");
        if (type == GuiType.BROWSE || type == GuiType.ADMIN) {
            // Shows "All" when no material filter is set.
            inventory.setItem(48, button("filter", Map.of("filter", filter == null ? "All" : MaterialUtil.pretty(filter))));
            inventory.setItem(50, button("sort", Map.of("sort", sortMode.displayName())));
        }
        player.openInventory(inventory);
        play(player, "open");
    }

    /**
     * Previous appears only past the first page. Next appears only if items remain after this
     * page. For example, with a page size of 28 and 56 items, page 0 has next because 28 < 56,
     * while page 1 does not because 56 is not below 56.
     */
    private void addPagedControls(Inventory inventory, int page, int totalItems, int pageSize, String backKey) {
        if (page > 0) {
            inventory.setItem(45, button("previous", Map.of()));
        }
        inventory.setItem(49, button(backKey, Map.of()));
        if ((page + 1) * pageSize < totalItems) {
            inventory.setItem(53, button("next", Map.of()));
        }
    }

    /**
     * The holder keeps a reference to its inventory, and being that inventory's holder is how the
     * event handlers recognise these menus.
     */
    private Inventory create(GuiHolder holder, int size, String title, Map<String, String> placeholders) {
        Inventory inventory = Bukkit.createInventory(holder, size, messages.component(messages.apply(title, placeholders)));
        holder.inventory(inventory);
        return inventory;
    }

    /**
     * Fills only empty slots. Because it runs straight after create, every slot gets filler, and
     * buttons and listings set afterwards replace it.
     */
    private void fill(Inventory inventory) {
        if (!config.fillerEnabled()) {
            return;
        }
        ItemStack filler = customItem(config.fillerMaterial(), config.fillerName(), List.of(), Map.of());
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    /**
     * Material, name and lore come from the config entry for the key, with placeholders applied to
     * the text.
     */
    private ItemStack button(String key, Map<String, String> placeholders) {
        ButtonConfig button = config.button(key);
        return customItem(button.material(), button.name(), button.lore(), placeholders);
    }

    /**
     * Placeholders are applied to the name and to each lore line. All item flags are added so the
     * buttons hide attribute and enchant details. If the material gives no meta, the bare item is
     * returned.
     */
    private ItemStack customItem(Material material, String name, List<String> lore, Map<String, String> placeholders) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.displayName(messages.component(messages.apply(name, placeholders)));
        if (lore != null && !lore.isEmpty()) {
            meta.lore(lore.stream().map(line -> messages.component(messages.apply(line, placeholders))).toList());
        }
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Keeps the item's own lore, adds a blank separator line only when that lore exists, then
     * appends the configured GUI lore filled with the listing's seller, price, time left and id.
     */
    private ItemStack listingItem(Listing listing, String loreKey) {
        ItemStack item = listing.item();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        List<Component> lore = new ArrayList<>();
        if (meta.lore() != null && !meta.lore().isEmpty()) {
            lore.addAll(meta.lore());
            lore.add(TextUtil.component(""));
        }
        lore.addAll(messages.guiLore(loreKey, listingPlaceholders(listing)));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Money claims have no item, so they are drawn as an emerald showing the amount. Item claims
     * show the item itself with claim lore appended, built the same way as listingItem.
     */
    private ItemStack claimItem(ClaimRecord claim) {
        if (claim.type() == ClaimType.MONEY) {
            return customItem(Material.EMERALD, "<#6ee7b7>Sale Payment <#ffffff>{amount}", messages.rawGuiLore("claim"), claimPlaceholders(claim));
        }
        ItemStack item = claim.item();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        List<Component> lore = new ArrayList<>();
        if (meta.lore() != null && !meta.lore().isEmpty()) {
            lore.addAll(meta.lore());
            lore.add(TextUtil.component(""));
        }
        lore.addAll(messages.guiLore("claim", claimPlaceholders(claim)));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Map.of throws NullPointerException on a null value, so the seller name, formatted price,
     * remaining time and id must all be non-null.
     */
    private Map<String, String> listingPlaceholders(Listing listing) {
        return Map.of(
                "seller", listing.sellerName(),
                "price", auctionHouse.formatMoney(listing.price()),
                "remaining", TimeUtil.remaining(listing.expiresAt()),
                "id", listing.id()
        );
    }

    /**
     * "item" and "amount" get the same text: the formatted money for a money claim, or the item's
     * name otherwise. A claim without a listing id shows "N/A".
     */
    private Map<String, String> claimPlaceholders(ClaimRecord claim) {
        String itemName = claim.type() == ClaimType.MONEY ? auctionHouse.formatMoney(claim.moneyAmount()) : auctionHouse.itemName(claim.item());
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("reason", claim.reason().displayName());
        placeholders.put("id", claim.listingId() == null ? "N/A" : claim.listingId());
        placeholders.put("age", TimeUtil.age(claim.createdAt()));
        placeholders.put("item", itemName);
        placeholders.put("amount", itemName);
        return placeholders;
    }

    /**
     * Created on first use with the configured default sort and no filter.
     */
    private BrowseState browseState(Player player) {
        return browseStates.computeIfAbsent(player.getUniqueId(), ignored -> new BrowseState(config.defaultSort(), null));
    }

    /**
     * The page size is at least 1, so an empty slot list cannot divide by zero. For example, with
     * 28 slots and 57 items, ceil(57/28) = 3, so the last page index is 2: a request of 5 becomes
     * 2 and -1 becomes 0. With zero items, the maximum page index is 0.
     */
    private int normalizePage(int requestedPage, int totalItems) {
        int pageSize = Math.max(1, config.listingSlots().size());
        int maxPage = Math.max(0, (int) Math.ceil((double) totalItems / pageSize) - 1);
        return Math.max(0, Math.min(requestedPage, maxPage));
    }

    /**
     * Only accepted clicks move the timestamp. For example, with a 250 ms debounce and clicks at
     * 1000, 1100 and 1300, the click at 1100 is rejected and leaves the time at 1000, so the click
     * at 1300 is accepted.
     */
    private boolean canClick(Player player) {
        long now = System.currentTimeMillis();
        long last = clickDebounce.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < config.clickDebounceMillis()) {
            return false;
        }
        clickDebounce.put(player.getUniqueId(), now);
        return true;
    }

    /**
     * Runs a tick after a click or drag on the sell slot and copies whatever the slot now holds
     * into the session, including null if the player took the item out.
     */
    private void syncSellSlot(Player player, Inventory inventory) {
        SellSession session = sellSessions.get(player.getUniqueId());
        if (session != null) {
            session.item(inventory.getItem(SELL_ITEM_SLOT));
        }
    }

    /**
     * Moves the item from the slot into the session and empties the slot. awaitingPrice is set
     * before the menu closes, so handleClose skips the return and the item stays in the session.
     * The timeout is configured in seconds and converted to ticks at 20 per second, so 30 seconds
     * becomes 600 ticks.
     */
    private void beginPricePrompt(Player player, Inventory inventory) {
        SellSession session = sellSessions.computeIfAbsent(player.getUniqueId(), ignored -> new SellSession());
        session.item(inventory.getItem(SELL_ITEM_SLOT));
        inventory.setItem(SELL_ITEM_SLOT, null);
        session.awaitingPrice(true);
        session.completed(false);
        // Cancels any earlier timeout, so a re-prompt after invalid input leaves only one timer
        // running.
        session.cancelTimeout();
        session.timeoutTask(Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The timeout acts only if the session is still waiting. An answered, cancelled or
            // removed session makes it do nothing.
            SellSession current = sellSessions.get(player.getUniqueId());
            if (current != null && current.awaitingPrice()) {
                current.awaitingPrice(false);
                returnItem(player, current.rawItem());
                current.cancelTimeout();
                sellSessions.remove(player.getUniqueId());
                messages.send(player, "price-prompt-timeout");
                play(player, "fail");
            }
        }, config.chatPriceTimeoutSeconds() * 20L));
        player.closeInventory();
        messages.send(player, "price-prompt");
    }

    /**
     * State is checked again on the main thread because the timeout may have fired between the
     * chat event and this task. "cancel" in any case returns the item. Commas are stripped before
     * parsing, so "1,500.5" becomes 1500.5. NaN, infinity, zero and negative values are rejected.
     */
    private void completePricePrompt(Player player, String input) {
        SellSession session = sellSessions.get(player.getUniqueId());
        if (session == null || !session.awaitingPrice()) {
            return;
        }
        session.cancelTimeout();
        if (input.equalsIgnoreCase("cancel")) {
            session.awaitingPrice(false);
            returnItem(player, session.rawItem());
            sellSessions.remove(player.getUniqueId());
            messages.send(player, "price-prompt-cancelled");
            play(player, "click");
            return;
        }
        double price;
        try {
            price = Double.parseDouble(input.replace(",", ""));
        } catch (NumberFormatException exception) {
            messages.send(player, "invalid-price");
            play(player, "fail");
            // beginPricePrompt reads the item from the sell slot, so a throwaway inventory
            // carrying the session item is passed in to keep the item from being lost on
            // re-prompt.
            beginPricePrompt(player, createTempSellInventory(player, session));
            return;
        }
        if (!Double.isFinite(price) || price <= 0.0D) {
            messages.send(player, "invalid-price");
            play(player, "fail");
            beginPricePrompt(player, createTempSellInventory(player, session));
            return;
        }
        session.price(price);
        session.awaitingPrice(false);
        messages.send(player, "price-set", Map.of("price", auctionHouse.formatMoney(price)));
        // Passing false keeps openSell from taking another item from the player's hand.
        openSell(player, false);
    }

    /**
     * Never shown to the player. It only carries the session item in the sell slot for
     * beginPricePrompt, so no filler or buttons are added.
     */
    private Inventory createTempSellInventory(Player player, SellSession session) {
        GuiHolder holder = new GuiHolder(GuiType.SELL, player.getUniqueId(), 0, null, null, null);
        Inventory inventory = create(holder, config.guiSize("sell"), config.guiTitle("sell"), Map.of());
        inventory.setItem(SELL_ITEM_SLOT, session.item());
        return inventory;
    }

    /**
     * The item is read from the sell slot, not from the session, so what the player sees is what
     * gets listed.
     */
    private void confirmSell(Player player, Inventory inventory) {
        SellSession session = sellSessions.computeIfAbsent(player.getUniqueId(), ignored -> new SellSession());
        ItemStack item = inventory.getItem(SELL_ITEM_SLOT);
        if (InventoryUtil.isAir(item)) {
            messages.send(player, "no-item-in-hand");
            play(player, "fail");
            return;
        }
        if (session.price() <= 0.0D) {
            messages.send(player, "invalid-price");
            play(player, "fail");
            return;
        }
        // Clearing the slot before createListing keeps the item from existing both in the menu and
        // in the listing. On failure it is put back for the player to retry.
        inventory.setItem(SELL_ITEM_SLOT, null);
        ListingCreationResult result = auctionHouse.createListing(player, item, session.price());
        if (!result.success()) {
            inventory.setItem(SELL_ITEM_SLOT, item);
            messages.send(player, result.messageKey(), result.placeholders());
            play(player, "fail");
            return;
        }
        // Marked completed and removed before openBrowse replaces this menu, so the resulting
        // close event does not hand back the listed item.
        session.completed(true);
        session.cancelTimeout();
        sellSessions.remove(player.getUniqueId());
        messages.send(player, result.messageKey(), result.placeholders());
        play(player, "success");
        openBrowse(player, 0);
    }

    /**
     * The session is removed and the slot cleared before returning the item, so the close event
     * that follows finds nothing to return again. The session copy is used only when the slot is
     * empty.
     */
    private void closeSellReturningItem(Player player, Inventory inventory, boolean keepOpen) {
        SellSession session = sellSessions.remove(player.getUniqueId());
        ItemStack item = inventory.getItem(SELL_ITEM_SLOT);
        inventory.setItem(SELL_ITEM_SLOT, null);
        if (session != null) {
            session.completed(true);
            session.cancelTimeout();
            if (InventoryUtil.isAir(item)) {
                item = session.rawItem();
            }
        }
        returnItem(player, item);
        if (!keepOpen) {
            player.closeInventory();
        }
    }

    /**
     * Items that do not fit in the inventory are dropped naturally at the player's location.
     */
    private void returnItem(Player player, ItemStack item) {
        if (InventoryUtil.isAir(item)) {
            return;
        }
        Map<Integer, ItemStack> leftovers = InventoryUtil.addItem(player.getInventory(), item);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * Silent when sounds are disabled, the key has no configured name, or the registry has no
     * sound with that key. Plays at volume 0.7 and pitch 1.0 at the player's location.
     */
    private void play(Player player, String key) {
        if (!config.soundsEnabled()) {
            return;
        }
        String soundName = config.soundName(key);
        if (soundName == null || soundName.isBlank()) {
            return;
        }
        try {
            // Turns enum-style names such as BLOCK_CHEST_OPEN into registry keys. A name with a dot
            // is a key already, as block.note_block.pling, whose parts keep their underscores.
            String soundKey = soundName.contains(".") ? soundName.toLowerCase(Locale.ROOT) : soundName.toLowerCase(Locale.ROOT).replace('_', '.');
            // For example, BLOCK_CHEST_OPEN becomes the key block.chest.open. NamespacedKey
            // rejects characters such as spaces with IllegalArgumentException, which is caught
            // below so a bad configured name never interrupts the menu action.
            Sound sound = Registry.SOUNDS.get(NamespacedKey.minecraft(soundKey));
            if (sound == null) {
                return;
            }
            player.playSound(player.getLocation(), sound, 0.7F, 1.0F);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
