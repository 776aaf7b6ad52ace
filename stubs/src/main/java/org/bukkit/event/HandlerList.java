// Stand-in for the Paper API: removes a plug-in's listeners.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class HandlerList {

    private HandlerList() {
    }

    public static void unregisterAll(JavaPlugin plugin) {
        Bukkit.getPluginManager().unregisterAll(plugin);
    }
}
