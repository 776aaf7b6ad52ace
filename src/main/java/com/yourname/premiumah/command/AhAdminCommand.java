/*
 * Sends each /ahadmin sub-command to the GUI manager, to the auction house manager, or to a full
 * plugin reload, and answers through MessageManager keys. The permission check comes before
 * everything else, so a sender without premiumah.admin gets only "no-permission", whatever they
 * typed. Remove and expire return an ActionResult whose key and placeholders are sent as they are.
 * Tab completion offers the sub-commands and, after remove or expire, the ids of listings whose
 * status is ACTIVE, using the same prefix matching as AhCommand.
 */
package com.yourname.premiumah.command;

import com.yourname.premiumah.PremiumAHPlugin;
import com.yourname.premiumah.config.MessageManager;
import com.yourname.premiumah.gui.GuiManager;
import com.yourname.premiumah.manager.AuctionHouseManager;
import com.yourname.premiumah.manager.ListingManager;
import com.yourname.premiumah.model.ActionResult;
import com.yourname.premiumah.model.Listing;
import com.yourname.premiumah.model.ListingStatus;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /ahadmin, for holders of premiumah.admin. The views need a player; remove, expire and reload
 * also work from the console.
 */
public final class AhAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Kept in this order because completion keeps it: "re" gives remove, then reload.
     */
    private static final List<String> SUBCOMMANDS = List.of("view", "remove", "expire", "reload");

    private final PremiumAHPlugin plugin;
    private final GuiManager guiManager;
    private final AuctionHouseManager auctionHouse;
    private final ListingManager listings;
    private final MessageManager messages;

    public AhAdminCommand(PremiumAHPlugin plugin, GuiManager guiManager, AuctionHouseManager auctionHouse, ListingManager listings, MessageManager messages) {
        this.plugin = plugin;
        this.guiManager = guiManager;
        this.auctionHouse = auctionHouse;
        this.listings = listings;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("premiumah.admin")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // With no argument a player gets the first admin page (index 0). The console cannot open a
        // view, so it gets the usage text instead.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                guiManager.openAdmin(player, 0);
            } else {
                messages.send(sender, "admin-usage");
            }
            return true;
        }
        // Locale.ROOT keeps the lower-casing independent of the server locale, so "RELOAD" and
        // "reload" both match.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Reload is tested before the argument count because it takes no second argument. Below
        // that check, a bare "reload" would get the usage text.
        if (sub.equals("reload")) {
            plugin.reloadPluginState();
            messages.send(sender, "reloaded");
        } else if (args.length < 2) {
            messages.send(sender, "admin-usage");
        } else if (sub.equals("view")) {
            if (sender instanceof Player player) {
                guiManager.openAdminForSeller(player, args[1], 0);
            } else {
                messages.send(sender, "players-only");
            }
        } else if (sub.equals("remove")) {
            // The manager decides success or failure and picks the message. This method only
            // relays it.
            send(sender, auctionHouse.adminRemoveListing(args[1]));
        } else if (sub.equals("expire")) {
            send(sender, auctionHouse.forceExpireListing(args[1]));
        } else {
            messages.send(sender, "admin-usage");
        }
        // Always returning true keeps Bukkit from also printing the plugin.yml usage line.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return AhCommand.matching(SUBCOMMANDS, args[0]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("expire"))) {
            // Only status is checked, not expiresAt, so a listing whose time has passed but is
            // still ACTIVE is still offered.
            List<String> ids = listings.all().stream()
                    .filter(listing -> listing.status() == ListingStatus.ACTIVE)
                    .map(Listing::id)
                    .toList();
            return AhCommand.matching(ids, args[1]);
        }
        return List.of();
    }

    private void send(CommandSender sender, ActionResult result) {
        messages.send(sender, result.messageKey(), result.placeholders());
    }
}
