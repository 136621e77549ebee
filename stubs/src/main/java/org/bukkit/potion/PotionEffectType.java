// Stand-in for the Bukkit API's PotionEffectType, with a few of its constants.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new HashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED") {
    };
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY") {
    };

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    /**
     * Any name other than SPEED or INVISIBILITY gives null here, unlike Bukkit.
     */
    public static PotionEffectType getByName(String name) {
        return BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }
}
