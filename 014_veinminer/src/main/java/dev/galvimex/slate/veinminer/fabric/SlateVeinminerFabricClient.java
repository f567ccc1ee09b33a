/*
 * Client initializer that decides, for each block outline render, whether the standard outline is
 * drawn.
 */
package dev.galvimex.slate.veinminer.fabric;

import dev.galvimex.slate.veinminer.client.VeinClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/** Fabric-specific bootstrap for slate-veinminer. */
public final class SlateVeinminerFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // A false return from this event skips the default outline, so the outline is hidden
        // whenever VeinClient.replacesBlockOutline(hit) is true.
        WorldRenderEvents.BEFORE_BLOCK_OUTLINE.register((context, hit) ->
                !VeinClient.replacesBlockOutline(hit));
    }
}
