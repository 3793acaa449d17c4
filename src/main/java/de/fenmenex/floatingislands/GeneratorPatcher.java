package de.fenmenex.floatingislands;

import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lazily patches a world's {@link IWorldGen} for floating islands: each
 * biome's height-map interpreter is replaced with
 * {@link Island3DInterpreter}, the height-map noise set to constant 0.5,
 * the layer container rebuilt with our {@link IslandWorldDef} blocks (unless
 * native layers are used), the water container emptied, and all cave
 * systems muted.
 *
 * <p>Generator identity hashes are tracked in
 * {@link #patchedGeneratorHashes} so the same generator instance is never
 * patched twice. The {@link #patching} atomic flag prevents re-entrant or
 * concurrent patching.
 */
final class GeneratorPatcher {

    private final FenmenexFloatingIslands plugin;

    /**
     * Identity hashes of all generators that had the patch applied. Cleared
     * by {@link #reset()}.
     */
    private final Set<Integer> patchedGeneratorHashes = ConcurrentHashMap.newKeySet();

    /**
     * Guard for {@link #patchGenerator} so only one patch step runs at a time.
     */
    private final AtomicBoolean patching = new AtomicBoolean(false);

    /**
     * Constructs a new patcher.
     *
     * @param plugin the owning plugin (used for logging only)
     */
    GeneratorPatcher(FenmenexFloatingIslands plugin) {
        this.plugin = plugin;
    }

    /**
     * Drops the patched-generator tracking set.
     */
    void reset() {
        // After clearing, the next ensurePatched patches the current generator again. Prefab
        // conditions wrapped earlier then get new bounds in place rather than a second wrapper.
        patchedGeneratorHashes.clear();
    }

    /**
     * Ensures the given world's generator is patched. Handles both cases:
     * <ol>
     *   <li>the chunkStore already has a generator → patch directly if its
     *       identity hash is not yet tracked</li>
     *   <li>no generator yet (first call) → create one via the world-gen
     *       provider, patch it, set it onto the chunkStore</li>
     * </ol>
     *
     * @param world the world whose generator should be patched
     * @param def   the world definition that supplies block names + range
     * @return {@code true} when the generator is now patched (either freshly
     *         or already), {@code false} if patching failed (no generator,
     *         reflection error, re-entrant call)
     */
    boolean ensurePatched(World world, IslandWorldDef def) {
        ChunkStore chunkStore = world.getChunkStore();
        IWorldGen gen = chunkStore.getGenerator();

        if (gen == null) {
            // First generation — create the generator on demand
            IWorldGen lazyGen;
            try {
                lazyGen = world.getWorldConfig().getWorldGenProvider().getGenerator();
            } catch (Exception e) {
                plugin.logErr("ensurePatched(" + world.getName() + "): provider.getGenerator() threw", e);
                return false;
            }
            if (lazyGen == null) return false;

            // The patch runs before setGenerator, so the chunkStore is never handed a generator
            // that is still unpatched.
            if (!patchGenerator(lazyGen, def, world.getName())) return false;

            // Activate the patched generator on the chunkStore
            chunkStore.setGenerator(lazyGen);
            // The patched generator also becomes the default spawn provider. markChanged flags the
            // altered world config.
            world.getWorldConfig().setDefaultSpawnProvider(lazyGen);
            world.getWorldConfig().markChanged();
            // Tracking happens only after a successful patch and after the generator is installed.
            // A failed attempt leaves nothing recorded, and the next call asks the provider for a
            // generator again.
            patchedGeneratorHashes.add(System.identityHashCode(lazyGen));
            return true;
        }

        int hash = System.identityHashCode(gen);
        // An already tracked generator is returned as patched without being touched. A changed def
        // only takes effect after reset() clears the set.
        if (patchedGeneratorHashes.contains(hash)) return true;

        if (!patchGenerator(gen, def, world.getName())) return false;
        patchedGeneratorHashes.add(hash);
        return true;
    }

    /**
     * Applies the island patch to an {@link IWorldGen} instance via
     * reflection. After a successful call every biome of every zone of
     * {@code gen} carries an {@link Island3DInterpreter}, a constant-0.5
     * height-map noise property, the new layer container (unless native
     * layers are used), an empty water container and all caves muted.
     *
     * <p>Failures while muting caves are ignored; any other failure is
     * logged and aborts the patch.
     *
     * @param gen       the generator to patch
     * @param def       world definition (block names, Y range, noise settings)
     * @param worldName world name used in log messages and as the hash seed
     * @return {@code true} when the patch was applied, {@code false} on
     *         failure or when another patch is in progress
     */
    private boolean patchGenerator(IWorldGen gen, IslandWorldDef def, String worldName) {
        // getAndSet returns at once instead of waiting, so a caller that overlaps a running patch
        // gets false. Because ensurePatched then tracks nothing, the next call tries again.
        if (patching.getAndSet(true)) return false;
        try {
            try {
                // zonePatternProvider.zones
                Field zpp = gen.getClass().getDeclaredField("zonePatternProvider");
                zpp.setAccessible(true);
                Object zonePatternProvider = zpp.get(gen);

                Field zonesF = zonePatternProvider.getClass().getDeclaredField("zones");
                zonesF.setAccessible(true);
                Object[] zones = (Object[]) zonesF.get(zonePatternProvider);

                // The seed depends only on the world name, so two worlds with the same name get
                // the same island layout.
                int seed = worldName.hashCode();
                // One interpreter instance is shared by every biome of every zone.
                Island3DInterpreter islandInterp = new Island3DInterpreter(
                        def.heightMin, def.heightMax, def.islandSize, def.density, seed);

                Object constantHeightmapNoise = buildConstantNoiseProperty(0.5);
                Object layerContainer = def.useNativeLayers
                        ? null
                        : buildIslandLayerContainer(def);
                Object emptyWater = buildEmptyWaterContainer();
                // A missing class here aborts the patch before any zone has been modified.
                Class<?> caveTypeClass = Class.forName("com.hypixel.hytale.server.worldgen.cave.CaveType");
                Object emptyCaveArray = Array.newInstance(caveTypeClass, 0);

                // Nothing is rolled back. If a later zone or biome throws, the zones and biomes
                // handled before it keep their changes, and the method still returns false.
                for (Object zone : zones) {
                    // Empty caveTypes[] on caveGenerator — caves no longer spawn
                    try {
                        // The empty cave array is shared across zones. A missing or failing
                        // caveGenerator is skipped here, unlike the biome steps below, which abort
                        // the whole patch.
                        Object cGen = zone.getClass().getMethod("caveGenerator").invoke(zone);
                        if (cGen != null) {
                            setFieldReflective(cGen, "caveTypes", emptyCaveArray);
                        }
                    } catch (Exception e) {
                        // non-fatal
                    }

                    Object pattern = zone.getClass().getMethod("biomePatternGenerator").invoke(zone);
                    Field biomesF = pattern.getClass().getDeclaredField("biomes");
                    biomesF.setAccessible(true);
                    Object[] biomes = (Object[]) biomesF.get(pattern);

                    for (Object biome : biomes) {
                        // setFieldReflective throws when a field is missing anywhere in the class
                        // chain, and that aborts the patch.
                        setFieldReflective(biome, "heightmapInterpreter", islandInterp);
                        setFieldReflective(biome, "heightmapNoise", constantHeightmapNoise);
                        // A null container means native layers are in use, so each biome keeps its
                        // own layer container.
                        if (layerContainer != null) {
                            setFieldReflective(biome, "layerContainer", layerContainer);
                        }
                        setFieldReflective(biome, "waterContainer", emptyWater);

                        // Cap prefab spawns to the island Y range
                        boundPrefabHeightConditions(biome, def.heightMin, def.heightMax);
                    }
                }
                return true;
            } catch (Exception e) {
                plugin.logErr("patchGenerator(" + worldName + ") FAILED", e);
                return false;
            }
        } finally {
            // Runs on success, on failure and on exception alike. Without it, one failed patch
            // would leave the flag set and make every later patch return false.
            patching.set(false);
        }
    }

    // ---------- Bounded height condition ----------

    /**
     * Min/max-bound decorator around an {@code ICoordinateRndCondition}.
     * Any Y outside {@code [minY, maxY]} is rejected; inside the range the
     * delegate (if any) decides.
     */
    public static final class BoundedHeightCondition implements ICoordinateRndCondition {

        private final ICoordinateRndCondition delegate;
        private volatile int minY;
        private volatile int maxY;

        /**
         * Constructs a new bounded wrapper.
         *
         * @param delegate inner condition (may be null = always-true)
         * @param minY     inclusive lower Y bound
         * @param maxY     inclusive upper Y bound
         */
        BoundedHeightCondition(ICoordinateRndCondition delegate, int minY, int maxY) {
            this.delegate = delegate;
            this.minY = minY;
            this.maxY = maxY;
        }

        /**
         * Updates the Y bounds. Safe to call at runtime; subsequent
         * {@link #eval} invocations see the new values via the
         * {@code volatile} fields.
         *
         * @param minY new inclusive lower bound
         * @param maxY new inclusive upper bound
         */
        void setBounds(int minY, int maxY) {
            this.minY = minY;
            this.maxY = maxY;
        }

        @Override
        public boolean eval(int seed, int x, int z, int y, Random random) {
            // Both bounds are inclusive. With minY 40 and maxY 120, y 120 passes and y 121 is
            // rejected. Out-of-range Y returns before the delegate runs, so the delegate consumes
            // no random values.
            if (y < minY || y > maxY) return false;
            // A null delegate accepts every Y inside the range.
            return delegate == null || delegate.eval(seed, x, z, y, random);
        }
    }

    /**
     * Wraps the {@code heightCondition} fields of every prefab entry inside
     * a biome so prefabs cannot be emitted above {@code yMax} or below
     * {@code yMin}. The wrapped predicate still honours whatever condition
     * (if any) was configured for the prefab, but additionally rejects any
     * Y outside the range.
     *
     * <p>Best-effort: any reflection failure is silently ignored.
     *
     * @param biome biome body instance to inspect
     * @param minY  inclusive lower Y bound
     * @param maxY  inclusive upper Y bound
     */
    private void boundPrefabHeightConditions(Object biome, int minY, int maxY) {
        try {
            Field containerF = findField(biome.getClass(), "prefabContainer");
            if (containerF == null) return;
            containerF.setAccessible(true);
            Object container = containerF.get(biome);
            if (container == null) return;

            // Unlike prefabContainer, entries is looked up only on the container's own class.
            Field entriesF = container.getClass().getDeclaredField("entries");
            entriesF.setAccessible(true);
            Object[] entries = (Object[]) entriesF.get(container);

            // A null entry or a failing prefabPatternGenerator call also ends the loop through the
            // outer catch.
            for (Object pe : entries) {
                Object ppg = pe.getClass().getMethod("prefabPatternGenerator").invoke(pe);
                if (ppg == null) continue;
                Field cf = findField(ppg.getClass(), "heightCondition");
                if (cf == null) continue;
                cf.setAccessible(true);
                Object existing = cf.get(ppg);
                // If we already wrapped this entry (e.g. from a previous
                // ensurePatched call), just update the bounds in place.
                if (existing instanceof BoundedHeightCondition) {
                    ((BoundedHeightCondition) existing).setBounds(minY, maxY);
                } else {
                    // If the existing condition is not an ICoordinateRndCondition, the cast
                    // throws. The outer catch then ends the loop, and that entry and every later
                    // entry stay unbounded.
                    cf.set(ppg, new BoundedHeightCondition((ICoordinateRndCondition) existing, minY, maxY));
                }
            }
        } catch (Exception e) {
            // Non-fatal — prefabs simply stay unbounded.
        }
    }

    // ---------- reflection helpers ----------

    /**
     * Builds a {@code SingleNoiseProperty(new ConstantNoise(value))} instance
     * via reflection.
     *
     * @param value constant noise output
     * @return new {@code SingleNoiseProperty} instance
     */
    private Object buildConstantNoiseProperty(double value) throws Exception {
        Class<?> constantNoiseC = Class.forName("com.hypixel.hytale.procedurallib.logic.ConstantNoise");
        Class<?> noiseFunctionC = Class.forName("com.hypixel.hytale.procedurallib.NoiseFunction");
        Class<?> singleNoiseC = Class.forName("com.hypixel.hytale.procedurallib.property.SingleNoiseProperty");
        Object nf = constantNoiseC.getDeclaredConstructor(double.class).newInstance(value);
        return singleNoiseC.getDeclaredConstructor(noiseFunctionC).newInstance(nf);
    }

    /**
     * Builds a two-layer {@code LayerContainer}: surface block on top
     * (depth {@link IslandWorldDef#surfaceDepth}), sub block underneath,
     * core block as the default fallback.
     *
     * <p>Block names are resolved to ids via
     * {@link BlockType#getAssetMap()}. Names that do not resolve to a
     * positive id fall back to block id 1.
     *
     * @param def world definition with the block names
     * @return new {@code LayerContainer} instance for the {@code layerContainer} field
     */
    private Object buildIslandLayerContainer(IslandWorldDef def) throws Exception {
        int surfaceId = BlockType.getAssetMap().getIndex(def.surfaceBlock);
        int subId = BlockType.getAssetMap().getIndex(def.subBlock);
        int coreId = BlockType.getAssetMap().getIndex(def.coreBlock);
        // Any index of 0 or below counts as unresolved. The original name is still passed to the
        // NoiseBlockArray entries below, even when its id fell back to 1.
        if (surfaceId <= 0) surfaceId = 1;   // fall back to block id 1 if missing
        if (subId <= 0) subId = 1;
        if (coreId <= 0) coreId = 1;

        Class<?> blockFluidEntryC = Class.forName("com.hypixel.hytale.server.worldgen.util.BlockFluidEntry");
        Class<?> noiseBlockArrC = Class.forName("com.hypixel.hytale.server.worldgen.util.NoiseBlockArray");
        Class<?> noiseBlockArrEntryC = Class.forName("com.hypixel.hytale.server.worldgen.util.NoiseBlockArray$Entry");
        Class<?> doubleRangeC = Class.forName("com.hypixel.hytale.procedurallib.supplier.IDoubleRange");
        Class<?> noisePropC = Class.forName("com.hypixel.hytale.procedurallib.property.NoiseProperty");
        Class<?> noiseFnC = Class.forName("com.hypixel.hytale.procedurallib.NoiseFunction");
        Class<?> layerContainerC = Class.forName("com.hypixel.hytale.server.worldgen.container.LayerContainer");
        Class<?> staticLayerC = Class.forName("com.hypixel.hytale.server.worldgen.container.LayerContainer$StaticLayer");
        Class<?> dynamicLayerC = Class.forName("com.hypixel.hytale.server.worldgen.container.LayerContainer$DynamicLayer");
        Class<?> dynamicLayerEntryC = Class.forName("com.hypixel.hytale.server.worldgen.container.LayerContainer$DynamicLayerEntry");
        Class<?> coordCondC = Class.forName("com.hypixel.hytale.procedurallib.condition.ICoordinateCondition");
        Class<?> defaultCondC = Class.forName("com.hypixel.hytale.procedurallib.condition.DefaultCoordinateCondition");
        Class<?> doubleSupC = Class.forName("com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateSupplier");
        Class<?> doubleRangeConstC = Class.forName("com.hypixel.hytale.procedurallib.supplier.DoubleRange$Constant");
        Class<?> singleNoiseC = Class.forName("com.hypixel.hytale.procedurallib.property.SingleNoiseProperty");
        Class<?> constantNoiseC = Class.forName("com.hypixel.hytale.procedurallib.logic.ConstantNoise");
        Class<?> rangeNoiseSupC = Class.forName("com.hypixel.hytale.procedurallib.supplier.DoubleRangeNoiseSupplier");

        Object defaultTrue = defaultCondC.getDeclaredField("DEFAULT_TRUE").get(null);
        // The constant-0 noise is shared by both block entries and both depth suppliers.
        Object noopNF = constantNoiseC.getDeclaredConstructor(double.class).newInstance(0.0);
        Object noopNP = singleNoiseC.getDeclaredConstructor(noiseFnC).newInstance(noopNF);

        // IDoubleRange constants (surface depth and sub layer thickness)
        Constructor<?> rangeCtor = doubleRangeConstC.getDeclaredConstructor(double.class);
        rangeCtor.setAccessible(true);
        Object surfaceDepthRange = rangeCtor.newInstance((double) def.surfaceDepth);
        // Sub thickness is fixed at 4 and does not come from def. Only the surface depth is
        // configurable.
        Object subDepthRange = rangeCtor.newInstance(4.0); // sub layer: 4 blocks beneath the surface

        // BlockFluidEntry for surface and sub
        Constructor<?> bfCtor = blockFluidEntryC.getDeclaredConstructor(int.class, int.class, int.class);
        Object surfaceBF = bfCtor.newInstance(surfaceId, 0, 0);
        Object subBF = bfCtor.newInstance(subId, 0, 0);

        // NoiseBlockArray.Entry — (String blockName, BlockFluidEntry, IDoubleRange, NoiseProperty)
        Constructor<?> nbaeCtor = noiseBlockArrEntryC.getDeclaredConstructor(
                String.class, blockFluidEntryC, doubleRangeC, noisePropC);
        Object surfaceEntry = nbaeCtor.newInstance(def.surfaceBlock, surfaceBF, surfaceDepthRange, noopNP);
        Object subEntry = nbaeCtor.newInstance(def.subBlock, subBF, subDepthRange, noopNP);

        Object surfaceArr = Array.newInstance(noiseBlockArrEntryC, 1);
        Array.set(surfaceArr, 0, surfaceEntry);
        Object subArr = Array.newInstance(noiseBlockArrEntryC, 1);
        Array.set(subArr, 0, subEntry);

        Constructor<?> nbaCtor = noiseBlockArrC.getDeclaredConstructor(noiseBlockArrEntryC.arrayType());
        Object surfaceNBA = nbaCtor.newInstance(surfaceArr);
        Object subNBA = nbaCtor.newInstance(subArr);

        // DynamicLayerEntry — (NoiseBlockArray, ICoordinateCondition)
        Constructor<?> dlEntryCtor = dynamicLayerEntryC.getDeclaredConstructor(noiseBlockArrC, coordCondC);
        Object surfaceDLEntry = dlEntryCtor.newInstance(surfaceNBA, defaultTrue);
        Object subDLEntry = dlEntryCtor.newInstance(subNBA, defaultTrue);

        Object surfaceDLArr = Array.newInstance(dynamicLayerEntryC, 1);
        Array.set(surfaceDLArr, 0, surfaceDLEntry);
        Object subDLArr = Array.newInstance(dynamicLayerEntryC, 1);
        Array.set(subDLArr, 0, subDLEntry);

        // DoubleRangeNoiseSupplier — (IDoubleRange, NoiseProperty)
        Constructor<?> supCtor = rangeNoiseSupC.getDeclaredConstructor(doubleRangeC, noisePropC);
        Object surfaceSup = supCtor.newInstance(rangeCtor.newInstance(0.0), noopNP);
        Object subSup = supCtor.newInstance(rangeCtor.newInstance(-1.0), noopNP);

        // DynamicLayer — (DynamicLayerEntry[], ICoordinateCondition, int, IDoubleCoordinateSupplier)
        Constructor<?> dlCtor = dynamicLayerC.getDeclaredConstructor(
                dynamicLayerEntryC.arrayType(), coordCondC, int.class, doubleSupC);
        Object surfaceDL = dlCtor.newInstance(surfaceDLArr, defaultTrue, 0, surfaceSup);
        Object subDL = dlCtor.newInstance(subDLArr, defaultTrue, 0, subSup);

        // The surface layer sits at index 0 and the sub layer at index 1.
        Object dynLayerArr = Array.newInstance(dynamicLayerC, 2);
        Array.set(dynLayerArr, 0, surfaceDL);
        Array.set(dynLayerArr, 1, subDL);

        // Empty StaticLayer array
        Object staticLayerArr = Array.newInstance(staticLayerC, 0);

        // LayerContainer — (int defaultBlockId, int defaultEnvId, StaticLayer[], DynamicLayer[])
        Constructor<?> lcCtor = layerContainerC.getDeclaredConstructor(
                int.class, int.class, staticLayerC.arrayType(), dynamicLayerC.arrayType());
        // The core block fills everything the dynamic layers don't cover. No static layers are
        // added, and the environment id is 0.
        return lcCtor.newInstance(coreId, 0, staticLayerArr, dynLayerArr);
    }

    /**
     * Builds a WaterContainer with zero entries. Assigning it to a biome replaces that biome's own
     * water entries.
     */
    private Object buildEmptyWaterContainer() throws Exception {
        Class<?> waterC = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer");
        Class<?> entryC = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer$Entry");
        Object emptyArr = Array.newInstance(entryC, 0);
        Constructor<?> ctor = waterC.getDeclaredConstructor(entryC.arrayType());
        return ctor.newInstance(emptyArr);
    }

    /**
     * Walks the class hierarchy starting at {@code c} looking for a declared
     * field with the given name. Returns {@code null} when no matching field
     * is found anywhere up the superclass chain.
     */
    private static Field findField(Class<?> c, String name) {
        // Search starts at the most-derived class, so a subclass field shadows a superclass field
        // of the same name. NoSuchFieldException only moves the search to the superclass, while
        // other exceptions from getDeclaredField propagate.
        while (c != null) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Sets a declared field value, walking the class hierarchy when needed.
     * Makes the field accessible before assigning. Throws
     * {@link NoSuchFieldException} if no such field exists anywhere; other
     * reflection failures propagate.
     *
     * @param target    instance whose field should be set
     * @param fieldName name of the field
     * @param value     new value
     */
    private void setFieldReflective(Object target, String fieldName, Object value) throws Exception {
        Field f = findField(target.getClass(), fieldName);
        if (f == null) {
            throw new NoSuchFieldException("Field '" + fieldName + "' not found in " + target.getClass().getName());
        }
        f.setAccessible(true);
        f.set(target, value);
    }
}
