package dev.galvimex.slate.menu.client.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.screen.ScreenSwaps;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.menu.client.overhaul.death.OverhaulDeathScreen;

import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The game's death and stats screens, opened through setScreen, give way to the screens provided for their slots. */
class SwapJobsTest {

    /** Minecraft.setScreen with core's MinecraftMixin, which the stand-in game does not apply: the swap, then the screen. */
    private static Screen show(Screen screen) {
        // A null swap means the screen has no replacement.
        Screen swapped = ScreenSwaps.apply(screen);
        Minecraft.getInstance().setScreen(swapped != null ? swapped : screen);
        // Returns what the game holds, which is the replacement when a swap happened.
        return Minecraft.getInstance().screen;
    }

    @Test
    void theGamesScreensShowTheirSlotsReplacementUnlessTheSlotIsVanilla() throws Exception {
        Launcher.launch("--world", Files.createTempDirectory("slate-menu-swap").resolve("world").toString());
        Minecraft mc = Minecraft.getInstance();
        assertInstanceOf(OverhaulDeathScreen.class, show(new DeathScreen(Component.literal("Dev drowned"), false)));
        assertInstanceOf(SlateStatsScreen.class, show(new StatsScreen(null, mc.player.getStats())));
        // Opened by id on a tab, the game's page is asked for and the replacement opens on that tab.
        Screen byId = CoreActions.SCREEN_FACTORIES.get("slate_menu:stats/travel").apply(null);
        // The factory gives the game's screen; the swap happens only when it is shown.
        assertEquals(StatsScreen.class, byId.getClass());
        assertEquals(StatsTab.TRAVEL, ((StatsScreenBase) show(byId)).tab);
        // With the slot pinned to vanilla's layout the game's screen stays.
        MenuSlots.setLayoutOverride("minecraft:stats", Layout.VANILLA);
        Screen plain = new StatsScreen(null, mc.player.getStats());
        assertSame(plain, show(plain));
        // The override is cleared so later screens follow the normal layout again.
        MenuSlots.setLayoutOverride("minecraft:stats", null);
        mc.setScreen(null);
    }
}
