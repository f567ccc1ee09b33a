/*
 * Bootstraps the veinminer module under NeoForge. It installs the harvest check that VeinPlanner
 * uses, registers the module and hooks command registration. On the physical client only, it also
 * runs the client-side setup.
 */
package dev.galvimex.slate.veinminer.neoforge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.server.VeinCommands;
import dev.galvimex.slate.veinminer.vein.VeinPlanner;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod("slate_veinminer")
public final class SlateVeinminerNeoForge {

    public SlateVeinminerNeoForge(IEventBus modBus, ModContainer container) {
        // Harvest check defers to the player's correct-tool test.
        VeinPlanner.setHarvestCheck((player, state, level, pos) ->
                player.hasCorrectToolForDrops(state, level, pos));
        Modules.register(SlateVeinminer.MODULE);
        // Low priority makes this listener run after normal-priority listeners of
        // RegisterCommandsEvent on the same dispatcher.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW,
                RegisterCommandsEvent.class, e -> VeinCommands.register(e.getDispatcher()));
        // The client helper class is referenced only inside this branch, so a dedicated server
        // never needs to load it or its client screen types.
        if (FMLEnvironment.dist.isClient()) {
            SlateVeinminerNeoForgeClient.init(container);
        }
    }
}
