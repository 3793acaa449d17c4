package com.hypixel.hytale.procedurallib.condition;

import java.util.Random;

/** Stand-in for the Hytale server: a condition on a block position. */
public interface ICoordinateRndCondition {
    boolean eval(int seed, int x, int z, int y, Random random);
}
