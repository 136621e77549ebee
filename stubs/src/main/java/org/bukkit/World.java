// Stand-in for the Bukkit API's World.
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Entity spawnEntity(Location location, EntityType type);

    Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<Entity> filter);

    Item dropItemNaturally(Location location, ItemStack item);
}
