/*
 * Turns a share of zombie spawns into Giants. When AI is on, each Giant is driven by an invisible,
 * invulnerable Husk that rides it and is tagged with huskKey. start() must follow
 * Configuration.load(), because it reads ai and attackDelay once to schedule a repeating task;
 * each run damages players near every tracked Giant, turns the Giant to face where its Husk looks,
 * and may make it jump. spawnGiant and onChunkLoad add Husks to trackedHusks, the task prunes it,
 * and entityDeath kills a dead Giant's Husks so a later task run drops them.
 */
package eu.m724.giants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Giant;
import org.bukkit.entity.Husk;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class GiantProcessor implements Listener {

    private static final int VERSION = 1;

    private final JavaPlugin plugin;
    private final Configuration configuration;
    private final Logger logger;

    /**
     * Controller Husks whose vehicle the task treats as their Giant; only Husks carrying the
     * huskKey tag are added here.
     */
    private final Set<Husk> trackedHusks = new HashSet<>();

    /**
     * Where each Giant stood on the previous task run, compared with its current spot to tell
     * whether it moved along X or Z.
     */
    private final Map<Entity, Location> giantLocationMap = new HashMap<>();
    /**
     * Epoch milliseconds of each Giant's last grounded jump check that passed the delay.
     */
    private final Map<Entity, Long> giantLastJump = new HashMap<>();

    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    /**
     * Stored with value 1 on each controller Husk; the lookups test only whether the key is
     * present, not its value.
     */
    private final NamespacedKey huskKey;

    public GiantProcessor(JavaPlugin plugin, Configuration configuration) {
        this.plugin = plugin;
        this.configuration = configuration;
        logger = Logger.getLogger(plugin.getLogger().getName() + ".GiantProcessor");
        huskKey = new NamespacedKey(plugin, "husk");
    }

    void start() {
        if (configuration.ai) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Forgets Giants that died or were unloaded.
                    giantLocationMap.keySet().removeIf(giant -> !giant.isValid());
                    giantLastJump.keySet().removeIf(giant -> !giant.isValid());
                    // Iterates a copy because the loop removes Husks from trackedHusks while it
                    // runs.
                    for (var husk : Set.copyOf(trackedHusks)) {
                        if (husk.isValid()) {
                            final var huskLocation = husk.getLocation();

                            final var giant = husk.getVehicle();
                            if (giant instanceof Giant) {
                                if (giant.isValid()) {
                                    // Expands the Giant's box by attackReach and damages every
                                    // non-invulnerable player inside it, with the Giant as the
                                    // damager. This happens once per run, so attackDelay sets the
                                    // hit rate.
                                    giant.getWorld()
                                            .getNearbyEntities(giant.getBoundingBox().expand(configuration.attackReach), e -> e instanceof Player && !e.isInvulnerable())
                                            .forEach(p -> ((Player) p).damage(configuration.attackDamage, giant));
                                    // Copies the Husk's yaw and pitch so the Giant faces where the
                                    // Husk's AI is aiming.
                                    giant.setRotation(huskLocation.getYaw(), huskLocation.getPitch());

                                    if (configuration.jumpMode != 0) {
                                        var prevLocation = giantLocationMap.get(giant);
                                        var location = giant.getLocation();
                                        // On a Giant's first run there is no earlier spot, so the
                                        // current one is reused and both X and Z deltas are zero,
                                        // which satisfies the axis test of conditions 1 and 2.
                                        if (prevLocation == null) {
                                            prevLocation = location.clone();
                                        }
                                        giantLocationMap.put(giant, location);

                                        var target = husk.getTarget();
                                        if (target != null) {
                                            // The target's location supplies the height
                                            // comparison, so jumps are only considered while the
                                            // Husk has a target.
                                            processJump(giant, prevLocation, location, target.getLocation());
                                        }
                                    }
                                }
                            } else {
                                // orphan Husk
                                husk.setHealth(0);
                                trackedHusks.remove(husk);
                                logger.fine("Husk killed because Giant died at " + husk.getLocation());
                            }
                        } else {
                            // unloaded
                            trackedHusks.remove(husk);
                            logger.fine("Husk unloaded at " + husk.getLocation());
                        }
                    }
                }
            }.runTaskTimer(plugin, 0, configuration.attackDelay);
        }

        // Listeners are registered even with AI off, so chance spawning, chunk scanning and drops
        // still work without the task.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Throttles by jumpDelay in milliseconds. Then, only while the Giant stands on the ground, it
     * records the time and tests the configured jump condition.
     */
    private void processJump(Entity giant, Location prevLocation, Location location, Location targetLocation) {
        final long now = System.currentTimeMillis();
        // With no entry the last time counts as 0, so the first check always passes; with
        // jumpDelay 500, a check at 1000 allows the next one from 1500.
        if (now - giantLastJump.getOrDefault(giant, 0L) < configuration.jumpDelay) return; // delay

        if (giant.isOnGround()) {
            // The time is recorded before any condition is tested, so a grounded check that ends
            // without a jump still restarts the delay.
            giantLastJump.put(giant, now);

            if (configuration.jumpCondition == 0) {
                // Condition 0 jumps whenever the target is higher; subtract mutates
                // targetLocation, the Location the caller fetched from getLocation().
                if (targetLocation.subtract(location).getY() > 0) {
                    jump(giant);
                }
            } else if (configuration.jumpCondition == 1) {
                // The delta is the previous spot minus the current one. A zero X or Z change since
                // the last run counts as stuck: moving from (10, 64, 5) to (10.3, 64, 5) gives Z
                // delta 0 and qualifies.
                var delta = prevLocation.subtract(location);
                if (targetLocation.subtract(location).getY() > 0
                        && (delta.getX() == 0D || delta.getZ() == 0D)) {
                    jump(giant);
                }
            } else if (configuration.jumpCondition == 2) {
                var delta = prevLocation.subtract(location);
                // Condition 2 ignores the target's height and jumps on the axis test alone;
                // condition values other than 0, 1 and 2 never jump.
                if (delta.getX() == 0D || delta.getZ() == 0D) {
                    jump(giant);
                }
            }
        }
    }

    /**
     * Mode 1 replaces the velocity with a straight upward push of jumpHeight. Mode 2 moves the
     * Giant up jumpHeight blocks at once. Other modes, including 3 and 4, do nothing here.
     */
    private void jump(Entity giant) {
        if (configuration.jumpMode == 1) {
            giant.setVelocity(new Vector(0D, configuration.jumpHeight, 0D));
        } else if (configuration.jumpMode == 2) {
            giant.teleport(giant.getLocation().add(0D, configuration.jumpHeight, 0D));
        }
    }

    /**
     * Spawns a giant (controlled by a Husk).
     */
    public LivingEntity spawnGiant(Location pos) {
        // The Giant is spawned first so the Husk can be mounted on it.
        final var entity = (LivingEntity) pos.getWorld().spawnEntity(pos, EntityType.GIANT);

        if (configuration.ai) {
            final var passenger = (LivingEntity) pos.getWorld().spawnEntity(pos, EntityType.HUSK);

            // The Husk is invisible and invulnerable so players see and hit only the Giant. It is
            // persistent so it is not despawned and onChunkLoad can find it again after an unload.
            new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 1).apply(passenger);
            passenger.setInvulnerable(true);
            passenger.setPersistent(true);
            // This tag is how onChunkLoad and entityDeath tell controller Husks from ordinary
            // ones.
            passenger.getPersistentDataContainer().set(huskKey, PersistentDataType.INTEGER, 1);
            entity.addPassenger(passenger);

            trackedHusks.add((Husk) passenger);
        }

        // Configured effects go on the Giant itself, whether or not AI is on.
        configuration.effects.forEach(entity::addPotionEffect);

        logger.fine("Spawned a Giant at " + pos);
        return entity;
    }

    public boolean isSpawnableAt(Location location) {
        // Checks offsets 0 through 12, 13 blocks in all; at y 64 the blocks from 64 to 76 must all
        // be empty.
        for (int y = 0; y <= 12; y++) {
            if (!location.clone().add(0D, y, 0D).getBlock().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Spawns a giant if it's possible.
     * If it's not possible, nothing happens and null is returned.
     */
    public LivingEntity spawnGiantIfPossible(Location location) {
        if (isSpawnableAt(location)) {
            return spawnGiant(location);
        } else return null;
    }

    /**
     * Load Husks
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        final var entities = event.getChunk().getEntities();
        logger.fine("Chunk loaded: "
                + event.getChunk().getX() + " " + event.getChunk().getZ());

        // Keeps only Husks carrying the tag, so natural Husks in the chunk are left alone.
        final var husks = Arrays.stream(entities)
                .filter(entity -> entity instanceof Husk
                        && entity.getPersistentDataContainer().has(huskKey, PersistentDataType.INTEGER))
                .map(Husk.class::cast)
                .toArray(Husk[]::new);
        for (var husk : husks) {
            logger.fine("Husk found at " + husk.getLocation());
            var giant = husk.getVehicle();
            // A tagged Husk that no longer rides a Giant has lost its Giant, so it is killed
            // instead of tracked.
            if (giant instanceof Giant) {
                // make sure only tracking this type to be extra safe
                // not sure how removal of passengers work during unloads
                trackedHusks.add(husk);
                logger.fine("Tracking a loaded Giant at " + giant.getLocation());
            } else {
                // stray Husk
                husk.setHealth(0);
                logger.fine("Stray Husk killed at " + husk.getLocation());
            }
        }
    }

    /**
     * Spawn Giants
     */
    @EventHandler
    public void entitySpawn(EntitySpawnEvent e) {
        // The blacklist matches world names exactly, through List.contains.
        if (configuration.worldBlacklist.contains(e.getLocation().getWorld().getName())) return;

        if (e.getEntityType() == EntityType.ZOMBIE) {
            // nextDouble is in [0, 1), so a chance of 0.05 converts about 5% of zombie spawns, and
            // a chance of 1 or more converts all of them.
            if (configuration.chance > random.nextDouble()) {
                logger.fine("Spawned a Giant by chance at " + e.getLocation());
                // The zombie is only cancelled when a Giant actually spawned; without room, the
                // zombie spawns normally.
                if (spawnGiantIfPossible(e.getLocation()) != null) {
                    e.setCancelled(true);
                }
            }
        }
    }

    @EventHandler
    public void entityDeath(EntityDeathEvent e) {
        var entity = e.getEntity();
        if (entity.getType() == EntityType.GIANT) {
            final var location = entity.getLocation();
            logger.fine("A Giant died at " + location);

            for (var drop : configuration.drops) {
                logger.fine("Rolling a drop");
                // Each drop is rolled on its own, so one death may give several drops or none.
                if (drop.chance > random.nextDouble()) {
                    final var is = drop.generateItemStack();
                    entity.getWorld().dropItemNaturally(location, is);
                    logger.fine("Dropped " + is);
                }
            }

            for (var passenger : entity.getPassengers()) {
                // Kills the tagged Husk riding the dead Giant; the task then drops it from
                // trackedHusks on a later run, once it is no longer valid.
                if (passenger.getPersistentDataContainer().has(huskKey, PersistentDataType.INTEGER)) {
                    ((LivingEntity) passenger).setHealth(0);
                    logger.fine("Killed a Husk");
                }
            }
        }
    }

}
