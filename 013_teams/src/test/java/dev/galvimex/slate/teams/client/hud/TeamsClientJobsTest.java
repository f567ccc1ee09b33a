package dev.galvimex.slate.teams.client.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.ui.settings.TeamsSettingsTab;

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
        String joined = run("as Bob", "as Dev", "/team create Emberwatch", "/team invite Bob", "as Bob", "/team accept", "as Dev", "tick 20");
        assertTrue(joined.contains("[toast]") && joined.contains("New member"), joined);
        // The first frame starts the rows sliding in (on the wall clock); the next, a moment later, has them.
        run("shot " + dir.resolve("hud0.png"));
        Thread.sleep(600);
        String out = run("shot " + dir.resolve("hud.png"));
        assertTrue(out.contains("[shot]"), out);
        assertFalse(out.contains("[error]"), out);
        assertNotNull(PartyFrames.bounds(), "the party frames were drawn");
    }

    /** Opens the hub in a layout, walks its pages with the given input, and asserts each drew without error. */
    private static String walk(Layout layout, String screen, String[] steps) {
        Layout was = Slate.config().layout();
        Slate.config().setLayout(layout);
        try {
            String out = run("key key.slate_teams.hub", "tick 2");
            assertTrue(out.contains("[screen] " + screen), out);
            for (int i = 0; i < steps.length; i++) {
                String page = run(steps[i], "tick 2", "screen", "shot " + dir.resolve(layout + "-" + i + ".png"));
                assertFalse(page.contains("[error]"), page);
                out += page;
            }
            run("esc");
            return out;
        } finally {
            Slate.config().setLayout(was);
        }
    }

    @Test
    void theVanillaHubDrawsEveryTab() {
        String[] steps = new String[PAGES.length];
        java.util.Arrays.fill(steps, "key left.control+tab");
        String out = walk(Layout.VANILLA, "VanillaTeamsScreen", steps);
        assertTrue(out.contains("[widget] ClaimMap") && out.contains("LandTab$RuleList"), out);
        assertTrue(out.contains("slate_teams.ui.browse.search") && out.contains("slate_teams.ui.settings.privacy"), out);
    }

    @Test
    void theOverhaulHubDrawsEveryPage() {
        String[] steps = new String[PAGES.length];
        for (int i = 0; i < steps.length; i++) steps[i] = "click 40 " + (42 + 22 * i);
        String out = walk(Layout.OVERHAUL, "OverhaulTeamsScreen", steps);
        for (String page : PAGES) assertTrue(out.contains("slate_teams.page." + page + "\""), page + out);
        assertTrue(out.contains("[widget] SceneFrame$View") && out.contains("[widget] LandTableView"), out);
    }

    @Test
    void theInviteButtonOpensTheInviteDialog() {
        run("/team create Lampwick");
        Slate.config().setLayout(Layout.VANILLA);
        try {
            String out = run("key key.slate_teams.hub", "tick 2", "click 279 224", "tick 2", "screen");
            assertTrue(out.contains("[screen] VanillaFormScreen"), out);
            assertFalse(out.contains("[error]"), out);
        } finally {
            run("esc", "esc");
            Slate.config().setLayout(Layout.CUSTOM);
        }
    }

    @Test
    void aTappedPingKeyPingsTheTeam() {
        run("/team create Beaconry", "tick");
        int before = TeamsState.pings().size();
        String out = run("key key.slate_teams.ping", "tick 3");
        assertFalse(out.contains("[error]"), out);
        assertTrue(TeamsState.pings().size() > before, out);
    }

    @Test
    void theSettingsTabShowsTheTeamsSettings() {
        TeamsSettingsTab.open(null);
        try {
            String out = run("tick", "screen", "shot " + dir.resolve("settings.png"));
            assertTrue(out.contains("[screen] ConfigHubScreen") && out.contains("slate_teams.ui.settings.tab"), out);
            assertFalse(out.contains("[error]"), out);
        } finally {
            run("esc");
        }
    }
}
