/*
 * Checks for a newer version on a repeating async timer and, when one exists, tells the console,
 * online players holding giants.update.notify and the supplied consumer. The last result is kept,
 * so players who join later still get the message. register must be called once to start both the
 * timer and the join listener.
 */
package eu.m724.giants.updater;

import eu.m724.jarupdater.object.Version;
import eu.m724.jarupdater.updater.Updater;

import java.io.IOException;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class UpdateNotifier extends BukkitRunnable implements Listener {
    private final Updater updateChecker;
    private final Consumer<Version> updateConsumer;
    private final Plugin plugin;
    /**
     * Written by the timer thread and read on join events; a non-null value means an update was
     * found.
     */
    private Version latestVersion;

    public UpdateNotifier(Plugin plugin, Updater updateChecker, Consumer<Version> updateConsumer) {
        this.plugin = plugin;
        this.updateChecker = updateChecker;
        this.updateConsumer = updateConsumer;
    }

    public void register() {
        // 6 hours
        runTaskTimerAsynchronously(plugin, 0, 432000L);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void run() {
        try {
            // join blocks this async timer thread until the check finishes; the main server thread
            // is not blocked.
            latestVersion = updateChecker.getLatestVersion().join();
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            // Network failures are logged as a single line, while anything else prints a stack
            // trace.
            if (cause instanceof IOException) {
                plugin.getLogger().info("error trying to contact update server: " + cause.getMessage());
            } else {
                e.printStackTrace();
            }
        }

        // When no newer version is known, the run ends without any message.
        if (latestVersion == null) {
            return;
        }

        plugin.getLogger().info("Giants are outdated. /giants update");

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.hasPermission("giants.update.notify")) {
                player.sendMessage("Giants are outdated. /giants update");
            }
        }
        updateConsumer.accept(latestVersion);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        if (latestVersion != null && player.hasPermission("giants.update.notify")) {
            player.sendMessage("Giants are outdated. /giants update");
        }
    }
}
