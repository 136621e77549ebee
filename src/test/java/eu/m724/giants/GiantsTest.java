/*
 * Runs the Giants plug-in on a test server and checks its gameplay: spawning by command and API,
 * zombie replacement, attacks, jumping, effects, drops, husk cleanup, chunk reloads and serialized
 * drops. Each test starts from the AI base config plus extra keys, then feeds console lines and
 * ticks. It reads the results from printed output or from rows of the entities listing. An index
 * into run's result counts every printed line, and each command's own echo is one of those lines.
 */
package eu.m724.giants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

class GiantsTest extends ServerTest {

    @Test
    void spawnCommandNeedsRoomAndAPlayer() throws Exception {
        start(AI);
        assertEquals("[Alex] Spawned a Giant", run("join Alex", "op Alex", "as Alex giants spawn").get(5));
        // The Giant carries its husk as passenger #3, which rides #2. The husk is invisible,
        // invulnerable and tagged giants:husk=1 in its data.
        assertTrue(entity("GIANT").contains("passengers #3"));
        assertTrue(entity("HUSK").contains("riding #2 effects [INVISIBILITY:1] invulnerable data {giants:husk=1}"));

        // A block at height 76 over the spot fills the space a Giant checks, so the spawn is
        // refused.
        assertEquals("[Alex] No space here for a Giant", run("setblock 0 76 0 stone", "as Alex giants spawn").get(2));
        // The console is not a player, so the spawn subcommand refuses it.
        assertEquals("Only players can use this command.", run("giants spawn").get(1));
    }

    @Test
    void zombiesAreReplacedOutsideTheBlacklistWhereThereIsRoom() throws Exception {
        // With chance 1 every zombie spawn is a candidate for replacement, and world_nether is
        // excluded by the blacklist.
        start(AI + "chance: 1\nblacklist: [world_nether]\n");
        // The zombie's own spawn is cancelled, and a Giant stands at its coordinates instead.
        assertEquals("The spawn was cancelled", run("summon zombie 0 64 0").get(1));
        assertTrue(entity("GIANT").contains("world 0.00 64.00 0.00"));
        // The "Summoned #n" replies for #4 and #5 show the zombies kept their spawns, where no
        // Giant could replace them.
        assertEquals("Summoned #4", run("summon zombie 0 64 0 world_nether").get(1));
        // The dirt at 40 70 0 lies inside the Giant's space above the zombie at 40 64 0, so no
        // Giant replaces it.
        assertEquals("Summoned #5", run("setblock 40 70 0 dirt", "summon zombie 40 64 0").get(2));
        assertNull(entity("GIANT world_nether"));
        assertNull(entity("GIANT world 40"));
    }

    @Test
    void giantsAttackPlayersInReachEveryAttackDelayAndTurnWithTheirHusk() throws Exception {
        start(AI);
        run("join Alex", "join Bob", "tp Alex 2 64 0.5", "tp Bob 5 64 0.5");
        plugin.spawnGiant(at(0.5, 64, 0.5));
        // With attackDelay 5 and damage 2, Alex, 1.5 blocks east of the Giant, loses 2 health
        // every five ticks. Bob, 4.5 blocks away, stays out of reach.
        server.tick(5);
        assertTrue(entity("Alex").contains("health 18.0"));
        assertTrue(entity("GIANT").contains("yaw 0.0"));
        server.tick(5);
        assertTrue(entity("Alex").contains("health 16.0"));
        assertTrue(entity("Bob").contains("health 20.0"));
        // A yaw of -90 faces positive x, toward Alex, so the Giant has turned to its target by the
        // second hit.
        assertTrue(entity("GIANT").contains("yaw -90.0"));
    }

    @Test
    void huskDiesWithItsGiant() throws Exception {
        start(AI);
        var killed = plugin.spawnGiant(at(0.5, 64, 0.5));
        // Killing the Giant takes its husk with it at once.
        run("kill " + killed.getEntityId());
        assertNull(entity("HUSK"));

        var removed = plugin.spawnGiant(at(0.5, 64, 0.5));
        var husk = removed.getPassengers().get(0);
        server.tick(5);
        removed.remove();
        // After remove the husk is still valid during this tick and is gone one tick later, so its
        // cleanup happens on a tick.
        assertTrue(husk.isValid());
        server.tick(1);
        assertFalse(husk.isValid());
    }

    @Test
    void giantsJumpByModeConditionAndDelay() throws Exception {
        // Alex starts 19.5 blocks away on the same level, so over 20 ticks the Giant never rises
        // above 64.
        start(AI + "attackDelay: 1\njumpMode: 1\njumpCondition: 0\njumpDelay: 0\n", "join Alex", "tp Alex 20 64 0.5");
        var giant = plugin.spawnGiant(at(0.5, 64, 0.5));
        assertEquals(64.0, heights(giant, 20).stream().max(Double::compare).get());

        // Putting Alex one block up on stone makes the Giant rise above 64.3 and land back at 64
        // within 20 ticks.
        run("setblock 20 64 0 stone", "tp Alex 20 65 0.5");
        var heights = heights(giant, 20);
        assertTrue(heights.stream().anyMatch(y -> y > 64.3));
        assertEquals(64.0, heights.get(heights.size() - 1));

        run("giants jd 100000");
        // These heights are discarded, and only the next 20 ticks are checked: in those, a
        // 100000-tick delay allows no jump.
        heights(giant, 20);
        assertEquals(64.0, heights(giant, 20).stream().max(Double::compare).get());

        run("giants jm 2", "giants jh 3", "giants jc 2", "giants jd 0");
        heights = heights(giant, 20);
        // Mode 2 with height 3 lifts the Giant above 66.9 by the first recorded tick, and it is
        // back at 64 within 20 ticks.
        assertTrue(heights.get(0) > 66.9);
        assertTrue(heights.contains(64.0));
    }

