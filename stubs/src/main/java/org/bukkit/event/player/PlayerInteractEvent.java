package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Stand-in for the Bukkit API's PlayerInteractEvent: a player's click, on a block or on air. */
public class PlayerInteractEvent extends Event {
    private final Player player;
    private final Block clickedBlock;

    /**
     * There is no Action here, so every click looks alike.
     */
    public PlayerInteractEvent(Player player, Block clickedBlock) {
        this.player = player;
        this.clickedBlock = clickedBlock;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }
}
