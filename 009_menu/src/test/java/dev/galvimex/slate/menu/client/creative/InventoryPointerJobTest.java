package dev.galvimex.slate.menu.client.creative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.junit.jupiter.api.Test;

/** The pointer put back where it was when the inventory reopens soon after closing, on the stand-in game. */
class InventoryPointerJobTest {

    /** Minecraft.setScreen as InventoryPointerMixin wraps it (HEAD, the switch, TAIL); the stand-in game does not apply it. */
    private static void show(Screen next) {
        Minecraft mc = Minecraft.getInstance();
        // Same order as the wrapped call: leaving sees the old and new screen before the switch,
        // and opened runs after it.
        InventoryPointer.leaving(mc.screen, next);
        mc.setScreen(next);
        InventoryPointer.opened();
    }

    @Test
    void pointerReturnsWhenTheInventoryReopensWithinTheWindowOnly() throws Exception {
        Launcher game = Launcher.launch("--world", Files.createTempDirectory("slate-menu-pointer").resolve("world").toString());
        Minecraft mc = Minecraft.getInstance();
        show(new InventoryScreen(mc.player));
        game.input("click 40 30");
        // The click leaves the pointer here, and this is the spot it should come back to.
        double x = mc.mouseHandler.xpos(), y = mc.mouseHandler.ypos();
        show(null);
        // Back in the game the pointer is grabbed to the middle; the inventory key opens it again at once.
        mc.mouseHandler.onMove(mc.getWindow().getWindow(), 400, 300);
        show(new InventoryScreen(mc.player));
        assertEquals(x, mc.mouseHandler.xpos());
        assertEquals(y, mc.mouseHandler.ypos());
        // Reopened after more than 600 ms, it stays where the game left it.
        show(null);
        mc.mouseHandler.onMove(mc.getWindow().getWindow(), 400, 300);
        // 650 ms is past the 600 ms window.
        Thread.sleep(650);
        show(new InventoryScreen(mc.player));
        // The pointer stays where the game put it, so nothing is restored.
        assertEquals(400, mc.mouseHandler.xpos());
        show(null);
    }
}
