package de.fenmenex.floatingislands;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Predicate;

/** Calls into the server's world API used by {@link FenmenexFloatingIslands} and {@link FiCommands}. */
final class WorldAccess {
    private WorldAccess() {}

    /** Switches world events off in every added world whose name {@code isManaged} accepts. */
    static void disableWorldEventsIn(FenmenexFloatingIslands plugin, Predicate<String> isManaged) {
        // Registered globally, so it runs for every world the universe adds: at start-up, on load
        // and on create. A failure in one world is caught and logged here and does not propagate
        // out of the handler.
        plugin.getEventRegistry().registerGlobal(AddWorldEvent.class, event -> {
            try {
                World world = event.getWorld();
                if (isManaged.test(world.getName())) world.getWorldConfig().setWorldEventsEnabled(false);
            } catch (Exception e) {
                plugin.logErr("AddWorldEvent handler (world events) failed", e);
            }
        });
    }

    /** The block section (32 blocks high) of the chunk that holds block Y, or null. */
    static BlockSection sectionAtBlockY(Holder<ChunkStore> chunk, int y) {
        BlockSection[] sections = chunk.getComponent(BlockSection.getComponentType());
        // Each section is 32 blocks high, so Y 160 gives index 5. A negative Y would give a
        // negative index, which is why the next line checks y < 0 first.
        int index = y >> 5;
        // Null for a chunk without block sections, for a negative Y, and for a Y at or beyond the
        // last section.
        return sections == null || y < 0 || index >= sections.length ? null : sections[index];
    }

    /** Where the player spawns in that world: the world config's spawn provider. */
    static Transform spawnPointOn(World world, Ref<EntityStore> player, Store<EntityStore> store) {
        return world.getWorldConfig().getSpawnProvider().getSpawnPoint(world);
    }
}
