// Stand-in for the server's plug-in loader: reads plugin.yml, makes the data folder, constructs and enables the plug-in.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    public static JavaPlugin load(Server server, ClassLoader loader, File jar, File pluginsFolder)
            throws ReflectiveOperationException {
        var description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        var dataFolder = new File(pluginsFolder, description.getName());
        // The data folder is made on load here, while Bukkit leaves making it to the plug-in.
        dataFolder.mkdirs();
        JavaPlugin.next = new Object[] {server, description, jar, dataFolder};
        var plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.enabled = true;
        plugin.onEnable();
        return plugin;
    }
}
