package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** Stand-in for the Hytale server: how an argument's text is parsed. */
public final class ArgTypes {
    public static final Function<String, String> STRING = text -> text;

    private ArgTypes() {}
}
