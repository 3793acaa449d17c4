package com.hypixel.hytale.procedurallib.property;

import com.hypixel.hytale.procedurallib.NoiseFunction;

/** Stand-in for the Hytale server: one noise function. */
public record SingleNoiseProperty(NoiseFunction function) implements NoiseProperty {
    @Override
    public double get(int seed, double x, double y) {
        return function.get(seed, x, y);
    }
}
