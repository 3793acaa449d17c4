package com.hypixel.hytale.server.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.logic.ConstantNoise;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.property.SingleNoiseProperty;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.worldgen.cave.CaveType;
import com.hypixel.hytale.server.worldgen.container.LayerContainer;
import com.hypixel.hytale.server.worldgen.container.WaterContainer;
import com.hypixel.hytale.server.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.server.worldgen.util.NoiseBlockArray;

/**
 * Stand-in for the Hytale server: the world generator, one zone with one biome of flat ground
 * (solid below {@link #GROUND_Y}). A block is solid where the biome's height-map interpreter gives a
 * threshold above its height-map noise; it takes the layer container's default block, the topmost
 * of each column the block of the first dynamic layer.
 */
public final class ChunkGenerator implements IWorldGen {
    public static final int GROUND_Y = 160;

    private final ZonePatternProvider zonePatternProvider;

    public ChunkGenerator() {
        Biome biome = new Biome();
        biome.heightmapInterpreter = new FlatInterpreter();
        biome.heightmapNoise = new SingleNoiseProperty(new ConstantNoise(0.5));
        int grass = BlockType.getAssetMap().getIndex("Soil_Grass");
        NoiseBlockArray top = new NoiseBlockArray(new NoiseBlockArray.Entry[] {
                new NoiseBlockArray.Entry("Soil_Grass", new BlockFluidEntry(grass, 0, 0), null, null)});
        biome.layerContainer = new LayerContainer(BlockType.getAssetMap().getIndex("Rock_Stone"), 0,
                new LayerContainer.StaticLayer[0], new LayerContainer.DynamicLayer[] {new LayerContainer.DynamicLayer(
                        new LayerContainer.DynamicLayerEntry[] {new LayerContainer.DynamicLayerEntry(top,
                                DefaultCoordinateCondition.DEFAULT_TRUE)}, DefaultCoordinateCondition.DEFAULT_TRUE, 0, null)});
        biome.waterContainer = new WaterContainer(new WaterContainer.Entry[] {new WaterContainer.Entry(1, GROUND_Y)});
        PrefabPatternGenerator prefabs = new PrefabPatternGenerator();
        prefabs.heightCondition = (seed, x, z, y, random) -> true;
        biome.prefabContainer = new PrefabContainer(new PrefabEntry[] {new PrefabEntry(prefabs)});
        CaveGenerator caves = new CaveGenerator();
        caves.caveTypes = new CaveType[] {new CaveType("Cave_Default")};
        zonePatternProvider = new ZonePatternProvider(new Zone[] {
                new Zone(caves, new BiomePatternGenerator(new Biome[] {biome}))});
    }

    public ZonePatternProvider zonePatternProvider() {
        return zonePatternProvider;
    }

    public Biome biome() {
        return zonePatternProvider.zones()[0].biomePatternGenerator().biomes()[0];
    }

    @Override
    public Holder<ChunkStore> generate(World world, int chunkX, int chunkZ) {
        Biome biome = biome();
        LayerContainer layers = biome.layerContainer;
        int topBlock = layers.dynamicLayers().length == 0 ? layers.defaultBlockId()
                : layers.dynamicLayers()[0].entries()[0].blocks().entries()[0].block().blockId();
        BlockSection[] sections = new BlockSection[10];
        for (int i = 0; i < sections.length; i++) sections[i] = new BlockSection();
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                boolean[] solid = column(biome, world, chunkX * 32 + x, chunkZ * 32 + z);
                int block = topBlock;
                for (int y = 319; y >= 0; y--) {
                    if (!solid[y]) continue;
                    sections[y >> 5].set(x, y, z, block, 0, 0);
                    block = layers.defaultBlockId();
                }
            }
        }
        Holder<ChunkStore> chunk = new Holder<>();
        chunk.addComponent(BlockSection.getComponentType(), sections);
        return chunk;
    }

    /** Just above the highest solid block at x 0, z 0. */
    @Override
    public Transform getSpawnPoint(World world) {
        boolean[] solid = column(biome(), world, 0, 0);
        int y = 319;
        while (y >= 0 && !solid[y]) y--;
        return new Transform(0.0, y + 1.0, 0.0);
    }

    private static boolean[] column(Biome biome, World world, int x, int z) {
        int seed = (int) world.getWorldConfig().getSeed();
        IHeightThresholdInterpreter interpreter = biome.heightmapInterpreter;
        double context = interpreter.getContext(seed, x, z);
        double noise = biome.heightmapNoise.get(seed, x, z);
        boolean[] solid = new boolean[320];
        for (int y = 0; y < 320; y++) solid[y] = interpreter.getThreshold(seed, x, z, y, context) > noise;
        return solid;
    }

    public record ZonePatternProvider(Zone[] zones) {
    }

    public record Zone(CaveGenerator caveGenerator, BiomePatternGenerator biomePatternGenerator) {
    }

    public static final class CaveGenerator {
        public CaveType[] caveTypes;
    }

    public record BiomePatternGenerator(Biome[] biomes) {
    }

    public static final class Biome {
        public IHeightThresholdInterpreter heightmapInterpreter;
        public NoiseProperty heightmapNoise;
        public LayerContainer layerContainer;
        public WaterContainer waterContainer;
        public PrefabContainer prefabContainer;
    }

    public record PrefabContainer(PrefabEntry[] entries) {
    }

    public record PrefabEntry(PrefabPatternGenerator prefabPatternGenerator) {
    }

    public static final class PrefabPatternGenerator {
        public ICoordinateRndCondition heightCondition;
    }

    /** Solid below {@link #GROUND_Y}. */
    private static final class FlatInterpreter implements IHeightThresholdInterpreter {
        @Override public int getLowestNonOne() { return GROUND_Y - 1; }
        @Override public int getHighestNonZero() { return GROUND_Y - 1; }
        @Override public int getLength() { return 320; }
        @Override public double getContext(int seed, double x, double y) { return 0.0; }
        @Override public float getThreshold(int seed, double x, double y, int z) { return z < GROUND_Y ? 1.0F : 0.0F; }
        @Override public float getThreshold(int seed, double x, double y, int z, double context) {
            return getThreshold(seed, x, y, z);
        }
    }
}
