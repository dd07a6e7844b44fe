package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API's World: only the members Replenish calls. */
public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    void playEffect(Location location, Effect effect, int data);

    Item dropItemNaturally(Location location, ItemStack item);
}
