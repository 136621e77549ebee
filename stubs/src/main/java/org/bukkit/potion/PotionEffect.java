// Stand-in for the Bukkit API's PotionEffect.
package org.bukkit.potion;

import org.bukkit.entity.LivingEntity;

public class PotionEffect {
    private final PotionEffectType type;
    private final int amplifier;

    /**
     * The duration is dropped here, unlike Bukkit, which keeps it.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.amplifier = amplifier;
    }

    public boolean apply(LivingEntity entity) {
        return entity.addPotionEffect(this);
    }

    @Override
    public String toString() {
        return type.getName() + ":" + amplifier;
    }
}
