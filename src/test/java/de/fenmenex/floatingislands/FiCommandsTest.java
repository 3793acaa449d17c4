/*
 * Drives each /fi subcommand through TestServer.run and checks the chat replies together with
 * their effects: the world folder's config.json, the plugin config, the generator's heightmap
 * interpreter, and the player's world and position. Each test builds a fresh TestServer, which
 * unloads the previous one and wipes the plugins and universe folders, so no test sees another
 * test's worlds.
 */
package de.fenmenex.floatingislands;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.worldgen.ChunkGenerator;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FiCommandsTest {
    /**
     * The world folder that /fi create writes and /fi delete removes, relative to the working
     * folder.
     */
    private static final Path SKY_CONFIG = Path.of("universe/worlds/sky/config.json");

    private static String config() throws Exception {
        return Files.readString(Path.of(FenmenexFloatingIslands.CONFIG_FILE));
    }

    @Test
    void helpAndBiomes() throws Exception {
        TestServer test = new TestServer(false, null);
        List<String> help = test.run("/fi");
        assertEquals(8, help.size());
        assertEquals("/fi create <name> <biome> - Create islands world", help.get(1));

        List<String> biomes = test.run("/fi biomes");
        assertEquals(7, biomes.size());
        assertEquals("  grasslands - Soil_Grass Y:120-200 density=0.3", biomes.get(2));
        // native is listed before grasslands and names no single surface block.
        assertEquals("  native - native (per-zone biome) Y:120-200 density=0.3", biomes.get(1));
    }

    @Test
    void createLoadsAPatchedWorld() throws Exception {
        // A non-operator is refused before anything is written, so no world folder appears.
        assertEquals(List.of("OP only."), new TestServer(false, null).run("/fi create sky grasslands"));
        assertFalse(Files.exists(SKY_CONFIG));

        TestServer test = new TestServer(true, null);
        assertEquals(List.of("Invalid world name. Use letters, digits, - and _ (max 32 chars)."), test.run("/fi create bad! grasslands"));
        assertEquals(List.of("Unknown biome 'lava'. See /fi biomes."), test.run("/fi create sky lava"));
        // The middle line comes from the server while the command is still running, so the world
        // is added and its events are off before the success reply.
        assertEquals(List.of("Loading floating islands world 'sky'...", "[server] world 'sky' added, world events off",
                "World 'sky' created! Use /fi tp sky"), test.run("/fi create sky grasslands"));
        assertTrue(Files.exists(SKY_CONFIG));
        assertTrue(config().contains("\"sky\": {"));
        // The new world's generator must already carry the plugin's Island3DInterpreter.
        assertInstanceOf(Island3DInterpreter.class,
                ((ChunkGenerator) test.server.universe.getWorld("sky").getChunkStore().getGenerator()).biome().heightmapInterpreter);
        assertEquals(List.of("World 'sky' already exists."), test.run("/fi create sky desert"));
        // A loaded world that the plugin does not manage is refused in the same way as a managed
        // one.
        assertEquals(List.of("World 'default' already exists."), test.run("/fi create default desert"));
    }

    @Test
    void restartBringsCreatedWorldsBackPatched() throws Exception {
        TestServer test = new TestServer(true, null);
        test.run("/fi create sky grasslands");
        // Unloading and then building a second server stands for a restart, and the files stay on
        // disk because no new TestServer wipes them.
        test.server.plugin.unload();

        List<String> out = new ArrayList<>();
        HytaleServer again = new HytaleServer(true, out::add);
        again.plugin.unload();
        // The world comes back from universe/worlds at startup and is patched again.
        assertTrue(out.contains("[server] world 'sky' added, world events off"), out.toString());
        assertInstanceOf(Island3DInterpreter.class,
                ((ChunkGenerator) again.universe.getWorld("sky").getChunkStore().getGenerator()).biome().heightmapInterpreter);
    }

    @Test
    void listTpAndBack() throws Exception {
        TestServer test = new TestServer(true, null);
        assertEquals(List.of("No worlds. Use /fi create <name> <biome>"), test.run("/fi list"));
        assertEquals(List.of("No previous world."), test.run("/fi back"));
        assertEquals(List.of("World 'nope' not loaded."), test.run("/fi tp nope"));
        // 'default' is loaded but missing from the plugin config, which gives a different reply
        // from an unloaded name.
        assertEquals(List.of("World 'default' not managed."), test.run("/fi tp default"));
        test.run("/fi create sky grasslands");
        assertEquals(List.of("=== Floating Islands Worlds ===", "  sky Y:120-200 size=0.015 density=0.3 [loaded]"), test.run("/fi list"));

        World home = test.server.player.world;
        test.run("/fi tp sky");
        assertEquals("sky", test.server.player.world.getName());
        // Y 180 lies inside 120-200, above the solid core that Island3DInterpreterTest checks at Y
        // 159 to 161.
        assertEquals(new Transform(0, 180, 0), test.server.player.position);

        assertEquals("Returning to 'default'...", test.run("/fi back").get(0));
        assertSame(home, test.server.player.world);
        // The player returns to the spawn point of 'default', which is where the server first
        // placed the player.
        assertEquals(home.getWorldConfig().getSpawnProvider().getSpawnPoint(home), test.server.player.position);
    }

    @Test
    void deleteRemovesTheWorldItsFolderAndItsConfig() throws Exception {
        TestServer test = new TestServer(true, null);
        assertEquals(List.of("Not managed: sky"), test.run("/fi delete sky"));
        test.run("/fi create sky grasslands");
        test.run("/fi tp sky");
        // Deletion is refused while the player is in 'sky'; startsWith allows more text after the
        // player count.
        assertTrue(test.run("/fi delete sky").get(0).startsWith("Cannot delete 'sky': 1 player(s) still in world."));
        test.run("/fi back");
        assertEquals(List.of("World 'sky' deleted (folder + config)."), test.run("/fi delete sky"));
        assertNull(test.server.universe.getWorld("sky"));
        // The whole world folder is removed, not just its config.json.
        assertFalse(Files.exists(SKY_CONFIG.getParent()));
        // No trace of 'sky' remains anywhere in the plugin config.
        assertFalse(config().contains("sky"));
    }

    @Test
    void reloadAppliesHandEditedValuesAndKeepsThemOnABrokenFile() throws Exception {
        TestServer test = new TestServer(true, null);
        test.run("/fi create sky grasslands");
        IWorldGen generator = test.server.universe.getWorld("sky").getChunkStore().getGenerator();
        Object interpreter = ((ChunkGenerator) generator).biome().heightmapInterpreter;

        // Hand-edits the config as a user would, raising the heightMin of 'sky' from 120 to 150.
        TestServer.writeConfig(config().replace("\"heightMin\": 120", "\"heightMin\": 150"));
        assertEquals(List.of("Reloaded. 1 world(s). Changed params re-apply within a second."), test.run("/fi reload"));
        assertEquals("  sky Y:150-200 size=0.015 density=0.3 [loaded]", test.run("/fi list").get(1));
        // Polls for up to one second, the delay the reload reply promises, until the generator
        // carries a new interpreter.
        long until = System.currentTimeMillis() + 1000;
        while (((ChunkGenerator) generator).biome().heightmapInterpreter == interpreter && System.currentTimeMillis() < until)
            Thread.sleep(20);
        // The generator object stays the same; only its parts are swapped.
        assertSame(generator, test.server.universe.getWorld("sky").getChunkStore().getGenerator());
        // The prefab height condition now rejects Y 149, just below the new heightMin of 150.
        assertFalse(((ChunkGenerator) generator).biome().prefabContainer.entries()[0].prefabPatternGenerator()
                .heightCondition.eval(0, 0, 0, 149, null));

        // A file that is not JSON must leave the loaded values in place, so 'sky' still reports Y
        // 150-200.
        TestServer.writeConfig("not json {");
        test.run("/fi reload");
        assertEquals("  sky Y:150-200 size=0.015 density=0.3 [loaded]", test.run("/fi list").get(1));
    }
}
