package com.hypixel.hytale.component;

/** Stand-in for the Hytale server: the key of one kind of component. */
public final class ComponentType<ECS, T> {
}
