package org.bukkit.event;

/** Stand-in for the Bukkit API's Event: what the server fires at listeners. */
public abstract class Event {
}
