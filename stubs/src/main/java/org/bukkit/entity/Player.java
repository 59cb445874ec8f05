// Stand-in for Bukkit's Player: an online player, op or with the permissions given when joining.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {

    private final String name;
    private final boolean op;
    private final Set<String> permissions;

    public Player(String name, boolean op, Set<String> permissions) {
        super(UUID.randomUUID());
        this.name = name;
        this.op = op;
        this.permissions = permissions;
    }

    public boolean isOnline() {
        return true;
    }

    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public boolean isOp() {
        return op;
    }

    /**
     * Op doesn't count here, unlike Bukkit, where ops hold permissions that default to op.
     */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }
}
