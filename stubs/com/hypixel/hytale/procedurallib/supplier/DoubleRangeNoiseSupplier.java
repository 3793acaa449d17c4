package com.hypixel.hytale.procedurallib.supplier;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;

/** Stand-in for the Hytale server: a value of a range, picked by a noise. */
public record DoubleRangeNoiseSupplier(IDoubleRange range, NoiseProperty noise) implements IDoubleCoordinateSupplier {
}
