// Stand-in for the server's entities: a location, a velocity, health, riders, potion effects and persistent data.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Giant;
import org.bukkit.entity.Husk;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    StandInServer server;
    boolean valid;
    ItemStack itemStack;
    private EntityType type;
    private int id;
    private Location location;
    private double velocityX;
    private double velocityY;
    private double velocityZ;
    private double health;
    private boolean onGround;
    private boolean invulnerable;
    private StandInEntity vehicle;
    private LivingEntity target;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private final List<PotionEffect> effects = new CopyOnWriteArrayList<>();
    private final Map<String, Object> data = new ConcurrentHashMap<>();

    static class GiantEntity extends StandInEntity implements Giant {
    }

    static class HuskEntity extends StandInEntity implements Husk {
    }

    static class ZombieEntity extends StandInEntity implements Zombie {
    }

    static class ItemEntity extends StandInEntity implements Item {
    }

    static StandInEntity create(EntityType type) {
        return switch (type) {
            case GIANT -> new GiantEntity();
            case HUSK -> new HuskEntity();
            case ZOMBIE -> new ZombieEntity();
            case ITEM -> new ItemEntity();
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
    }

    StandInEntity init(StandInServer server, EntityType type, Location location) {
        this.server = server;
        this.type = type;
        this.location = location;
        this.id = server.nextEntityId++;
        this.health = type == EntityType.GIANT ? 100 : 20;
        return this;
    }

    StandInWorld world() {
        return (StandInWorld) location.getWorld();
    }

    boolean inChunk(int x, int z) {
        return location.getBlockX() >> 4 == x && location.getBlockZ() >> 4 == z;
    }

    /** Zombies and Husks target the nearest player within 35 blocks and look at it; riders move with their vehicle. */
    void tick() {
        if (this instanceof Zombie) {
            target = server.players.stream()
                    .filter(player -> player.valid && player.getWorld() == getWorld() && player.getLocation().distanceSquared(location) <= 35 * 35)
                    .min(Comparator.comparingDouble(player -> player.getLocation().distanceSquared(location))).orElse(null);
            if (target != null) {
                var to = target.getLocation().subtract(location);
                location.setYaw((float) Math.toDegrees(Math.atan2(-to.getX(), to.getZ())));
                location.setPitch((float) -Math.toDegrees(Math.atan2(to.getY(), Math.hypot(to.getX(), to.getZ()))));
            }
        }
        if (vehicle != null) {
            return;
        }
        velocityY -= 0.08;
        double y = location.getY() + velocityY;
        int below = (int) Math.floor(y);
        onGround = velocityY < 0 && !getWorld().getBlockAt(location.getBlockX(), below, location.getBlockZ()).isEmpty();
        if (onGround) {
            y = below + 1;
            velocityY = 0;
        }
        location.add(velocityX, y - location.getY(), velocityZ);
        velocityX *= 0.5;
        velocityZ *= 0.5;
        for (var passenger : passengers) {
            var rider = (StandInEntity) passenger;
            var riderLocation = location.clone();
            riderLocation.setYaw(rider.location.getYaw());
            riderLocation.setPitch(rider.location.getPitch());
            rider.location = riderLocation;
        }
    }

    String describe() {
        var line = String.format("#%d %s%s %s %.2f %.2f %.2f yaw %.1f health %.1f", id, type,
                this instanceof Player player ? " " + player.getName() : "", getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), health);
        if (vehicle != null) {
            line += " riding #" + vehicle.id;
        }
        if (!passengers.isEmpty()) {
            line += " passengers " + passengers.stream().map(p -> "#" + p.getEntityId()).collect(Collectors.joining(","));
        }
        line += effects.isEmpty() ? "" : " effects " + effects;
        line += invulnerable ? " invulnerable" : "";
        line += data.isEmpty() ? "" : " data " + data;
        line += itemStack == null ? "" : " " + itemStack;
        return line + (target instanceof Player player ? " target " + player.getName() : "");
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public void setVelocity(Vector velocity) {
        velocityX = velocity.getX();
        velocityY = velocity.getY();
        velocityZ = velocity.getZ();
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public BoundingBox getBoundingBox() {
        double x = location.getX(), y = location.getY(), z = location.getZ(), half = type.width / 2;
        return new BoundingBox(x - half, y, z - half, x + half, y + type.height, z + half);
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        ((StandInEntity) passenger).vehicle = this;
        // Nothing is checked here, unlike Bukkit, which refuses the entity itself and first takes
        // the passenger off any old vehicle.
        return passengers.add(passenger);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public void setPersistent(boolean persistent) {
        // Entities never despawn here.
    }

    /** Leaves the world; riders get off and the entity gets off its vehicle. */
    @Override
    public void remove() {
        valid = false;
        world().entities.remove(this);
        passengers.forEach(passenger -> ((StandInEntity) passenger).vehicle = null);
        passengers.clear();
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public double getHealth() {
        return health;
    }

    /** At 0 an entity other than a player dies: EntityDeathEvent, then it leaves the world. */
    public void setHealth(double health) {
        // Any value is stored here, unlike Bukkit, which throws IllegalArgumentException below 0
        // or above the maximum health.
        this.health = health;
        // A player at 0 does not die here, unlike Bukkit, where it dies and a PlayerDeathEvent
        // fires.
        if (health <= 0 && valid && !(this instanceof Player)) {
            if (this instanceof LivingEntity living) {
                server.fire(new EntityDeathEvent(living));
            }
            remove();
        }
    }

    public void damage(double amount, Entity source) {
        // The source is unused and no damage event fires here, unlike Bukkit.
        if (!invulnerable) {
            setHealth(this instanceof Player ? Math.max(0, health - amount) : health - amount);
        }
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Every effect is appended here, even one of a type already held, unlike Bukkit, which
        // keeps one effect per type.
        return effects.add(effect);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new PersistentDataContainer() {
            public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
                data.put(key.toString(), value);
            }

            public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
                // The type is ignored here, unlike Bukkit, where has is true only when the stored
                // value is of that type.
                return data.containsKey(key.toString());
            }
        };
    }
}
