// Stand-in for the Bukkit API's Husk.
package org.bukkit.entity;

public interface Husk extends Zombie {
}
