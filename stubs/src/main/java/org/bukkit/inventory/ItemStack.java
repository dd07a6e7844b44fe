package org.bukkit.inventory;

/** Stand-in for the Bukkit API's ItemStack: a type id and an amount. */
public class ItemStack {
    private final int type;
    private final int amount;

    public ItemStack(int type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public int getTypeId() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