    /**
     * Records the Giant's Y after each single tick, so index 0 is the height one tick after the
     * call.
     */
    private List<Double> heights(Entity giant, int ticks) {
        var heights = new ArrayList<Double>();
        for (int i = 0; i < ticks; i++) {
            server.tick(1);
            heights.add(giant.getLocation().getY());
        }
        return heights;
    }

    @Test
    void configuredEffectsGoOnEveryGiant() throws Exception {
        start(AI + "effects: ['INVISIBILITY', 'SPEED:1', 'NOPE:1']\n");
        // The entry without a level and the one with an unknown effect are each warned about and
        // left out. SPEED:1 alone reaches the Giant, while the husk keeps its own invisibility.
        assertTrue(server.output.contains("[WARNING] [Giants.Configuration] INVISIBILITY"));
        assertTrue(server.output.contains("[WARNING] [Giants.Configuration] NOPE:1"));
        plugin.spawnGiant(at(0.5, 64, 0.5));
        assertTrue(entity("GIANT").contains("effects [SPEED:1]"));
        assertTrue(entity("HUSK").contains("effects [INVISIBILITY:1]"));
    }

    @Test
    void deathRollsEachDropAndKillsTheHusk() throws Exception {
        start(AI + "drops:\n"
                + "- {material: DIAMOND, quantityMin: 2, quantityMax: 4, chance: 1}\n"
                + "- {material: DIRT, quantityMin: 1, quantityMax: 1, chance: 1.0}\n"
                + "- {material: NOPE, quantityMin: 1, quantityMax: 1, chance: 1}\n"
                + "- {material: STONE, quantityMin: 1, quantityMax: 1, chance: 0}\n"
                + "- {material: STONE, quantityMin: 1, chance: 1}\n");
        // NOPE is reported as an invalid material.
        assertTrue(server.output.contains("[WARNING] [Giants.Configuration] Invalid Material"));
        run("kill " + plugin.spawnGiant(at(0.5, 64, 0.5)).getEntityId());
        // The character class [234] accepts every amount from quantityMin 2 to quantityMax 4.
        assertTrue(entity("DIAMOND").matches(".* ItemStack\\{DIAMOND x [234]}"));
        assertTrue(entity("DIRT").endsWith("ItemStack{DIRT x 1}"));
        // Chance 0 never drops, and the entry missing quantityMax yields no stone either, so no
        // STONE row exists.
        assertNull(entity("STONE"));
        assertNull(entity("HUSK"));
    }

    @Test
    void chunkLoadTracksHusksAgainAndKillsStrayOnes() throws Exception {
        start(AI, "join Alex", "tp Alex 15 64 0.5");
        var giant = plugin.spawnGiant(at(17.5, 64, 0.5));
        // The Giant at x 17.5 lies in chunk 1 0, which spans x 16 to 31, while Alex stands in
        // chunk 0. With its chunk unloaded, the Giant deals no damage.
        run("unload 1 0");
        server.tick(10);
        assertTrue(entity("Alex").contains("health 20.0"));
        run("load 1 0");
        server.tick(1);
        // Reloading the chunk tracks the husk again, and the attack lands within one tick.
        assertTrue(entity("Alex").contains("health 18.0"));

        var husk = giant.getPassengers().get(0);
        run("unload 1 0");
        // The Giant is removed while its chunk is unloaded. On load its husk has no Giant and is
        // killed without a tick passing.
        giant.remove();
        run("load 1 0");
        assertFalse(husk.isValid());
    }

    @Test
    void serializedItemLoadsBackAsADrop() throws Exception {
        start(AI, "join Alex", "op Alex", "give Alex DIAMOND 3");
        var saved = run("as Alex giants serialize").get(1);
        // The printed line names the saved file, and the regex keeps only its item-digits.yml file
        // name.
        var name = saved.replaceAll(".*plugins/Giants/(item-\\d+\\.yml).*", "$1");
        var item = Files.readString(dir.resolve("plugins/Giants/" + name));

        // Renaming the saved file's top key to drops makes the serialized item the whole drop
        // list, appended after the AI settings.
        start(AI + item.replace("copy_everything_below_to_config_yml:", "drops:"));
        run("kill " + plugin.spawnGiant(at(0.5, 64, 0.5)).getEntityId());
        assertTrue(entity("ITEM").endsWith("ItemStack{DIAMOND x 3}"));
    }

    @Test
    void jumpSettingsShowAndChangeWhileRunning() throws Exception {
        start(AI);
        // The height reads -1.0 until a mode is chosen. Setting mode 1 sets it to 0.42 and warns
        // that the mode value is not checked.
        assertEquals(List.of("> giants jh", "Jump height: -1.0", "> giants jm 1", "Jump mode set to 1",
                "This command doesn't check if it's valid, an invalid value turns off jumping.",
                "Jump height set to 0.42. Modify it with /giants jh", "> giants jm", "Jump mode: 1"),
                run("giants jh", "giants jm 1", "giants jm"));
        assertEquals(List.of("> giants jc 2", "Jump condition set to 2", "> giants jc", "Jump condition: 2",
                "> giants jd 300", "Jump delay set to 300", "> giants jd", "Jump delay: 300",
                "> giants jh 1.5", "Jump height set to 1.5", "> giants jh", "Jump height: 1.5"),
                run("giants jc 2", "giants jc", "giants jd 300", "giants jd", "giants jh 1.5", "giants jh"));
    }
}
