package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the Hytale server: a command run by a player, in the world where the player is. */
public abstract class AbstractPlayerCommand extends CommandBase {
    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    @Override
    protected final void executeSync(CommandContext ctx) {
        execute(ctx, ctx.store, ctx.ref, ctx.player, ctx.player.world);
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);
}
