/*
 * Checks the client hooks against one aimed dirt block and its east neighbour. Fabric's
 * BEFORE_BLOCK_OUTLINE callback and, once SlateVeinminerForgeClient.init has registered its
 * listeners, Forge's RenderHighlightEvent both drop the vanilla outline for the aimed block only.
 * The test then takes the config screen factory that init registered and builds a screen from it.
 */
package dev.galvimex.slate.veinminer.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.veinminer.Game;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;

import org.junit.jupiter.api.Test;

/** The Fabric and Forge client hooks: the vanilla outline gives way to the preview, and the mod list's button. */
class LoaderHooksTest {

    @Test
    void outlineGivesWayToThePreviewAndTheModListOpensTheSettings() {
        BlockHitResult hit = Game.aimAtDirt(2);
        // The block one step east, hit from above, is the control case that must keep its outline.
        BlockHitResult beside = new BlockHitResult(Vec3.ZERO, Direction.UP, hit.getBlockPos().east(), false);
        try {
            // A tick runs before the hooks are asked, so they answer from the state that tick
            // leaves.
            Game.in("tick");
            // Fabric's callback returns false to skip the vanilla outline: false for the aimed
            // block, true for its neighbour.
            assertFalse(WorldRenderEvents.BEFORE_BLOCK_OUTLINE.invoker().beforeBlockOutline(null, hit));
            assertTrue(WorldRenderEvents.BEFORE_BLOCK_OUTLINE.invoker().beforeBlockOutline(null, beside));
            // The Forge listeners exist only after init, so the Forge posts must follow this call.
            SlateVeinminerForgeClient.init();
            // Forge's post returns true when a listener cancelled the event, which is the opposite
            // sense of the Fabric return above.
            assertTrue(MinecraftForge.EVENT_BUS.post(new RenderHighlightEvent.Block(hit)));
            assertFalse(MinecraftForge.EVENT_BUS.post(new RenderHighlightEvent.Block(beside)));
            // orElseThrow fails the test if init registered no factory; the screen is built with a
            // null parent.
            assertNotNull(ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                    .orElseThrow().screenFunction().apply(Game.client(), null));
        } finally {
            // Runs even when an assertion fails, so later tests do not inherit this aim.
            Game.letGo();
        }
    }
}
