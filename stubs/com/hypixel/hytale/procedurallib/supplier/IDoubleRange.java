package com.hypixel.hytale.procedurallib.supplier;

/** Stand-in for the Hytale server: a range of values. */
public interface IDoubleRange {
}
