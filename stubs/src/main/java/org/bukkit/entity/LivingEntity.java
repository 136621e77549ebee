// Stand-in for the Bukkit API's LivingEntity.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);

    void damage(double amount, Entity source);

    boolean addPotionEffect(PotionEffect effect);
}
