package dev.galvimex.slate.menu.fabric;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.menu.SlateMenu;

import net.fabricmc.api.ClientModInitializer;

/**
 * Project Slate: Menu — the Fabric entry point of the module.
 */
public final class SlateMenuFabric implements ClientModInitializer {

    /** Fabric: register the module. */
    @Override
    public void onInitializeClient() {
        // Registration is the only work done at client start; everything else hangs off the module
        // once it is registered.
        Modules.register(SlateMenu.MODULE);
    }
}
