package org.bukkit.command;

/** Stand-in for the Bukkit API's Command: Replenish reads none of its members. */
public class Command {
}
