// Stand-in for Bukkit's ChatColor: the colour and format codes that a message carries.
package org.bukkit;

public enum ChatColor {
    DARK_GREEN('2'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), BOLD('l'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public String toString() {
        return "\u00a7" + code;
    }
}
