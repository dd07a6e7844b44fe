package org.bukkit;

/** Stand-in for the Bukkit API's Bukkit: the running server, set by the stand-in server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Setting it again replaces the server here; Bukkit throws instead.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }
}
