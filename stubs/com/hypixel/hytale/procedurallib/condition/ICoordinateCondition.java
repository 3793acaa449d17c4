package com.hypixel.hytale.procedurallib.condition;

/** Stand-in for the Hytale server: a condition on a column. */
public interface ICoordinateCondition {
}
