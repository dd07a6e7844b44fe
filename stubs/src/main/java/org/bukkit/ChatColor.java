package org.bukkit;

/** Stand-in for the Bukkit API's ChatColor: the colours Replenish uses. */
public enum ChatColor {
    /**
     * Only four of Bukkit's colours exist here.
     */
    GOLD('6'), AQUA('b'), DARK_AQUA('3'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
