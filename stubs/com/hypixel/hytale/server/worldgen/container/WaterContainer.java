package com.hypixel.hytale.server.worldgen.container;

/** Stand-in for the Hytale server: a biome's water. */
public record WaterContainer(Entry[] entries) {
    public record Entry(int fluidId, int maxY) {
    }
}
