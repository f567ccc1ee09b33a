package dev.galvimex.slate.menu.forge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.menu.SlateMenu;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/*
 * Forge entry point: on the client only, registers the menu module with the core
 * registry and hooks the debug-text restyle onto Forge's overlay bus.
 */
@Mod("slate_menu")
public final class SlateMenuForge {
    public SlateMenuForge() {
        // Registration and the overlay hook run only on the client distribution, so a dedicated
        // server never touches client-side menu classes.
        if (FMLEnvironment.dist.isClient()) {
            Modules.register(SlateMenu.MODULE);
            SlateMenuForgeClient.init();
        }
    }
}
