/*
 * Runs the player-facing /ah command. It opens menus through GuiManager, lists the held item
 * through AuctionHouseManager, and sends failures as MessageManager keys. The console is refused
 * before any argument is read, so every later branch can treat the sender as a Player. Page
 * numbers typed by players are turned into zero-based indexes before they are passed on. The
 * static prefix matcher is shared with AhAdminCommand for tab completion.
 */
package com.yourname.premiumah.command;

import com.yourname.premiumah.config.MessageManager;
import com.yourname.premiumah.gui.GuiManager;
import com.yourname.premiumah.manager.AuctionHouseManager;
import com.yourname.premiumah.model.ListingCreationResult;
import com.yourname.premiumah.model.SortMode;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /ah for players: no argument opens the main menu, and the sub-commands open the other views or
 * list the held item at a price.
 */
public final class AhCommand implements CommandExecutor, TabCompleter {

    /**
     * Completion returns these in this order, so "s" gives sell before sort.
     */
    private static final List<String> SUBCOMMANDS = List.of("browse", "sell", "listings", "claims", "sort");

    private final GuiManager guiManager;
    private final AuctionHouseManager auctionHouse;
    private final MessageManager messages;

    public AhCommand(GuiManager guiManager, AuctionHouseManager auctionHouse, MessageManager messages) {
        this.guiManager = guiManager;
        this.auctionHouse = auctionHouse;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return true;
        }
        if (args.length == 0) {
            guiManager.openMain(player);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // "/ah browse 3" opens index 2. "/ah browse x" opens index 0. "/ah browse 0" passes -1
            // on as is.
            case "browse" -> guiManager.openBrowse(player, args.length > 1 ? page(args[1]) : 0);
            case "sell" -> {
                if (args.length > 1) {
                    sell(player, args[1]);
                } else {
                    guiManager.openSell(player, true);
                }
            }
            case "listings" -> guiManager.openMyListings(player, 0);
            case "claims" -> guiManager.openClaims(player, 0);
            case "sort" -> {
                // With no second word, null is passed. equalsIgnoreCase(null) is false for every
                // constant, so the null fallback comes back and leads to "invalid-sort".
                SortMode mode = SortMode.fromString(args.length > 1 ? args[1] : null, null);
                if (mode == null) {
                    messages.send(player, "invalid-sort");
                } else {
                    // The sort is stored before the view opens, so the new order is used and the
                    // view starts on the first page.
                    guiManager.setSort(player, mode);
                    guiManager.openBrowse(player, 0);
                }
            }
            default -> messages.send(player, "usage");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return matching(SUBCOMMANDS, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("sort")) {
            // Constant names are offered in lower case, for example LOWEST_PRICE becomes
            // "lowest_price". fromString accepts them in any case.
            return matching(Arrays.stream(SortMode.values()).map(mode -> mode.name().toLowerCase(Locale.ROOT)).toList(), args[1]);
        }
        return List.of();
    }

    /**
     * Pages are typed from 1 and opened from 0. Text that is no number opens the first page.
     */
    private int page(String text) {
        try {
            return Integer.parseInt(text) - 1;
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Lists the item in the main hand. The hand is emptied only when the listing was created.
     */
    private void sell(Player player, String priceText) {
        double price;
        try {
            // Commas are stripped first, so "1,250.5" parses as 1250.5. No range check is made
            // here: limits are left to createListing's result.
            price = Double.parseDouble(priceText.replace(",", ""));
        } catch (NumberFormatException exception) {
            messages.send(player, "invalid-price");
            return;
        }
        // The main-hand stack is passed even if the hand holds air. createListing's result decides
        // whether it can be listed.
        ListingCreationResult result = auctionHouse.createListing(player, player.getInventory().getItemInMainHand(), price);
        if (result.success()) {
            // The hand is cleared only on success, so a refused price or a missing economy leaves
            // the item with the player.
            player.getInventory().setItemInMainHand(null);
        }
        messages.send(player, result.messageKey(), result.placeholders());
    }

    /**
     * The options that start with the typed prefix, in any case. /ahadmin completes through this too.
     */
    static List<String> matching(List<String> options, String prefix) {
        // Case is ignored and only the first prefix.length() characters are compared. An empty
        // prefix matches every option. A prefix longer than an option matches nothing. Options
        // keep their list order.
        return options.stream().filter(option -> option.regionMatches(true, 0, prefix, 0, prefix.length())).toList();
    }
}
