/*
 * Checks moderation and administration as the operator Dev, with other named players online.
 * Punishments, history and notes, staff tools, vanish, broadcast, maintenance and roles are typed
 * as commands and checked by the lines they print. The admin pages' client requests are sent and
 * then awaited over a few ticks through asked. API events are captured by listeners registered in
 * the test. Saving is triggered by calling the same hook the game's world save uses, then waiting
 * for the player file to appear on disk.
 */
package dev.galvimex.slate.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.service.Hooks;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** Moderation and administration, typed by Dev (an operator) with other players on; the admin pages' requests. */
class ServerJobsTest {

    /** The self test's checks that only the game's injecting mixins make true (the stand-in game applies none). */
    static final List<String> MIXIN_CHECKS = List.of(
            "the game's own name of the player carries the role's prefix and the nickname",
            "and so does their line of the tab list",
            "which is marked while they are idle",
            "the prefix can be switched off, the nickname stays",
            "a frozen player the game's own /tp moved is held there, not taken back");

    @Test
    void theSelfTestTypedByAPlayerFailsOnlyWhereAMixinIsMissing() {
        Game.in("tp 0.5 1 0.5");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer while the command runs and put back in finally even
        // if it throws, so every "selftest FAILED: " line written there can be collected.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        String said;
        try {
            said = Game.in("/slateserver selftest");
        } finally {
            System.setErr(err);
        }
        // Each failure's text after "FAILED: " (8 characters) is kept; the reply's failed count
        // must match how many were collected, and each must start with a MIXIN_CHECKS entry.
        List<String> failed = log.toString(StandardCharsets.UTF_8).lines()
                .filter(l -> l.contains("selftest FAILED: "))
                .map(l -> l.substring(l.indexOf("FAILED: ") + 8)).toList();
        assertTrue(said.matches("\\[error] Self test: \\d+ passed, " + failed.size() + " failed\\."), said);
        assertTrue(failed.stream().allMatch(f -> MIXIN_CHECKS.stream().anyMatch(f::startsWith)), failed.toString());
    }

    @Test
    void punishmentsMuteFreezeWarnKickAndBan() {
        Game.as("Rex", "tick");
        GameProfile rex = Game.player("Rex").getGameProfile();
        // Sam is not an operator, so /mute is unknown to him and the parser's two error lines come
        // back.
        assertEquals("[error] Unknown command\n[error] <--[HERE]", Game.as("Sam", "/mute Rex"));
        assertTrue(Game.in("/mute Rex 1h spam").contains("[system @Rex] You were muted by Dev: 1h, spam"));
        assertEquals("[system] You are muted (spam, 1h).", Game.as("Rex", "say hello"));
        Game.in("/unmute Rex");
        assertTrue(Game.as("Rex", "say hello").contains("[chat @Sam] <Rex> hello"));
        Game.in("/freeze Rex");
        // Frozen, Rex's own move to (6, 1, 6) does not last past the next tick, and x stays at
        // 0.5.
        Game.as("Rex", "tp 6 1 6");
        Game.as("Rex", "tick");
        assertEquals(0.5, Game.player("Rex").getX(), 0.01);
        Game.in("/unfreeze Rex");
        assertTrue(Game.in("/warn Rex be nice").contains("[system @Rex] You were warned by Dev: be nice"));
        assertTrue(Game.in("/kick Rex bye").contains("[system @Rex] You were kicked by Dev: bye"));
        // Once kicked, Rex is no longer found by name; the tempban below still works from the
        // profile kept before the kick, and the game's ban list confirms it.
        assertEquals(null, Game.player("Rex"));
        assertEquals("[system] Rex is banned 1h. (griefing)", Game.in("/tempban Rex 1h griefing"));
        assertTrue(Game.server().getPlayerList().getBans().isBanned(rex));
        assertEquals("[system] Rex is no longer banned.", Game.in("/unban Rex"));
    }

