package com.hypixel.hytale.math.vector;

/** Stand-in for the Hytale server: a position. */
public record Transform(double x, double y, double z) {
}
