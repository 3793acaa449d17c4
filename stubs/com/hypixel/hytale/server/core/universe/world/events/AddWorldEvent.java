package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

/** Stand-in for the Hytale server: a world was added to the universe. */
public record AddWorldEvent(World getWorld) {
}
