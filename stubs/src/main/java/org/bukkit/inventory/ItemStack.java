// Stand-in for the Bukkit API's ItemStack: a material and an amount, saved as type and amount.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        var map = new LinkedHashMap<String, Object>();
        map.put("type", type.name());
        // The amount is always written here, unlike Bukkit, which leaves it out when it is 1 and
        // also writes a data version and any meta.
        map.put("amount", amount);
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        var type = Material.getMaterial((String) map.get("type"));
        if (type == null) {
            throw new IllegalArgumentException("Unknown material " + map.get("type"));
        }
        return new ItemStack(type, (int) map.getOrDefault("amount", 1));
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }
}
