/*
 * Starts the plugin through TestServer and checks what it leaves behind: a default config file
 * with a guide entry and no worlds, the seven /fi subcommands in their registered order, and a
 * managed-world rule. Only worlds named in the config get their world events switched off, and
 * only their newly generated chunks are trimmed to the configured height range.
 */
package de.fenmenex.floatingislands;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.worldgen.ChunkGenerator;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FenmenexFloatingIslandsTest {

    @Test
    void loadsAsTheServerDoes() throws Exception {
        TestServer test = new TestServer(true, null);

        // The plugin itself writes this file on load, because TestServer wipes the plugins folder
        // and, with a null config, writes none.
        JsonObject config = JsonParser.parseString(Files.readString(Path.of(FenmenexFloatingIslands.CONFIG_FILE))).getAsJsonObject();
        assertTrue(config.has("_guide"));
        assertEquals(0, config.getAsJsonObject("worlds").size());
        // Compared as a list, so the order of the subcommand keys matters as well as their names.
        assertEquals(List.of("create", "tp", "back", "list", "delete", "biomes", "reload"),
                List.copyOf(test.server.plugin.getCommandRegistry().commands.get("fi").getSubCommands().keySet()));
    }

    @Test
    void newChunksAreClearedOutsideTheIslandRangeOfManagedWorldsOnly() throws Exception {
        // Only 'low' is named in the config, with an island range of Y 10 to 50.
        TestServer test = new TestServer(true, "{\"worlds\": {\"low\": {\"heightMin\": 10, \"heightMax\": 50}}}");
        World low = test.server.universe.addWorld(new World("low", 1L));
        World plain = test.server.universe.addWorld(new World("plain", 1L));
        assertFalse(low.getWorldConfig().isWorldEventsEnabled());
        assertTrue(plain.getWorldConfig().isWorldEventsEnabled());

        for (World world : List.of(low, plain)) {
            var chunk = new ChunkGenerator().generate(world, 0, 0);
            // The chunk is generated first and then handed to the plugin through the pre-load
            // event.
            test.server.universe.dispatch(new ChunkPreLoadProcessEvent(world, chunk, true));
            // The managed chunk may hold blocks only from heightMin up to heightMax plus
            // CANOPY_MARGIN, while the unmanaged one keeps the generator's full range of 0 to 159.
            int[] expected = world == low ? new int[] {10, 50 + FenmenexFloatingIslands.CANOPY_MARGIN} : new int[] {0, 159};
            assertArrayEquals(expected, HytaleServer.solidYRange(chunk), world.getName());
        }
    }
}
