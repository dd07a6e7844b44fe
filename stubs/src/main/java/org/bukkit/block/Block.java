package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for the Bukkit API's Block: only the members Replenish calls. */
public interface Block {
    Location getLocation();

    World getWorld();

    int getTypeId();

    boolean setTypeId(int type);
}
