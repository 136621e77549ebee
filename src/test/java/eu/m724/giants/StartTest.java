/*
 * Checks start-up: the first start writes the bundled config, and a later start keeps an edited
 * one. Subcommands need their permissions, and the public spawning methods work for callers other
 * than commands.
 */
package eu.m724.giants;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.entity.Giant;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void firstStartWritesTheConfigAndLaterStartsKeepIt() throws Exception {
        // Points the updater at a local address, so the default config, which has the updater on,
        // makes no outside request.
        System.setProperty("giants.updater.url", "http://127.0.0.1:9/none");
        // A null config leaves no config.yml, so the plug-in writes its bundled default, which is
        // compared byte for byte next.
        start(null);
        var config = dir.resolve("plugins/Giants/config.yml");
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(config));
        assertTrue(server.output.contains("[WARNING] [Giants] Plugin JAR is of invalid signature. If this persists, re-download the JAR from SpigotMC."));
        assertEquals("Giants " + plugin.getDescription().getVersion(), run("giants").get(1));

        // Editing the written file shows the next start reads it instead of overwriting it. Jump
        // mode 1 then logs a height of 0.42.
        Files.writeString(config, Files.readString(config).replace("updater: true", "updater: false").replace("jumpMode: 0", "jumpMode: 1"));
        start(null);
        assertTrue(Files.readString(config).contains("jumpMode: 1"));
        assertTrue(server.output.contains("[INFO] [Giants.Configuration] Jump mode: 1"));
        assertTrue(server.output.contains("[INFO] [Giants.Configuration] Jump height: 0.42"));
        // With the updater turned off, no signature warning appears at all.
        assertFalse(server.output.stream().anyMatch(line -> line.contains("signature")));
    }

    @Test
    void subcommandsNeedTheirPermission() throws Exception {
        start(AI);
        // Alex is not op, so spawn is refused. An unknown subcommand gets the same message.
        assertEquals("[Alex] You don't have permission to use this command, or it doesn't exist.", run("join Alex", "as Alex giants spawn").get(3));
        assertEquals("[Alex] You don't have permission to use this command, or it doesn't exist.", run("as Alex giants nope").get(1));
        assertNull(entity("GIANT"));
    }

    @Test
    void otherPluginsSpawnGiantsThroughThePlugin() throws Exception {
        start(AI);
        assertTrue(plugin.spawnGiantIfPossible(at(0.5, 64, 0.5)) instanceof Giant);
        assertTrue(entity("GIANT").contains("passengers"));
        run("setblock 5 76 5 stone");
        // Stone at y 76, twelve blocks above the spot, is enough to make it unspawnable, so
        // spawnGiantIfPossible returns null.
        assertFalse(plugin.isSpawnableAt(at(5, 64, 5)));
        assertNull(plugin.spawnGiantIfPossible(at(5, 64, 5)));
    }
}
