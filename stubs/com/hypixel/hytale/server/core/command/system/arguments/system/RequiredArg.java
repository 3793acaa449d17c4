package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

/** Stand-in for the Hytale server: a required command argument. */
public final class RequiredArg<T> {
    public final String name;
    public final String description;
    public final Function<String, T> type;

    public RequiredArg(String name, String description, Function<String, T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T get(CommandContext ctx) {
        return (T) ctx.arguments.get(this);
    }
}
