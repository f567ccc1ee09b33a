/*
 * Client setup, run once from the mod constructor. It cancels vanilla block-highlight rendering
 * whenever VeinClient reports that it draws its own outline for the target. Only when the
 * slate_config mod is loaded does it register a config screen factory that opens that mod's hub at
 * the veinminer page.
 */
package dev.galvimex.slate.veinminer.forge;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.veinminer.client.VeinClient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;

final class SlateVeinminerForgeClient {

    static void init() {
        // Hide the vanilla block outline when the vein client replaces it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                RenderHighlightEvent.Block.class, e -> {
                    // Events for targets that VeinClient does not replace pass through
                    // uncancelled, so vanilla draws the outline as usual.
                    if (VeinClient.replacesBlockOutline(e.getTarget())) e.setCanceled(true);
                });

        if (ModList.get().isLoaded("slate_config")) {
            // The factory ignores the Minecraft instance argument and passes only the parent
            // screen on to the hub.
            ModLoadingContext.get().registerExtensionPoint(
                    ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory(
                            (minecraft, parent) -> ConfigScreen.open(parent)));
        }
    }

    /** Isolated so the Slate Config classes are only referenced when that mod is present. */
    private static final class ConfigScreen {

        static Screen open(Screen parent) {
            return SlateConfigApi.hub(parent, "gameplay/veinminer");
        }
    }

    private SlateVeinminerForgeClient() {}
}
