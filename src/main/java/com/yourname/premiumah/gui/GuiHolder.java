/*
 * Carries the fixed parameters of one opened screen (kind, viewer, page, context string, sort and
 * filter) as the InventoryHolder of its inventory. It also holds two mutable maps from slot index
 * to string id, which callers fill through the returned live maps. getInventory returns null until
 * inventory(...) is called, so the holder is created first and given its inventory afterwards.
 */
package com.yourname.premiumah.gui;

import com.yourname.premiumah.model.SortMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class GuiHolder implements InventoryHolder {

    private final GuiType type;
    private final UUID viewer;
    private final int page;
    private final String context;
    private final SortMode sortMode;
    private final Material filter;
    /**
     * Returned as is, not copied, so callers write slot entries into this holder's own map.
     */
    private final Map<Integer, String> listingSlots = new HashMap<>();
    private final Map<Integer, String> claimSlots = new HashMap<>();
    private Inventory inventory;

    public GuiHolder(GuiType type, UUID viewer, int page, String context, SortMode sortMode, Material filter) {
        this.type = type;
        this.viewer = viewer;
        this.page = page;
        this.context = context;
        this.sortMode = sortMode;
        this.filter = filter;
    }

    public GuiType type() {
        return type;
    }

    public UUID viewer() {
        return viewer;
    }

    public int page() {
        return page;
    }

    public String context() {
        return context;
    }

    public SortMode sortMode() {
        return sortMode;
    }

    public Material filter() {
        return filter;
    }

    public Map<Integer, String> listingSlots() {
        return listingSlots;
    }

    public Map<Integer, String> claimSlots() {
        return claimSlots;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
