/*
 * Mutable pair of a sort mode and a material filter, read and replaced through same-named accessor
 * overloads; nothing is validated, so either may be set to null.
 */
package com.yourname.premiumah.gui;

import com.yourname.premiumah.model.SortMode;

import org.bukkit.Material;

public final class BrowseState {

    private SortMode sortMode;
    private Material filter;

    public BrowseState(SortMode sortMode, Material filter) {
        this.sortMode = sortMode;
        this.filter = filter;
    }

    public SortMode sortMode() {
        return sortMode;
    }

    public void sortMode(SortMode sortMode) {
        this.sortMode = sortMode;
    }

    public Material filter() {
        return filter;
    }

    public void filter(Material filter) {
        this.filter = filter;
    }
}
