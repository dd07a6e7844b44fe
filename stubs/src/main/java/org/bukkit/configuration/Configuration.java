package org.bukkit.configuration;

/** Stand-in for the Bukkit API's Configuration: a set of keys and values. */
public interface Configuration {
}
