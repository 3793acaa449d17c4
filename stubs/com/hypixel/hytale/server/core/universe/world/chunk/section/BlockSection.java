package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Stand-in for the Hytale server: 32 x 32 x 32 blocks of a chunk; Y is the world Y. */
public final class BlockSection {
    /** A chunk's component: its ten sections, Y 0-319. */
    private static final ComponentType<ChunkStore, BlockSection[]> SECTIONS = new ComponentType<>();

    private final int[] blocks = new int[32 * 32 * 32];

    public static ComponentType<ChunkStore, BlockSection[]> getComponentType() {
        return SECTIONS;
    }

    public void set(int x, int y, int z, int blockId, int rotation, int filler) {
        blocks[((y & 31) << 10) | (z << 5) | x] = blockId;
    }

    public int get(int x, int y, int z) {
        return blocks[((y & 31) << 10) | (z << 5) | x];
    }
}
