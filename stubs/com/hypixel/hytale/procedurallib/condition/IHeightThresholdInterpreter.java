package com.hypixel.hytale.procedurallib.condition;

/** Stand-in for the Hytale server: gives, per column and Y, the threshold that the height-map noise is held against. */
public interface IHeightThresholdInterpreter {
    int getLowestNonOne();

    int getHighestNonZero();

    int getLength();

    double getContext(int seed, double x, double y);

    float getThreshold(int seed, double x, double y, int z);

    float getThreshold(int seed, double x, double y, int z, double context);
}
