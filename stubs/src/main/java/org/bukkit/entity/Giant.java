// Stand-in for the Bukkit API's Giant.
package org.bukkit.entity;

public interface Giant extends Mob {
}
