// Stand-in for the Bukkit API's PlayerInventory: the main hand only.
package org.bukkit.inventory;

public interface PlayerInventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
