// Stand-in for the Paper API: the owner an inventory is created with.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
