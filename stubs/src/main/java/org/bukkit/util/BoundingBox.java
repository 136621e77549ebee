// Stand-in for the Bukkit API's BoundingBox.
package org.bukkit.util;

public class BoundingBox {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /**
     * Negative amounts can shrink the box past zero here and leave min above max, while Bukkit
     * clamps the box instead.
     */
    public BoundingBox expand(Vector expansion) {
        minX -= expansion.getX();
        minY -= expansion.getY();
        minZ -= expansion.getZ();
        maxX += expansion.getX();
        maxY += expansion.getY();
        maxZ += expansion.getZ();
        return this;
    }

    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }
}
