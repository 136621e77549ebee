/*
 * Supplies the updater with fixed values: the plugin's declared version, the chosen update channel
 * and the path of the running jar.
 */
package eu.m724.giants.updater;

import eu.m724.jarupdater.environment.ConstantEnvironment;

import java.nio.file.Path;

import org.bukkit.plugin.Plugin;

public class PluginEnvironment extends ConstantEnvironment {
    public PluginEnvironment(Plugin plugin, String channel, Path runningJarFilePath) {
        super(plugin.getDescription().getVersion(), channel, runningJarFilePath);
    }
}
