package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Hytale server: a world, its config and the chunks it has kept. */
public final class World {
    private final String name;
    private final WorldConfig config;
    private final ChunkStore chunkStore = new ChunkStore();
    private final Map<Long, Holder<ChunkStore>> chunks = new ConcurrentHashMap<>();

    public World(String name, long seed) {
        this.name = name;
        this.config = new WorldConfig(seed);
    }

    public String getName() {
        return name;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public WorldConfig getWorldConfig() {
        return config;
    }

    public int getPlayerCount() {
        return (int) Universe.get().players.stream().filter(p -> p.world == this).count();
    }

    /** The chunk store's generator; the first one is made from the provider and gives the spawn point. */
    public synchronized IWorldGen generator() {
        if (chunkStore.getGenerator() == null) {
            IWorldGen generator = config.getWorldGenProvider().getGenerator();
            chunkStore.setGenerator(generator);
            config.setDefaultSpawnProvider(generator);
        }
        return chunkStore.getGenerator();
    }

    /** The kept chunk, or a new one: generated, then handed to ChunkPreLoadProcessEvent, then kept. */
    public synchronized Holder<ChunkStore> getChunk(int chunkX, int chunkZ) {
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        Holder<ChunkStore> chunk = chunks.get(key);
        if (chunk == null) {
            chunk = generator().generate(this, chunkX, chunkZ);
            Universe.get().dispatch(new ChunkPreLoadProcessEvent(this, chunk, true));
            chunks.put(key, chunk);
        }
        return chunk;
    }
}
