package com.hypixel.hytale.component;

/** Stand-in for the Hytale server: a reference to an entity of a {@link Store}. */
public final class Ref<ECS> {
}
