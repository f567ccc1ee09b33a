/*
 * Registers the bridge module with Modules at startup and adds the bridge's commands through
 * Fabric's command registration event, in a phase that runs after the default one.
 */
package dev.galvimex.slate.bridge.fabric;

import dev.galvimex.slate.bridge.BridgeCommands;
import dev.galvimex.slate.bridge.SlateBridge;
import dev.galvimex.slate.core.module.Modules;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2960;

/**
 * The Fabric entrypoint.
 */
public final class SlateBridgeFabric implements ModInitializer {
    /** Command registration phase that runs after the default phase. */
    private static final class_2960 LATE = SlateBridge.id("commands");

    @Override
    public void onInitialize() {
        Modules.register(SlateBridge.MODULE);

        // The ordering is declared before the listener is added to LATE, so the bridge's commands
        // are registered only after every default-phase listener has run.
        CommandRegistrationCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, LATE);
        CommandRegistrationCallback.EVENT.register(LATE,
                (CommandRegistrationCallback) (dispatcher, registries,
                 environment) -> BridgeCommands.register(dispatcher));
    }
}