    @Test
    void theApiHearsAPunishmentIssuedLiftedAndRunOut() {
        Game.as("Pia", "tick");
        List<String> heard = new ArrayList<>();
        dev.galvimex.slate.server.api.ServerApi.PUNISHMENT_CHANGED.register((id, p, active) -> {
            // Only events for Pia's UUID are kept, each as its kind and whether it is active.
            if (id.equals(Game.player("Pia").getUUID())) heard.add(p.kind + " " + active);
        });
        Game.in("/mute Pia");
        Game.in("/unmute Pia");
        Game.in("/mute Pia 1m");
        // The one-minute mute runs out after 61 seconds on the clock and 20 ticks, which gives the
        // fourth event, "MUTE false".
        Game.later(61);
        Game.in("tick 20");
        assertEquals(List.of("MUTE true", "MUTE false", "MUTE true", "MUTE false"), heard);
    }

    @Test
    void historyAndNotesKeepWhatStaffDid() {
        Game.as("Tia", "tick");
        Game.in("/warn Tia language");
        // The warning and the note are kept apart: history counts 1 entry and 1 note.
        assertEquals("[system] Note added to Tia.", Game.in("/note Tia asked for a home near spawn"));
        String history = Game.in("/history Tia");
        assertTrue(history.contains("History of Tia (1 entries, 1 notes):") && history.contains("Warning by Dev: language"),
                history);
    }

    @Test
    void staffToolsChangeThePlayer() {
        Game.as("Uma", "tp 7 1 7");
        assertTrue(Game.in("/fly Uma").contains("[system @Uma] Dev let you fly."));
        assertTrue(Game.player("Uma").getAbilities().mayfly);
        assertEquals("[system] Game mode of Uma set to creative.", Game.in("/gm creative Uma"));
        assertEquals(GameType.CREATIVE, Game.player("Uma").gameMode.getGameModeForPlayer());
        // Dev stands at x 0.5, so /tphere must bring Uma to that x.
        Game.in("tp 0.5 1 0.5");
        assertTrue(Game.in("/tphere Uma").contains("[system] Brought Uma here."));
        assertEquals(0.5, Game.player("Uma").getX(), 0.01);
        Game.in("/invsee Uma");
        assertTrue(Game.player("Dev").containerMenu != Game.player("Dev").inventoryMenu);
    }

    @Test
    void vanishHidesAStaffMemberFromPlayers() {
        Game.as("Vic", "tick");
        // Vanishing makes Dev look as if they left, so Vic receives the game's left message key; a
        // second /vanish reverses it with the joined key.
        assertTrue(Game.in("/vanish").contains("[system @Vic] multiplayer.player.left"));
        assertTrue(dev.galvimex.slate.server.api.ServerApi.vanished(Game.player("Dev").getUUID()));
        assertTrue(Game.in("/vanish").contains("[system @Vic] multiplayer.player.joined"));
    }

    @Test
    void broadcastReachesEveryoneAndStaffChatOnlyStaff() {
        Game.as("Wes", "tick");
        assertTrue(Game.in("/bc the server restarts soon").contains("[system @Wes] [Broadcast] the server restarts soon"));
        // Staff chat must not be delivered to Wes, who is not staff.
        assertFalse(Game.in("/sc staff only").contains("@Wes"));
    }

    @Test
    void maintenanceSendsAwayWhoeverMayNotStay() {
        Game.as("Xen", "tick");
        // Turning maintenance on sends Xen away with the maintenance text; a bare /maintenance
        // only reports the current state.
        assertTrue(Game.in("/maintenance on").contains("[system @Xen] The server is under maintenance. Try again later."));
        assertEquals("[system] Maintenance is on.", Game.in("/maintenance"));
        assertEquals("[system] Maintenance is off.", Game.in("/maintenance off"));
    }

    @Test
    void rolesAreMadeGivenAndShown() {
        Game.as("Yan", "tick");
        assertEquals("[system] Role guide created with priority 15.", Game.in("/role create guide 15"));
        Game.in("/role prefix guide Guide");
        assertTrue(Game.in("/role give Yan guide").contains("[system @Yan] You were given the role Guide."));
        // Yan has the new role's prefix Guide alongside Player.
        assertEquals("[system] Roles of Yan: Guide, Player", Game.in("/role player Yan"));
        assertTrue(Game.in("/role list").contains(" guide "));
        assertEquals("[system] Role guide deleted.", Game.in("/role delete guide"));
    }

