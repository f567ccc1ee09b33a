package dev.galvimex.slate.menu.client.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.menu.client.overhaul.death.OverhaulDeathScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The death screen, put in the death slot in place of the game's screen, on the stand-in game. */
class DeathJobTest {

    @Test
    void deathSlotShowsTheOverhaulScreenWhichEscapeDoesNotClose() throws Exception {
        Path dir = Files.createTempDirectory("slate-menu-death");
        Launcher game = Launcher.launch("--world", dir.resolve("world").toString());
        Minecraft mc = Minecraft.getInstance();
        // MinecraftDeathScreenMixin opens the game's screen unless the slot is vanilla; the slot replaces it.
        assertEquals(Layout.OVERHAUL, MenuSlots.effective("minecraft:death"));
        Component cause = Component.literal("Dev fell from a high place");
        // The game's own screen goes in and the slot's replacement comes out.
        Screen shown = MenuSlots.create("minecraft:death", new DeathScreen(cause, false));
        assertInstanceOf(OverhaulDeathScreen.class, shown);
        // The death cause has to reach the narration.
        assertTrue(shown.getNarrationMessage().getString().contains("fell from a high place"));
        mc.setScreen(shown);
        game.input("tick 5");
        game.input("esc");
        // Escape must not close a real death screen. Only respawning or leaving may close it.
        assertSame(shown, mc.screen, "a real death screen stays until the player respawns or leaves");
        assertTrue(game.input("shot " + dir.resolve("death.png")).get(0).startsWith("[shot]"));
        // A screen that is already the replacement is left alone.
        assertEquals(null, OverhaulDeathScreen.replacing(shown));
        mc.setScreen(null);
    }
}
