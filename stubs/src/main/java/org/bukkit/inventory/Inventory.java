// Stand-in for the Paper API: a row of slots with a holder and a title.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public int getSize() {
        return contents.length;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component title() {
        return title;
    }

    /** Null for an empty slot. */
    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    /** Null or air empties the slot. */
    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack[] getStorageContents() {
        return contents.clone();
    }

    /**
     * Fills similar partial stacks first, then empty slots, by max stack size. What does not fit
     * comes back under the index of its argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                    ItemStack current = contents[slot];
                    if (pass == 0 && current != null && current.isSimilar(item)) {
                        int moved = Math.min(remaining, current.getMaxStackSize() - current.getAmount());
                        if (moved > 0) {
                            current.setAmount(current.getAmount() + moved);
                            remaining -= moved;
                        }
                    } else if (pass == 1 && current == null) {
                        ItemStack placed = item.clone();
                        placed.setAmount(Math.min(remaining, item.getMaxStackSize()));
                        contents[slot] = placed;
                        remaining -= placed.getAmount();
                    }
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(i, leftover);
            }
        }
        return leftovers;
    }
}
