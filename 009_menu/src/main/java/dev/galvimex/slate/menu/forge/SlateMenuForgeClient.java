package dev.galvimex.slate.menu.forge;

import dev.galvimex.slate.menu.client.debug.DebugRestyle;

import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/*
 * Forge: re-styles the debug screen's left/right text columns when Forge's
 * overlay bus raises them. Registered at the lowest priority so other
 * listeners have already adjusted the lists.
 */
final class SlateMenuForgeClient {
    private SlateMenuForgeClient() {}

    /**
     * Each call adds one more listener, so init must run once per mod construction.
     */
    static void init() {
        // The false argument skips events that were already cancelled, and LOWEST priority makes
        // this run after every other listener has edited the left and right lists.
        MinecraftForge.EVENT_BUS.addListener(
                EventPriority.LOWEST, false,
                CustomizeGuiOverlayEvent.DebugText.class,
                e -> DebugRestyle.forgeLines(e.getGuiGraphics(), e.getLeft(), e.getRight()));
    }
}
