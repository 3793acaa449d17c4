/*
 * Implements the in-game /fi command tree that creates, lists, teleports between and deletes
 * floating-island worlds. Root attaches seven subcommands, and each one delegates real work to the
 * plugin instance passed in. Commands that change anything first pass isOp. They then check names
 * against three sources: plugin.worlds (managed world name to IslandWorldDef), the Universe's
 * loaded worlds, and IslandWorldDef.PRESETS. Tp and Back share plugin.previousWorlds, a
 * per-player-UUID record of where to return to. Delete must remove a loaded world from the
 * Universe before plugin.deleteWorld drops it from the config.
 */
package de.fenmenex.floatingislands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * All {@code /fi} subcommands of {@link FenmenexFloatingIslands}.
 */
final class FiCommands {
    /**
     * Only the nested command classes and the shared isOp helper are used, so no instance is ever
     * created.
     */
    private FiCommands() {}

    /**
     * Returns true when the player's UUID has the "*" permission. Otherwise it sends "OP only."
     * itself, so each caller simply returns on false without adding its own message.
     */
    private static boolean isOp(PlayerRef ref, CommandContext ctx) {
        if (PermissionsModule.get().hasPermission(ref.getUuid(), "*")) return true;
        ctx.sendMessage(Message.raw("OP only."));
        return false;
    }

    /**
     * The bare /fi command; the subcommands added in the constructor handle "/fi create", "/fi tp"
     * and the rest.
     */
    public static final class Root extends CommandBase {
        public Root(FenmenexFloatingIslands plugin) {
            super("fi", "Floating Islands management");
            addSubCommand(new Create(plugin));
            addSubCommand(new Tp(plugin));
            addSubCommand(new Back(plugin));
            addSubCommand(new ListWorlds(plugin));
            addSubCommand(new Delete(plugin));
            addSubCommand(new Biomes());
            addSubCommand(new Reload(plugin));
        }

