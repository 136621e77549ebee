// Stand-in for the Bukkit API's EntityType, with the stand-in server's sizes.
package org.bukkit.entity;

public enum EntityType {
    GIANT(3.6, 12), HUSK(0.6, 1.95), ZOMBIE(0.6, 1.95), PLAYER(0.6, 1.8), ITEM(0.25, 0.25);

    public final double width;
    public final double height;

    EntityType(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
