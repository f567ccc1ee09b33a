/*
 * Common initializer for the veinminer module: it registers the module with the shared module
 * registry, then adds its commands through Fabric's command registration event in a custom phase
 * that is ordered after the default phase.
 */
package dev.galvimex.slate.veinminer.fabric;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.server.VeinCommands;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2960;

/** Fabric-specific bootstrap for slate-veinminer. */
public final class SlateVeinminerFabric implements ModInitializer {

    /** Command registration phase that runs after the default phase. */
    private static final class_2960 LATE = SlateVeinminer.id("commands");

    @Override
    public void onInitialize() {
        Modules.register(SlateVeinminer.MODULE);
        // Puts the custom phase after the default phase, so listeners in the default phase have
        // already filled the dispatcher when the veinminer commands are added.
        CommandRegistrationCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, LATE);
        CommandRegistrationCallback.EVENT.register(LATE, (dispatcher, registryAccess, environment) ->
                VeinCommands.register(dispatcher));
    }
}
