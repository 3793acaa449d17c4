package com.hypixel.hytale.server.core.universe.world.storage;

/** Stand-in for the Hytale server: the kind of store that holds entities. */
public final class EntityStore {
}
