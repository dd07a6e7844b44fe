package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API's Item: a dropped item. */
public interface Item {
    ItemStack getItemStack();
}
