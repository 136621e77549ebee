/*
 * Bukkit entry point that builds Configuration and GiantProcessor as fields. onEnable then copies
 * the bundled config.yml if it is absent, loads it, starts the processor, enables metrics, sets up
 * the optional updater and binds the giants command. The public spawn methods give other code
 * access to GiantProcessor's spawning.
 */
package eu.m724.giants;

import org.bstats.bukkit.Metrics;
import eu.m724.giants.updater.PluginUpdater;
import eu.m724.giants.updater.UpdateCommand;
import eu.m724.jarupdater.verify.VerificationException;

import java.io.File;
import java.io.IOException;

import org.bukkit.Location;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.java.JavaPlugin;

public class GiantsPlugin extends JavaPlugin implements CommandExecutor {

    private final File configFile = new File(getDataFolder(), "config.yml");
    /**
     * Declared in this order because GiantProcessor's constructor keeps this Configuration; the
     * values themselves are only loaded later, in onEnable.
     */
    private final Configuration configuration = new Configuration(this, configFile);
    private final GiantProcessor giantProcessor = new GiantProcessor(this, configuration);

    @Override
    public void onEnable() {
        // config
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
        configuration.load();

        // Must follow load(), since start() reads ai and attackDelay to decide on and schedule its
        // task.
        giantProcessor.start();

        new Metrics(this, 0); // bStats plugin id

        // updater
        PluginUpdater updater = null;
        if (configuration.updater != null) {
            // The key file for checking downloaded JARs comes from the plugin's own resources. An
            // IOException leaves updater null, which skips verification and the notifier.
            try (var keyInputStream = getResource("verifies_downloaded_jars.pem")) {
                updater = PluginUpdater.build(this,
                        getFile(),
                        configuration.updater,
                        keyInputStream);
            } catch (IOException e) {
                e.printStackTrace();
                getLogger().severe("Failed to load updater");
            }
            if (updater != null) {
                try {
                    // Removes that path segment so the signature is checked on the JAR path
                    // without it. A failed check only logs warnings, and enabling continues.
                    updater.verifyJar(getFile().getPath().replace(".paper-remapped/", ""));
                } catch (VerificationException e) {
                    getLogger().warning(e.getMessage());
                    getLogger().warning("Plugin JAR is of invalid signature. If this persists, re-download the JAR from SpigotMC.");
                    getLogger().warning("Did you update from 2.0.7? If yes, you must re-download 2.0.9+ from SpigotMC, then delete plugins/.paper-remapped");
                }
                updater.initNotifier();
            }
        }

        // commands
        var updateCommand = new UpdateCommand(updater);
        getCommand("giants").setExecutor(new GiantsCommand(this, configuration, updateCommand));
    }

    /**
     * Spawns a giant (controlled by a Husk).
     */
    public LivingEntity spawnGiant(Location location) {
        return giantProcessor.spawnGiant(location);
    }

    public boolean isSpawnableAt(Location location) {
        return giantProcessor.isSpawnableAt(location);
    }

    /**
     * Spawns a giant if it's possible.
     * If it's not possible, nothing happens and null is returned.
     */
    public LivingEntity spawnGiantIfPossible(Location location) {
        return giantProcessor.spawnGiantIfPossible(location);
    }

}
