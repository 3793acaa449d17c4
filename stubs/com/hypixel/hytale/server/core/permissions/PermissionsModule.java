package com.hypixel.hytale.server.core.permissions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Hytale server: operators hold every permission, other players none. */
public final class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    public final Set<UUID> operators = ConcurrentHashMap.newKeySet();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public boolean hasPermission(UUID uuid, String permission) {
        return operators.contains(uuid);
    }
}
