// Stand-in for the Paper API: a human with an inventory and an open view.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender {

    PlayerInventory getInventory();

    /** Closes any open view first. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** Never null: with no view open, the top inventory is the player's own. */
    InventoryView getOpenInventory();
}
