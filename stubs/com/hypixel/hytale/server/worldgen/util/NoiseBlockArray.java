package com.hypixel.hytale.server.worldgen.util;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

/** Stand-in for the Hytale server: the blocks of a layer. */
public record NoiseBlockArray(Entry[] entries) {
    public record Entry(String blockName, BlockFluidEntry block, IDoubleRange depth, NoiseProperty noise) {
    }
}
