/*
 * Drives one shared game, launched once into a temporary world, through the same text input lines
 * a player's keys, clicks and commands would produce, and checks each job by what the game prints,
 * by screenshots and by the mod's static state. Each test's run output is searched for markers
 * such as "[screen]", "[toast]" and "[system]", and almost every test also asserts that no
 * "[error]" line appeared. All tests share the one game, the temp directory and the logged-in
 * player. That is why team tests first found a fresh team, and why layout changes are undone in
 * finally blocks.
 */
package dev.galvimex.slate.teams.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.ScreenInput;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.teams.api.TeamsApi;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.ui.settings.TeamsSettingsTab;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client jobs of Slate Teams on the stand-in game, started as the player starts them: keys and clicks. */
class TeamsClientJobsTest {

    /**
     * PAGES and TITLES are parallel arrays: index i is the i-th sidebar button, PAGES gives the
     * screenshot file name and TITLES the text expected in the screen's title, so both must keep
     * the same length and order.
     */
    private static final String[] PAGES = {"overview", "members", "land", "allies", "waypoints", "browse", "settings"};
    private static final String[] TITLES = {"Overview", "Members", "Land", "Allies", "Waypoints", "Browse", "Settings"};
    private static Launcher game;
    private static Path dir;
    /**
     * Wall-clock time taken right after launch, which the land notice test uses to wait out the
     * quiet period after joining.
     */
    private static long joinedAt;

    @BeforeAll
    static void start() throws Exception {
        // This one directory holds the world and every screenshot the tests write.
        dir = Files.createTempDirectory("teams-client");
        game = Launcher.launch("--world", dir.resolve("world").toString());
        joinedAt = Clock.nowMs();
    }

