package com.hypixel.hytale.procedurallib.supplier;

/** Stand-in for the Hytale server: a value per column. */
public interface IDoubleCoordinateSupplier {
}
