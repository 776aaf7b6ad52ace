/*
 * Drives the plugin end to end on a test server. Each test starts it, joins players with a given
 * balance, runs commands, clicks top-inventory slots, and advances ticks, then checks window
 * titles, slot materials, balances, chat, the log, stored listings and claims. Slot 53 is the
 * next-page button and slot 50 is the sort button in the listing views. Ticks run at twenty per
 * second, so 100 ticks are five seconds.
 */
package com.yourname.premiumah;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.premiumah.model.ClaimReason;
import com.yourname.premiumah.model.Listing;
import com.yourname.premiumah.model.ListingStatus;
import com.yourname.premiumah.util.TextUtil;
import com.yourname.standin.StandInPlayer;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * One test for each job in shared/JOBS.md, as players and admins do it.
 */
class JobsTest extends ServerTestBase {

    @Test
    void startWritesConfigOpensStorageAndStopGivesBackTheSellItem() throws Exception {
        start();
        assertTrue(log().contains("Dirt Auctions enabled."));
        assertTrue(Files.exists(dataFolder().resolve("auctionhouse.db")));
        StandInPlayer alice = join("Alice", 0);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
        // With no price, the sell view opens and takes the three held diamonds into slot 22.
        run(alice, "/ah sell");
        assertEquals(Material.DIAMOND, top(alice, 22));
        // Stopping while the sell view still holds the item must give back all three diamonds.
        server.stop();
        assertEquals(3, count(alice, Material.DIAMOND));
        assertTrue(log().contains("Dirt Auctions disabled cleanly."));
    }

