package com.hypixel.hytale.procedurallib.logic;

import com.hypixel.hytale.procedurallib.NoiseFunction;

/** Stand-in for the Hytale server: the same value everywhere. */
public record ConstantNoise(double value) implements NoiseFunction {
    @Override
    public double get(int seed, double x, double y) {
        return value;
    }
}
