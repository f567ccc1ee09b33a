package dev.galvimex.slate.crafting.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.crafting.team.client.TeamPinsClient;

import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;

/**
 * The game under Forge: slate_crafting's @Mod starts, and the team-pin state the server sends when the player's team
 * changes crosses Forge's network to the client.
 */
class CraftingForgeStartTest {

    @Test
    void theClientLearnsItsNewTeamOverForgesNetwork() throws Exception {
        // This test launches its own game with the forge loader, separate from Game's shared one.
        Launcher game = Launcher.launch("--loader", "forge",
                "--world", Files.createTempDirectory("slate-crafting-forge").resolve("world").toString());
        try {
            game.input("tick 2");
            // Before the player has a team, the client holds no team pins.
            assertFalse(TeamPinsClient.active());
            game.input("/team create Crafters");
            game.input("tick 10");
            assertTrue(TeamPinsClient.active());
        } finally {
            // The game is told to quit even when an assertion fails.
            game.input("quit");
        }
    }
}
