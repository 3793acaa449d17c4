package com.hypixel.hytale.procedurallib.supplier;

/** Stand-in for the Hytale server: ranges of values. */
public final class DoubleRange {
    private DoubleRange() {}

    public static final class Constant implements IDoubleRange {
        public final double value;

        Constant(double value) {
            this.value = value;
        }
    }
}
