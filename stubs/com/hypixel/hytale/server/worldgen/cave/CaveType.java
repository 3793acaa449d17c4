package com.hypixel.hytale.server.worldgen.cave;

/** Stand-in for the Hytale server: a kind of cave. */
public record CaveType(String name) {
}
