// Stand-in for the Bukkit API's Block.
package org.bukkit.block;

public interface Block {
    boolean isEmpty();
}
