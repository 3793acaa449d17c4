/*
 * Keeps a name-to-definition map of managed island worlds, loaded from and saved to a JSON file
 * under the plugin directory. Setup loads that config, registers commands and two global event
 * handlers; start launches a background ticker and shutdown stops it. World adds, new chunks,
 * command actions and each 500 ms tick all call the patcher's ensurePatched with a world and its
 * definition. New chunks in managed worlds are also cleared outside the island band. The worlds
 * map is shared by event threads, the scheduler and commands, so loops over it use a copy taken
 * under its lock.
 */
package de.fenmenex.floatingislands;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * FenmenexFloatingIslands - multi-world floating-island generation.
 *
 * Managed worlds get their generator patched when they are added, on every newly generated
 * chunk and periodically from a scheduler.  Newly generated chunks are cleared below heightMin
 * and above heightMax + CANOPY_MARGIN.  Every event handler is wrapped so an exception is
 * logged instead of aborting dispatch.
 */
public class FenmenexFloatingIslands extends JavaPlugin {

    /**
     * Embedded in the _info line of CONFIG_GUIDE, so it appears in every saved config.
     */
    static final String VERSION = "7.0.0";
    static final String PLUGIN_DIR = "plugins/FenmenexFloatingIslands";
    static final String CONFIG_FILE = "plugins/FenmenexFloatingIslands/config.json";

    /**
     * Example: with heightMax 200, clearing above the islands starts at Y 200 + 1 + 96 = 297.
     */
    static final int CANOPY_MARGIN = 96; // blocks above heightMax that are not cleared

    /**
     * Used with matches(), so the whole name must be 1 to 32 letters, digits, underscores or
     * hyphens.
     */
    private static final Pattern WORLD_NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    /**
     * Keyed by world name; insertion order is kept, so saveConfig writes worlds in the order they
     * were added. Each call locks the map's own monitor, which snapshotWorlds and loadConfig also
     * hold for multi-step work.
     */
    final Map<String, IslandWorldDef> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    // which world each player came from
    final Map<UUID, String> previousWorlds = new ConcurrentHashMap<>();

    /**
     * Its reset() is called on shutdown, deleteWorld and reload.
     */
    private final GeneratorPatcher patcher = new GeneratorPatcher(this);

    private ScheduledExecutorService scheduler;

    public FenmenexFloatingIslands(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // The predicate is a method reference bound to the live map, so worlds added later by
        // loadConfig or createAndLoadWorld also match. It sits outside the try block, so an
        // exception here escapes setup.
        WorldAccess.disableWorldEventsIn(this, worlds::containsKey);
        // If loadConfig throws, command and event registration below is skipped and only the log
        // entry remains.
        try {
            loadConfig();

            getCommandRegistry().registerCommand(new FiCommands.Root(this));

            // patch every managed world when it is added to the universe.
            getEventRegistry().registerGlobal(AddWorldEvent.class, event -> {
                try {
                    World world = event.getWorld();
                    IslandWorldDef def = worlds.get(world.getName());
                    if (def != null) patcher.ensurePatched(world, def);
                } catch (Exception e) {
                    logErr("AddWorldEvent handler failed", e);
                }
            });

            // On every newly generated chunk: clear everything below heightMin and
            // above heightMax + CANOPY_MARGIN.
            getEventRegistry().registerGlobal(ChunkPreLoadProcessEvent.class, event -> {
                try {
                    // Chunks loaded from storage are skipped, so only fresh terrain is cleared and
                    // saved chunks keep their blocks.
                    if (!event.isNewlyGenerated()) return;
                    IslandWorldDef def = worlds.get(event.getWorld().getName());
                    if (def == null) return;
                    patcher.ensurePatched(event.getWorld(), def);
                    Holder<ChunkStore> holder = event.getHolder();
                    if (holder == null) return;
                    // Example: heightMin 120 clears Y 0 through 119.
                    clearBlockRange(holder, 0, def.heightMin - 1);
                    // With heightMax 223 or more the start is at least 320, above the 319 end, so
                    // clearBlockRange returns without clearing anything.
                    clearBlockRange(holder, def.heightMax + 1 + CANOPY_MARGIN, 319);
                } catch (Exception e) {
                    logErr("ChunkPreLoadProcessEvent handler failed", e);
                }
            });
        } catch (Exception e) {
            logErr("setup() failed", e);
        }
    }

