package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Stand-in for the Hytale server: one command as a player typed it, and where its replies go. */
public final class CommandContext {
    public final Map<RequiredArg<?>, Object> arguments = new HashMap<>();
    public final Store<EntityStore> store;
    public final Ref<EntityStore> ref;
    public final PlayerRef player;
    private final Consumer<String> out;

    public CommandContext(Consumer<String> out, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player) {
        this.out = out;
        this.store = store;
        this.ref = ref;
        this.player = player;
    }

    public void sendMessage(Message message) {
        out.accept(message.text());
    }
}
