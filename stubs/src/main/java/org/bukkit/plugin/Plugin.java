package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

/** Stand-in for the Bukkit API's Plugin: only the members Replenish's Updater calls. */
public interface Plugin {
    PluginDescriptionFile getDescription();

    Server getServer();

    Logger getLogger();
}
