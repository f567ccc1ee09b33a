package dev.galvimex.slate.veinminer.neoforge;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.veinminer.client.VeinClient;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only NeoForge hooks: outline suppression and (if present) the Mods-list config screen. */
final class SlateVeinminerNeoForgeClient {

    /**
     * Called once from the mod constructor, client side only.
     */
    static void init(ModContainer container) {
        // Cancel the vanilla block outline when the vein client replaces it.
        NeoForge.EVENT_BUS.addListener(RenderHighlightEvent.Block.class, e -> {
            if (VeinClient.replacesBlockOutline(e.getTarget())) {
                e.setCanceled(true);
            }
        });
        // The config screen is registered only when slate_config is present, since ConfigScreen
        // needs its classes.
        if (ModList.get().isLoaded("slate_config")) {
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) (mod, parent) -> ConfigScreen.open(parent));
        }
    }

    /** Nested so {@code SlateConfigApi} is only resolved when slate_config is loaded. */
    private static final class ConfigScreen {
        /**
         * Opens the Slate config hub at the veinminer gameplay page, returning to the Mods list on
         * close.
         */
        static Screen open(Screen parent) {
            return SlateConfigApi.hub(parent, "gameplay/veinminer");
        }
    }

    private SlateVeinminerNeoForgeClient() {
    }
}
