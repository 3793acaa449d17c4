package com.hypixel.hytale.procedurallib;

/** Stand-in for the Hytale server: a 2D noise. */
public interface NoiseFunction {
    double get(int seed, double x, double y);
}
