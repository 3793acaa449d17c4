package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Stand-in for the Hytale server: a plugin with its command and event registries and its logger. */
public abstract class JavaPlugin {
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final Logger logger = new Logger();

    protected JavaPlugin(JavaPluginInit init) {
    }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    /** What the server does to load the plugin. */
    public final void load() {
        setup();
        start();
    }

    /** What the server does to unload the plugin. */
    public final void unload() {
        shutdown();
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public Logger getLogger() {
        return logger;
    }

    public static final class CommandRegistry {
        public final Map<String, CommandBase> commands = new ConcurrentHashMap<>();

        public void registerCommand(CommandBase command) {
            commands.put(command.getName(), command);
        }
    }

    public static final class EventRegistry {
        private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();

        public <E> void registerGlobal(Class<E> type, Consumer<E> handler) {
            handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(e -> handler.accept(type.cast(e)));
        }

        public void dispatch(Object event) {
            handlers.getOrDefault(event.getClass(), List.of()).forEach(handler -> handler.accept(event));
        }
    }

    public static final class Logger {
        public Logger atWarning() {
            return this;
        }

        public void log(String format, Object arg) {
            System.err.println("WARNING " + String.format(format, arg));
        }
    }
}
