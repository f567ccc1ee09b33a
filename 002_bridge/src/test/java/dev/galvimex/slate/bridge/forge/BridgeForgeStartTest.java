/*
 * Starts the game under Forge in a fresh temporary world, with no bot token configured. It then
 * checks that /bridge status answers with a single system line naming the missing token. The
 * finally block quits the game, so a failed assertion still shuts it down.
 */
package dev.galvimex.slate.bridge.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The game under Forge: slate_bridge's @Mod adds /bridge, which says why the bridge is not running. */
class BridgeForgeStartTest {

    @Test
    void statusSaysWhyTheBridgeIsNotRunning() throws Exception {
        Launcher game = Launcher.launch("--loader", "forge",
                "--world", Files.createTempDirectory("slate-bridgeforgestarttest").resolve("world").toString());
        try {
            List<String> printed = game.input("/bridge status");
            assertTrue(printed.size() == 1 && printed.get(0).startsWith("[system]")
                    && printed.get(0).contains("no bot token"), printed.toString());
        } finally {
            game.input("quit");
        }
    }
}
