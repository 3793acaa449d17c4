/*
 * Checks what the plugin does to the generator of a managed world and to the chunks that generator
 * then makes. The first test looks inside the patched biome of a fixed-block world and of a native
 * world: the interpreter, the noise, the layers, the water, the caves and the prefab height
 * limits. The second loads chunk 0,0 of a new world. It checks that blocks stay in the island
 * range, that the centre core is solid, and that the spawn point stands on a block with only air
 * above it.
 */
package de.fenmenex.floatingislands;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.worldgen.ChunkGenerator;
import com.hypixel.hytale.server.worldgen.container.LayerContainer;
import org.junit.jupiter.api.Test;

import static com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType.getAssetMap;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeneratorPatcherTest {

    /**
     * Reads the block of the first block entry of the layer's first entry, which is enough because
     * each layer here is compared by one block.
     */
    private static int blockOf(LayerContainer.DynamicLayer layer) {
        return layer.entries()[0].blocks().entries()[0].block().blockId();
    }

    @Test
    void everyBiomeOfAManagedWorldIsPatched() throws Exception {
        TestServer test = new TestServer(true, null);
        test.run("/fi create sky grasslands");
        test.run("/fi create home native");

        ChunkGenerator generator = (ChunkGenerator) test.server.universe.getWorld("sky").getChunkStore().getGenerator();
        ChunkGenerator.Biome biome = generator.biome();
        assertInstanceOf(Island3DInterpreter.class, biome.heightmapInterpreter);
        // The heightmap noise reads a flat 0.5 at the point probed.
        assertEquals(0.5, biome.heightmapNoise.get(1, 2, 3));
        LayerContainer layers = biome.layerContainer;
        // grasslands uses Rock_Stone as its base, with Soil_Grass on top and Soil_Dirt below it.
        assertEquals(getAssetMap().getIndex("Rock_Stone"), layers.defaultBlockId());
        assertEquals(getAssetMap().getIndex("Soil_Grass"), blockOf(layers.dynamicLayers()[0]));
        assertEquals(getAssetMap().getIndex("Soil_Dirt"), blockOf(layers.dynamicLayers()[1]));
        // Water is emptied from the biome, and cave types are emptied from the first zone.
        assertEquals(0, biome.waterContainer.entries().length);
        assertEquals(0, generator.zonePatternProvider().zones()[0].caveGenerator().caveTypes.length);
        ICoordinateRndCondition prefabs = biome.prefabContainer.entries()[0].prefabPatternGenerator().heightCondition;
        // Prefabs may be placed only from Y 120 to Y 200 inclusive; Y 119 and Y 201 fall outside.
        assertFalse(prefabs.eval(0, 0, 0, 119, null));
        assertTrue(prefabs.eval(0, 0, 0, 120, null) && prefabs.eval(0, 0, 0, 200, null));
        assertFalse(prefabs.eval(0, 0, 0, 201, null));

        ChunkGenerator.Biome nativeBiome = ((ChunkGenerator) test.server.universe.getWorld("home").getChunkStore().getGenerator()).biome();
        assertInstanceOf(Island3DInterpreter.class, nativeBiome.heightmapInterpreter);
        // native keeps its single dynamic layer instead of getting the grass and dirt pair, but it
        // still loses its water.
        assertEquals(1, nativeBiome.layerContainer.dynamicLayers().length);
        assertEquals(0, nativeBiome.waterContainer.entries().length);
    }

    @Test
    void islandChunkHoldsBlocksInRangeOnlyWithTheCoreAndTheSpawnPointOnIt() throws Exception {
        TestServer test = new TestServer(true, null);
        test.run("/fi create sky grasslands");
        World sky = test.server.universe.getWorld("sky");
        // getChunk generates chunk 0,0, which holds block columns 0 to 31.
        var chunk = sky.getChunk(0, 0);

        int[] solid = HytaleServer.solidYRange(chunk);
        assertTrue(solid[0] >= 120 && solid[1] <= 200, solid[0] + "-" + solid[1]);
        // Y 159 to 161 with x and z from 0 to 2 lie in the solid core at the centre of the island
        // range.
        for (int y = 159; y <= 161; y++)
            for (int x = 0; x <= 2; x++)
                for (int z = 0; z <= 2; z++)
                    assertNotEquals(0, WorldAccess.sectionAtBlockY(chunk, y).get(x, y, z));
        // The player and store are passed as null, since spawnPointOn hands only the world to the
        // spawn provider.
        Transform spawn = WorldAccess.spawnPointOn(sky, null, null);
        int y = (int) spawn.y();
        assertArrayEquals(new double[] {0, 0}, new double[] {spawn.x(), spawn.z()});
        // The block below the spawn Y must be solid and every block from the spawn Y up to 319
        // empty, so the player lands on the island's top.
        assertNotEquals(0, WorldAccess.sectionAtBlockY(chunk, y - 1).get(0, y - 1, 0));
        for (int above = y; above < 320; above++) assertEquals(0, WorldAccess.sectionAtBlockY(chunk, above).get(0, above, 0));
    }
}
