package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.worldgen.ChunkGenerator;

/** Stand-in for the Hytale server: a world's config. */
public final class WorldConfig {
    public interface WorldGenProvider {
        /** A new generator on each call. */
        IWorldGen getGenerator();
    }

    private final long seed;
    private final WorldGenProvider worldGenProvider = ChunkGenerator::new;
    private volatile IWorldGen spawnProvider;
    private volatile boolean deleteOnRemove;
    private volatile boolean worldEventsEnabled = true;
    private volatile boolean changed;

    WorldConfig(long seed) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    public WorldGenProvider getWorldGenProvider() {
        return worldGenProvider;
    }

    public IWorldGen getSpawnProvider() {
        return spawnProvider;
    }

    public void setDefaultSpawnProvider(IWorldGen generator) {
        spawnProvider = generator;
    }

    public boolean isDeleteOnRemove() {
        return deleteOnRemove;
    }

    public void setDeleteOnRemove(boolean deleteOnRemove) {
        this.deleteOnRemove = deleteOnRemove;
    }

    public boolean isWorldEventsEnabled() {
        return worldEventsEnabled;
    }

    public void setWorldEventsEnabled(boolean worldEventsEnabled) {
        this.worldEventsEnabled = worldEventsEnabled;
    }

    public void markChanged() {
        changed = true;
    }
}
