/*
 * Passes inventory click, drag and close events unchanged to one GuiManager. The listener keeps no
 * state of its own. The handlers use the default event priority, and they are called whether or
 * not another plugin has already cancelled the event.
 */
package com.yourname.premiumah.listener;

import com.yourname.premiumah.gui.GuiManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class InventoryGuiListener implements Listener {

    private final GuiManager guiManager;

    public InventoryGuiListener(GuiManager guiManager) {
        this.guiManager = guiManager;
    }

    /**
     * Every inventory event goes to GuiManager, which ignores inventories that are not its own.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        guiManager.handleClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        guiManager.handleDrag(event);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        guiManager.handleClose(event);
    }
}
