/*
 * Describes one drop of a Giant: a template item, an amount range and a chance. generateItemStack
 * hands out a fresh copy with a random amount.
 */
package eu.m724.giants;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.inventory.ItemStack;

/**
 * One drop of a dying Giant: chance is compared with a random number in [0, 1).
 */
public class Drop {
    final ItemStack itemStack;
    final int min;
    final int max;
    final double chance;

    public Drop(ItemStack itemStack, int min, int max, double chance) {
        this.itemStack = itemStack;
        this.min = min;
        this.max = max;
        this.chance = chance;
    }

    /**
     * A copy of the item with a random amount from min to max inclusive.
     */
    public ItemStack generateItemStack() {
        var itemStack = this.itemStack.clone();
        // The upper bound of nextInt is exclusive, so max + 1 keeps max reachable: min 2 and max 4
        // give 2, 3 or 4. A min above max throws.
        itemStack.setAmount(ThreadLocalRandom.current().nextInt(min, max + 1));
        return itemStack;
    }
}
