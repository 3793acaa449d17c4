package com.hypixel.hytale.procedurallib.condition;

/** Stand-in for the Hytale server: the condition that always holds. */
public final class DefaultCoordinateCondition implements ICoordinateCondition {
    public static final DefaultCoordinateCondition DEFAULT_TRUE = new DefaultCoordinateCondition();
}
