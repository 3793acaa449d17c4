package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Stand-in for the Hytale server: a world generator, also the world's default spawn provider. */
public interface IWorldGen {
    Holder<ChunkStore> generate(World world, int chunkX, int chunkZ);

    Transform getSpawnPoint(World world);
}
