/*
 * Launches the whole game under the Forge loader on a new temporary world, types /veinminer
 * status, and expects four lines, the second of which opens with the rules sentence.
 */
package dev.galvimex.slate.veinminer.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The game under Forge: slate_veinminer's @Mod adds /veinminer, which tells the player the server's rules. */
class VeinminerForgeStartTest {

    @Test
    void statusTellsTheRules() throws Exception {
        // A new temporary directory on each run keeps worlds from carrying over between runs.
        Launcher game = Launcher.launch("--loader", "forge",
                "--world", Files.createTempDirectory("slate-veinminerforgestarttest").resolve("world").toString());
        try {
            List<String> printed = game.input("/veinminer status");
            assertTrue(printed.size() == 4 && printed.get(1).startsWith("[system] You may veinmine"), printed.toString());
        } finally {
            // quit is sent even on failure, so the launched game shuts down.
            game.input("quit");
        }
    }
}
