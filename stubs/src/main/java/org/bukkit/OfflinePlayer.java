// Stand-in for the Paper API: a player who may be offline.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** Null for a player this server never saw. */
    String getName();
}
