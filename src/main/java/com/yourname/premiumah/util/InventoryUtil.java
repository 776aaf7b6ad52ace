package com.yourname.premiumah.util;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Item checks and inventory room, counted over the storage slots only.
 */
public final class InventoryUtil {

    private InventoryUtil() {
    }

    public static boolean isAir(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /**
     * Counts the room in empty slots and in partial stacks similar to the item.
     */
    public static boolean canFit(Inventory inventory, ItemStack item) {
        int remaining = item.getAmount();
        for (ItemStack slot : inventory.getStorageContents()) {
            if (isAir(slot)) {
                remaining -= item.getMaxStackSize();
            } else if (slot.isSimilar(item)) {
                remaining -= Math.max(0, item.getMaxStackSize() - slot.getAmount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a clone, so the caller's stack is left as it was. Returns what did not fit.
     */
    public static HashMap<Integer, ItemStack> addItem(Inventory inventory, ItemStack item) {
        return inventory.addItem(item.clone());
    }
}
