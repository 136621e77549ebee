// Stand-in for the Bukkit API's Entity.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    int getEntityId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void setRotation(float yaw, float pitch);

    void setVelocity(Vector velocity);

    boolean isOnGround();

    BoundingBox getBoundingBox();

    Entity getVehicle();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean isValid();

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    void setPersistent(boolean persistent);

    void remove();
}
