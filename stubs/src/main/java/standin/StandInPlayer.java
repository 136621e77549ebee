// Stand-in for a player: messages print with the player's name in front; ops hold every permission.
package standin;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private ItemStack mainHand = new ItemStack(Material.AIR, 0);

    StandInPlayer(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // A player who is not an op holds nothing here, not even permissions Bukkit grants
        // everyone by default.
        return server.ops.contains(name);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                var click = component.getClickEvent();
                StandInPlayer.this.sendMessage(component.toPlainText() + (click == null ? "" : " <" + click.getValue() + ">"));
            }
        };
    }

    @Override
    public PlayerInventory getInventory() {
        return new PlayerInventory() {
            public ItemStack getItemInMainHand() {
                return mainHand;
            }

            public void setItemInMainHand(ItemStack item) {
                mainHand = item;
            }
        };
    }
}
