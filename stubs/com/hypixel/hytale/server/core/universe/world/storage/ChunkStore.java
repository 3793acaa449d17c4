package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

/** Stand-in for the Hytale server: a world's chunk storage and the generator that fills it. */
public final class ChunkStore {
    private volatile IWorldGen generator;

    public IWorldGen getGenerator() {
        return generator;
    }

    public void setGenerator(IWorldGen generator) {
        this.generator = generator;
    }
}
