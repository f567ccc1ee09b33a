/*
 * Fabric entry point: registers the shops module with the core module registry, then adds the shop
 * command listener in its own phase, ordered after Fabric's default phase.
 */
package dev.galvimex.slate.shops.fabric;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.shops.SlateShops;
import dev.galvimex.slate.shops.command.ShopCommands;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2960;

/** Slate Shops on Fabric. */
public final class SlateShopsFabric implements ModInitializer {

    /**
     * Phase id for that listener, built by SlateShops.id from "commands".
     */
    private static final class_2960 LATE = SlateShops.id("commands");

    @Override
    public void onInitialize() {
        // Module registration comes before the command hook.
        Modules.register(SlateShops.MODULE);

        // Commands register in a phase that runs after Fabric's default phase.
        CommandRegistrationCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, LATE);
        CommandRegistrationCallback.EVENT.register(LATE, (dispatcher, registries, env) ->
                ShopCommands.register(dispatcher, registries));
    }
}
