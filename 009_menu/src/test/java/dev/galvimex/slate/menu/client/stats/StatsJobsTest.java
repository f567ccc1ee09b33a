package dev.galvimex.slate.menu.client.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.menu.client.overhaul.stats.OverhaulStatsScreen;
import dev.galvimex.slate.menu.client.stats.data.StatKind;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stats;

import org.junit.jupiter.api.Test;

/** The statistics screens, put in the stats slot in place of the game's screen, on the stand-in game. */
class StatsJobsTest {

    @Test
    void bothLayoutsFillTheStatsSlotAndShowTheServersNumbers() throws Exception {
        Path dir = Files.createTempDirectory("slate-menu-stats");
        Launcher game = Launcher.launch("--world", dir.resolve("world").toString());
        Minecraft mc = Minecraft.getInstance();
        mc.getSingleplayerServer().getPlayerList().getPlayerByName("Dev").getStats()
                .setValue(Stats.CUSTOM.get(Stats.JUMP), 42);
        for (Layout layout : new Layout[] {Layout.CUSTOM, Layout.OVERHAUL}) {
            MenuSlots.setLayoutOverride("minecraft:stats", layout);
            Screen shown = MenuSlots.create("minecraft:stats", new StatsScreen(null, mc.player.getStats()));
            assertEquals(layout == Layout.CUSTOM ? SlateStatsScreen.class : OverhaulStatsScreen.class, shown.getClass());
            mc.setScreen(shown);
            game.input("tick 3");
            // The screen asked the server, whose answer reached the client's counters and the feed.
            StatsScreenBase stats = (StatsScreenBase) shown;
            assertTrue(stats.feed().answered());
            assertEquals(42, stats.feed().shown().custom("jump"));
            assertTrue(game.input("shot " + dir.resolve(layout + ".png")).get(0).startsWith("[shot]"));
        }
        // Opened by id on a tab, as the dev harness and links do.
        Screen travel = CoreActions.SCREEN_FACTORIES.get("slate_menu:stats_overhaul/travel").apply(null);
        assertInstanceOf(OverhaulStatsScreen.class, travel);
        mc.setScreen(travel);
        assertTrue(game.input("screen").get(0).contains("OverhaulStatsScreen"));
        mc.setScreen(null);
    }

    @Test
    void customStatsAreReadByTheFormatTheGameGivesThem() {
        assertEquals(StatKind.TIME, StatKind.ofCustom(Stats.PLAY_TIME));
        assertEquals(StatKind.DISTANCE, StatKind.ofCustom(Stats.WALK_ONE_CM));
        assertEquals(StatKind.TENTHS, StatKind.ofCustom(Stats.DAMAGE_DEALT));
        assertEquals(StatKind.COUNT, StatKind.ofCustom(Stats.JUMP));
        assertEquals(StatKind.COUNT, StatKind.ofCustom(ResourceLocation.fromNamespaceAndPath("other", "unknown")));
    }
}
