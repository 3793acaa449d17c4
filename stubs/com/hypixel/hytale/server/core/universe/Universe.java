package com.hypixel.hytale.server.core.universe;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Stand-in for the Hytale server: the worlds, the players and the loaded plugins. */
public final class Universe {
    private static volatile Universe instance;

    public final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    public final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Consumer<String> out;

    /** The new universe is the one that {@link #get()} returns from now on. */
    public Universe(Consumer<String> out) {
        this.out = out;
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** Loads the world from universe/worlds/&lt;name&gt;/config.json. */
    public CompletableFuture<World> loadWorld(String name) {
        try {
            JsonObject config = JsonParser.parseString(
                    Files.readString(Path.of("universe/worlds", name, "config.json"))).getAsJsonObject();
            World world = new World(name, config.get("Seed").getAsLong());
            world.getWorldConfig().setDeleteOnRemove(config.has("DeleteOnRemove") && config.get("DeleteOnRemove").getAsBoolean());
            return CompletableFuture.completedFuture(addWorld(world));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public World addWorld(World world) {
        worlds.put(world.getName(), world);
        dispatch(new AddWorldEvent(world));
        out.accept("[server] world '" + world.getName() + "' added, world events "
                + (world.getWorldConfig().isWorldEventsEnabled() ? "on" : "off"));
        return world;
    }

    /** Refuses "default" and unknown worlds; deletes the world's folder where its config says DeleteOnRemove. */
    public boolean removeWorld(String name) {
        World world = worlds.get(name);
        if (world == null || name.equals("default")) return false;
        worlds.remove(name);
        Path folder = Path.of("universe/worlds", name);
        if (world.getWorldConfig().isDeleteOnRemove() && Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (Exception e) {
                throw new IllegalStateException("could not delete " + folder, e);
            }
        }
        return true;
    }

    /** Hands the event to every handler that the plugins registered for its class. */
    public void dispatch(Object event) {
        for (JavaPlugin plugin : plugins) plugin.getEventRegistry().dispatch(event);
    }
}
