// Stand-in for the Bukkit API's JavaPlugin; JavaPluginLoader hands it its server, description and files.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    /** Set by JavaPluginLoader just before it constructs the plug-in: server, description, jar, data folder. */
    static Object[] next;

    private final Server server = (Server) next[0];
    private final PluginDescriptionFile description = (PluginDescriptionFile) next[1];
    private final File file = (File) next[2];
    private final File dataFolder = (File) next[3];
    private final Logger logger = Logger.getLogger(description.getName());
    private final Map<String, PluginCommand> commands = new HashMap<>();
    boolean enabled;

    protected JavaPlugin() {
        description.getCommands().forEach((name, properties) ->
                commands.put(name, (PluginCommand) new PluginCommand(name, this).setUsage((String) properties.get("usage"))));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public PluginCommand getCommand(String name) {
        // The name is matched exactly here, unlike Bukkit, which lowercases it and also tries it
        // with the plug-in's name as a prefix.
        return commands.get(name);
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveResource(String resourcePath, boolean replace) {
        var target = new File(dataFolder, resourcePath);
        // An existing file is skipped silently here, where Bukkit also skips it but logs a
        // warning.
        if (target.exists() && !replace) {
            return;
        }
        try (var in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), in.readAllBytes());
        } catch (IOException e) {
            // A failed write throws here, unlike Bukkit, which logs it and returns.
            throw new IllegalStateException("Could not save " + target, e);
        }
    }

    protected final File getFile() {
        return file;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
