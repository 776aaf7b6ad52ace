// Stand-in for the Paper API: a player's 36 storage slots; the main hand is slot 0.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public final class PlayerInventory extends Inventory {

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, Component.text("Inventory"));
    }

    /** AIR, never null, when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
