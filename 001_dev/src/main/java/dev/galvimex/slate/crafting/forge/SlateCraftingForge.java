package dev.galvimex.slate.crafting.forge;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.crafting.SlateCrafting;

import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Forge entrypoint for the crafting module. Thin: register the module, then
 * (client-side) wire the dev tools.
 */
@Mod("slate_crafting")
public final class SlateCraftingForge {
    public SlateCraftingForge() {
        Modules.register(SlateCrafting.MODULE);

        // Dev tools are client-only; register factories only on the client to
        // avoid pulling net.minecraft.client onto the server classpath. The
        // actual wiring is in ClientSide so this enclosing class never touches
        // client-only types.
        if (FMLEnvironment.dist.isClient()) {
            ClientSide.init();
        }
    }

    /**
     * Nested class so it is loaded only when init is called, and that happens only on the client
     * dist.
     */
    private static final class ClientSide {
        /**
         * Register the Mods-list factory, but only when a dev flag is set:
         * {@code -Dslate.autoScreens} or {@code -Dslate.autoWorld=true}.
         */
        static void init() {
            // Any value of slate.autoScreens counts, even "false", because only its presence is
            // checked; slate.autoWorld needs the value "true".
            if (System.getProperty("slate.autoScreens") == null
                    && !Boolean.getBoolean("slate.autoWorld")) {
                return;
            }
            // Put under a namespaced key, so registering it again replaces the factory rather than
            // adding another.
            CoreActions.SCREEN_FACTORIES.put("slate_crafting:mods", ModListScreen::new);
        }
    }
}
