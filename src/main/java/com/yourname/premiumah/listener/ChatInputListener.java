/*
 * Hands every Paper AsyncChatEvent to GuiManager.handleChat at LOWEST priority, so it runs before
 * handlers at higher priorities; the event can arrive off the main server thread.
 */
package com.yourname.premiumah.listener;

import com.yourname.premiumah.gui.GuiManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class ChatInputListener implements Listener {

    private final GuiManager guiManager;

    public ChatInputListener(GuiManager guiManager) {
        this.guiManager = guiManager;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncChat(AsyncChatEvent event) {
        guiManager.handleChat(event);
    }
}
