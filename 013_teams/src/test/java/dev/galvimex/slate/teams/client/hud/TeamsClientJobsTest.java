package dev.galvimex.slate.teams.client.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client jobs of Slate Teams on the stand-in game, started as the player starts them: keys and clicks. */
class TeamsClientJobsTest {

    private static final String[] PAGES = {"overview", "members", "land", "allies", "waypoints", "browse", "settings"};
    private static Launcher game;
    private static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("teams-client");
        game = Launcher.launch("--world", dir.resolve("world").toString());
    }

    private static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(String.join("\n", game.input(line))).append('\n');
        return out.toString();
    }

    @Test
    void theHubKeyOpensTheHubAndEveryPageDraws() {
        String out = run("key key.slate_teams.hub", "tick 2");
        assertTrue(out.contains("[screen] TeamsHubScreen"), out);
        for (int i = 0; i < PAGES.length; i++) {
            // The sidebar's page buttons stand 22 pixels apart from y 32.
            out = run("click 40 " + (42 + 22 * i), "tick 2", "screen", "shot " + dir.resolve(PAGES[i] + ".png"));
            assertTrue(out.contains("slate_teams.page." + PAGES[i]), out);
            assertTrue(out.contains("[shot]"), out);
            assertFalse(out.contains("[error]"), out);
        }
        run("esc");
    }

    @Test
    void partyFramesDrawATeammateOnTheHud() throws InterruptedException {
        run("as Bob", "as Dev", "/team create Emberwatch", "/team invite Bob", "as Bob", "/team accept", "as Dev", "tick 20");
        // The first frame starts the rows sliding in (on the wall clock); the next, a moment later, has them.
        run("shot " + dir.resolve("hud0.png"));
        Thread.sleep(600);
        String out = run("shot " + dir.resolve("hud.png"));
        assertTrue(out.contains("[shot]"), out);
        assertFalse(out.contains("[error]"), out);
        assertNotNull(PartyFrames.bounds(), "the party frames were drawn");
    }
}
