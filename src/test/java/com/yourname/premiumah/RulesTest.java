package com.yourname.premiumah;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.premiumah.model.ClaimReason;
import com.yourname.premiumah.model.ClaimType;
import com.yourname.premiumah.model.ListingStatus;
import com.yourname.standin.StandInPlayer;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest extends ServerTestBase {

    /**
     * Fills all 36 storage slots with full stacks of stone, so a bought diamond finds no free slot
     * and nothing it can stack onto.
     */
    private void fill(StandInPlayer player) {
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
    }

    /** Opens browse, clicks the first listing and confirms. */
    private void buyFirst(StandInPlayer buyer) {
        run(buyer, "/ah browse");
        click(buyer, 10);
        click(buyer, 11);
    }

    @Test
    void createListingChecksPermissionItemPriceRestrictionLimitThenFee() throws Exception {
        // Two edits: a limit of 5 becomes 1, which the later "already have 1" refusal shows, and a
        // disabled 0.0 amount becomes an enabled 10.0 listing fee.
        start("default: 5", "default: 1", "enabled: false\n    amount: 0.0", "enabled: true\n    amount: 10.0");
        StandInPlayer alice = join("Alice", 5);
        alice.setPermission("premiumah.sell", false);
        run(alice, "/ah sell 10");
        assertTrue(lastMessage(alice).contains("You do not have permission"));
        alice.setPermission("premiumah.sell", true);
        run(alice, "/ah sell 10");
        assertTrue(lastMessage(alice).contains("You must hold an item"));
        // Bedrock at 0.5 is refused on price, and the same bedrock at 10 is refused next as
        // unsellable, so the price check runs ahead of the material check.
        sell(alice, Material.BEDROCK, 0.5);
        assertTrue(lastMessage(alice).contains("at least 1.00"));
        run(alice, "/ah sell 10");
        assertTrue(lastMessage(alice).contains("cannot be sold"));
        sell(alice, Material.DIAMOND, 10);
        assertTrue(lastMessage(alice).contains("You need 10.00"));
        server.economy().setBalance(alice.getUniqueId(), 25);
        run(alice, "/ah sell 10");
        assertTrue(lastMessage(alice).contains("fee 10.00"));
        assertEquals(15, balance(alice));
        sell(alice, Material.STONE, 10);
        // The limit of one refuses the stone before any fee is taken, and the stone stays in her
        // inventory.
        assertTrue(lastMessage(alice).contains("already have 1"));
        assertEquals(15, balance(alice));
        assertEquals(1, count(alice, Material.STONE));
        StandInPlayer admin = join("Admin", 0);
        admin.setOp(true);
        // An op with an empty balance still gets bedrock listed at 0.50, past the price floor, the
        // material check and the fee.
        sell(admin, Material.BEDROCK, 0.5);
        assertTrue(lastMessage(admin).contains("Listed Bedrock for 0.50."), lastMessage(admin));
    }

    @Test
    void buyRefusesOwnListingShortMoneyMissingPermissionAndSoldListing() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 100);
        sell(alice, Material.DIAMOND, 40);
        buyFirst(alice);
        assertTrue(lastMessage(alice).contains("cannot buy your own"));
        StandInPlayer bob = join("Bob", 30);
        buyFirst(bob);
        assertTrue(lastMessage(bob).contains("You need 40.00"));
        assertEquals(30, balance(bob));
        bob.setPermission("premiumah.buy", false);
        buyFirst(bob);
        assertTrue(lastMessage(bob).contains("permission"));
        // Carol opens the listing but does not confirm yet, so her view holds a listing that Bob
        // is about to buy.
        StandInPlayer carol = join("Carol", 50);
        run(carol, "/ah browse");
        click(carol, 10);
        server.economy().setBalance(bob.getUniqueId(), 100);
        bob.setPermission("premiumah.buy", true);
        buyFirst(bob);
        click(carol, 11);
        assertTrue(lastMessage(carol).contains("no longer available"));
        assertEquals(50, balance(carol));
        // 100 plus the 40 sale, paid once, shows that with only the debounce edit no listing fee
        // or tax is taken and the seller is paid at once.
        assertEquals(140, balance(alice));
    }

    @Test
    void fullBuyerGetsClaimThatWaitsForRoom() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 40);
        StandInPlayer bob = join("Bob", 50);
        fill(bob);
        buyFirst(bob);
        assertTrue(lastMessage(bob).contains("Collect it from your claims"));
        assertEquals(10, balance(bob));
        assertEquals(ClaimReason.PURCHASE_DELIVERY, claims(bob).get(0).reason());
        run(bob, "/ah claims");
        click(bob, 10);
        assertTrue(lastMessage(bob).contains("inventory is full"));
        assertEquals(1, claims(bob).size());
        bob.getInventory().setItem(5, null);
        click(bob, 10);
        assertEquals(1, count(bob, Material.DIAMOND));
        assertEquals(ListingStatus.SOLD, listings().get(0).status());
    }

    @Test
    void requiredInventorySpaceRefusesFullBuyer() throws Exception {
        // Turns the space check on, so a full inventory refuses the purchase instead of making a
        // claim as in the previous test.
        start("require-inventory-space-to-buy: false", "require-inventory-space-to-buy: true");
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 40);
        StandInPlayer bob = join("Bob", 50);
        fill(bob);
        buyFirst(bob);
        assertTrue(lastMessage(bob).contains("inventory is full"));
        assertEquals(50, balance(bob));
        assertEquals(ListingStatus.ACTIVE, listings().get(0).status());
    }

    @Test
    void deferredPaymentBecomesTaxedMoneyClaim() throws Exception {
        start("seller-payment-action: INSTANT", "seller-payment-action: CLAIM",
                "enabled: false\n    percent: 0.0", "enabled: true\n    percent: 10.0");
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 100);
        StandInPlayer bob = join("Bob", 100);
        buyFirst(bob);
        assertEquals(0, balance(alice));
        assertEquals(ClaimType.MONEY, claims(alice).get(0).type());
        run(alice, "/ah claims");
        assertEquals(Material.EMERALD, top(alice, 10));
        click(alice, 10);
        assertEquals(90, balance(alice));
        assertTrue(claims(alice).isEmpty());
    }

    @Test
    void cancellingDisabledKeepsListingActive() throws Exception {
        start("allow-cancel-active-listings: true", "allow-cancel-active-listings: false");
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        run(alice, "/ah listings");
        click(alice, 10);
        assertTrue(lastMessage(alice).contains("no longer available"));
        assertEquals(ListingStatus.ACTIVE, listings().get(0).status());
        assertTrue(claims(alice).isEmpty());
    }

    @Test
    void adminRemovalWithReclaimOffReturnsNothing() throws Exception {
        start("reclaim-admin-removed-items: true", "reclaim-admin-removed-items: false");
        StandInPlayer alice = join("Alice", 0);
        sell(alice, Material.DIAMOND, 10);
        server.dispatch(server.console(), "/ahadmin remove " + listings().get(0).id());
        assertEquals(ListingStatus.REMOVED, listings().get(0).status());
        assertTrue(claims(alice).isEmpty());
    }

    @Test
    void expiryNeverReturnsAnItemTwice() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        // OLD1 ran out a second ago but is still ACTIVE, and claim c1 already returns it; expiry
        // must mark it EXPIRED without a second claim.
        dataYml("listings:\n" + legacyListing("OLD1", alice, Material.DIAMOND, -1000)
                + "claims:\n  c1:\n    owner-uuid: " + alice.getUniqueId() + "\n    owner-name: Alice\n    listing-id: OLD1"
                + "\n    type: ITEM\n    reason: EXPIRED_LISTING\n    item:\n      type: DIAMOND\n      amount: 1\n    created-at: 1\n");
        // The data file is written while the first server runs, so it is read only when restart
        // loads the plug-in again over the same folder.
        restart();
        // The restarted server has its own player objects; the same name gives the same offline
        // UUID, so the saved data still belongs to Alice.
        alice = join("Alice", 0);
        server.tick(100);
        assertEquals(ListingStatus.EXPIRED, listings().get(0).status());
        assertEquals(1, claims(alice).size());
    }

    @Test
    void pricePromptRefusesNonPositivePriceAndCancelReturnsItem() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        run(alice, "/ah sell");
        // Slot 24 is refused while no price has been given; slot 20 then asks for the price in
        // chat.
        click(alice, 24);
        assertTrue(lastMessage(alice).contains("not a valid price"));
        click(alice, 20);
        server.chat(alice, "-5");
        server.tick(1);
        assertTrue(lastMessage(alice).contains("Type a price"));
        server.chat(alice, "CANCEL");
        server.tick(1);
        assertTrue(lastMessage(alice).contains("Price entry cancelled"));
        assertEquals(1, count(alice, Material.DIAMOND));
        assertTrue(listings().isEmpty());
        // Long after cancelling, the diamond is still counted once, so no later timeout of the
        // prompt gives it back again.
        server.tick(2000);
        assertEquals(1, count(alice, Material.DIAMOND));
    }

    @Test
    void sellViewGivesItemBackAndOnlyItsSlotTakesItems() throws Exception {
        start();
        StandInPlayer alice = join("Alice", 0);
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        run(alice, "/ah sell");
        click(alice, 36);
        assertEquals("Auction House", title(alice));
        assertEquals(1, count(alice, Material.DIAMOND));
        run(alice, "/ah sell");
        click(alice, 40);
        assertEquals(1, count(alice, Material.DIAMOND));
        run(alice, "/ah sell");
        alice.closeInventory();
        assertEquals(1, count(alice, Material.DIAMOND));
        // Each pass clicks slot 22, the item slot, then leaves by closing (-1) or by button 36 or
        // 40; a duplicate or a loss would show as a count other than one.
        for (int button : new int[] {-1, 36, 40}) {
            run(alice, "/ah sell");
            click(alice, 22);
            if (button < 0) {
                alice.closeInventory();
            } else {
                click(alice, button);
            }
            alice.closeInventory();
            assertEquals(1, count(alice, Material.DIAMOND));
        }
        // Moving the diamond from slot 0, the main hand, to slot 9 empties the hand before the
        // next sell view opens.
        alice.getInventory().setItem(9, alice.getInventory().getItem(0));
        alice.getInventory().setItem(0, null);
        run(alice, "/ah sell");
        alice.setItemOnCursor(new ItemStack(Material.STONE, 4));
        // A drag that also touches slot 21 is refused as a whole, leaving slot 22 empty and the 4
        // stone on the cursor.
        server.drag(alice, Set.of(21, 22));
        assertNull(top(alice, 22));
        server.drag(alice, Set.of(22));
        server.tick(1);
        alice.closeInventory();
        assertEquals(4, count(alice, Material.STONE));
        assertEquals(1, count(alice, Material.DIAMOND));
    }

    @Test
    void configBoundsClampSizesSlotsPricesAndTax() throws Exception {
        // Five edits push the config past its bounds: a 100-slot main view, a 50-slot sell view, a
        // maximum price of 0, listing slots 60 and -1, and a 150 percent tax.
        start("main: 36", "main: 100", "sell: 45", "sell: 50", "max: 1000000000.0", "max: 0",
                "listing-slots: [10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43]",
                "listing-slots: [60, -1]", "enabled: false\n    percent: 0.0", "enabled: true\n    percent: 150.0");
        StandInPlayer alice = join("Alice", 0);
        run(alice, "/ah");
        // 100 is held to 54 slots here, and 50 comes out as 45 for the sell view.
        assertEquals(54, alice.getOpenInventory().getTopInventory().getSize());
        run(alice, "/ah sell");
        assertEquals(45, alice.getOpenInventory().getTopInventory().getSize());
        assertEquals(21, plugin.configManager().listingSlots().size());
        assertEquals(34, plugin.configManager().listingSlots().get(20));
        sell(alice, Material.DIAMOND, 2);
        assertTrue(lastMessage(alice).contains("at most 1.00"));
        run(alice, "/ah sell 1");
        StandInPlayer bob = join("Bob", 5);
        // Bob pays 1 and Alice gets 0, so the 150 percent tax was held at 100 percent.
        buyFirst(bob);
        assertEquals(4, balance(bob));
        assertEquals(0, balance(alice));
    }
}
