package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

/** Stand-in for the Hytale server: a connected player, the world and position where the player is. */
public final class PlayerRef {
    private final UUID uuid;
    public volatile World world;
    public volatile Transform position;

    public PlayerRef(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
