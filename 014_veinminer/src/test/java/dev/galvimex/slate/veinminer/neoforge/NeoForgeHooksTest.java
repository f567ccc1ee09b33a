/*
 * Checks the NeoForge client hooks. Once SlateVeinminerNeoForgeClient.init is given a container
 * for slate_veinminer, RenderHighlightEvent is cancelled for the aimed dirt block but not for its
 * east neighbour. The same container must then carry a config screen factory that can build a
 * screen.
 */
package dev.galvimex.slate.veinminer.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.veinminer.Game;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** The NeoForge client hooks: the vanilla outline gives way to the preview, and the mod list's button. */
class NeoForgeHooksTest {

    @Test
    void outlineGivesWayToThePreviewAndTheModListOpensTheSettings() {
        BlockHitResult hit = Game.aimAtDirt(2);
        // The container is created here so the test can read back the extension that init attaches
        // to it.
        ModContainer container = new ModContainer("slate_veinminer");
        try {
            Game.in("tick");
            SlateVeinminerNeoForgeClient.init(container);
            // NeoForge's post returns the event itself, so cancellation is read from isCanceled.
            assertTrue(NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(hit)).isCanceled());
            BlockHitResult beside = new BlockHitResult(Vec3.ZERO, Direction.UP, hit.getBlockPos().east(), false);
            assertFalse(NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(beside)).isCanceled());
            // orElseThrow fails the test if init attached no factory; the screen gets a null
            // parent.
            assertNotNull(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                    .createScreen(container, null));
        } finally {
            // Releases the game state even when an assertion fails.
            Game.letGo();
        }
    }
}
