package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the Hytale server: a pending teleport, applied by the server after the command. */
public record Teleport(World world, Transform transform) {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();

    public static Teleport createForPlayer(World world, Transform transform) {
        return new Teleport(world, transform);
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }
}
