/*
 * Builds the plugin from the Main class named in manifest.json and loads it before the world
 * 'default' exists, then places the player at that world's spawn. Saved worlds are loaded only
 * after that, in sorted folder order, and failures are printed rather than thrown. Each command
 * runs against one shared Store and Ref, so a Teleport that a command adds is taken out and
 * applied right after dispatch. solidYRange scans Y 0 to 319 across 32 by 32 columns and stops at
 * the first block found on each Y.
 */
package com.hypixel.hytale.server.core;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Stand-in for the Hytale server: a console. It loads the plugin that manifest.json names, keeps a
 * universe with the world "default" and one player (an operator, unless started with --not-op), loads
 * the worlds in universe/worlds, and runs each line of standard input as a command that the player
 * types in chat.
 */
public final class HytaleServer {
    public final Universe universe;
    public final JavaPlugin plugin;
    public final PlayerRef player = new PlayerRef(UUID.randomUUID());
    private final Store<EntityStore> store = new Store<>();
    private final Ref<EntityStore> ref = new Ref<>();
    private final Consumer<String> out;

    public HytaleServer(boolean operator, Consumer<String> out) throws Exception {
        this.out = out;
        universe = new Universe(out);
        String main;
        try (InputStream manifest = HytaleServer.class.getResourceAsStream("/manifest.json")) {
            main = JsonParser.parseString(new String(manifest.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("Main").getAsString();
        }
        plugin = (JavaPlugin) Class.forName(main).getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
        universe.plugins.add(plugin);
        plugin.load();

        World world = universe.addWorld(new World("default", 0L));
        if (operator) PermissionsModule.get().operators.add(player.getUuid());
        universe.players.add(player);
        moveTo(world, world.generator().getSpawnPoint(world));

        Path worlds = Path.of("universe/worlds");
        if (!Files.isDirectory(worlds)) return;
        try (Stream<Path> folders = Files.list(worlds)) {
            for (Path folder : folders.sorted().toList()) {
                if (!Files.exists(folder.resolve("config.json"))) continue;
                universe.loadWorld(folder.getFileName().toString()).exceptionally(e -> {
                    out.accept("[server] could not load " + folder + ": " + e.getMessage());
                    return null;
                });
            }
        }
    }

    /** Runs one line as the player types it in chat, then applies a teleport that the command added. */
    public void command(String line) {
        List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        String name = words.remove(0).replaceFirst("^/", "");
        if (name.isEmpty()) return;
        CommandBase command = plugin.getCommandRegistry().commands.get(name);
        if (command == null) out.accept("Unknown command: /" + name);
        else command.dispatch(new CommandContext(out, store, ref, player), "/", words);
        Teleport teleport = store.removeComponent(ref, Teleport.getComponentType());
        if (teleport != null) moveTo(teleport.world(), teleport.transform());
    }

    /** Moves the player, generating the chunk there if it is new, and says where the player is. */
    private void moveTo(World world, Transform position) {
        player.world = world;
        player.position = position;
        int[] solid = solidYRange(world.getChunk((int) Math.floor(position.x()) >> 5, (int) Math.floor(position.z()) >> 5));
        out.accept("[server] you are in '" + world.getName() + "' at " + position.x() + ", " + position.y() + ", "
                + position.z() + (solid[0] < 0 ? "; no solid block in this chunk"
                : "; solid blocks in this chunk at Y " + solid[0] + "-" + solid[1]));
    }

    /** The lowest and highest Y that hold a block in the chunk, -1 where none does. */
    public static int[] solidYRange(Holder<ChunkStore> chunk) {
        BlockSection[] sections = chunk.getComponent(BlockSection.getComponentType());
        int lowest = -1, highest = -1;
        for (int y = 0; y < 320; y++) {
            for (int i = 0; i < 32 * 32; i++) {
                if (sections[y >> 5].get(i & 31, y, i >> 5) == 0) continue;
                if (lowest < 0) lowest = y;
                highest = y;
                break;
            }
        }
        return new int[] {lowest, highest};
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(!Arrays.asList(args).contains("--not-op"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) server.command(line);
        server.plugin.unload();
        System.out.println("[server] plugin shut down");
    }
}
