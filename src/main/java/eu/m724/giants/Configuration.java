/*
 * Reads config.yml into package-visible fields that GiantProcessor and GiantsCommand read
 * directly, and GiantsCommand also overwrites the jump fields at runtime. load() must run before
 * those readers use the values. It parses the scalar settings first. It then turns the "effects"
 * string list into potion effects and the "drops" map list into Drop objects, logging and skipping
 * each malformed entry instead of failing.
 */
package eu.m724.giants;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class Configuration {

    private final File file;
    private final Logger logger;

    /**
     * Null when updates are off; otherwise the channel name handed to the updater: "release" for
     * true, or the raw string for any other value.
     */
    String updater;
    boolean ai;
    double chance;
    double attackDamage;
    int attackDelay;
    Vector attackReach;
    int jumpMode;
    int jumpCondition;
    int jumpDelay;
    /**
     * -1.0 marks that no height has been chosen. It stays so while jumpMode is 0 at load, which
     * lets the jm command fill in a mode default later.
     */
    double jumpHeight = -1.0;

    List<String> worldBlacklist;

    /**
     * load() adds to these sets without clearing them, so each call appends to what earlier calls
     * parsed.
     */
    Set<PotionEffect> effects = new HashSet<>();
    Set<Drop> drops = new HashSet<>();

    public Configuration(Plugin plugin, File file) {
        this.file = file;
        logger = Logger.getLogger(plugin.getLogger().getName() + ".Configuration");
    }

    public void load() {
        final var config = YamlConfiguration.loadConfiguration(file);

        // The default "true" means a missing key turns updates on with the "release" channel.
        updater = config.getString("updater", "true");
        if (updater.equalsIgnoreCase("true")) {
            updater = "release";
        } else if (updater.equalsIgnoreCase("false")) {
            updater = null;
        }

        ai = config.getBoolean("ai");
        chance = config.getDouble("chance");
        attackDamage = config.getDouble("attackDamage");
        attackDelay = config.getInt("attackDelay");
        jumpMode = config.getInt("jumpMode");
        jumpCondition = config.getInt("jumpCondition");
        jumpDelay = config.getInt("jumpDelay");
        // The height is only read when jumping is on. An absent key yields the -1.0 sentinel and
        // then the mode's default, so mode 3 with no jumpHeight gives 1.2.
        if (jumpMode != 0) {
            jumpHeight = config.getDouble("jumpHeight", -1.0);
            if (jumpHeight == -1.0) {
                jumpHeight = defaultJumpHeight();
            }
            logger.info("Jumping is experimental.");
            logger.info("Jump mode: " + jumpMode);
            logger.info("Jump condition: " + jumpCondition);
            logger.info("Jump height: " + jumpHeight);
        }
        var horizontalReach = config.getDouble("attackReach");
        var verticalReach = config.getDouble("attackVerticalReach");
        // GiantProcessor uses (h, v, h) to grow the Giant's bounding box: reach 2 and vertical
        // reach 1 widen it by 2 along X and Z and by 1 along Y.
        attackReach = new Vector(horizontalReach, verticalReach, horizontalReach);
        worldBlacklist = config.getStringList("blacklist");

        for (var line : config.getStringList("effects")) {
            // Each line is "EFFECT_NAME:amplifier". A bad name or a missing or non-numeric amplifier
            // only skips that line.
            var parts = line.split(":");
            try {
                var effectType = PotionEffectType.getByName(parts[0]);
                if (effectType == null) {
                    throw new IllegalArgumentException("Invalid PotionEffectType");
                }
                var amplifier = Integer.parseInt(parts[1]);
                // A duration of Integer.MAX_VALUE ticks keeps the effect on the Giant for
                // practically its whole life.
                effects.add(new PotionEffect(effectType, Integer.MAX_VALUE, amplifier));
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                logger.warning("Parsing a potion effect failed:");
                logger.warning(line);
                logger.warning(e.getMessage());
            }
        }

        for (var dropMap : config.getMapList("drops")) {
            try {
                ItemStack itemStack;
                // An "itemStack" entry is a full serialized item, the form the serialize command
                // writes. Otherwise "material" names a Material and the drop is a single unit of
                // it.
                if (dropMap.containsKey("itemStack")) {
                    itemStack = (ItemStack) dropMap.get("itemStack");
                } else {
                    var material = Material.getMaterial((String) dropMap.get("material"));
                    if (material == null) {
                        throw new IllegalArgumentException("Invalid Material");
                    }
                    itemStack = new ItemStack(material, 1);
                }

                // A missing quantity key unboxes null and throws NullPointerException, which the
                // outer catch turns into a skipped drop.
                var min = (int) dropMap.get("quantityMin");
                var max = (int) dropMap.get("quantityMax");
                double chance;
                // YAML reads "chance: 1" as an Integer, so the double cast fails and the integer
                // fallback yields 1.0.
                try {
                    chance = (double) dropMap.get("chance");
                } catch (ClassCastException e) {
                    chance = ((int) dropMap.get("chance")) * 1.0D;
                }

                drops.add(new Drop(itemStack, min, max, chance));
            } catch (IllegalArgumentException | NullPointerException e) {
                logger.warning("Parsing a drop failed:");
                logger.warning(e.getMessage());
            }
        }
    }

    /**
     * Returns -1 for modes without a default, which leaves the unset sentinel in place.
     */
    public double defaultJumpHeight() {
        switch (jumpMode) {
            case 1, 2 -> {
                return 0.42;
            }
            case 3, 4 -> {
                return 1.2;
            }
        }
        return -1;
    }

}