    @Test
    void mainMenuShowsAdminOnlyToAdmins() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        run(alice, "/ah");
        assertEquals("Auction House", title(alice));
        // The plain player's main menu. Slot 31, the admin button, stays empty without admin
        // rights.
        assertEquals(List.of(Material.CHEST, Material.EMERALD, Material.BOOK, Material.ENDER_CHEST, Material.BARRIER),
                List.of(top(alice, 11), top(alice, 13), top(alice, 15), top(alice, 29), top(alice, 33)));
        assertNull(top(alice, 31));
        StandInPlayer bob = join("Bob", 0);
        bob.setOp(true);
        run(bob, "/ah");
        // The operator sees the admin button as a redstone torch in slot 31.
        assertEquals(Material.REDSTONE_TORCH, top(bob, 31));
    }

    @Test
    void browsePagesSortsFiltersAndLetsAdminsRemove() throws Exception {
        // The listing slots are cut to two, so three listings fill two browse pages.
        start("listing-slots: [10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43]",
                "listing-slots: [10, 11]");
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        sell(alice, Material.STONE, 20);
        sell(alice, Material.DIAMOND, 30);
        StandInPlayer bob = join("Bob", 0);
        run(bob, "/ah");
        click(bob, 11);
        assertEquals("Auction House (Page 1)", title(bob));
        // Page 2 holds the one listing left over, a diamond.
        click(bob, 53);
        assertEquals("Auction House (Page 2)", title(bob));
        assertEquals(Material.DIAMOND, top(bob, 10));
        click(bob, 45);
        // The stone listing at 20 is in the middle both newest-first and oldest-first, so it sits
        // in slot 11 either way.
        click(bob, 50);
        assertEquals(Material.STONE, top(bob, 11));
        // The shift-click leaves only the stone listing, in slot 10, and there is no next-page
        // button.
        click(bob, 11, ClickType.SHIFT_LEFT);
        assertEquals(Material.STONE, top(bob, 10));
        assertNull(top(bob, 53));
        // Slot 48 brings back the full view, with stone again at slot 11.
        click(bob, 48);
        assertEquals(Material.STONE, top(bob, 11));
        bob.setOp(true);
        // An operator's right-click removes the listing instead of buying it.
        click(bob, 11, ClickType.RIGHT);
        assertEquals(ListingStatus.REMOVED, listings().stream().filter(l -> l.rawItem().getType() == Material.STONE).findFirst().orElseThrow().status());
    }

    @Test
    void sortCommandSetsBrowseOrder() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        sell(alice, Material.STONE, 5);
        sell(alice, Material.OAK_LOG, 20);
        // Highest price first: 20, 10 and 5 give oak log, diamond, stone.
        run(alice, "/ah sort highest_price");
        assertEquals(List.of(Material.OAK_LOG, Material.DIAMOND, Material.STONE), List.of(top(alice, 10), top(alice, 11), top(alice, 12)));
        // "cheapest" is no constant name, so fromString returns the null fallback and the player
        // is told the sort is unknown.
        run(alice, "/ah sort cheapest");
        assertTrue(lastMessage(alice).contains("Unknown sort"));
    }

    @Test
    void sellViewTakesHeldItemAsksPriceInChatAndLists() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 2));
        run(alice, "/ah");
        // Slot 13 of the main menu opens the sell view, which takes both diamonds from the hand.
        click(alice, 13);
        assertEquals(Material.DIAMOND, top(alice, 22));
        assertEquals(0, count(alice, Material.DIAMOND));
        // Slot 20 starts the chat price prompt.
        click(alice, 20);
        assertTrue(lastMessage(alice).contains("Type a price in chat"));
        // A word is refused and the prompt stays open for another answer.
        server.chat(alice, "lots");
        server.tick(1);
        assertTrue(alice.received().contains("Dirt Auctions » That is not a valid price."));
        // The comma is stripped, so the price is 1250.5. It is shown with two decimals as 1250.50.
        server.chat(alice, "1,250.5");
        server.tick(1);
        assertEquals("Sell an Item", title(alice));
        // Slot 24 confirms. The listing is created and the first browse page opens.
        click(alice, 24);
        assertTrue(lastMessage(alice).contains("Listed Diamond x2 for 1250.50."), lastMessage(alice));
        assertEquals(1250.5, listings().get(0).price());
        assertEquals("Auction House (Page 1)", title(alice));
        assertEquals(0, count(alice, Material.DIAMOND));
    }

    @Test
    void sellFromHand() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        // "ten" does not parse, so the hand is left untouched.
        run(alice, "/ah sell ten");
        assertTrue(lastMessage(alice).contains("not a valid price"));
        // Success is the only case that empties the hand.
        run(alice, "/ah sell 10");
        assertTrue(lastMessage(alice).contains("Listed Diamond for 10.00."));
        assertEquals(0, count(alice, Material.DIAMOND));
        assertEquals(1, listings().size());
    }

    @Test
    void buyPaysSellerAndDeliversItem() throws Exception {
        start();
        // The seller starts with 100 and the buyer with 50.
        StandInPlayer alice = join("Alice", 100);
        sell(alice, Material.DIAMOND, 40);
        StandInPlayer bob = join("Bob", 50);
        run(bob, "/ah browse");
        click(bob, 10);
        assertEquals("Confirm Purchase", title(bob));
        // Confirming pays 40, leaving the buyer 50 - 40 = 10 and the seller 100 + 40 = 140.
        click(bob, 11);
        assertEquals(1, count(bob, Material.DIAMOND));
        assertEquals(10, balance(bob));
        assertEquals(140, balance(alice));
        assertTrue(lastMessage(alice).contains("Bob bought your Diamond for 40.00."));
        assertEquals(ListingStatus.SOLD, listings().get(0).status());
    }

    @Test
    void myListingsCancelReturnsItemAsClaim() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        run(alice, "/ah listings");
        assertEquals(Material.DIAMOND, top(alice, 10));
        // Cancelling moves the item into a CANCELLED_LISTING claim and clears the slot.
        click(alice, 10);
        assertEquals(ListingStatus.CANCELLED, listings().get(0).status());
        assertEquals(ClaimReason.CANCELLED_LISTING, claims(alice).get(0).reason());
        assertNull(top(alice, 10));
    }

    @Test
    void claimsViewHandsItemsBack() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        run(alice, "/ah listings");
        click(alice, 10);
        run(alice, "/ah claims");
        assertEquals(Material.DIAMOND, top(alice, 10));
        // Taking the claim returns the diamond, empties the claims, and marks the listing CLAIMED.
        click(alice, 10);
        assertEquals(1, count(alice, Material.DIAMOND));
        assertTrue(claims(alice).isEmpty());
        assertEquals(ListingStatus.CLAIMED, listings().get(0).status());
    }

    @Test
    void timerExpiresListingsAndTellsSeller() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        // Legacy data: OLD1 expired 1000 ms ago and NEW1 is a minute ahead. The restart imports
        // both.
        dataYml("listings:\n" + legacyListing("OLD1", alice, Material.DIAMOND, -1000) + legacyListing("NEW1", alice, Material.STONE, 60_000));
        restart();
        alice = join("Alice", 0);
        // Nothing has expired at tick 99. At tick 100 only OLD1 becomes an EXPIRED_LISTING claim,
        // and its seller is told.
        server.tick(99);
        assertTrue(claims(alice).isEmpty());
        server.tick(1);
        assertEquals(ClaimReason.EXPIRED_LISTING, claims(alice).get(0).reason());
        assertEquals(1, claims(alice).size());
        assertTrue(lastMessage(alice).contains("Listing OLD1 has expired."));
    }

    @Test
    void adminViewRemovesOnShiftClickAndBuysOnPlainClick() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        sell(alice, Material.STONE, 10);
        StandInPlayer bob = join("Bob", 100);
        run(bob, "/ahadmin");
        // Without premiumah.admin the command stops at the permission check.
        assertTrue(lastMessage(bob).contains("permission"));
        bob.setOp(true);
        run(bob, "/ahadmin");
        assertEquals("Admin (Page 1)", title(bob));
        // The admin view shows the newest listing first, so slot 10 is stone. A shift-click
        // removes it into the seller's claims as ADMIN_REMOVED.
        click(bob, 10, ClickType.SHIFT_LEFT);
        assertEquals(ClaimReason.ADMIN_REMOVED, claims(alice).get(0).reason());
        assertEquals(Material.STONE, claims(alice).get(0).item().getType());
        // A plain click on the diamond, now in slot 10, opens the purchase confirmation just as
        // browsing does.
        click(bob, 10);
        assertEquals("Confirm Purchase", title(bob));
    }

    @Test
    void adminViewOfOneSellerKeepsPaging() throws Exception {
        // One listing slot per page, so each page shows a single listing.
        start("listing-slots: [10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43]",
                "listing-slots: [10]");
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        sell(alice, Material.STONE, 10);
        StandInPlayer carol = join("Carol", 0);
        sell(carol, Material.OAK_LOG, 10);
        StandInPlayer bob = join("Bob", 0);
        bob.setOp(true);
        // The seller name is typed in lower case. Only that seller's two listings appear, newest
        // (stone) first.
        run(bob, "/ahadmin view alice");
        assertEquals(Material.STONE, top(bob, 10));
        // Clicking sort here leaves the button at Newest and stone still first.
        click(bob, 50);
        assertEquals("Sort: Newest", TextUtil.plain(bob.getOpenInventory().getTopInventory().getItem(50).getItemMeta().displayName()));
        assertEquals(Material.STONE, top(bob, 10));
        // Page 2 holds the diamond and has no next button, so the other seller's oak log is never
        // paged in.
        click(bob, 53);
        assertEquals("Admin (Page 2)", title(bob));
        assertEquals(Material.DIAMOND, top(bob, 10));
        assertNull(top(bob, 53));
    }

    @Test
    void adminRemoveById() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        Listing listing = listings().get(0);
        // Sent from the console with the id in lower case. It still matches the upper-case id.
        server.dispatch(server.console(), "/ahadmin remove " + listing.id().toLowerCase());
        assertEquals(ListingStatus.REMOVED, listing.status());
        assertTrue(lastMessage(alice).contains("was removed by an admin"));
        assertEquals(ClaimReason.ADMIN_REMOVED, claims(alice).get(0).reason());
    }

    @Test
    void adminExpireById() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        Listing listing = listings().get(0);
        server.dispatch(server.console(), "/ahadmin expire " + listing.id());
        assertEquals(ListingStatus.EXPIRED, listing.status());
        assertEquals(ClaimReason.EXPIRED_LISTING, claims(alice).get(0).reason());
        // Expiring a listing that has already expired adds no second claim.
        server.dispatch(server.console(), "/ahadmin expire " + listing.id());
        assertEquals(1, claims(alice).size());
    }

    @Test
    void reloadRereadsConfigAndKeepsData() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        Files.writeString(dataFolder().resolve("config.yml"),
                Files.readString(dataFolder().resolve("config.yml")).replace("min: 1.0", "min: 100.0"));
        alice.setPermission("premiumah.admin", true);
        // The permission node alone is enough; operator status is not needed.
        run(alice, "/ahadmin reload");
        assertTrue(lastMessage(alice).contains("reloaded"));
        // After the reload, a price of 10 is below the new minimum of 100, so it is refused. The
        // earlier listing is still the only one.
        sell(alice, Material.STONE, 10);
        assertTrue(lastMessage(alice).contains("at least 100.00"));
        assertEquals(1, listings().size());
        server.tick(100);
        assertTrue(log().contains("Loaded 1 listings"));
    }

    @Test
    void storageOutlivesRestartAndImportsLegacyDataOnce() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        // A legacy data.yml money claim of 12.5, in the SALE_PAYMENT format.
        dataYml("claims:\n  c1:\n    owner-uuid: " + alice.getUniqueId()
                + "\n    owner-name: Alice\n    type: MONEY\n    reason: SALE_PAYMENT\n    money-amount: 12.5\n    created-at: 1\n");
        restart();
        alice = join("Alice", 0);
        run(alice, "/ah claims");
        // Taking the imported claim pays 12.5 into a zero balance.
        click(alice, 10);
        assertEquals(12.5, balance(alice));
        sell(alice, Material.DIAMOND, 10);
        // After a second restart the listing is still stored and the claim already taken is not
        // imported again.
        restart();
        assertEquals(1, listings().size());
        assertTrue(plugin.claimManager().claimsFor(alice.getUniqueId()).isEmpty());
        assertEquals(Material.DIAMOND, listings().get(0).item().getType());
    }

    @Test
    void withoutEconomyViewsOpenButTradingIsRefused() throws Exception {
        // The economy is switched off in config.
        start("enabled: true\n  require-economy", "enabled: false\n  require-economy");
        assertTrue(log().contains("No usable economy provider was found."));
        StandInPlayer alice = join("Alice", 100);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        // The refused listing leaves the diamond in the hand.
        run(alice, "/ah sell 10");
        assertTrue(lastMessage(alice).contains("economy is not available"));
        assertEquals(1, count(alice, Material.DIAMOND));
        // Views that do not trade still open without an economy.
        run(alice, "/ah claims");
        assertEquals("Claims (Page 1)", title(alice));
    }

    @Test
    void quitAndPromptTimeoutGiveBackTheSellItem() throws Exception {
        // The timeout goes from 45 to 5 seconds, which is 100 ticks.
        start("chat-price-timeout-seconds: 45", "chat-price-timeout-seconds: 5");
        StandInPlayer alice = join("Alice", 0);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        run(alice, "/ah sell");
        click(alice, 20);
        // The item stays with the prompt through tick 99 and comes back at tick 100.
        server.tick(99);
        assertEquals(0, count(alice, Material.DIAMOND));
        server.tick(1);
        assertEquals(1, count(alice, Material.DIAMOND));
        assertTrue(lastMessage(alice).contains("timed out"));
        run(alice, "/ah sell");
        click(alice, 20);
        // Quitting with the prompt open gives the item back at once.
        server.quit(alice);
        assertEquals(1, count(alice, Material.DIAMOND));
    }

    @Test
    void tabCompletesSubCommandsModesAndIds() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        // SUBCOMMANDS order is kept: sell, then sort.
        assertEquals(List.of("sell", "sort"), server.tabComplete(alice, "/ah s"));
        assertEquals(List.of("lowest_price"), server.tabComplete(alice, "/ah sort l"));
        // "re" matches remove and reload out of view, remove, expire and reload.
        assertEquals(List.of("remove", "reload"), server.tabComplete(server.console(), "/ahadmin re"));
        // An empty id prefix offers every active listing's id.
        assertEquals(List.of(listings().get(0).id()), server.tabComplete(server.console(), "/ahadmin expire "));
        // The price argument of sell has no completions.
        assertEquals(Set.of(), Set.copyOf(server.tabComplete(alice, "/ah sell ")));
    }
}
