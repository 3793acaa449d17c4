package com.hypixel.hytale.server.worldgen.container;

import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateSupplier;
import com.hypixel.hytale.server.worldgen.util.NoiseBlockArray;

/** Stand-in for the Hytale server: the blocks of a biome's ground, the default one and its layers. */
public record LayerContainer(int defaultBlockId, int defaultEnvId, StaticLayer[] staticLayers,
                             DynamicLayer[] dynamicLayers) {
    public record StaticLayer() {
    }

    public record DynamicLayer(DynamicLayerEntry[] entries, ICoordinateCondition condition, int offset,
                               IDoubleCoordinateSupplier offsetSupplier) {
    }

    public record DynamicLayerEntry(NoiseBlockArray blocks, ICoordinateCondition condition) {
    }
}
