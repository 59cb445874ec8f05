// Stand-in for Bukkit's OfflinePlayer: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {

    private final UUID uniqueId;

    public OfflinePlayer(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return false;
    }
}