    @Override
    protected void start() {
        // re-applies the patch to every loaded managed world every 500 ms.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FloatingIslands-Patcher");
            t.setDaemon(true);
            return t;
        });
        // First run after 1 ms, then every 500 ms. scheduleAtFixedRate stops all later runs once a
        // task throws, so the catch below keeps the ticker alive.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                for (Map.Entry<String, IslandWorldDef> e : snapshotWorlds()) {
                    // Worlds for which getWorld returns null are skipped until a later tick.
                    World w = Universe.get().getWorld(e.getKey());
                    if (w != null) patcher.ensurePatched(w, e.getValue());
                }
            } catch (Exception e) {
                logErr("scheduler tick failed", e);
            }
        }, 1, 500, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void shutdown() {
        // The null check allows shutdown without a prior start; shutdownNow interrupts a running
        // tick.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        previousWorlds.clear();
        patcher.reset();
    }

    /**
     * Iterating a synchronizedMap view requires holding its lock. Copying under the lock lets
     * callers patch worlds or write files without blocking other threads.
     */
    private List<Map.Entry<String, IslandWorldDef>> snapshotWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.entrySet());
        }
    }

    /** zero out chunk block range [fromY, toY]. */
    private void clearBlockRange(Holder<ChunkStore> holder, int fromY, int toY) {
        // An empty or inverted range does nothing.
        if (fromY > toY) return;
        try {
            // Clamped to Y 0..319; for example fromY -5 starts at 0, and toY 400 stops at 319.
            for (int y = Math.max(0, fromY); y <= Math.min(319, toY); y++) {
                BlockSection section = WorldAccess.sectionAtBlockY(holder, y);
                // Y levels with no section in the holder are skipped.
                if (section == null) continue;
                for (int x = 0; x < 32; x++)
                    for (int z = 0; z < 32; z++)
                        section.set(x, y, z, 0, 0, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A null name throws from matcher() rather than returning false.
     */
    static boolean isValidWorldName(String name) {
        return WORLD_NAME.matcher(name).matches();
    }

    /**
     * Steps run in order: refuse an existing directory, write the world config, register and
     * persist the definition, then load asynchronously.
     */
    void createAndLoadWorld(String name, IslandWorldDef definition, CommandContext ctx) {
        try {
            Path worldDir = Path.of("universe/worlds/" + name);
            // An existing directory aborts before the map or any file is touched.
            if (Files.exists(worldDir)) {
                ctx.sendMessage(Message.raw("World directory already exists: " + name));
                return;
            }
            Files.createDirectories(worldDir);
            // random seed so independently created islands are different
            long seed = (long) (Math.random() * Long.MAX_VALUE);

            // RFC 4122 version-4 UUID
            UUID worldUuid = UUID.randomUUID();
            // Packs the UUID big-endian: bytes 0-7 come from the most significant long, 8-15 from
            // the least.
            byte[] uuidBytes = new byte[16];
            long uuidHigh = worldUuid.getMostSignificantBits(), uuidLow = worldUuid.getLeastSignificantBits();
            for (int i = 0; i < 8; i++) {
                // For i = 0 the shift is 56, so the top byte comes first; for i = 7 the shift is
                // 0.
                uuidBytes[i] = (byte) (uuidHigh >>> (56 - i * 8));
                uuidBytes[i + 8] = (byte) (uuidLow >>> (56 - i * 8));
            }
            // The 16 bytes Base64-encode to 24 characters. Binary subtype 04 is the BSON UUID
            // subtype.
            String config = "{\n  \"Version\": 4,\n" + "  \"UUID\": {\"$binary\": \""
                    + Base64.getEncoder().encodeToString(uuidBytes) + "\", \"$type\": \"04\"},\n" + "  \"Seed\": "
                    + seed + ",\n" + "  \"WorldGen\": {\n"
                           + "    \"Type\": \"Hytale\",\n" + "    \"Name\": \"Default\",\n"
                           + "    \"Version\": \"0.0.0\"\n" + "  },\n"
                           + "  \"WorldMap\": {\"Type\": \"WorldGen\"},\n"
                           + "  \"ChunkStorage\": {\"Type\": \"Hytale\"},\n" + "  \"ChunkConfig\": {},\n"
                           + "  \"IsTicking\": true,\n" + "  \"IsBlockTicking\": true,\n"
                           + "  \"IsPvpEnabled\": false,\n" + "  \"IsFallDamageEnabled\": true,\n"
                           + "  \"IsSpawningNPC\": true,\n" + "  \"IsSpawnMarkersEnabled\": true,\n"
                           + "  \"IsSavingPlayers\": true,\n" + "  \"IsSavingChunks\": true,\n"
                           + "  \"SaveNewChunks\": true,\n" + "  \"IsUnloadingChunks\": true,\n"
                           + "  \"DeleteOnUniverseStart\": false,\n" + "  \"DeleteOnRemove\": false,\n"
                           + "  \"ResourceStorage\": {\"Type\": \"Hytale\"},\n" + "  \"Plugin\": {}\n}";

            Files.writeString(worldDir.resolve("config.json"), config);

            // Put into the map before saveConfig so the new entry is part of the written file.
            worlds.put(name, definition);
            saveConfig();

            ctx.sendMessage(Message.raw("Loading floating islands world '" + name + "'..."));
            // loadWorld completes later; exceptionally handles a failed load and any exception
            // thrown inside the thenAccept callback.
            Universe.get().loadWorld(name).thenAccept(w -> {
                patcher.ensurePatched(w, definition);
                ctx.sendMessage(Message.raw("World '" + name + "' created! Use /fi tp " + name));
            }).exceptionally(ex -> {
                ctx.sendMessage(Message.raw("Error loading world: " + ex.getMessage()));
                return null;
            });
        } catch (Exception e) {
            ctx.sendMessage(Message.raw("Error creating world: " + e.getMessage()));
        }
    }

    /**
     * Teleport the player to the world center, 20 blocks above the middle of the island range.
     */
    void teleportPlayer(Store<EntityStore> store, Ref<EntityStore> playerRef, World target, IslandWorldDef def,
                        CommandContext ctx) {
        try {
            patcher.ensurePatched(target, def);
            // Integer division: heightMin 120 and heightMax 200 give cy 160, so the player lands
            // at Y 180 above world origin.
            int cy = (def.heightMin + def.heightMax) / 2;
            Transform dest = new Transform(0.0, cy + 20.0, 0.0);
            Teleport tp = Teleport.createForPlayer(target, dest);
            // The teleport is carried out by attaching the Teleport component to the player
            // entity.
            store.addComponent(playerRef, Teleport.getComponentType(), tp);
        } catch (Exception e) {
            ctx.sendMessage(Message.raw("Teleport error: " + e.getMessage()));
        }
    }

    /** Remove a world from the config and drop its cached generator. */
    boolean deleteWorld(String name) {
        // Only the config entry is removed; the world directory is left on disk.
        worlds.remove(name);
        patcher.reset();
        try {
            saveConfig();
            return true;
        } catch (IOException e) {
            logErr("saveConfig after delete failed", e);
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Config persistence
    // ------------------------------------------------------------------

    void loadConfig() throws IOException {
        // No-op when the directory already exists.
        Files.createDirectories(Path.of(PLUGIN_DIR));
        Path configFile = Path.of(CONFIG_FILE);
        // First run: empties the map and writes a config holding only the guide and an empty
        // worlds object.
        if (!Files.exists(configFile)) {
            worlds.clear();
            // write an empty default config on first run
            saveConfig();
            return;
        }
        JsonObject doc;
        try {
            // Gson returns null for empty input, handled below.
            doc = new Gson().fromJson(Files.readString(configFile), JsonObject.class);
        } catch (Exception e) {
            // do not wipe the in-memory worlds on a bad file - keep the previous state
            logErr("config.json is not valid JSON - keeping previous state", e);
            return;
        }
        // Clearing and refilling under one lock means map calls from other threads see either the
        // old set or the new one, never a partial set.
        synchronized (worlds) {
            worlds.clear();
            // A null document or a missing worlds object leaves the map empty.
            if (doc == null) return;
            if (!doc.has("worlds") || !doc.get("worlds").isJsonObject()) return;
            JsonObject worldsObj = doc.getAsJsonObject("worlds");
            for (Map.Entry<String, JsonElement> entry : worldsObj.entrySet()) {
                // Keys starting with an underscore are skipped, as are non-object values.
                if (entry.getKey().startsWith("_")) continue; // skip meta keys
                if (!entry.getValue().isJsonObject()) continue;
                // fromJson clamps out-of-range values, so the map holds only clamped definitions.
                worlds.put(entry.getKey(), IslandWorldDef.fromJson(entry.getValue().getAsJsonObject()));
            }
        }
    }

    /**
     * The file is built by hand: guide first, then one object per world. It is written to a temp
     * file and moved over the config, so an interrupted write leaves the old file intact.
     */
    void saveConfig() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n").append(CONFIG_GUIDE).append("  \"worlds\": {");
        boolean first = true;
        for (Map.Entry<String, IslandWorldDef> entry : snapshotWorlds()) {
            // A comma goes before every entry except the first.
            if (!first) sb.append(",");
            sb.append("\n    \"").append(entry.getKey()).append("\": {");
            entry.getValue().appendJson(sb);
            sb.append("\n    }");
            first = false;
        }
        sb.append("\n  }\n}");
        Path configFile = Path.of(CONFIG_FILE), tempFile = Path.of(CONFIG_FILE + ".tmp");
        Files.writeString(tempFile, sb.toString());
        Files.move(tempFile, configFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * loadConfig keeps the old map when the JSON is invalid, but reset still runs.
     */
    void reload() throws IOException {
        loadConfig();
        patcher.reset();
    }

    /** warning log with the full stack trace */
    void logErr(String msg, Throwable e) {
        // Appends the full stack trace when a throwable is given; with null only the message is
        // logged.
        StringBuilder sb = new StringBuilder(msg);
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sb.append('\n').append(sw);
        }
        // The text is passed as an argument to %s, so percent signs in it are not read as format
        // codes.
        getLogger().atWarning().log("[FI] %s", sb.toString());
    }

    /**
     * Rewritten on every save; loadConfig reads only the worlds object, so edits to this guide are
     * lost.
     */
    private static final String CONFIG_GUIDE = "  \"_guide\": {\n"
            + "    \"_info\": \"=== FenmenexFloatingIslands v" + VERSION + " ===\",\n"
            + "    \"_howTo\": \"Create worlds: /fi create <name> <biome>. Biomes: native, grasslands, desert, snow, volcanic, crystal. Tune per-world values below and /fi reload.\",\n"
            + "    \"_parameters\": {\n"
            + "      \"islandSize\": \"Noise scale. Smaller = bigger islands. Range: 0.005-0.05. Default: 0.015\",\n"
            + "      \"density\": \"Fraction of Y-range that becomes solid. 0.1=sparse, 0.3=minecraft-like, 0.5=dense, 0.8=almost solid. Range: 0.05-0.90\",\n"
            + "      \"heightMin\": \"Lowest Y for islands. Range: 10-300\",\n"
            + "      \"heightMax\": \"Highest Y for islands. Range: 50-319\",\n"
            + "      \"surfaceBlock\": \"Top block name\",\n"
            + "      \"subBlock\": \"Below surface block name\",\n"
            + "      \"coreBlock\": \"Deep interior block name\",\n"
            + "      \"surfaceDepth\": \"Surface layer thickness. Range: 1-10\"\n" + "    }\n" + "  },\n";

}
