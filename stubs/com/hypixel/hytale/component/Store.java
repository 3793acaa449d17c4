/*
 * Keeps one Holder per Ref, created when a component is first added.
 */
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Hytale server: the components of each entity. */
public class Store<ECS> {
    private final Map<Ref<ECS>, Holder<ECS>> entities = new ConcurrentHashMap<>();

    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        entities.computeIfAbsent(ref, r -> new Holder<>()).addComponent(type, component);
    }

    public <T> T removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Holder<ECS> holder = entities.get(ref);
        return holder == null ? null : holder.removeComponent(type);
    }
}
