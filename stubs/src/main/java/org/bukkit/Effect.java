package org.bukkit;

/** Stand-in for the Bukkit API's Effect: the effect Replenish plays. */
public enum Effect {
    /**
     * Only this one of Bukkit's effects exists here.
     */
    MOBSPAWNER_FLAMES
}
