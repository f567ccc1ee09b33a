package dev.galvimex.slate.menu.client.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.client.ScreenInput;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.menu.client.overhaul.stats.OverhaulStatsScreen;
import dev.galvimex.slate.menu.client.stats.data.StatKind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stats;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The statistics screens, put in the stats slot in place of the game's screen, on the stand-in game. */
class StatsJobsTest {
    private static Path dir;
    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("slate-menu-stats");
        game = Launcher.launch("--world", dir.resolve("world").toString());
    }

    @Test
    void bothLayoutsFillTheStatsSlotAndShowTheServersNumbers() {
        Minecraft mc = Minecraft.getInstance();
        // The jump count is set on the server's player, so it can reach the screen only through
        // the server's answer.
        mc.getSingleplayerServer().getPlayerList().getPlayerByName("Dev").getStats()
                .setValue(Stats.CUSTOM.get(Stats.JUMP), 42);
        for (Layout layout : new Layout[] {Layout.CUSTOM, Layout.OVERHAUL}) {
            MenuSlots.setLayoutOverride("minecraft:stats", layout);
            // The game's own stats screen is what the slot replaces.
            Screen shown = MenuSlots.create("minecraft:stats", new StatsScreen(null, mc.player.getStats()));
            assertEquals(layout == Layout.CUSTOM ? SlateStatsScreen.class : OverhaulStatsScreen.class, shown.getClass());
            mc.setScreen(shown);
            game.input("tick 3");
            // The screen asked the server, whose answer reached the client's counters and the feed.
            StatsScreenBase stats = (StatsScreenBase) shown;
            assertTrue(stats.feed().answered());
            assertEquals(42, stats.feed().shown().custom("jump"));
            // The shot command answers with a line starting "[shot]".
            assertTrue(game.input("shot " + dir.resolve(layout + ".png")).get(0).startsWith("[shot]"));
        }
        // Opened by id on a tab, as the dev harness and links do.
        Screen travel = CoreActions.SCREEN_FACTORIES.get("slate_menu:stats_overhaul/travel").apply(null);
        assertInstanceOf(OverhaulStatsScreen.class, travel);
        mc.setScreen(travel);
        assertTrue(game.input("screen").get(0).contains("OverhaulStatsScreen"));
        // No screen is left open for the next test.
        mc.setScreen(null);
    }

    @Test
    void aStatRowIsCopiedWithANoticeAndSaidInChat() {
        Minecraft mc = Minecraft.getInstance();
        List<String> said = new ArrayList<>();
        // Fabric events keep their listeners, so this one stays registered for the rest of the
        // game.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((m, from, type) -> said.add(m.signedContent()));
        mc.setScreen(CoreActions.SCREEN_FACTORIES.get("slate_menu:stats_custom/general").apply(null));
        game.input("tick 3");
        // Down picks the table's first row; Ctrl+C copies its line, exact form included, and shows it in a notice.
        game.input("key down");
        List<String> copied = game.input("key left.control+c");
        String line = mc.keyboardHandler.getClipboard();
        // The failure message is built only when the assertion fails.
        assertTrue(copied.stream().anyMatch(l -> l.startsWith("[toast]") && l.contains(line)), copied::toString);
        // Enter opens the row's menu; its second entry says the short line in chat (menu keys go through
        // core's KeyboardHandlerMixin to ScreenInput, which the stand-in game does not apply).
        game.input("key enter");
        // These keys go straight to ScreenInput, as the mixin would send them.
        for (int key : new int[] {GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_ENTER}) ScreenInput.keyPressed(key, 0, 0);
        assertEquals(1, said.size());
        // The chat line must be a strict start of the copied line, which also holds the exact
        // form.
        assertTrue(line.startsWith(said.get(0)) && line.length() > said.get(0).length(), said + " / " + line);
        mc.setScreen(null);
    }

    @Test
    void customStatsAreReadByTheFormatTheGameGivesThem() {
        assertEquals(StatKind.TIME, StatKind.ofCustom(Stats.PLAY_TIME));
        assertEquals(StatKind.DISTANCE, StatKind.ofCustom(Stats.WALK_ONE_CM));
        assertEquals(StatKind.TENTHS, StatKind.ofCustom(Stats.DAMAGE_DEALT));
        assertEquals(StatKind.COUNT, StatKind.ofCustom(Stats.JUMP));
        // An id the game gives no format for falls back to a plain count.
        assertEquals(StatKind.COUNT, StatKind.ofCustom(ResourceLocation.fromNamespaceAndPath("other", "unknown")));
    }
}
