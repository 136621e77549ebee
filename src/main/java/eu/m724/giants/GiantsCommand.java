/*
 * Executes the giants command. With no arguments it prints the plugin version; otherwise the first
 * argument picks a subcommand after a "giants.command.<name>" permission check. spawn and
 * serialize need a player. jm, jh, jc and jd read or overwrite jump fields of the shared
 * Configuration in memory only, so GiantProcessor sees new values on its next task run while
 * config.yml stays unchanged. update is passed on to the UpdateCommand.
 */
package eu.m724.giants;

import eu.m724.giants.updater.UpdateCommand;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class GiantsCommand implements CommandExecutor {

    private final GiantsPlugin plugin;
    private final Configuration configuration;
    private final UpdateCommand updateCommand;

    public GiantsCommand(GiantsPlugin plugin, Configuration configuration, UpdateCommand updateCommand) {
        this.plugin = plugin;
        this.configuration = configuration;
        this.updateCommand = updateCommand;
    }

    /**
     * Returns true on every path, so Bukkit never prints the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("Giants " + plugin.getDescription().getVersion());
            return true;
        }

        var action = args[0];

        // The permission node is built from the raw argument, so a sender without the node gets
        // the same refusal for an unknown action as for a forbidden one. A sender who holds it
        // passes through every branch and gets no reply.
        if (!sender.hasPermission("giants.command." + action)) {
            sender.sendMessage("You don't have permission to use this command, or it doesn't exist.");
            return true;
        }

        var player = sender instanceof Player ? (Player) sender : null;

        if (action.equals("spawn")) {
            if (player != null) {
                if (plugin.spawnGiantIfPossible(player.getLocation()) == null) {
                    sender.sendMessage("No space here for a Giant");
                } else {
                    sender.sendMessage("Spawned a Giant");
                }
            } else {
                sender.sendMessage("Only players can use this command.");
            }

        } else if (action.equals("serialize")) {
            if (player != null) {
                var itemStack = player.getInventory().getItemInMainHand();

                // Builds a one-entry drop list in the shape Configuration.load reads: chance 1,
                // both quantities equal to the held stack's size, and the full item under
                // "itemStack".
                var list = new ArrayList<Map<String, Object>>();
                var map = new LinkedHashMap<String, Object>();
                map.put("chance", 1);
                map.put("quantityMin", itemStack.getAmount());
                map.put("quantityMax", itemStack.getAmount());
                map.put("itemStack", itemStack);
                list.add(map);

                var yamlConfiguration = new YamlConfiguration();

                // If setInlineComments exists, the list goes under "v" with an instruction comment
                // beside it. Otherwise "v" is cleared and the list is stored under a key whose
                // name carries the instruction.
                try {
                    // setInlineComments may be missing on older API versions
                    var method = yamlConfiguration.getClass().getMethod("setInlineComments", String.class, List.class);

                    yamlConfiguration.set("v", list);

                    method.invoke(yamlConfiguration, "v",
                            List.of("Copy the below content to your config.yml"));
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
                    // Clearing "v" undoes the set made before a failing invoke.
                    yamlConfiguration.set("v", null);
                    yamlConfiguration.set("copy_everything_below_to_config_yml", list);
                }

                var now = System.currentTimeMillis();
                // A millisecond timestamp gives each export its own file unless two run in the
                // same millisecond.
                var name = "item-" + now + ".yml";
                var file = new File(plugin.getDataFolder(), name);
                try {
                    yamlConfiguration.save(file);
                    sender.sendMessage("Saved to plugins/Giants/" + name
                            + ". To add it as a drop, see instructions in the file.");
                } catch (IOException e) {
                    sender.sendMessage("Error saving file. See console for details.");
                    // Rethrown after replying so the cause reaches the console, as the reply tells
                    // the sender.
                    throw new RuntimeException("Error saving file to " + file.getName(), e);
                }
            } else {
                sender.sendMessage("Only players can use this command.");
            }

        } else if (action.equals("jm")) {
            if (args.length > 1) {
                var mode = Integer.parseInt(args[1]);
                configuration.jumpMode = mode;
                sender.sendMessage("Jump mode set to " + mode);
                sender.sendMessage("This command doesn't check if it's valid, an invalid value turns off jumping.");
                // Fills in the mode default only while no height has been set: with jumpMode 0 in
                // the config, "jm 1" gives 0.42. A height already set is kept.
                if (configuration.jumpHeight == -1.0) {
                    configuration.jumpHeight = configuration.defaultJumpHeight();
                    sender.sendMessage("Jump height set to " + configuration.jumpHeight + ". Modify it with /giants jh");
                }
            } else {
                sender.sendMessage("Jump mode: " + configuration.jumpMode);
            }

        } else if (action.equals("jh")) {
            if (args.length > 1) {
                var height = Double.parseDouble(args[1]);
                configuration.jumpHeight = height;
                sender.sendMessage("Jump height set to " + height);
            } else {
                sender.sendMessage("Jump height: " + configuration.jumpHeight);
            }

        } else if (action.equals("jc")) {
            if (args.length > 1) {
                var condition = Integer.parseInt(args[1]);
                configuration.jumpCondition = condition;
                sender.sendMessage("Jump condition set to " + condition);
            } else {
                sender.sendMessage("Jump condition: " + configuration.jumpCondition);
            }

        } else if (action.equals("jd")) {
            if (args.length > 1) {
                var delay = Integer.parseInt(args[1]);
                // The delay is in milliseconds, since processJump compares it with differences of
                // System.currentTimeMillis.
                configuration.jumpDelay = delay;
                sender.sendMessage("Jump delay set to " + delay);
            } else {
                sender.sendMessage("Jump delay: " + configuration.jumpDelay);
            }

        } else if (action.equals("update")) {
            if (updateCommand != null) {
                // Passes the original args, so "update" is still args[0] for the UpdateCommand.
                updateCommand.onCommand(sender, command, label, args);
            } else {
                sender.sendMessage("Updater is disabled");
            }
        }
        return true;
    }

}
