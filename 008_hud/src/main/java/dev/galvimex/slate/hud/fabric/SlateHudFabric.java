package dev.galvimex.slate.hud.fabric;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.hud.SlateHud;

import net.fabricmc.api.ClientModInitializer;

/** Fabric client entrypoint; registers the shared {@link SlateHud} module. */
public final class SlateHudFabric implements ClientModInitializer {
    /**
     * Runs once on the client at startup, so the module is registered before any HUD hook below
     * can fire.
     */
    @Override
    public void onInitializeClient() {
        Modules.register(SlateHud.MODULE);
    }
}
