package com.hypixel.hytale.procedurallib.property;

/** Stand-in for the Hytale server: a noise as the generator reads it. */
public interface NoiseProperty {
    double get(int seed, double x, double y);
}
