// Stand-in for the Bukkit API's PersistentDataType, with its INTEGER type.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>() {
    };
}
