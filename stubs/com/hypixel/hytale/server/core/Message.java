package com.hypixel.hytale.server.core;

/** Stand-in for the Hytale server: a chat message. */
public record Message(String text) {
    public static Message raw(String text) {
        return new Message(text);
    }
}
