/*
 * Starts the game under the NeoForge loader on a new world in a temporary folder, then types
 * /slatequests selftest. It passes only if exactly one line comes back and that line ends in " 0
 * failed.".
 */
package dev.galvimex.slate.quests.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The game under NeoForge: slate_quests' @Mod adds /slatequests, whose self test runs through it. */
class QuestsNeoForgeStartTest {

    @Test
    void theSelfTestReportsNoFailure() throws Exception {
        Launcher game = Launcher.launch("--loader", "neoforge",
                "--world", Files.createTempDirectory("slate-questsneoforgestarttest").resolve("world").toString());
        try {
            List<String> printed = game.input("/slatequests selftest");
            assertTrue(printed.size() == 1 && printed.get(0).endsWith(" 0 failed."), printed.toString());
        } finally {
            // Sent from finally so the game is told to quit even when the assertion throws.
            game.input("quit");
        }
    }
}
