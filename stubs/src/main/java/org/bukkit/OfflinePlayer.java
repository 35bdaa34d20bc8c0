// Stand-in for the server API's org.bukkit.OfflinePlayer: only the members GeoCoinFlip calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
