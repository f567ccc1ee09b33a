/*
 * Drives the info overlay on one shared launched game. It covers the toggle and mode keys and the
 * file they save, the position and chunk readings after a teleport, and the settings tab's place
 * under the interface group. It also covers how HudPlacement.solve picks a spot beside boxes
 * already taken. The tests share the game and the overlay's config, so the key test puts the
 * enabled flag back as it found it.
 */
package dev.galvimex.slate.menu.client.infohud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.core.config.JsonConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The info overlay, started by the module's client entrypoint on the stand-in game and driven through its keys. */
class InfoHudJobsTest {
    /**
     * Launched once for every test in the class and fed console lines through in.
     */
    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("slate-menu");
        game = Launcher.launch("--world", dir.resolve("world").toString());
    }

    /**
     * Sends one console line and fails the test if any printed line starts with [error], so each
     * later step can rely on the command having worked.
     */
    private static List<String> in(String line) {
        List<String> out = game.input(line);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[error]")), () -> line + " printed " + out);
        return out;
    }

    @Test
    void keysTurnTheOverlayOnAndSwitchItsSizeAndTheFileKeepsBoth() throws Exception {
        // Both keys ship unbound: they are bound first, as in the game's controls screen.
        InfoHud.TOGGLE_KEY.setKey(InputConstants.getKey("key.keyboard.h"));
        InfoHud.MODE_KEY.setKey(InputConstants.getKey("key.keyboard.j"));
        // Rebuilds the key lookup after the bindings change, so the key presses below reach these
        // two mappings.
        KeyMapping.resetMapping();
        boolean was = InfoHudConfig.get().enabled;
        in("key key.slate_infohud.toggle");
        assertEquals(!was, InfoHudConfig.get().enabled);
        InfoHudConfig.Mode mode = InfoHudConfig.get().mode();
        in("key key.slate_infohud.mode");
        assertTrue(InfoHudConfig.get().mode() != mode);
        // By now the toggle and mode presses have written infohud.json, which must hold the new
        // enabled value and the new mode's name.
        String saved = Files.readString(JsonConfig.dir().resolve("infohud.json"));
        assertTrue(saved.contains("\"enabled\": " + !was) && saved.contains(InfoHudConfig.get().mode().name()), saved);
        if (was) in("key key.slate_infohud.toggle");
    }

    @Test
    void overlayReadsWhereThePlayerStandsOnEachFrame() throws Exception {
        // Set and saved here, so the overlay draws during the shots below whatever the key test
        // left behind.
        InfoHudConfig.get().enabled = true;
        InfoHudConfig.save();
        for (int[] at : new int[][] {{10, 70, -5}, {-33, 64, 200}}) {
            in("tp " + at[0] + " " + at[1] + " " + at[2]);
            in("tick");
            // The place readings are retaken at most every 100 ms.
            Thread.sleep(120);
            assertTrue(in("shot " + Files.createTempFile("hud", ".png")).get(0).startsWith("[shot]"));
            assertEquals(at[0] + " " + at[1] + " " + at[2], HudReadings.POSITION.s);
            // The chunk is the block coordinate shifted right by 4, which floors. For example, -33
            // gives -3, -5 gives -1, 200 gives 12 and 10 gives 0.
            assertEquals((at[0] >> 4) + " " + (at[2] >> 4), HudReadings.CHUNK.s);
        }
        // Once frames have been drawn, the overlay's measured size must be more than a few pixels
        // each way.
        assertTrue(HudLook.width() > 4 && HudLook.height() > 4);
    }

    @Test
    void settingsTabSitsUnderInterface() {
        assertTrue(SettingsTabs.find("interface/" + InfoHudSettings.TAB_ID).isPresent());
    }

    @Test
    void placementStepsAsideFromATakenBoxAndPrefersTheShorterMove() {
        Rects taken = new Rects();
        taken.add(0, 0, 100, 40);
        int[] out = new int[2];
        // Right of the box costs 98, below it 38 * 1.25: below wins.
        assertTrue(HudPlacement.solve(InfoHudConfig.Corner.TOP_LEFT, 50, 20, 400, 300, taken, -1, -1, out));
        // x stays at the margin and y moves to just below the box, at 40 plus the gap.
        assertArrayEquals(new int[] {HudPlacement.MARGIN, 40 + HudPlacement.GAP}, out);
        // A bottom-right block is placed from the far corner.
        taken.clear();
        assertTrue(HudPlacement.solve(InfoHudConfig.Corner.BOTTOM_RIGHT, 50, 20, 400, 300, taken, -1, -1, out));
        // The block's far edges sit one margin in from the screen's right and bottom edges.
        assertArrayEquals(new int[] {400 - HudPlacement.MARGIN - 50, 300 - HudPlacement.MARGIN - 20}, out);
        // With the whole screen taken there is no free spot: the home spot is given.
        taken.add(0, 0, 400, 300);
        // false signals that there is no free spot, yet out still receives the top-left home spot,
        // one margin from each edge.
        assertFalse(HudPlacement.solve(InfoHudConfig.Corner.TOP_LEFT, 50, 20, 400, 300, taken, -1, -1, out));
        assertArrayEquals(new int[] {HudPlacement.MARGIN, HudPlacement.MARGIN}, out);
    }
}