    /**
     * Feeds each line to the game in turn and joins all of its printed lines with newlines, adding
     * one after every input, so several inputs become one string to search; no lines gives an
     * empty string.
     */
    private static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(String.join("\n", game.input(line))).append('\n');
        return out.toString();
    }

    @Test
    void theHubKeyOpensTheHubAndEveryPageDraws() {
        String out = run("key key.slate_teams.hub", "tick 2");
        assertTrue(out.contains("[screen] TeamsHubScreen"), out);
        // The click's y is 42 + 22 * i, so i = 0 clicks at 42 (Overview), i = 2 at 86 (Land) and i
        // = 6 at 174 (Settings); the later tests reuse these same coordinates.
        for (int i = 0; i < PAGES.length; i++) {
            // The sidebar's page buttons stand 22 pixels apart from y 32.
            out = run("click 40 " + (42 + 22 * i), "tick 2", "screen", "shot " + dir.resolve(PAGES[i] + ".png"));
            // The "screen" input prints the open screen, and its title ends in "– Title" followed
            // by a quote.
            assertTrue(out.contains("– " + TITLES[i] + "\""), out);
            assertTrue(out.contains("[shot]"), out);
            assertFalse(out.contains("[error]"), out);
        }
        // Closes the hub so the next test starts with no screen open.
        run("esc");
    }

    @Test
    void partyFramesDrawATeammateOnTheHud() throws InterruptedException {
        // Bob joins first so the invite has a target; Dev then founds, invites, waits for Bob's
        // accept and ticks 20 times so the new-member toast shows up in the output.
        String joined = run("as Bob", "as Dev", "/team create Emberwatch", "/team invite Bob", "as Bob", "/team accept", "as Dev", "tick 20");
        assertTrue(joined.contains("[toast]") && joined.contains("New member"), joined);
        // The first frame starts the rows sliding in (on the wall clock); the next, a moment later, has them.
        run("shot " + dir.resolve("hud0.png"));
        // The slide-in is timed on the wall clock, not on ticks, so real time has to pass between
        // the two frames.
        Thread.sleep(600);
        String out = run("shot " + dir.resolve("hud.png"));
        assertTrue(out.contains("[shot]"), out);
        assertFalse(out.contains("[error]"), out);
        assertNotNull(PartyFrames.bounds(), "the party frames were drawn");
    }

    /** Opens the hub in a layout, walks its pages with the given input, and asserts each drew without error. */
    private static String walk(Layout layout, String screen, String[] steps) {
        // The current layout is saved and put back in finally, so a failed assertion still leaves
        // the other tests in their own layout.
        Layout was = Slate.config().layout();
        Slate.config().setLayout(layout);
        try {
            String out = run("key key.slate_teams.hub", "tick 2");
            assertTrue(out.contains("[screen] " + screen), out);
            for (int i = 0; i < steps.length; i++) {
                // Each step gets two ticks to take effect, and its screenshot is named from the
                // layout and the step's index.
                String page = run(steps[i], "tick 2", "screen", "shot " + dir.resolve(layout + "-" + i + ".png"));
                assertFalse(page.contains("[error]"), page);
                // Every page's output is appended, so the caller can check widgets from any page
                // in one string.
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
        // One Ctrl+Tab per page, moving the vanilla hub on one tab per step.
        java.util.Arrays.fill(steps, "key left.control+tab");
        String out = walk(Layout.VANILLA, "VanillaTeamsScreen", steps);
        assertTrue(out.contains("[widget] ClaimMap") && out.contains("LandTab$RuleList"), out);
        assertTrue(out.contains("Search teams") && out.contains("\"Privacy: "), out);
    }

    @Test
    void theOverhaulHubDrawsEveryPage() {
        String[] steps = new String[PAGES.length];
        // The overhaul hub is clicked at the same sidebar coordinates as the default hub.
        for (int i = 0; i < steps.length; i++) steps[i] = "click 40 " + (42 + 22 * i);
        String out = walk(Layout.OVERHAUL, "OverhaulTeamsScreen", steps);
        for (String title : TITLES) assertTrue(out.contains("– " + title + "\""), title + out);
        assertTrue(out.contains("[widget] SceneFrame$View") && out.contains("[widget] LandTableView"), out);
    }

    @Test
    void theInviteButtonOpensTheInviteDialog() {
        // The invite button needs Dev to be in a team.
        run("/team create Lampwick");
        Slate.config().setLayout(Layout.VANILLA);
        try {
            String out = run("key key.slate_teams.hub", "tick 2", "click 361 200", "tick 2", "screen");
            assertTrue(out.contains("[screen] VanillaFormScreen"), out);
            assertFalse(out.contains("[error]"), out);
        } finally {
            // The first esc closes the invite dialog and the second closes the hub; the layout
            // then goes to CUSTOM, not to the saved value that walk uses.
            run("esc", "esc");
            Slate.config().setLayout(Layout.CUSTOM);
        }
    }

    @Test
    void aTappedPingKeyPingsTheTeam() {
        run("/team create Beaconry", "tick");
        // The count is taken beforehand because earlier tests share the ping list, so only growth
        // is checked.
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
            assertTrue(out.contains("[screen] ConfigHubScreen") && out.contains("SidebarScreen$Tab \"Teams\""), out);
            assertFalse(out.contains("[error]"), out);
        } finally {
            run("esc");
        }
    }

    /** Dev leaves whatever team an earlier test made and founds a new one. */
    private static void freshTeam(String name) {
        // The disband is followed by its confirm form, and the two ticks let the new team settle
        // before the next input.
        run("as Dev", "/team disband", "/team disband confirm", "/team create " + name, "tick 2");
    }

    @Test
    void theInviteDialogOfTheCustomHubSendsTheInvitation() {
        freshTeam("Quillmark");
        // Cleo has to be online to be invited; clicking at y 42 picks the Overview page, button 0.
        run("as Cleo", "as Dev", "key key.slate_teams.hub", "tick 2", "click 40 42", "tick 2");
        // The overview's Invite button opens the dialog; the keys reach it as the keyboard mixin hands them to core.
        run("click 378 176", "tick 2");
        // The name and Enter go straight to ScreenInput, not through the launcher's type input.
        for (char c : "Cleo".toCharArray()) ScreenInput.charTyped(c, 0);
        ScreenInput.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        // After esc, Cleo accepts and control goes back to Dev; the output covers both the sent
        // and the joined messages.
        String out = run("tick 3", "esc", "as Cleo", "/team accept", "as Dev");
        assertTrue(out.contains("Invitation sent to Cleo."), out);
        assertTrue(out.contains("You joined Quillmark."), out);
    }

    @Test
    void theSettingsPageRenamesTheTeamFromItsNameField() {
        freshTeam("Sable");
        // Clicking at y 174 is button 6, the Settings page.
        run("key key.slate_teams.hub", "tick 2", "click 40 174", "tick 2");
        // The Name field's card is the settings list's first row; the typed text follows the old name.
        String out = run("click 300 58", "type wood", "key enter", "tick 3", "esc", "/team info");
        assertTrue(out.contains("[system] Sablewood"), out);
    }

    @Test
    void aClickOnTheClaimMapClaimsThePlayersChunk() {
        freshTeam("Mapwright");
        // Teleporting to x = z = 1000 puts Dev in chunk 62 (1000 / 16 = 62.5, floored), and
        // clicking at y 86 opens the Land page with its claim map.
        run("tp 1000 64 1000", "tick", "key key.slate_teams.hub", "tick 2", "click 40 86", "tick 2", "shot " + dir.resolve("map.png"));
        // The map follows the player, so its middle is the player's chunk; the drag ends on the next frame.
        String out = run("click 273 121", "shot " + dir.resolve("map.png"), "tick 3", "esc");
        assertFalse(out.contains("[error]"), out);
        // The claim is read back through the API: chunk (62, 62) in the overworld must belong to
        // Dev's team.
        assertEquals(TeamsApi.teamOf(Minecraft.getInstance().player.getUUID()).id,
                TeamsApi.claimOwner("minecraft:overworld", ChunkPos.asLong(62, 62)));
    }

    @Test
    void enteringAnotherTeamsLandShowsTheLandNotice() throws InterruptedException {
        // Nia claims chunk 125 (2000 / 16) in red, and Dev waits at x 2100, in chunk 131, outside
        // it.
        run("as Nia", "tp 2000 64 2000", "/team create Farhold", "/team color #FF0000", "/team claim",
                "as Dev", "tp 2100 64 2000", "tick");
        // Land under the player in the first moments after joining is taken in silently.
        Thread.sleep(Math.max(0, joinedAt + 2600 - Clock.nowMs()));
        // This sample is taken while Dev is still outside the claim, so it must find no red.
        int before = redInNotice();
        run("tp 2000 64 2000", "tick");
        // The wait gives the notice time to appear on the wall clock before the second sample.
        Thread.sleep(400);
        assertEquals(0, before);
        assertTrue(redInNotice() > 20, "the notice names the land in its owner's colour");
    }

    /** Red pixels in the notice's place on the HUD: centred, at 15% of the screen's height. */
    private static int redInNotice() {
        run("shot " + dir.resolve("notice.png"));
        GuiGraphics g = GuiGraphics.frame();
        int n = 0;
        // The scan covers a band 160 GUI units wide around the centre, from 8 above to 30 below
        // the line at 15% of the height.
        for (int x = g.guiWidth() / 2 - 80; x < g.guiWidth() / 2 + 80; x++) {
            for (int y = g.guiHeight() * 15 / 100 - 8; y < g.guiHeight() * 15 / 100 + 30; y++) {
                // The image is read at twice the GUI coordinates, so it is taken as having two
                // pixels per GUI unit.
                int c = g.image().getRGB(x * 2, y * 2);
                int r = c >> 16 & 255, gr = c >> 8 & 255, b = c & 255;
                // A pixel counts as red when red is over 120 and more than twice both green and
                // blue: (200, 60, 60) counts, (200, 120, 60) does not.
                if (r > 120 && r > 2 * gr && r > 2 * b) n++;
            }
        }
        return n;
    }

    @Test
    void theBordersKeyBuildsTheWallsOfNearbyClaims() throws Exception {
        // Oda claims chunk 187 (3000 / 16 = 187.5, floored), and Dev stands in chunk 188 (3020 /
        // 16 = 188.75), right next to it.
        run("as Oda", "tp 3000 64 3000", "/team create Fenceline", "/team claim", "as Dev", "tp 3020 64 3000", "tick");
        run("key key.slate_teams.borders");
        Thread.sleep(100);
        // The world frame, as Fabric's renderer ends its translucent pass.
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        // The camera is placed on the player so the render event sees the player's position.
        camera.setup(mc.level, mc.player, false, false, 0F);
        // The delta tracker gives 0 for any call, so nothing is interpolated between ticks.
        DeltaTracker delta = runsNormally -> 0F;
        // The world render event is fired by hand with identity matrices, a null pose stack and
        // the camera set up above.
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(new WorldRenderContext() {
            public com.mojang.blaze3d.vertex.PoseStack matrixStack() { return null; }
            public Matrix4f positionMatrix() { return new Matrix4f(); }
            public Matrix4f projectionMatrix() { return new Matrix4f(); }
            public Camera camera() { return camera; }
            public DeltaTracker tickCounter() { return delta; }
        });
        // The stand-in draws no 3D, so the walls are read from the mesh the borders built around the player's chunk.
        assertEquals(188, field("builtX"));
        assertEquals(true, field("meshFilled"));
    }

    /**
     * Reads a static field of ClaimBorders by reflection, so f.get(null) needs the field to be
     * static, and the name must match the declared field exactly.
     */
    private static Object field(String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = ClaimBorders.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
