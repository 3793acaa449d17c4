package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Hytale server: the components of one entity or chunk, by type. */
public class Holder<ECS> {
    private final Map<ComponentType<ECS, ?>, Object> components = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) {
        return (T) components.get(type);
    }

    public <T> void addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeComponent(ComponentType<ECS, T> type) {
        return (T) components.remove(type);
    }
}
