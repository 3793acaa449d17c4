package com.hypixel.hytale.server.core.plugin;

/** Stand-in for the Hytale server: what the server hands to a plugin's constructor. */
public final class JavaPluginInit {
}
