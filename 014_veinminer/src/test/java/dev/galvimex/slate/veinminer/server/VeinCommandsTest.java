/*
 * Drives /slateveinminer through typed input. The bare command and the /veinminer status alias
 * print the same rules. Reload reads the server config file again and caps an oversized block
 * count. Selftest reports no failures. A player without operator rights is refused selftest but
 * can still read the status. Each test puts back, in finally, the file, game mode or acting player
 * it changed.
 */
package dev.galvimex.slate.veinminer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.veinminer.Game;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** {@code /slateveinminer} typed by the players of the stand-in game. */
class VeinCommandsTest {

    @Test
    void statusTellsTheRulesInForce() {
        List<String> out = Game.in("/slateveinminer");
        assertTrue(out.contains("[system] You may veinmine: hold the Veinminer key (grave by default) and mine."), out::toString);
        // This fixes the cap of 64, the 16 per tick and the six shape ids in this order; changing
        // a default or a shape means changing this string.
        assertTrue(out.contains("[system] Up to 64 blocks, 16 a tick; shapes: shapeless, tunnel_1x2, tunnel_3x3, "
                + "staircase, square_3x3, column"), out::toString);
        // The alias redirects to the same tree.
        assertEquals(out, Game.in("/veinminer status"));
    }

    @Test
    void reloadReadsTheFileAgain() throws Exception {
        // The live config file; its text is kept so that finally can write it back.
        Path file = VeinServerConfig.file().file();
        String before = Files.readString(file);
        try {
            // 99999 is above the cap, so the reload must cut it to MAX_BLOCKS_CAP; drops is given
            // by its lowercase name.
            Files.writeString(file, "{\"maxBlocks\": 99999, \"drops\": \"inventory\"}");
            assertEquals(List.of("[system] Slate Veinminer: rules read again and sent to the players."),
                    Game.in("/slateveinminer reload"));
            assertEquals(VeinServerConfig.MAX_BLOCKS_CAP, VeinServerConfig.get().maxBlocks);
            assertEquals(VeinServerConfig.Drops.INVENTORY, VeinServerConfig.get().drops());
        } finally {
            // Writing back the saved text and reloading restores the rules for the tests that
            // follow.
            Files.writeString(file, before);
            Game.in("/slateveinminer reload");
        }
    }

    @Test
    void selftestReportsNoFailure() {
        // The self test's real harvest pays the replanting seed from the drops, which only the drop mixin
        // catches; a creative player replants for free, as the stand-in game applies no mixin.
        Game.in("/gamemode creative");
        try {
            List<String> out = Game.in("/slateveinminer selftest");
            // Exactly one line, the summary: any number passed, zero failed.
            assertEquals(1, out.size(), out::toString);
            assertTrue(out.get(0).matches("\\[system] Slate Veinminer selftest: \\d+ passed, 0 failed"), out::toString);
        } finally {
            Game.in("/gamemode survival");
        }
    }

    @Test
    void reloadAndSelftestAreForOperators() {
        // Later input comes from Bob until "as Dev" switches back.
        Game.in("as Bob");
        try {
            // Bob's selftest is answered with an error line.
            assertTrue(Game.in("/slateveinminer selftest").get(0).startsWith("[error]"));
            // The status is still shown to Bob.
            assertTrue(Game.in("/slateveinminer").contains("[system] You may veinmine: hold the Veinminer key (grave by default) and mine."));
        } finally {
            // Switches back to Dev in finally, so later tests act as the player they expect.
            Game.in("as Dev");
        }
    }
}
