package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Stand-in for the Hytale server: a chunk is about to be kept by its world. */
public record ChunkPreLoadProcessEvent(World getWorld, Holder<ChunkStore> getHolder, boolean isNewlyGenerated) {
}
