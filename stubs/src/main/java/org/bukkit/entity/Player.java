package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API's Player: only the members Replenish calls. */
public interface Player extends CommandSender {
    ItemStack getItemInHand();
}
