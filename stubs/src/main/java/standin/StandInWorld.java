// Stand-in for a flat world: stone below y 64 and air from 64 up, changed by setblock; it holds and moves its entities.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class StandInWorld implements World {
    final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final List<StandInEntity> unloaded = new CopyOnWriteArrayList<>();
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    void setBlock(int x, int y, int z, Material material) {
        blocks.put(List.of(x, y, z), material);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return () -> blocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR) == Material.AIR;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type, null);
    }

    /** The entity joins the world unless a listener cancels its spawn event. */
    private StandInEntity spawn(Location location, EntityType type, ItemStack item) {
        var entity = StandInEntity.create(type).init(server, type, location.clone());
        entity.itemStack = item;
        if (!server.fire(new EntitySpawnEvent(entity)).isCancelled()) {
            entity.valid = true;
            entities.add(entity);
        }
        return entity;
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<Entity> filter) {
        // A null filter throws here as soon as an entity overlaps the box, unlike Bukkit, where a
        // null filter considers all entities.
        return entities.stream().filter(entity -> entity.getBoundingBox().overlaps(boundingBox) && filter.test(entity))
                .collect(Collectors.toList());
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item is placed exactly at the given location and fires a plain EntitySpawnEvent,
        // unlike Bukkit, which offsets a natural drop randomly and fires ItemSpawnEvent.
        return (Item) spawn(location, EntityType.ITEM, item);
    }

    void tick() {
        entities.forEach(StandInEntity::tick);
    }

    /** The chunk's entities leave the world and stop being valid, keeping their riders. */
    void unload(int x, int z) {
        for (var entity : entities) {
            if (entity.inChunk(x, z)) {
                entities.remove(entity);
                unloaded.add(entity);
                entity.valid = false;
            }
        }
    }

    void load(int x, int z) {
        for (var entity : unloaded) {
            if (entity.inChunk(x, z)) {
                unloaded.remove(entity);
                entities.add(entity);
                entity.valid = true;
            }
        }
        server.fire(new ChunkLoadEvent(new Chunk() {
            public int getX() {
                return x;
            }

            public int getZ() {
                return z;
            }

            public Entity[] getEntities() {
                return entities.stream().filter(entity -> entity.inChunk(x, z)).toArray(Entity[]::new);
            }
        }));
    }
}