        /**
         * Prints the usage list only, with no isOp check, so anyone who can run /fi sees it.
         */
        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            ctx.sendMessage(Message.raw("=== FenmenexFloatingIslands v" + FenmenexFloatingIslands.VERSION + " ==="));
            ctx.sendMessage(Message.raw("/fi create <name> <biome> - Create islands world"));
            ctx.sendMessage(Message.raw("/fi tp <name> - Teleport to world"));
            ctx.sendMessage(Message.raw("/fi back - Return to previous world"));
            ctx.sendMessage(Message.raw("/fi list - List all islands worlds"));
            ctx.sendMessage(Message.raw("/fi delete <name> - Remove a world"));
            ctx.sendMessage(Message.raw("/fi biomes - Show available biomes"));
            ctx.sendMessage(Message.raw("/fi reload - Reload config"));
        }
    }

    /**
     * Checks permission, name format, uniqueness and biome in that order, stopping at the first
     * failure, and only then asks the plugin to build the world.
     */
    static final class Create extends AbstractPlayerCommand {
        private final FenmenexFloatingIslands plugin;
        private final RequiredArg<String> nameArg;
        private final RequiredArg<String> biomeArg;

        Create(FenmenexFloatingIslands plugin) {
            super("create", "Create a floating islands world");
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "World name", ArgTypes.STRING);
            this.biomeArg = withRequiredArg("biome", "Biome preset (see /fi biomes)", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!FiCommands.isOp(playerRef, ctx)) return;
            String wn = nameArg.get(ctx);
            // The biome is lowercased before the PRESETS lookup, so typing "Sky" looks up "sky";
            // the world name keeps its original case.
            String biome = biomeArg.get(ctx).toLowerCase();
            // The format check comes first, so a malformed name never reaches the Universe lookup
            // or world creation.
            if (!FenmenexFloatingIslands.isValidWorldName(wn)) {
                ctx.sendMessage(Message.raw("Invalid world name. Use letters, digits, - and _ (max 32 chars)."));
                return;
            }
            // Both the managed map and the Universe are checked, so a name used by a loaded world
            // that this plugin does not manage is also refused.
            if (plugin.worlds.containsKey(wn) || Universe.get().getWorld(wn) != null) {
                ctx.sendMessage(Message.raw("World '" + wn + "' already exists."));
                return;
            }
            IslandWorldDef def = IslandWorldDef.PRESETS.get(biome);
            if (def == null) {
                ctx.sendMessage(Message.raw("Unknown biome '" + biome + "'. See /fi biomes."));
                return;
            }
            // ctx is passed along so createAndLoadWorld can report progress and errors to the same
            // sender.
            plugin.createAndLoadWorld(wn, def, ctx);
        }
    }

    /**
     * Teleports the sender into a managed islands world and records where they came from.
     */
    static final class Tp extends AbstractPlayerCommand {
        private final FenmenexFloatingIslands plugin;
        private final RequiredArg<String> worldArg;

        Tp(FenmenexFloatingIslands plugin) {
            super("tp", "Teleport to a floating islands world");
            this.plugin = plugin;
            this.worldArg = withRequiredArg("world", "World name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!FiCommands.isOp(playerRef, ctx)) return;
            String wn = worldArg.get(ctx);
            // The target must be both loaded and managed: the Universe supplies the World to
            // teleport into, and the map supplies the def that teleportPlayer needs.
            World target = Universe.get().getWorld(wn);
            if (target == null) {
                ctx.sendMessage(Message.raw("World '" + wn + "' not loaded."));
                return;
            }
            IslandWorldDef def = plugin.worlds.get(wn);
            if (def == null) {
                ctx.sendMessage(Message.raw("World '" + wn + "' not managed."));
                return;
            }
            // The current world is stored before teleporting and overwrites any earlier entry. For
            // example, tp from "main" to "a" stores "main"; a later tp from "a" to "b" stores "a",
            // so /fi back then goes to "a".
            plugin.previousWorlds.put(playerRef.getUuid(), world.getName());
            plugin.teleportPlayer(store, ref, target, def, ctx);
            ctx.sendMessage(Message.raw("Teleporting to '" + wn + "'..."));
        }
    }

    /**
     * Returns the sender to the world stored in previousWorlds, using that world's spawn point.
     */
    static final class Back extends AbstractPlayerCommand {
        private final FenmenexFloatingIslands plugin;

        Back(FenmenexFloatingIslands plugin) {
            super("back", "Return to previous world");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!FiCommands.isOp(playerRef, ctx)) return;
            // A player with no entry (never used tp or back) gets "No previous world."
            String prev = plugin.previousWorlds.get(playerRef.getUuid());
            if (prev == null) {
                ctx.sendMessage(Message.raw("No previous world."));
                return;
            }
            World target = Universe.get().getWorld(prev);
            if (target == null) {
                ctx.sendMessage(Message.raw("Previous world not loaded."));
                // A stale entry for an unloaded world is dropped, so the next /fi back reports "No
                // previous world" instead of repeating this error.
                plugin.previousWorlds.remove(playerRef.getUuid());
                return;
            }
            // The world being left becomes the new previous world, so repeated /fi back calls
            // switch back and forth between the same two worlds.
            plugin.previousWorlds.put(playerRef.getUuid(), world.getName());
            try {
                // The teleport works by adding a Teleport component to the player's entity, aimed
                // at the spawn computed by WorldAccess.spawnPointOn. Any exception from either
                // call is shown to the sender.
                Transform spawn = WorldAccess.spawnPointOn(target, ref, store);
                store.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(target, spawn));
                ctx.sendMessage(Message.raw("Returning to '" + prev + "'..."));
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("Teleport error: " + e.getMessage()));
            }
        }
    }

    /**
     * Lists managed worlds with their height range, size, density and load state; it has no isOp
     * check.
     */
    static final class ListWorlds extends AbstractPlayerCommand {
        private final FenmenexFloatingIslands plugin;

        ListWorlds(FenmenexFloatingIslands plugin) {
            super("list", "List floating islands worlds");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (plugin.worlds.isEmpty()) {
                ctx.sendMessage(Message.raw("No worlds. Use /fi create <name> <biome>"));
                return;
            }
            ctx.sendMessage(Message.raw("=== Floating Islands Worlds ==="));
            // The loop holds the map's monitor, so changes made elsewhere under the same lock
            // cannot interleave with the iteration.
            synchronized (plugin.worlds) {
                for (Map.Entry<String, IslandWorldDef> e : plugin.worlds.entrySet()) {
                    IslandWorldDef d = e.getValue();
                    // Load state is read live from the Universe for each entry, so a managed world
                    // that failed to load shows "not loaded".
                    World w = Universe.get().getWorld(e.getKey());
                    ctx.sendMessage(Message.raw("  " + e.getKey()
                        + " Y:" + d.heightMin + "-" + d.heightMax
                        + " size=" + d.islandSize + " density=" + d.density
                        + " [" + (w != null ? "loaded" : "not loaded") + "]"));
                }
            }
        }
    }

    /**
     * Deletes a managed world. If the world is loaded, it must be empty and is removed from the
     * Universe first; then the plugin drops it from the config.
     */
    static final class Delete extends AbstractPlayerCommand {
        private final FenmenexFloatingIslands plugin;
        private final RequiredArg<String> worldArg;

        Delete(FenmenexFloatingIslands plugin) {
            super("delete", "Remove a floating islands world (including disk folder)");
            this.plugin = plugin;
            this.worldArg = withRequiredArg("world", "World name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!FiCommands.isOp(playerRef, ctx)) return;
            String wn = worldArg.get(ctx);
            // Only names in plugin.worlds can be deleted; other worlds on the server are refused
            // here.
            if (!plugin.worlds.containsKey(wn)) {
                ctx.sendMessage(Message.raw("Not managed: " + wn));
                return;
            }
            World w = Universe.get().getWorld(wn);
            // An unloaded managed world skips the Universe step and goes straight to
            // plugin.deleteWorld.
            if (w != null) {
                int playerCount = w.getPlayerCount();
                // Any player present blocks deletion, and the message reports how many, e.g. "2
                // player(s)".
                if (playerCount > 0) {
                    ctx.sendMessage(Message.raw("Cannot delete '" + wn + "': " + playerCount + " player(s) still in world. Teleport out first (/fi back)."));
                    return;
                }
                if (world.getName().equals(wn)) {
                    ctx.sendMessage(Message.raw("You are in this world. /fi back first."));
                    return;
                }
                try {
                    // The world is flagged before removeWorld is called, so the Universe removal
                    // also deletes its data, matching "including disk folder" in the description.
                    w.getWorldConfig().setDeleteOnRemove(true);
                    // On refusal or an exception the method returns before plugin.deleteWorld, so
                    // the world stays in the config and the delete can be retried.
                    if (!Universe.get().removeWorld(wn)) {
                        ctx.sendMessage(Message.raw("Universe refused to remove '" + wn + "'."));
                        return;
                    }
                } catch (Exception e) {
                    ctx.sendMessage(Message.raw("Error removing world: " + e.getMessage()));
                    return;
                }
            }
            // By this point the world is unloaded, so a false result is reported as a config save
            // failure rather than a removal failure.
            if (plugin.deleteWorld(wn)) {
                ctx.sendMessage(Message.raw("World '" + wn + "' deleted (folder + config)."));
            } else {
                ctx.sendMessage(Message.raw("World removed, but saving the config failed - check the log."));
            }
        }
    }

    /**
     * Lists every entry in IslandWorldDef.PRESETS; it needs neither the plugin nor an isOp check.
     */
    static final class Biomes extends AbstractPlayerCommand {
        Biomes() { super("biomes", "Show available biomes"); }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            ctx.sendMessage(Message.raw("=== Floating Islands Biomes ==="));
            for (Map.Entry<String, IslandWorldDef> e : IslandWorldDef.PRESETS.entrySet()) {
                IslandWorldDef d = e.getValue();
                // Presets with useNativeLayers show a fixed note instead of a block name, because
                // surfaceBlock is not the surface shown for them.
                String surface = d.useNativeLayers ? "native (per-zone biome)" : d.surfaceBlock;
                ctx.sendMessage(Message.raw("  " + e.getKey()
                    + " - " + surface + " Y:" + d.heightMin + "-" + d.heightMax
                    + " density=" + d.density));
            }
        }
    }

    /**
     * Rereads the plugin config and reports how many worlds it now manages.
     */
    static final class Reload extends AbstractPlayerCommand {
        private final FenmenexFloatingIslands plugin;

        Reload(FenmenexFloatingIslands plugin) {
            super("reload", "Reload config");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!FiCommands.isOp(playerRef, ctx)) return;
            try {
                // The world count is read after reload(), so it reflects the reread config; an
                // IOException skips that message and shows the error text instead.
                plugin.reload();
                ctx.sendMessage(Message.raw("Reloaded. " + plugin.worlds.size()
                        + " world(s). Changed params re-apply within a second."));
            } catch (IOException e) {
                ctx.sendMessage(Message.raw("Error: " + e.getMessage()));
            }
        }
    }
}
