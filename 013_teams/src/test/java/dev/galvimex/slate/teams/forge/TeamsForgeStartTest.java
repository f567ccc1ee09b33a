/*
 * Launches the game under the Forge loader and runs "/team create Reds", expecting exactly one
 * printed line, the founding message.
 */
package dev.galvimex.slate.teams.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The game under Forge: slate_teams' @Mod adds the team commands through Forge's command event. */
class TeamsForgeStartTest {

    @Test
    void aTeamIsFoundedByItsCommand() throws Exception {
        Launcher game = Launcher.launch("--loader", "forge",
                "--world", Files.createTempDirectory("slate-teamsforgestarttest").resolve("world").toString());
        try {
            List<String> printed = game.input("/team create Reds");
            assertTrue(printed.equals(List.of("[system] Team Reds founded.")), printed.toString());
        } finally {
            // Quitting in finally ends the launched game even when the assertion fails.
            game.input("quit");
        }
    }
}
