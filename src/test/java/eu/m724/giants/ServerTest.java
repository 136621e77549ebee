/*
 * Gives each test a fresh test server in a JUnit temporary directory, loads the plug-in into it,
 * and offers helpers that run console lines and read printed output. start must come first,
 * because every other helper uses the server and plugin it sets. Calling start again replaces both
 * but keeps the directory and every file written in it.
 */
package eu.m724.giants;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in from the test class path, as plugins/Giants.jar.
 */
abstract class ServerTest {
    /**
     * The base config: updater off, AI on, and 2 damage every 5 ticks within 1 block across and 1
     * up.
     */
    static final String AI = "updater: false\nai: true\nattackDamage: 2\nattackDelay: 5\nattackReach: 1\nattackVerticalReach: 1\n";

    @TempDir
    Path dir;
    StandInServer server;
    GiantsPlugin plugin;

    /** A null config keeps the one in plugins/Giants; lines run on the console before the plug-in loads. */
    GiantsPlugin start(String config, String... lines) throws Exception {
        var jar = dir.resolve("plugins/Giants.jar");
        Files.createDirectories(dir.resolve("plugins/Giants"));
        if (config != null) {
            Files.writeString(dir.resolve("plugins/Giants/config.yml"), config);
        }
        if (!Files.exists(jar)) {
            // An empty jar is written only once. Later starts keep whatever is at that path, such
            // as an installed update.
            Files.write(jar, new byte[0]);
        }
        server = new StandInServer(dir.toFile());
        run(lines);
        // The console lines have already run, so players joined there are online before the
        // plug-in loads.
        plugin = (GiantsPlugin) server.load(getClass().getClassLoader(), jar.toFile());
        return plugin;
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) {
        // Remembering the size first means only lines printed by these commands are returned.
        int from = server.output.size();
        for (var line : lines) {
            server.console(line);
        }
        return printedSince(from);
    }

    List<String> printedSince(int from) {
        // The copy is taken under the list's lock, since await polls while asynchronous work may
        // still be printing.
        synchronized (server.output) {
            return new ArrayList<>(server.output.subList(from, server.output.size()));
        }
    }

    /** The line of the entities listing that holds the text, or null. */
    String entity(String text) {
        // Rows start with #. The first row containing the text wins, so a text that matches
        // several rows picks the earliest.
        return run("entities").stream().filter(line -> line.startsWith("#") && line.contains(text)).findFirst().orElse(null);
    }

    Location at(double x, double y, double z) {
        return new Location(server.getWorld("world"), x, y, z);
    }

    /** Waits up to 10 seconds for a printed line that holds the text. */
    void await(String text) throws InterruptedException {
        // 200 polls 50 ms apart make the 10 seconds. The search covers all output since start, so
        // an earlier line also counts.
        for (int i = 0; i < 200; i++) {
            if (printedSince(0).stream().anyMatch(line -> line.contains(text))) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Never printed: " + text + "\n" + String.join("\n", printedSince(0)));
    }
}
