package com.hypixel.hytale.server.worldgen.util;

/** Stand-in for the Hytale server: a block with its rotation and fluid. */
public record BlockFluidEntry(int blockId, int rotation, int fluidId) {
}
