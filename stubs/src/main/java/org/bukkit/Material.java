// Stand-in for the Bukkit API's Material, with a few of its constants.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, DIAMOND, ROTTEN_FLESH;

    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