    /** Sends a request of the admin pages and runs the game until its answer is in. */
    static <T> T asked(java.util.function.Consumer<java.util.function.Consumer<java.util.Optional<T>>> request) {
        AtomicReference<T> answer = new AtomicReference<>();
        // The callback stores the answer, and an empty Optional stores null; up to five ticks run
        // until an answer arrives, and otherwise the test fails with "no answer".
        request.accept(a -> answer.set(a.orElse(null)));
        for (int i = 0; i < 5 && answer.get() == null; i++) Game.in("tick");
        assertNotNull(answer.get(), "no answer");
        return answer.get();
    }

    @Test
    void theDashboardIsPushedAndTheWorldPageSetsTheTime() {
        Game.get();
        ServerActions.adminWatch(true);
        Game.in("tick 20");
        AdminData.Dashboard dashboard = ServerState.dashboard();
        // adminWatch(true) subscribes to dashboard pushes; after 20 ticks the pushed player count
        // must equal the server's.
        assertTrue(dashboard != null && dashboard.players == Game.server().getPlayerCount(), "dashboard");
        ServerActions.adminWatch(false);
        ServerActions.worldSet("time", null, "midnight", "minecraft:overworld", null);
        AdminData.WorldInfo world = asked(ServerActions::adminWorld);
        // Setting the time to midnight must leave dayTime modulo 24000 at 18000, give or take 1.
        assertEquals(18_000, world.dimensions.get(0).dayTime % 24_000, 1);
    }

    @Test
    void thePlayersBrowserFindsAndDescribesAPlayer() {
        Game.as("Zed", "tick");
        // Searching "ze" over all players on page 0 must list Zed alone; the detail for his row
        // must allow the operator to act on him and show positive health.
        AdminData.PlayerPage page = asked(then -> ServerActions.adminPlayers("ze", "all", 0, then));
        assertEquals(List.of("Zed"), page.rows.stream().map(r -> r.name).toList());
        AdminData.PlayerDetail zed = asked(then -> ServerActions.adminPlayer(page.rows.get(0).id, then));
        assertTrue(zed.mayActOn && zed.health > 0);
    }

    @Test
    void aServerRuleIsSetCheckedAndReloaded() {
        Game.get();
        AtomicReference<String> code = new AtomicReference<>();
        ServerActions.ruleSet("maxHomes", 5, r -> code.set(r.code()));
        Game.in("tick 2");
        assertEquals("ok", code.get());
        // "many" is refused with value_invalid, so maxHomes stays 5, and it is still 5 after the
        // reload.
        ServerActions.ruleSet("maxHomes", "many", r -> code.set(r.code()));
        Game.in("tick 2");
        assertEquals("value_invalid", code.get());
        assertEquals("[system] Server rules, roles and kits reloaded.", Game.in("/slateserver reload"));
        assertEquals(5, asked(ServerActions::adminRules).maxHomes);
    }

    @Test
    void staffActionsAreAuditedAndSavedWithTheWorld() throws Exception {
        Game.as("Abe", "tick");
        Game.in("/note Abe audited");
        AdminData.AuditPage audit = asked(then -> ServerActions.adminAudit("Abe", 0, then));
        // Rows come newest first, so the note just added is the first row for Abe.
        assertEquals("note_add", audit.rows.get(0).action);
        Game.in("/sethome saved");
        Hooks.worldSaved(); // what MinecraftServerMixin calls when the game saves the world
        Path file = Game.server().getWorldPath(LevelResource.ROOT)
                .resolve("slate/server/players/" + Game.player("Dev").getUUID() + ".json");
        // The file is polled up to 50 times, 100 ms apart (about five seconds), since it may be
        // written after worldSaved returns; it must then contain the home named "saved".
        for (int i = 0; i < 50 && !(Files.exists(file) && Files.readString(file).contains("\"saved\"")); i++) Thread.sleep(100);
        assertTrue(Files.readString(file).contains("\"saved\""));
    }
}
