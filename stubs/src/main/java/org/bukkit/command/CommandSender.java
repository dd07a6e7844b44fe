package org.bukkit.command;

/** Stand-in for the Bukkit API's CommandSender: only the members Replenish calls. */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
