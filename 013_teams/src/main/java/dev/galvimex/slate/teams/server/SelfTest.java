/*
 * Runs the team service through a scripted set of checks on a scratch instance built from its own
 * config, whose limits are small enough for each one to be hit. run() calls script(), which goes
 * through founding, membership, ranks, allies, claims, protection, waypoints, chat, counters,
 * server land, a disk round trip, expiry and land of one's own in a fixed order. Each stage builds
 * on the teams, claims, clock and config left by the one before. When a player started the run,
 * hooks() then lends the scratch service to TeamsServer and calls the protection hooks against
 * that player's position. Every assertion goes through check() or expect(), which count passes and
 * failures and log each failure; run() returns the totals as an Outcome.
 */
package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.TeamsServerConfig;
import dev.galvimex.slate.teams.model.Access;
import dev.galvimex.slate.teams.model.BannerData;
import dev.galvimex.slate.teams.model.ClaimsUpdate;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.server.platform.TeamsPlatform;
import dev.galvimex.slate.teams.server.protect.LandGuard;
import dev.galvimex.slate.teams.server.protect.Protection;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1339;
import net.minecraft.class_1382;
import net.minecraft.class_1838;
import net.minecraft.class_1923;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the team service through a scripted set of checks against a scratch store,
 * and, when a player runs it, tries the protection hooks on that player.
 */
final class SelfTest {

    /**
     * Dimension id given to every fake actor from actor() and actorAt(), and compared with the
     * dimension of claim updates. The checks expect claims made through it to be found again under
     * class_1937.field_25179.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    /**
     * What run() hands back. A script that throws still yields an Outcome, with one extra failure
     * counted for the break.
     */
    record Outcome(int passed, int failed) {}

    /**
     * The scratch service every check runs against. hooks() also lends it to TeamsServer for the
     * length of its guarded checks.
     */
    private final TeamService s;
    /**
     * The config the scratch service was built from. The script changes fields on it mid-run
     * (claims, soloLand, claimDimensions, claimsMustTouch, pings, claimExpiryDays,
     * pinnedLandRules, operatorsBypass) and sets each back, so later stages see the earlier value
     * again.
     */
    private final TeamsServerConfig rules;

    /**
     * Lines the service writes as it fires events and notices, such as "event created Emberwatch"
     * or "notice joined alice". traced() and the ordering checks search it, and nothing in this
     * class clears it.
     */
    private final List<String> trace = new ArrayList<>();
    /**
     * The service's clock, read through the supplier set in the constructor. Only the script moves
     * it forward, in whole minutes or days. It starts above zero: the expiry checks treat a
     * lastSeen of 0 as "no date", and the round trip asserts that lastSeen is above 0.
     */
    private long time = 1_000_000_000_000L;

    /**
     * Each call to check or expect adds one to exactly one of these two counters.
     */
    private int passed;
    private int failed;

    /**
     * A config of its own keeps the server's real settings out of the test. Three members, one
     * ally and two waypoints are each reached by the script. Invitations last 30 minutes, which
     * the script passes by moving the clock forward 31.
     */
    private SelfTest(final MinecraftServer server) {
        this.rules = new TeamsServerConfig();
        this.rules.maxMembers = 3;
        this.rules.maxAllies = 1;
        this.rules.maxWaypoints = 2;
        this.rules.inviteMinutes = 30;

        // small limits, so that each of them can be hit by the script
        this.rules.baseClaims = 2;
        // The script's expected claim limits follow from these settings: 4 for Emberwatch with two
        // members at level one, 3 for a player on their own, and 5 once the team reaches level
        // two.
        this.rules.claimsPerMember = 1;
        this.rules.claimsPerLevel = 1;
        this.rules.maxClaims = 6;
        // Kept-loaded chunks: the script expects 1 at level one and 2 at level two, with 2 as the
        // cap.
        this.rules.baseForceLoads = 1;
        this.rules.forceLoadsPerLevel = 1;
        this.rules.maxForceLoads = 2;
        // Actors stand at chunk (0,0), or at (40,40) in soloLand. So (9,0) or (50,50) lies beyond
        // a reach of 4 and is refused as too_far, while (44,44) from (40,40) is allowed.
        this.rules.claimReach = 4; // so the reach limit can be reached

        // The clock and the trace are attached straight after the service is built and before any
        // call, so every timestamp and event in the run goes through them.
        this.s = TeamService.scratch(server, this.rules);
        this.s.clock(() -> this.time);
        this.s.trace(this.trace);
    }

    /**
     * A fresh tester and scratch service are built on each call, so no counts or stored teams
     * carry over between runs. Only RuntimeException is caught; an Error escapes to the caller. A
     * null player means the console started it, and only the script runs.
     */
    static Outcome run(final MinecraftServer server, final @Nullable class_3222 player) {
        final SelfTest t = new SelfTest(server);
        try {
            t.script();
            if (player != null) {
                t.hooks(player);
            } else {
                SlateTeams.LOGGER.info("[Slate Teams] selftest: run by the console, so the protection hooks were not tried on a player");
            }
        } catch (final RuntimeException e) {
            // A throw stops the run where it happened, so the checks after it are neither passed
            // nor failed. This single extra failure is all that marks them.
            t.failed++;
            SlateTeams.LOGGER.error("[Slate Teams] selftest FAILED: the script itself broke", e);
        }
        // The same totals are logged and returned, so a console run can be read from the log
        // alone.
        SlateTeams.LOGGER.info("[Slate Teams] selftest: {} passed, {} failed", t.passed, t.failed);
        return new Outcome(t.passed, t.failed);
    }

    /**
     * The protection hooks, tried on a real player standing on land claimed for the
     * test, with the scratch service standing in for the server's own.
     */
    private void hooks(final class_3222 player) {
        // Block coordinates become chunk coordinates by an arithmetic shift right of 4, which
        // floors: block x 37 gives chunk 2, block x -1 gives chunk -1. "outside" is 16 blocks
        // further along x, so it always falls in the next chunk over.
        final class_3218 level = player.method_51469();
        final class_2338 pos = player.method_24515();
        final class_2338 outside = pos.method_10069(16, 0, 0); // the next chunk: not the land's
        final String dim = level.method_27983().method_29177().toString();

        // Frank is a fake actor placed in the player's own chunk, so his claim of that chunk is
        // within reach. The real player stays a stranger to Hookland until they are added as a
        // member further down.
        final Actor frank = Actor.fake(UUID.randomUUID(), "frank", dim, pos.method_10263() >> 4, pos.method_10260() >> 4);
        // Like actor(), this registers the name with the store before the actor is used.
        this.s.store.remember(frank.id(), "frank");
        this.expect("founding a team to guard", this.s.create(frank, "Hookland", "HK", null), "ok");

        final TeamData land = this.s.store.ofPlayer(frank.id());
        // If the founding failed, expect has already counted it, and nothing below can run without
        // the team.
        if (land == null) {
            return; // already counted by expect
        }
        // the chunk under the player, and the one beside it, are freed of whatever held them
        final long here = class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
        // The script has left land on the scratch map (Mossback holds chunk (1,0), for one).
        // Freeing this chunk and the one beside it keeps a leftover claim from answering in place
        // of frank's, and from making the "outside" checks fail.
        final ClaimMap.Claim taken = this.s.claims.at(dim, here);
        if (taken != null) {
            this.s.free(dim, here, taken);
        }
        // Addition binds tighter than the shift, so this is (x + 16) >> 4. With block x 5 that is
        // 21 >> 4 = 1, the chunk east of "here". The key is computed again for free() because the
        // lookup result is not kept.
        final ClaimMap.Claim beside = this.s.claims.at(dim,
                class_1923.method_8331(pos.method_10263() + 16 >> 4, pos.method_10260() >> 4));
        if (beside != null) {
            this.s.free(dim, class_1923.method_8331(pos.method_10263() + 16 >> 4, pos.method_10260() >> 4), beside);
        }
        // A null dimension means the actor's own, as in the script, where claims made with null
        // land in OVERWORLD.
        this.expect("claiming where the player stands", this.s.claim(frank, null, new long[]{here}), "ok");

        // Operator bypass is turned off so an operator running the test is still judged as a
        // stranger. The saved value is put back once standIn returns.
        final boolean bypassBefore = this.rules.operatorsBypass;
        this.rules.operatorsBypass = false;
        // standIn runs the block with this scratch service answering as the server's own, which is
        // why LandGuard and the platform hooks see frank's claim. The last check of this method
        // confirms that the server's own service is back afterwards.
        TeamsServer.standIn(this.s, () -> {
            // Each guard answers on "pos", in frank's chunk, and where a pair is tested, on
            // "outside", now free. A stranger must be refused on the first and let through on the
            // second.
            this.check("hook: a stranger's break is refused", LandGuard.breakRefused(player, level, pos));
            // the loader's own break event, rather than the guard it delegates to
            this.check("hook: the loader's own break event refuses it",
                    !TeamsPlatform.get().breakAllowed(player, level, pos, level.method_8320(pos)));
            // breakAllowed answers the other way round from breakRefused, so this check passes on
            // true. The block state passed in is whatever the caller gives; here it is
            // class_2246.field_10124's default state, not the world's.
            this.check("hook: the loader's break event allows it next door",
                    TeamsPlatform.get().breakAllowed(player, level, outside, class_2246.field_10124.method_9564()));
            this.check("hook: a stranger's block is not placed",
                    LandGuard.placeRefused(player, level, pos) && !LandGuard.placeRefused(player, level, outside));
            this.check("hook: a stranger does not start on a block", LandGuard.attackBlockRefused(player, level, pos));

            // One hit result reused by every later useBlock and item check. It is built on
            // pos.method_10074(), which the checks take to be in frank's chunk.
            final class_3965 click = new class_3965(class_243.method_24953(pos.method_10074()), class_2350.field_11036,
                    pos.method_10074(), false);
            // useBlock returns an int. These checks read bit 0 as the refusal, and the member
            // check below expects the whole value to be 0.
            this.check("hook: a stranger's click on a block is refused",
                    (LandGuard.useBlock(player, level, class_1268.field_5808, click) & 1) != 0);
            this.check("hook: a stranger does not trample or trigger",
                    LandGuard.trampleRefused(level, pos, player) && LandGuard.stepRefused(level, pos, player));

            // explosions only reach the land when its team says they may
            final List<class_2338> blast = new ArrayList<>(List.of(pos, pos.method_10084(), outside));
            // The positions are copied into an ArrayList because filterExplosion removes the
            // protected ones in place, and the list from List.of cannot be changed. Of the three,
            // only "outside" is expected to remain.
            LandGuard.filterExplosion(level, blast, null);
            this.check("hook: an explosion spares the land and nothing else",
                    blast.size() == 1 && blast.get(0).equals(outside));

            // Each guard is tried on both sides of the border, so a guard that refused everywhere,
            // or nowhere, would fail.
            this.check("hook: fire and mobs are kept off the land",
                    LandGuard.fireRefused(level, pos) && LandGuard.mobGriefRefused(level, pos)
                            && !LandGuard.fireRefused(level, outside) && !LandGuard.mobGriefRefused(level, outside));
            // reachRefused takes the source first and the target second. A flow from outside into
            // the land is refused; from the land outwards, or between two positions near pos, it
            // is allowed.
            this.check("hook: nothing flows in from outside, anything may flow out",
                    LandGuard.reachRefused(level, outside, pos)
                            && !LandGuard.reachRefused(level, pos, outside)
                            && !LandGuard.reachRefused(level, pos, pos.method_10084()));

            this.check("hook: the player is not taken for a machine", !TeamsPlatform.get().isFakePlayer(player));

            // mixinsApply forces the classes behind the rarer hooks to load. A mixin that fails to
            // apply shows up there as a throwable and a false result.
            this.check("mixin: the classes behind the rarer hooks load with their mixins on", mixinsApply(level));
            this.check("mixin: the game's own 'may this player change that block' says no",
                    !player.method_36971(level, pos));

            // method_5883 may return null. Every check on the animal is then skipped, and in the
            // server-land part below a null cow counts as passing.
            final class_1297 cow = class_1299.field_6085.method_5883(level);
            if (cow != null) {
                // The animal is moved to the player's coordinates, which lie in frank's chunk, so
                // the land's entities rule covers it. The stranger's damage source is expected to
                // be turned away.
                cow.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
                this.check("mixin: a stranger's blow does not reach the team's animals",
                        cow.method_5679(level.method_48963().method_48802(player)));
            }

            // only with an empty hand is it the block, not a held item, that is used
            final boolean emptyHanded = player.method_6047().method_7960();
            // Skipped rather than failed with something in hand. The check expects
            // class_1269.field_5814 from the item's use on the clicked block.
            if (emptyHanded) {
                this.check("mixin: an item is not used on the team's blocks",
                        player.method_6047().method_7981(new class_1838(player, class_1268.field_5808, click))
                                == class_1269.field_5814);
            }

            // ...and the same again once the team says they may
            this.s.setLandRule(frank, "explosions", "true");
            // With explosions allowed by frank, as owner, the same filter is now expected to leave
            // both positions, pos and outside, in the list.
            final List<class_2338> allowed = new ArrayList<>(List.of(pos, outside));
            LandGuard.filterExplosion(level, allowed, null);
            this.check("hook: with the rule on, explosions take the land too", allowed.size() == 2);

            // Runs only when the tester passes method_5687(2) and one of the two mode checks.
            // Otherwise the bypass could not apply and the check is skipped, not failed. The
            // bypass is turned off again at once, so the member checks below judge the tester as a
            // member and not as an operator.
            if (player.method_5687(2) && (player.method_7337() || player.method_7325())) {
                this.rules.operatorsBypass = true;
                this.check("hook: an operator in creative passes when the server says so",
                        !LandGuard.breakRefused(player, level, pos)
                                && TeamsPlatform.get().breakAllowed(player, level, pos, level.method_8320(pos)));
                this.rules.operatorsBypass = false;
            }

            // a member is let through
            final TeamData.Member member = new TeamData.Member();
            // The tester is put straight into the store as a plain member, without any invitation,
            // so the same guards should now let them through. This membership is removed again
            // before the expiry check that needs nobody online.
            member.id = player.method_5667();
            member.name = player.method_7334().getName();
            this.s.store.addMember(land, member);
            this.check("hook: a member may do all of it",
                    !LandGuard.breakRefused(player, level, pos) && !LandGuard.placeRefused(player, level, pos)
                            && LandGuard.useBlock(player, level, class_1268.field_5808, click) == 0
                            && !LandGuard.trampleRefused(level, pos, player)
                            && TeamsPlatform.get().breakAllowed(player, level, pos, level.method_8320(pos)));
            if (cow != null) {
                this.check("mixin: a member's blow reaches them",
                        !cow.method_5679(level.method_48963().method_48802(player)));
            }

            // expiry: a member online keeps the land, with nobody online it goes
            final long day = 86_400_000L;
            // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. With expiry at 7 days, a lastSeen 90
            // days back is far past due.
            this.rules.claimExpiryDays = 7;

            land.lastSeen = this.time - 90L * day;
            // The tester is online and a member, so expiry keeps the land, stamps lastSeen with
            // the clock, and reports the team as online with no due time (0).
            this.s.expiry.run();
            this.check("expiry: a member who is on keeps the team's land, and the team is seen now",
                this.s.claims.count(land.id) == 1
                && land.lastSeen == this.time
                && this.s.expiry.standings().stream().anyMatch(st -> st.team() == land && st.online() && st.due() == 0L));

            // With the tester gone there is nobody online, so 90 days away out of 7 makes the team
            // due. run() is expected to return it with its one chunk freed. Expiry is set back to
            // 0 afterwards so later steps lose nothing to it.
            this.s.store.removeMember(land, player.method_5667());
            land.lastSeen = this.time - 90L * day;
            this.check("expiry: with nobody on, the same team's land goes",
                    this.s.expiry.run().contains(land)
                            && this.s.claims.count(land.id) == 0);
            this.rules.claimExpiryDays = 0;

            // the server's own land, closed in every way, under the player
            final Actor operator = frank.asAdmin();
            // asAdmin gives frank's operator form for the server-land calls. The chunk under the
            // player is free again because expiry has just taken it, which is why claimServerLand
            // can take it here. All four access rules are closed and all four switches turned off
            // first, so the checks start from server land shut in every way.
            for (final String rule : new String[]{"build", "interact", "containers", "entities"}) {
                this.s.ruleServerLand(operator, rule, "nobody");
            }
            for (final String rule : new String[]{"explosions", "mobGriefing", "fireSpread", "pvp"}) {
                this.s.ruleServerLand(operator, rule, "false");
            }
            // The claim uses the same "here" key and null dimension as frank's, so the same guards
            // now meet server land instead of a team's.
            this.expect("claiming where the player stands for the server",
                    this.s.claimServerLand(operator, null, new long[]{here}), "ok");

            this.check("hook: server land refuses the player's break, through the loader's own event too",
                    LandGuard.breakRefused(player, level, pos)
                            && !TeamsPlatform.get().breakAllowed(player, level, pos, level.method_8320(pos))
                            && LandGuard.placeRefused(player, level, pos));
            // A null cow counts as passing here, matching the earlier skip when the animal could
            // not be made.
            this.check("hook: and their click, their step and their blow",
                    (LandGuard.useBlock(player, level, class_1268.field_5808, click) & 1) != 0
                            && LandGuard.stepRefused(level, pos, player)
                            && !player.method_36971(level, pos)
                            && (cow == null || cow.method_5679(level.method_48963().method_48802(player))));
            // Only "outside" is expected to survive the filter, as it did on frank's land.
            final List<class_2338> spared = new ArrayList<>(List.of(pos, outside));
            LandGuard.filterExplosion(level, spared, null);
            this.check("hook: server land is spared by explosions, fire and mobs",
                    spared.size() == 1 && LandGuard.fireRefused(level, pos) && LandGuard.mobGriefRefused(level, pos)
                            && LandGuard.reachRefused(level, outside, pos));

            // opening one kind of use leaves every other kind shut
            this.s.ruleServerLand(operator, "build", "everyone");
            // Only build is opened, so breaking and method_36971 now pass, while useBlock still
            // refuses because interact stays "nobody". Build is closed again right after, so the
            // operator check below starts from closed land.
            this.check("hook: opened to everyone, server land lets the player build and still not open things",
                    !LandGuard.breakRefused(player, level, pos)
                            && TeamsPlatform.get().breakAllowed(player, level, pos, level.method_8320(pos))
                            && player.method_36971(level, pos)
                            && (LandGuard.useBlock(player, level, class_1268.field_5808, click) & 1) != 0);
            this.s.ruleServerLand(operator, "build", "nobody");

            if (player.method_5687(2) && (player.method_7337() || player.method_7325())) {
                this.rules.operatorsBypass = true;
                this.check("hook: an operator in creative passes on server land as on any",
                        !LandGuard.breakRefused(player, level, pos)
                                && TeamsPlatform.get().breakAllowed(player, level, pos, level.method_8320(pos)));
                this.rules.operatorsBypass = false;
            }
        });
        // Restored after standIn has put the server's own service back; the check that follows
        // expects TeamsServer.service() to no longer be the scratch one.
        this.rules.operatorsBypass = bypassBefore;

        // and once the checks are over, what answers is the server's own again
        this.check("hook: the server's own teams are back in place", TeamsServer.service() != this.s);
    }

    /** True when the classes behind the rarer protection hooks load and their entities can be made. */
    private static boolean mixinsApply(final class_3218 level) {
        // The three class literals force their classes to load, and two entities are made. A mixin
        // that fails to apply surfaces as a Throwable, Errors included, so the catch is broad.
        // Class names are never null, so only a failed entity creation can make contains(null)
        // true.
        try {
            final List<Object> touched = new ArrayList<>();
            touched.add(class_1927.class.getName());
            touched.add(class_1382.class.getName());
            touched.add(class_1339.class.getName());
            touched.add(class_1299.field_6091.method_5883(level));
            touched.add(class_1299.field_6051.method_5883(level));
            return !touched.contains(null);
        } catch (final Throwable t) {
            SlateTeams.LOGGER.error("[Slate Teams] selftest: a protection mixin did not apply", t);
            return false;
        }
    }

    // --- what the checks lean on ------------------------------------------------

    private void check(final String what, final boolean holds) {
        // Only failures are logged, each named by its description, so a clean run leaves one
        // summary line.
        if (holds) {
            this.passed++;
        } else {
            this.failed++;
            SlateTeams.LOGGER.error("[Slate Teams] selftest FAILED: {}", what);
        }
    }

    /**
     * Only the result code is compared, not the args. The result is returned so the caller can go
     * on to inspect its args and numbers, as the claim checks do with number(0) and number(1).
     */
    private OpResult expect(final String what, final OpResult r, final String code) {
        if (r.code().equals(code)) {
            this.passed++;
        } else {
            this.failed++;
            SlateTeams.LOGGER.error("[Slate Teams] selftest FAILED: {}: expected {}, got {} {}", what, code, r.code(), r.args());
        }
        return r;
    }

    /**
     * Every actor made here stands at chunk (0,0) in OVERWORLD with a fresh random id. The name is
     * remembered so that invite-by-name and name lookups can find it.
     */
    private Actor actor(final String name) {
        final Actor made = Actor.fake(UUID.randomUUID(), name, OVERWORLD, 0, 0);
        this.s.store.remember(made.id(), name);
        return made;
    }

    /**
     * A whole-line match, not a substring search: "notice request alice" does not match a line
     * that only contains it.
     */
    private boolean traced(final String line) {
        return this.trace.contains(line);
    }

    private static long chunk(final int x, final int z) {
        return class_1923.method_8331(x, z);
    }

    /**
     * Arguments are read as x,z pairs: chunks(1, 0, 2, 0) gives the keys for chunks (1,0) and
     * (2,0). An odd count drops the last value, because the length is halved with integer
     * division.
     */
    private static long[] chunks(final int... xz) {
        final long[] out = new long[xz.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = class_1923.method_8331(xz[i * 2], xz[i * 2 + 1]);
        }
        return out;
    }

    /**
     * The stages run in a fixed order and share five actors. Later stages depend on what earlier
     * ones left: carol owning Emberwatch after the transfer, the tag EW in the chat line,
     * Mossback's chunk (1,0) for expiry, and the server-land rules left open for the round trip.
     * The method returns early when a team it needs was not founded, rather than piling up
     * follow-on failures.
     */
    private void script() {
        final Actor alice = this.actor("alice");
        final Actor bob = this.actor("bob");
        final Actor carol = this.actor("carol");
        final Actor dave = this.actor("dave");
        final Actor erin = this.actor("erin");

        // --- founding --------------------------------------------------------------
        this.expect("a name of two letters", this.s.create(alice, "ab", "", null), "name_invalid");
        // These probes bracket what a name may be: two letters, 25 letters, a '!' and only signs
        // and spaces all fail, while "  Emberwatch " passes once trimmed. The tag probes that
        // follow reject one letter, six letters and a space, while "EMB" and "EW" pass.
        this.expect("a name with a sign in it", this.s.create(alice, "bad!name", "", null), "name_invalid");
        this.expect("a name of 25 letters", this.s.create(alice, "abcdefghijklmnopqrstuvwxy", "", null), "name_invalid");
        this.expect("a name of signs only", this.s.create(alice, "- - -", "", null), "name_invalid");
        this.expect("a tag of one letter", this.s.create(alice, "Emberwatch", "x", null), "tag_invalid");
        this.expect("a tag of six letters", this.s.create(alice, "Emberwatch", "toolng", null), "tag_invalid");
        this.expect("a tag with a space", this.s.create(alice, "Emberwatch", "a b", null), "tag_invalid");

        // The colour is given with a top byte, 0x12. The check below expects only the low 24 bits,
        // 0xD9805E, to be kept.
        this.expect("founding a team", this.s.create(alice, "  Emberwatch ", "EMB", 0x12D9805E), "ok");
        final TeamData ember = this.s.store.ofPlayer(alice.id());
        this.check("the founder is in the team", ember != null);
        if (ember == null) {
            return;
        }
        this.check("the name was trimmed", ember.name.equals("Emberwatch"));
        this.check("the colour is RGB", ember.color == 0xD9805E);
        this.check("the founder is the owner", ember.rankOf(alice.id()) == Rank.OWNER);
        this.check("founding is in the log", !ember.log.isEmpty() && ember.log.get(0).type.equals("created"));
        // Both lines must be traced, and "created" must come before "joined". indexOf returns -1
        // for a missing line, so the first comparison also guards the ordering test.
        this.check("founding fired created, then joined",
                this.trace.indexOf("event created Emberwatch") >= 0
                        && this.trace.indexOf("event created Emberwatch") < this.trace.indexOf("event joined alice"));

        this.expect("founding a second team", this.s.create(alice, "Another", "", null), "already_in_team");
        // The name and tag probes differ from Emberwatch and EMB only in case, so uniqueness is
        // expected to ignore case.
        this.expect("a name that differs only in case", this.s.create(bob, "emberWATCH", "", null), "name_taken");
        this.expect("a tag that differs only in case", this.s.create(bob, "Mossback", "emb", null), "tag_taken");

        this.expect("founding a second team by another", this.s.create(bob, "Mossback", "MOS", null), "ok");
        final TeamData moss = this.s.store.ofPlayer(bob.id());
        if (moss == null) {
            this.check("the second team exists", false);
            return;
        }
        // With no colour given, the team gets one that is nonzero and has its top byte clear.
        this.check("a team without a colour gets one", moss.color != 0 && (moss.color & 0xFF000000) == 0);

        // founding at all is the server's call
        this.rules.playersCreateTeams = false;
        // Founding is refused while playersCreateTeams is false, and the flag is set back at once
        // for the rest of the script.
        this.expect("founding where only operators may", this.s.create(carol, "Carols", "", null), "disabled");
        this.rules.playersCreateTeams = true;

        // A console actor has no player id to found a team with, so it gets player_only.
        this.expect("the console founding a team", this.s.create(Actor.console("Server"), "Consoles", "", null), "player_only");

        // --- rename ----------------------------------------------------------------
        this.expect("renaming by a stranger", this.s.rename(carol, "Whatever"), "not_in_team");
        this.expect("renaming to a taken name", this.s.rename(alice, "mossback"), "name_taken");
        this.expect("renaming", this.s.rename(alice, "Ember Watch"), "ok");
        // Looked up in lower case and with a doubled space, the new name still finds the team, so
        // the name index is expected to ignore case and repeated spaces.
        this.check("the new name finds the team", this.s.store.named("ember  watch") == ember);
        this.check("the old name is free", this.s.store.named("Emberwatch") == null);
        this.expect("renaming back", this.s.rename(alice, "Emberwatch"), "ok");

        // --- tag -------------------------------------------------------------------
        this.expect("taking the tag off", this.s.setTag(alice, ""), "ok");
        // Setting an empty tag removes it and frees it in the tag index, so EMB can be taken
        // again.
        this.check("a tag taken off is free", this.s.store.tagged("EMB") == null);
        this.expect("a new tag", this.s.setTag(alice, "EW"), "ok");
        this.expect("another team's tag", this.s.setTag(alice, "mos"), "tag_taken");

        // --- colour, motto and look ------------------------------------------------
        this.expect("a colour", this.s.setColor(alice, 0xFF336699), "ok"); // alpha is not kept
        this.check("the colour is kept as RGB", ember.color == 0x336699);

        // 300 letters plus a section-sign code go in; the check expects 96 characters with no
        // section sign (char 0xA7) left in them.
        this.expect("a motto", this.s.setMotto(alice, "x".repeat(300) + "\u00A7k"), "ok");
        this.check("the motto is cut to its length", ember.motto.length() == 96 && ember.motto.indexOf(0xA7) < 0);

        this.expect("no privacy at all", this.s.setPrivacy(alice, null), "invalid");
        this.expect("friendly fire", this.s.setFriendlyFire(alice, true), "ok");
        this.check("friendly fire is on", ember.friendlyFire);

        // a banner wrong in every way at once: a base that is not a dye, a pattern
        // that is none, a colour that is none, and more layers than the limit allows.
        // It must be mended, never stored half-right.
        final BannerData banner = new BannerData("no_such_dye");
        banner.layers.add(new BannerData.Layer("not an id", "red"));
        banner.layers.add(new BannerData.Layer("minecraft:skull", "no_such_dye"));
        banner.layers.add(new BannerData.Layer("slate_teams:no_such_pattern", "red"));
        for (int i = 0; i < 3; i++) {
            banner.layers.add(new BannerData.Layer("minecraft:creeper", "RED"));
        }
        // The expected mending: the base falls back to "white", the three bad layers are dropped,
        // and the three creeper layers are kept, with "RED" read as "red".
        this.expect("a banner", this.s.setBanner(alice, banner), "ok");
        this.check("the banner was mended",
                ember.banner.base.equals("white")
                        && ember.banner.layers.size() == 3
                        && ember.banner.layers.stream().allMatch(l -> l.color.equals("red") && l.pattern.equals("minecraft:creeper")));

        this.expect("a land rule that is none", this.s.setLandRule(alice, "nonsense", "true"), "invalid");
        this.expect("a land rule with a value it cannot have", this.s.setLandRule(alice, "build", "sometimes"), "invalid");
        // Both the rule name and the value may be spelled loosely: "mob_griefing" and "on" set
        // mobGriefing. The rule is set back so later protection checks see the default.
        this.expect("a land rule, spelled loosely", this.s.setLandRule(alice, "mob_griefing", "on"), "ok");
        this.check("the land rule took", ember.land.mobGriefing);
        this.expect("the land rule back", this.s.setLandRule(alice, "mobGriefing", "false"), "ok");

        // --- invitations -----------------------------------------------------------
        this.expect("inviting someone nobody knows", this.s.invite(alice, null, "nobody_at_all"), "no_such_player");
        // Inviting by id needs no name. The invitation then shows in invitesOf and notifies carol,
        // as the checks below expect.
        this.expect("inviting by id", this.s.invite(alice, carol.id(), null), "ok");
        this.check("the invited player sees the invitation", this.s.invitesOf(carol.id()).size() == 1
                && this.s.invitesOf(carol.id()).get(0).team.equals(ember.id));
        this.check("the invited player is told", this.traced("notice invited carol"));
        this.expect("inviting twice", this.s.invite(alice, carol.id(), null), "already_invited");
        this.expect("inviting a member", this.s.invite(alice, alice.id(), null), "already_member");

        // Lookup by name ignores case: "CAROL" finds carol. Carol now holds two open invitations,
        // one from each team.
        this.expect("a second team inviting by name", this.s.invite(bob, null, "CAROL"), "ok");
        this.check("two invitations are open", this.s.invitesOf(carol.id()).size() == 2);
        // Accepting one invitation is expected to clear every other one the player held, including
        // Mossback's, both from the player's view and from each team's list.
        this.expect("accepting", this.s.acceptInvite(carol, ember.id), "ok");
        this.check("the new member is a member", ember.rankOf(carol.id()) == Rank.MEMBER);
        this.check("joining answered the other invitation", this.s.invitesOf(carol.id()).isEmpty()
                && moss.invites.isEmpty() && ember.invites.isEmpty());
        this.check("the team hears of the new member", this.traced("notice joined alice"));
        this.expect("accepting what is gone", this.s.acceptInvite(carol, moss.id), "not_invited");

        this.expect("a plain member inviting", this.s.invite(carol, dave.id(), null), "no_permission");
        this.expect("inviting again", this.s.invite(alice, dave.id(), null), "ok");
        // 31 minutes (1,860,000 ms) is past the 30-minute lifetime. The acceptance is expected to
        // see the invitation as gone even before any sweep runs.
        this.time += 31L * 60_000L; // past the 30 in the rules
        this.expect("accepting after it ran out", this.s.acceptInvite(dave, ember.id), "not_invited");

        this.expect("inviting once more", this.s.invite(alice, erin.id(), null), "ok");
        this.time += 31L * 60_000L;
        // sweep removes expired invitations both from the team's own list and from the per-player
        // index of who invited them.
        this.s.sweep();
        this.check("an invitation that ran out is swept away", ember.invites.isEmpty()
                && this.s.store.invitersOf(erin.id()).isEmpty());

        // declined
        this.expect("inviting to decline", this.s.invite(alice, dave.id(), null), "ok");
        // Declining notifies the one who invited, so a second decline finds nothing left and gets
        // not_invited.
        this.expect("declining", this.s.declineInvite(dave, ember.id), "ok");
        this.check("the one who invited hears of the decline", this.traced("notice declined alice"));
        this.expect("declining twice", this.s.declineInvite(dave, ember.id), "not_invited");

        // taken back
        this.expect("inviting to take it back", this.s.invite(alice, dave.id(), null), "ok");
        // A cancelled invitation can no longer be accepted.
        this.expect("taking an invitation back", this.s.cancelInvite(alice, dave.id()), "ok");
        this.expect("accepting what was taken back", this.s.acceptInvite(dave, ember.id), "not_invited");

        // --- joining ---------------------------------------------------------------
        this.expect("joining an invite-only team", this.s.join(dave, ember.id), "not_invited");
        // join tells the two refusals apart: an invite-only team gives not_invited, and an unknown
        // id gives no_such_team.
        this.expect("joining a team that is none", this.s.join(dave, UUID.randomUUID()), "no_such_team");

        this.expect("opening the team", this.s.setPrivacy(alice, Privacy.OPEN), "ok");
        // The same join call either joins or files a request, depending on the team's privacy.
        // args[0] says which, "joined" here and "requested" further down.
        OpResult r = this.expect("joining an open team", this.s.join(dave, ember.id), "ok");
        this.check("joining says joined", !r.args().isEmpty() && r.args().get(0).equals("joined"));

        // Emberwatch now has alice, carol and dave, the limit of 3. Both joining and inviting are
        // refused as team_full.
        this.expect("joining a full team", this.s.join(erin, ember.id), "team_full");
        this.expect("inviting into a full team", this.s.invite(alice, erin.id(), null), "team_full");

        // --- kicking ---------------------------------------------------------------
        this.expect("a plain member kicking", this.s.kick(carol, dave.id()), "no_permission");
        // After a kick the player has no team, and the notice goes to the kicked player by name.
        this.expect("kicking", this.s.kick(alice, dave.id()), "ok");
        this.check("the kicked player is out and told",
                this.s.store.ofPlayer(dave.id()) == null && this.traced("notice kicked dave"));
        this.expect("kicking a stranger", this.s.kick(alice, dave.id()), "not_a_member");
        this.expect("kicking oneself", this.s.kick(alice, alice.id()), "not_yourself");

        // --- join requests ---------------------------------------------------------
        this.expect("taking requests", this.s.setPrivacy(alice, Privacy.REQUEST), "ok");

        // With REQUEST privacy, join files a request instead of joining. It is kept both in the
        // team's requests and in the store's askedBy index, and the player stays teamless.
        r = this.expect("asking to join", this.s.join(dave, ember.id), "ok");
        this.check("asking says requested", !r.args().isEmpty() && r.args().get(0).equals("requested"));
        this.check("the request is open", ember.requests.size() == 1
                && this.s.store.askedBy(dave.id()).contains(ember.id)
                && this.s.store.ofPlayer(dave.id()) == null);
        // Carol is only a plain member here, so only alice is told of the request.
        this.check("those who may answer are told", this.traced("notice request alice") && !this.traced("notice request carol"));
        this.expect("asking twice", this.s.join(dave, ember.id), "already_requested");

        this.expect("a plain member answering a request", this.s.acceptRequest(carol, dave.id()), "no_permission");
        // Denying removes the request from both places it was kept, so denying it again finds
        // nothing.
        this.expect("denying a request", this.s.denyRequest(alice, dave.id()), "ok");
        this.check("a denied request is gone", ember.requests.isEmpty() && this.s.store.askedBy(dave.id()).isEmpty());
        this.expect("denying it twice", this.s.denyRequest(alice, dave.id()), "no_request");

        this.expect("asking again", this.s.join(dave, ember.id), "ok");
        // The asker can withdraw their own request; a second withdrawal finds nothing.
        this.expect("withdrawing the request", this.s.cancelRequest(dave, ember.id), "ok");
        this.expect("withdrawing it twice", this.s.cancelRequest(dave, ember.id), "no_request");

        this.expect("asking a third time", this.s.join(dave, ember.id), "ok");
        // Accepting makes dave a plain member and empties the request list.
        this.expect("accepting a request", this.s.acceptRequest(alice, dave.id()), "ok");
        this.check("the accepted player is a member", ember.rankOf(dave.id()) == Rank.MEMBER && ember.requests.isEmpty());

        this.expect("a member asking elsewhere", this.s.join(dave, moss.id), "already_in_team");

        // --- ranks -----------------------------------------------------------------
        this.expect("promoting a member", this.s.promote(alice, carol.id()), "ok");
        // Ranks go up one step at a time: member, moderator, admin. An admin cannot be promoted
        // further; the owner is changed only by transfer. An admin may raise a member to moderator
        // but not make another admin, and nobody may demote themselves.
        this.check("a promoted member is a moderator", ember.rankOf(carol.id()) == Rank.MODERATOR);
        this.expect("promoting a moderator", this.s.promote(alice, carol.id()), "ok");
        this.expect("promoting an admin", this.s.promote(alice, carol.id()), "cannot_promote");
        this.expect("an admin promoting a member", this.s.promote(carol, dave.id()), "ok");
        this.expect("an admin making another admin", this.s.promote(carol, dave.id()), "rank_too_low");
        this.expect("a moderator promoting", this.s.promote(dave, carol.id()), "no_permission");
        this.expect("a moderator kicking an admin", this.s.kick(dave, carol.id()), "rank_too_low");
        this.expect("an admin demoting the owner", this.s.demote(carol, alice.id()), "rank_too_low");
        this.expect("demoting oneself", this.s.demote(carol, carol.id()), "not_yourself");
        this.expect("demoting a moderator", this.s.demote(carol, dave.id()), "ok");
        this.expect("demoting a member", this.s.demote(carol, dave.id()), "cannot_demote");

        // --- owner and leaving -----------------------------------------------------
        this.expect("the owner leaving", this.s.leave(alice), "owner_must_transfer");
        // Only the owner may hand the team over, and only to a member.
        this.expect("an admin handing the team over", this.s.transfer(carol, dave.id()), "no_permission");
        this.expect("handing the team to a stranger", this.s.transfer(alice, erin.id()), "not_a_member");
        this.expect("handing the team over", this.s.transfer(alice, carol.id()), "ok");
        // After the transfer, carol is owner, alice is kept as admin, and exactly one member holds
        // OWNER.
        this.check("there is one owner, and it is the new one",
                ember.rankOf(carol.id()) == Rank.OWNER
                        && ember.rankOf(alice.id()) == Rank.ADMIN
                        && ember.members.stream().filter(m0 -> m0.rank == Rank.OWNER).count() == 1);

        // Having handed the team over, alice may leave. A left event and a notice to the new owner
        // are expected.
        this.expect("the old owner leaving", this.s.leave(alice), "ok");
        this.check("the one who left is out, and it was announced",
                this.s.store.ofPlayer(alice.id()) == null && this.traced("event left alice") && this.traced("notice left carol"));
        this.expect("leaving without a team", this.s.leave(alice), "not_in_team");

        // --- allies ----------------------------------------------------------------
        this.expect("an ally declared by a plain member", this.s.ally(dave, moss.id), "no_permission");
        // Declaring an ally needs permission, another team, and a team that exists.
        this.expect("declaring oneself an ally", this.s.ally(carol, ember.id), "not_yourself");
        this.expect("declaring a team that is none", this.s.ally(carol, UUID.randomUUID()), "no_such_team");

        this.expect("declaring an ally", this.s.ally(carol, moss.id), "ok");
        // Bob, Mossback's owner, is told of Emberwatch's declaration.
        this.check("the declared team is told", this.traced("notice ally bob"));
        this.expect("declaring it twice", this.s.ally(carol, moss.id), "already_ally");

        // one-sided allies, by the same relation the protection asks
        final Protection p = this.s.protection;
        // Alliance is one-sided until answered: bob is an ally on Emberwatch's land, while carol
        // is still an outsider on Mossback's.
        this.check("our ally is an ally on our land", p.relation(ember, bob.id()) == Access.Relation.ALLY);
        this.check("we are no ally on theirs until they say so", p.relation(moss, carol.id()) == Access.Relation.OUTSIDER);
        this.check("a member is a member", p.relation(ember, dave.id()) == Access.Relation.MEMBER);

        // a third team, to go past the ally limit
        this.expect("founding a third team", this.s.create(erin, "Tidewater", "", null), "ok");
        final TeamData tide = this.s.store.ofPlayer(erin.id());
        if (tide == null) {
            this.check("the third team exists", false);
            return;
        }
        // With maxAllies at 1, a second declaration is refused as ally_limit.
        this.expect("one ally too many", this.s.ally(carol, tide.id), "ally_limit");
        // Bob's answer makes the alliance mutual, and it is announced with its own notice kind.
        this.expect("the other side answering in kind", this.s.ally(bob, ember.id), "ok");
        this.check("an alliance both ways is announced as such", this.traced("notice ally_mutual carol"));

        // --- claiming --------------------------------------------------------------
        this.check("the limit follows the members", this.s.claimLimit(ember) == 4 && this.s.claimLimit(null) == 3);

        // Claiming stops entirely while claims is false, and is turned back on at once.
        this.rules.claims = false;
        this.expect("claiming where land cannot be claimed", this.s.claim(carol, null, chunks(0, 0)), "claims_disabled");
        this.rules.claims = true;

        // An unknown dimension is refused. A non-empty claimDimensions limits claims to its
        // entries, so the overworld is refused while only the nether is listed; clearing the list
        // lets any dimension be claimed again.
        this.expect("claiming in a dimension that is none", this.s.claim(carol, "minecraft:nowhere_at_all", chunks(0, 0)), "wrong_dimension");
        this.rules.claimDimensions.add("minecraft:the_nether");
        this.expect("claiming in a dimension the server left out", this.s.claim(carol, null, chunks(0, 0)), "wrong_dimension");
        this.rules.claimDimensions.clear();

        this.expect("a plain member claiming", this.s.claim(dave, null, chunks(0, 0)), "no_permission");

        // without a team, and with land of one's own switched off
        this.rules.soloLand = false;
        // With soloLand off, a teamless player's claim is refused, and the checks expect it to
        // leave neither a record nor an owned chunk.
        this.expect("a stranger claiming where only teams may claim", this.s.claim(alice, null, chunks(0, 0)), "not_in_team");
        this.check("a stranger's refused claim leaves nothing behind",
            this.s.store.ofPlayer(alice.id()) == null && this.s.ownerOf(class_1937.field_25179, 0, 0) == null);
        this.rules.soloLand = true;

        // number(0) counts the chunks taken and number(1) the ones that were not.
        r = this.expect("claiming a chunk", this.s.claim(carol, null, chunks(0, 0)), "ok");
        this.check("one taken, none left", r.number(0) == 1 && r.number(1) == 0);
        this.check("the chunk is the team's", this.s.ownerOf(class_1937.field_25179, 0, 0) == ember
                && this.s.claims.count(ember.id) == 1);

        // A chunk that is held gives already_claimed, to its holder and to others alike, and
        // args[0] names the holder.
        this.expect("claiming it again", this.s.claim(carol, null, chunks(0, 0)), "already_claimed");
        r = this.expect("another team claiming it", this.s.claim(bob, null, chunks(0, 0)), "already_claimed");
        this.check("the answer names the holder", !r.args().isEmpty() && r.args().get(0).equals("Emberwatch"));

        // Reach is 4, so chunk (9,0) from (0,0) is too far, and any other dimension counts as too
        // far from where the actor stands. An operator (asAdmin) may claim beyond reach.
        this.expect("claiming out of reach", this.s.claim(carol, null, chunks(9, 0)), "too_far");
        this.expect("claiming in another dimension from here", this.s.claim(carol, "minecraft:the_nether", chunks(0, 0)), "too_far");
        this.expect("an operator claiming out of reach", this.s.claim(carol.asAdmin(), null, chunks(9, 0)), "ok");
        this.expect("giving that one up", this.s.unclaim(carol, null, chunks(9, 0)), "ok");

        // The limit is 4 and Emberwatch already holds (0,0). Of the five chunks given, (0,0) is
        // not taken again, (1,0), (2,0) and (3,0) fill the team up to 4, and (4,0) is left. So 3
        // are taken and 2 are not.
        r = this.expect("claiming more than the limit", this.s.claim(carol, null, chunks(1, 0, 2, 0, 0, 0, 3, 0, 4, 0)), "ok");
        this.check("it took what it could and said so", r.number(0) == 3 && r.number(1) == 2 && this.s.claims.count(ember.id) == 4);
        // At the limit, args[0] carries the limit itself, "4".
        r = this.expect("claiming at the limit", this.s.claim(carol, null, chunks(0, 1)), "claim_limit");
        this.check("the answer names the limit", !r.args().isEmpty() && r.args().get(0).equals("4"));

        // giving up land we never had is refused, not ignored
        this.expect("giving up land that is not ours", this.s.unclaim(carol, null, chunks(7, 7)), "not_claimed");
        // (3,0) is held and (7,7) is not, so one chunk is given up and one is reported as not
        // given up, leaving 3.
        r = this.expect("giving up land", this.s.unclaim(carol, null, chunks(3, 0, 7, 7)), "ok");
        this.check("one given up, one left", r.number(0) == 1 && r.number(1) == 1 && this.s.claims.count(ember.id) == 3
                && this.s.ownerOf(class_1937.field_25179, 3, 0) == null);
        // After this, Emberwatch holds only (0,0).
        this.expect("giving two more up", this.s.unclaim(carol, null, chunks(1, 0, 2, 0)), "ok");

        // land must touch what is held or what is claimed with it
        this.rules.claimsMustTouch = true;
        // With claimsMustTouch, (0,3) on its own does not touch (0,0). The strip (0,3), (0,2),
        // (0,1) is taken whole even though it is listed from the far end, which leaves four
        // chunks: (0,0) to (0,3).
        this.expect("land that does not touch ours", this.s.claim(carol, null, chunks(0, 3)), "must_touch");

        r = this.expect("a strip handed in from the far end", this.s.claim(carol, null, chunks(0, 3, 0, 2, 0, 1)), "ok");
        this.check("the whole strip was taken", r.number(0) == 3 && this.s.claims.count(ember.id) == 4);

        this.rules.claimsMustTouch = false;

        // Mossback's single chunk at (1,0) sits beside Emberwatch's (0,0). The flow checks use it,
        // and so does expiry() later.
        this.expect("another team beside it", this.s.claim(bob, null, chunks(1, 0)), "ok");

        // and what the clients are told
        final List<ClaimsUpdate> whole = this.s.claims.whole();
        // The full picture is one reset update for the overworld: Emberwatch's 4 chunks plus
        // Mossback's 1 makes 5 chunks, held by 2 teams.
        this.check("a joining client is sent every claim", whole.size() == 1
                && whole.get(0).reset()
                && whole.get(0).dimension().equals(OVERWORLD)
                && whole.get(0).chunks().length == 5
                && whole.get(0).teams().size() == 2);
        final List<ClaimsUpdate> changes = this.s.claims.drain();
        // drain returns what has changed since the last drain, here as one non-reset update, and
        // leaves nothing for a second call.
        this.check("what changed is told once", changes.size() == 1 && !changes.get(0).reset() && this.s.claims.drain().isEmpty());

        // --- keeping land loaded ---------------------------------------------------
        this.check("the loaded limit follows the level", this.s.forceLimit(ember) == 1);

        // Only claimed land can be kept loaded. At level one the limit is 1, and args[0] on the
        // refusal carries it.
        this.expect("keeping land loaded that is not ours", this.s.forceLoad(carol, null, chunks(1, 0), true), "not_claimed");
        this.expect("keeping a chunk loaded", this.s.forceLoad(carol, null, chunks(0, 0), true), "ok");
        r = this.expect("one chunk too many", this.s.forceLoad(carol, null, chunks(0, 1), true), "force_load_limit");
        this.check("the answer names the loaded limit", !r.args().isEmpty() && r.args().get(0).equals("1"));
        this.check("one chunk is kept loaded", this.s.claims.forced(ember.id) == 1);

        // experience raises the level and keeps the rest
        this.s.addXp(ember, TeamData.xpForLevel(1) + 5L);
        // One level's worth of xp plus 5 is expected to raise the team to level 2 with 5 xp left
        // over, and to notify the owner.
        this.check("experience raised the level and kept the rest", ember.level == 2 && ember.xp == 5L
                && this.traced("notice level carol"));

        // Level two adds one to each limit, 5 claims and 2 loaded chunks, so (0,1) can now be
        // loaded as well. (0,0) is then released.
        this.check("a level is more land and more loaded chunks", this.s.claimLimit(ember) == 5 && this.s.forceLimit(ember) == 2);
        this.expect("a second loaded chunk at level two", this.s.forceLoad(carol, null, chunks(0, 1), true), "ok");
        this.expect("letting one go", this.s.forceLoad(carol, null, chunks(0, 0), false), "ok");

        // (0,1) was the chunk still kept loaded, so giving it up also releases the load, leaving
        // 0.
        this.check("giving land up lets its chunk go", this.s.unclaim(carol, null, chunks(0, 1)).ok() && this.s.claims.forced(ember.id) == 0);

        // --- what the land answers -------------------------------------------------
        this.check("a member may build", p.refuses(dave.id(), class_1937.field_25179, 0, 0, Protection.Kind.BUILD) == null);
        // Emberwatch now holds (0,0), (0,2) and (0,3), all at their starting rules. refuses
        // returns the team that refuses, or null. An ally may only interact; a stranger may do
        // nothing. Chunks no one holds, and the same coordinates in class_1937.field_25180, refuse
        // nothing.
        this.check("a stranger may not build", p.refuses(erin.id(), class_1937.field_25179, 0, 0, Protection.Kind.BUILD) == ember);
        this.check("a stranger may not use a door", p.refuses(erin.id(), class_1937.field_25179, 0, 0, Protection.Kind.INTERACT) == ember);
        this.check("an ally may use a door", p.refuses(bob.id(), class_1937.field_25179, 0, 0, Protection.Kind.INTERACT) == null);
        this.check("an ally may not build", p.refuses(bob.id(), class_1937.field_25179, 0, 0, Protection.Kind.BUILD) == ember);
        this.check("an ally may not open a chest", p.refuses(bob.id(), class_1937.field_25179, 0, 0, Protection.Kind.CONTAINERS) == ember);
        this.check("an ally may not hurt the animals", p.refuses(bob.id(), class_1937.field_25179, 0, 0, Protection.Kind.ENTITIES) == ember);
        this.check("land nobody holds refuses nothing",
                p.refuses(erin.id(), class_1937.field_25179, 40, 40, Protection.Kind.BUILD) == null);
        this.check("the same chunk elsewhere is nobody's",
                p.refuses(erin.id(), class_1937.field_25180, 0, 0, Protection.Kind.BUILD) == null);

        // Rule values ignore case, "EVERYONE" included. Each rule moves one kind independently:
        // opening containers lets a stranger open chests, while build stays as it was until allies
        // are let in.
        this.expect("letting everyone open chests", this.s.setLandRule(carol, "containers", "EVERYONE"), "ok");
        this.check("a stranger may open a chest then",
                p.refuses(erin.id(), class_1937.field_25179, 0, 0, Protection.Kind.CONTAINERS) == null);
        this.expect("letting allies build", this.s.setLandRule(carol, "build", "allies"), "ok");
        this.check("an ally may build then, a stranger still not",
                p.refuses(bob.id(), class_1937.field_25179, 0, 0, Protection.Kind.BUILD) == null
                        && p.refuses(erin.id(), class_1937.field_25179, 0, 0, Protection.Kind.BUILD) == ember);

        // flows between claims: always within a team's land, into it only from those who may build there
        final ClaimMap.Claim ours = this.s.claims.at(class_1937.field_25179, 0, 0);
        // mayReachInto takes the source claim first and the target second. Emberwatch lets allies
        // build and counts Mossback as an ally, so Mossback's land may reach in. Mossback lets
        // only members build, so Emberwatch's land may not reach into it. A null source, meaning
        // land nobody holds, never reaches in.
        final ClaimMap.Claim theirs = this.s.claims.at(class_1937.field_25179, 1, 0);
        this.check("water may flow within a team's land, and in from an ally who may build",
            ours != null && theirs != null && p.mayReachInto(ours, ours) && p.mayReachInto(theirs, ours));
        this.check("nothing reaches in from land nobody holds, nor into land whose team lets only members build",
            ours != null && theirs != null && !p.mayReachInto(null, ours) && !p.mayReachInto(ours, theirs));

        // pins() gives the values in force. At the defaults, explosions, mob griefing and fire
        // spread are off, and pvp is on.
        this.check("explosions, mobs and fire are kept out unless the team says otherwise",
            !this.s.pins().explosions(ember) && !this.s.pins().mobGriefing(ember) && !this.s.pins().fireSpread(ember) && this.s.pins().pvp(ember));

        // rules pinned by the server override the team's without changing them
        this.rules.pinnedLandRules.add("build=MEMBERS");
        // Pinned rules are written as name=value, with spaces around '=' allowed. They take effect
        // only after repin(). A pin overrides what the protection answers without changing the
        // team's stored rule, and setLandRule on a pinned rule is refused as pinned.
        this.rules.pinnedLandRules.add("pvp = false");
        this.s.repin();
        this.check("a pinned rule overrides the team's",
            p.refuses(bob.id(), class_1937.field_25179, 0, 0, Protection.Kind.BUILD) == ember
                && !this.s.pins().pvp(ember)
                && this.s.pins().names().size() == 2);
        this.check("the team's own choice is kept under the pin", ember.land.build == Access.ALLIES && ember.land.pvp);
        this.expect("changing a pinned rule", this.s.setLandRule(carol, "build", "everyone"), "pinned");

        // Clearing the list and calling repin() again lets the team's own ALLIES rule answer once
        // more.
        this.rules.pinnedLandRules.clear();
        this.s.repin();
        this.check("the team's rule holds again once the pin is gone",
            p.refuses(bob.id(), class_1937.field_25179, 0, 0, Protection.Kind.BUILD) == null);

        // Without Emberwatch's declaration, bob counts as a stranger again, whatever Mossback
        // declared. A second unally gets not_ally.
        this.expect("ending the alliance", this.s.unally(carol, moss.id), "ok");
        this.check("without the declaration the other is a stranger again",
                p.refuses(bob.id(), class_1937.field_25179, 0, 0, Protection.Kind.BUILD) == ember);
        this.expect("ending it twice", this.s.unally(carol, moss.id), "not_ally");

        // --- waypoints -------------------------------------------------------------
        r = this.expect("a waypoint", this.s.addWaypoint(dave, " Mine ", 10, 64, -20, null, 0xFF112233, "Mine"), "ok");
        // args[1] carries the new waypoint's id. It falls back to "" so the lookups below fail
        // cleanly when the result is short. The name " Mine " is trimmed, the colour loses its top
        // byte, a null dimension becomes the actor's own, and the icon "Mine" is kept as "mine".
        final String wp = r.args().size() > 1 ? r.args().get(1) : "";
        this.check("the waypoint is kept as given",
                ember.waypoint(wp) != null && ember.waypoint(wp).name.equals("Mine")
                        && ember.waypoint(wp).color == 0x112233
                        && ember.waypoint(wp).dimension.equals(OVERWORLD)
                        && ember.waypoint(wp).icon.equals("mine"));
        this.expect("a waypoint without a name", this.s.addWaypoint(dave, "  ", 0, 0, 0, null, null, null), "invalid");

        r = this.expect("a second waypoint", this.s.addWaypoint(carol, "Gate", 0, 70, 0, "minecraft:the_nether", null, null), "ok");
        final String gate = r.args().size() > 1 ? r.args().get(1) : "";
        // With maxWaypoints at 2, a third is refused.
        this.expect("one waypoint too many", this.s.addWaypoint(carol, "Third", 0, 0, 0, null, null, null), "waypoint_limit");

        // Only y and name are given; editWaypoint is expected to change just those fields. A
        // member may edit their own waypoint but not one made by someone else.
        final class_2487 move = new class_2487();
        move.method_10569("y", 80);
        move.method_10582("name", "The Gate");
        this.expect("a member changing another's waypoint", this.s.editWaypoint(dave, gate, move), "no_permission");
        this.expect("a member changing their own", this.s.editWaypoint(dave, wp, move), "ok");
        this.check("the change took", ember.waypoint(wp) != null && ember.waypoint(wp).y == 80
                && ember.waypoint(wp).name.equals("The Gate"));

        this.expect("a waypoint that is none", this.s.removeWaypoint(carol, "nope"), "no_such_waypoint");
        // The owner may remove a member's waypoint. An unknown id gives no_such_waypoint.
        this.expect("the owner removing a member's waypoint", this.s.removeWaypoint(carol, wp), "ok");

        // --- the home --------------------------------------------------------------
        this.expect("a home set by nobody in the world", this.s.setHome(carol), "player_only");
        // Fake actors have no player entity, so setHome fails with player_only for carol. For
        // dave, permission is checked first and he gets no_permission instead. With no home set,
        // clearing it or going there gives no_home.
        this.expect("clearing a home there is none of", this.s.clearHome(carol), "no_home");
        this.expect("going to a home there is none of", this.s.goHome(carol), "no_home");
        this.expect("a plain member setting the home", this.s.setHome(dave), "no_permission");

        // --- chat ------------------------------------------------------------------
        this.expect("an empty line of chat", this.s.chat(carol, "  \u00A7r "), "message_empty");

        // Formatting codes are removed: "hello §cthere" is expected in the trace as "hello there",
        // prefixed with the current tag EW. A line made only of spaces and a code counts as empty.
        this.expect("a line of chat", this.s.chat(carol, "hello \u00A7cthere"), "ok");
        this.check("chat reads [TAG] name: message, without the codes",
                this.traced("chat [EW] carol: hello there"));
        final class_2561 line = TeamService.chatLine(ember, "carol", "hi");
        // chatLine is called directly. Its first sibling's style is expected to carry the
        // "slate_teams:chat" value read through method_10955.
        this.check("the first part of a chat line carries the mark",
                !line.method_10855().isEmpty()
                        && "slate_teams:chat".equals(line.method_10855().get(0).method_10866().method_10955()));
        // The clock has not moved since the last line, so an immediate second line is refused as
        // too_fast.
        this.expect("a second line at once", this.s.chat(carol, "again"), "too_fast");
        this.expect("chat without a team", this.s.chat(alice, "anyone?"), "not_in_team");

        // --- a ping ----------------------------------------------------------------
        this.expect("a ping", this.s.ping(carol, 1.5, 64.0, -3.5, 99, -5), "ok");
        // Kind 99 is out of range, and the trace expects it to come out as "help".
        this.check("a ping's kind is kept in range", this.traced("ping help"));
        // Pings are refused while the pings switch is off, and the switch is turned back on at
        // once.
        this.rules.pings = false;
        this.expect("a ping where there are none", this.s.ping(dave, 0.0, 0.0, 0.0, 0, -1), "disabled");
        this.rules.pings = true;

        // --- the stash -------------------------------------------------------------
        this.expect("the stash for nobody in the world", this.s.openStash(carol), "player_only");

        // --- counters and the log --------------------------------------------------
        this.s.count(ember, "quests", 2L);
        this.s.count(ember, "quests", 3L);
        // Counters add up: 2 + 3 = 5.
        this.check("a counter adds up", ember.counter("quests") == 5L);
        // Eighty entries go into the log, which is expected to keep 60, the newest last, ending
        // with "Quest 79".
        for (int i = 0; i < 80; i++) {
            this.s.log(ember, "quest", carol.id(), "carol", "Quest " + i);
        }
        this.check("the log keeps the newest and no more than it may",
                ember.log.size() == 60
                        && ember.log.get(ember.log.size() - 1).subject.equals("Quest 79"));

        // --- actions, as a client sends them -----------------------------------------
        final class_2487 args = new class_2487();
        // The arguments are given as an NBT compound, the way a client sends them. run() picks the
        // action by its name and reads name, tag and colour from it. Alice has no team at this
        // point, so create succeeds, and the tag lookup in lower case finds it.
        args.method_10582("name", "Payload Team");
        args.method_10582("tag", "PAY");
        args.method_10569("color", 0x445566);
        this.expect("an action as a client sends it", this.s.run(alice, "create", args), "ok");
        this.check("the action did what its arguments said",
                this.s.store.ofPlayer(alice.id()) != null && this.s.store.ofPlayer(alice.id()).color == 0x445566
                        && this.s.store.tagged("pay") == this.s.store.ofPlayer(alice.id()));

        // An unknown action name gives unknown. A kick with no subject names no member, so it
        // gives not_a_member.
        this.expect("an action nobody knows", this.s.run(alice, "frobnicate", new class_2487()), "unknown");
        // kick with no subject names no member
        this.expect("an action without its arguments", this.s.run(alice, "kick", new class_2487()), "not_a_member");

        // a claim is an array of longs on the wire
        final class_2487 claim = new class_2487();
        // Chunks travel as a long array under "chunks". Alice stands at (0,0), so (-2,-2) is
        // within reach.
        claim.method_10564("chunks", chunks(-2, -2));
        this.expect("claiming as a client sends it", this.s.run(alice, "claim", claim), "ok");
        // join with no team id resolves to no_such_team.
        this.expect("an action that names no team", this.s.run(erin, "join", new class_2487()), "no_such_team");

        // all of a team's land at once
        r = this.expect("giving up all of a team's land", this.s.unclaimAll(alice), "ok");
        // Payload Team held only (-2,-2), so one chunk is given up. A second unclaimAll finds
        // nothing and gives not_claimed. The server-land and round-trip stages follow; the round
        // trip runs after serverLand because it expects the rules serverLand leaves open.
        this.check("all of it is given up", r.number(0) == 1 && this.s.claims.count(this.s.store.ofPlayer(alice.id()).id) == 0
                && this.s.ownerOf(class_1937.field_25179, -2, -2) == null);
        this.expect("giving up land there is none of", this.s.unclaimAll(alice), "not_claimed");

        // --- the server's own land -----------------------------------------------------
        this.serverLand(carol, dave, erin, ember);

        // --- a file, written and read back ---------------------------------------------
        this.roundTrip(ember);

        // --- ending a team ----------------------------------------------------------
        this.expect("a member ending the team", this.s.disband(dave), "no_permission");

        // The trace size is taken before the disband so the ordering check can look only at lines
        // written by it. subList is a view of those later lines.
        final int before = this.trace.size();
        this.expect("ending the team", this.s.disband(carol), "ok");
        // Disbanding removes the team from the store, frees every member and gives up all of its
        // land.
        this.check("the team is gone, its members free, its land given up",
                this.s.store.get(ember.id) == null
                        && this.s.store.ofPlayer(carol.id()) == null
                        && this.s.store.ofPlayer(dave.id()) == null
                        && this.s.claims.count(ember.id) == 0
                        && this.s.ownerOf(class_1937.field_25179, 0, 0) == null);
        // Mossback had declared Emberwatch an ally, and that declaration is expected to be gone
        // too.
        this.check("those who had declared it an ally no longer name it", !moss.isAlly(ember.id));

        // the members are let go before the team itself is ended
        final List<String> after = this.trace.subList(before, this.trace.size());
        // Both left events must be present, and the disbanded event must come after the later of
        // them.
        this.check("every member was let go before the team was ended",
                after.indexOf("event left carol") >= 0
                        && after.indexOf("event left dave") >= 0
                        && after.indexOf("event disbanded Emberwatch")
                                > Math.max(after.indexOf("event left carol"), after.indexOf("event left dave")));

        // The name and tag EW are free for a new team at once.
        this.check("its name and tag are free again", this.s.create(carol, "Emberwatch", "EW", null).ok());

        // expiry() needs Mossback's chunk (1,0) from the claims stage. soloLand() runs after it
        // and uses bob only as a team owner.
        this.expiry(bob, moss);
        this.soloLand(bob);
    }

    /**
     * Same as actor() but placed at the given chunk, so reach is measured from there.
     */
    private Actor actorAt(final String name, final int chunkX, final int chunkZ) {
        final Actor made = Actor.fake(UUID.randomUUID(), name, OVERWORLD, chunkX, chunkZ);
        this.s.store.remember(made.id(), name);
        return made;
    }

    /**
     * Land of one's own: claimed by a player who is in no team, held by them alone,
     * and shown to nobody as a team.
     */
    private void soloLand(final Actor bob) {
        // out in the wilds, far from the other claims
        final Actor ivy = this.actorAt("ivy", 40, 40);
        // The four extra players all stand at chunk (40,40), away from every earlier claim.
        // Backend gives the view other mods get of the same scratch service.
        final Actor jay = this.actorAt("jay", 40, 40);
        final Actor kim = this.actorAt("kim", 40, 40);
        final Actor lou = this.actorAt("lou", 40, 40);
        final Protection p = this.s.protection;
        final Backend api = new Backend(this.s);

        // The console has no player, so it cannot hold land of its own.
        this.expect("the console claiming land of its own", this.s.claim(Actor.console("Server"), null, chunks(40, 40)), "not_in_team");

        // (50,50) is beyond reach 4 from (40,40). The refusal is expected to create no land
        // record.
        this.expect("a stranger's first claim out of reach", this.s.claim(ivy, null, chunks(50, 50)), "too_far");
        this.check("a refused first claim leaves no land of one's own behind", this.s.store.ofPlayer(ivy.id()) == null);

        // Giving up land one never had is refused, not ignored.
        this.expect("giving up land one never had", this.s.unclaim(ivy, null, chunks(40, 40)), "not_claimed");

        // A teamless player's first claim creates a record of its own. It is flagged solo, named
        // after the player, has no tag, has a nonzero colour, and has that player as its only
        // owner.
        OpResult r = this.expect("a stranger claiming land of their own", this.s.claim(ivy, null, chunks(40, 40)), "ok");
        final TeamData own = this.s.store.ofPlayer(ivy.id());
        this.check("their own land is made for it: flagged, named after them, theirs alone",
                own != null
                        && own.solo
                        && own.name.equals("ivy")
                        && own.members.size() == 1
                        && own.rankOf(ivy.id()) == Rank.OWNER
                        && (own.color & 0xFFFFFF) != 0
                        && own.tag.isEmpty()
                        && this.s.ownerOf(class_1937.field_25179, 40, 40) == own
                        && r.number(0) == 1);
        if (own == null) {
            return;
        }

        // The record is kept out of team lookups: named(), teamOf() and team() do not find it.
        // holderOf() and personalOf() do.
        this.check("it is no team: not found by name, not the player's team",
                this.s.store.named("ivy") == null && this.s.teamOf(ivy.id()) == null
                        && this.s.holderOf(ivy.id()) == own && this.s.personalOf(ivy.id()) == own
                        && this.s.team(own.id) == null);
        // Clients are sent a summary flagged solo with the owner's name, but teams() leaves it
        // out. At this point ivy's is the only solo record in the store, hence size() - 1.
        final TeamSummary told = this.s.sync.summaries().stream().filter(x -> x.id.equals(own.id)).findFirst().orElse(null);
        this.check("the clients are told of it as one player's land, which no list shows",
                told != null && told.solo && told.ownerName.equals("ivy") && told.claims == 1
                        && !this.s.teams().contains(own)
                        && this.s.teams().size() == this.s.store.size() - 1);

        // A solo record gets the same limits as a team of one: 3 claims, the same as
        // claimLimit(null), and 1 loaded chunk.
        this.check("its limits are a team of one's",
                this.s.claimLimit(own) == 3 && this.s.claimLimit(own) == this.s.claimLimit(null) && this.s.forceLimit(own) == 1);

        // (40,40) is held and the limit is 3, so (41,40) and (42,40) are taken and (43,40) is left
        // over.
        r = this.expect("claiming more than one's own land may hold", this.s.claim(ivy, null, chunks(41, 40, 42, 40, 43, 40)), "ok");
        this.check("it took what fits and said so", r.number(0) == 2 && r.number(1) == 1 && this.s.claims.count(own.id) == 3);
        r = this.expect("claiming past the limit", this.s.claim(ivy, null, chunks(40, 41)), "claim_limit");
        this.check("the answer names the limit", !r.args().isEmpty() && r.args().get(0).equals("3"));

        // The single loaded chunk allowed uses up the limit, so a second is refused.
        this.expect("keeping a chunk of one's own loaded", this.s.forceLoad(ivy, null, chunks(42, 40), true), "ok");
        this.expect("a second one past the limit", this.s.forceLoad(ivy, null, chunks(41, 40), true), "force_load_limit");

        this.expect("a rule of one's own land", this.s.setLandRule(ivy, "interact", "everyone"), "ok");
        // Interact opened to everyone lets jay use things, but build still refuses him, while ivy
        // may do everything on her own land.
        this.check("its rules hold on it, and its player may do all of it",
                p.refuses(jay.id(), class_1937.field_25179, 40, 40, Protection.Kind.INTERACT) == null
                        && p.refuses(jay.id(), class_1937.field_25179, 40, 40, Protection.Kind.BUILD) == own
                        && p.refuses(ivy.id(), class_1937.field_25179, 40, 40, Protection.Kind.BUILD) == null);

        // nothing a team does with its other players exists here
        this.expect("inviting someone onto one's own land", this.s.invite(ivy, jay.id(), null), "not_in_team");
        // Invitations, chat, waypoints, renaming and homes all need a real team, so each gives
        // not_in_team.
        this.expect("chat with one's own land", this.s.chat(ivy, "anyone?"), "not_in_team");
        this.expect("a waypoint of one's own land", this.s.addWaypoint(ivy, "Here", 640, 64, 640, null, null, null), "not_in_team");
        this.expect("renaming one's own land", this.s.rename(ivy, "Ivyland"), "not_in_team");
        this.expect("a home for one's own land", this.s.setHome(ivy), "not_in_team");

        // it cannot be joined and it cannot be allied
        this.expect("joining someone's own land", this.s.join(jay, own.id), "no_such_team");
        // To join and ally, a solo record's id is no_such_team.
        this.expect("a team declaring someone's own land its ally", this.s.ally(bob, own.id), "no_such_team");

        // and to other mods it is no team at all, though its land has an owner
        this.check("other mods take it for no team, and its land for no team's",
                api.teamOf(ivy.id()) == null && api.team(own.id) == null
                        && !api.teams().contains(own)
                        && own.id.equals(api.claimOwner("minecraft:overworld", chunk(40, 40))));

        // founding a team turns the land into the team, keeping its id and land
        final UUID id = own.id;
        // Founding with land of one's own turns the solo record into the team. The same object and
        // id are kept, along with its 3 claims and its loaded chunk, and the name and tag are
        // indexed.
        this.expect("founding a team with land of one's own", this.s.create(ivy, "Ivy League", "IVY", null), "ok");
        final TeamData league = this.s.store.ofPlayer(ivy.id());
        this.check("the land became the team: the same id, its land kept, no longer one player's",
                league == own
                        && league.id.equals(id)
                        && !league.solo
                        && league.name.equals("Ivy League")
                        && this.s.store.named("ivy league") == league
                        && this.s.store.tagged("ivy") == league
                        && this.s.claims.count(id) == 3
                        && this.s.claims.forced(id) == 1
                        && this.s.ownerOf(class_1937.field_25179, 40, 40) == league);
        this.check("it is a team to everyone now",
                this.traced("event created Ivy League")
                        && this.s.teamOf(ivy.id()) == league
                        && this.s.teams().contains(league)
                        && api.teamOf(ivy.id()) == league);

        // joining a team moves one's land in, as far as the team may hold, loaded chunks first
        this.expect("a second player's land", this.s.claim(jay, null, chunks(41, 43, 40, 43, 42, 43)), "ok");
        // Jay's own land: (41,43), (40,43) and (42,43), with (40,43) kept loaded.
        final TeamData jays = this.s.store.ofPlayer(jay.id());
        this.check("their own land too", jays != null && jays.solo && this.s.claims.count(jays.id) == 3);
        if (jays == null) {
            return;
        }
        this.expect("keeping a chunk of it loaded", this.s.forceLoad(jay, null, chunks(40, 43), true), "ok");

        // On accepting, the league holds 3 and may hold 4 with two members, so only one of jay's
        // chunks fits. The loaded one, (40,43), moves first, the other two are freed, and jay's
        // record is deleted.
        this.expect("inviting a player who holds land of their own", this.s.invite(ivy, jay.id(), null), "ok");
        this.expect("they accept", this.s.acceptInvite(jay, league.id), "ok");
        this.check("the land moved in as far as the team may hold, what was kept loaded first",
                this.s.store.ofPlayer(jay.id()) == league
                        && this.s.store.get(jays.id) == null
                        && this.s.claims.count(league.id) == 4
                        && this.s.claims.count(jays.id) == 0
                        && this.s.ownerOf(class_1937.field_25179, 40, 43) == league
                        && this.s.ownerOf(class_1937.field_25179, 41, 43) == null
                        && this.s.ownerOf(class_1937.field_25179, 42, 43) == null);
        // The league already keeps (42,40) loaded, its limit of 1, so (40,43) arrives no longer
        // forced.
        this.check("and the team keeps no more loaded than it may",
                this.s.claims.forced(league.id) == 1 && !this.s.claims.at("minecraft:overworld", chunk(40, 43)).forced);
        // Jay is told with land_cut because only part of his land moved.
        this.check("they are told how it went", this.traced("notice land_cut jay") && this.traced("event joined jay"));

        // joining an open team with land of one's own
        this.expect("a third player's land", this.s.claim(kim, null, chunks(44, 44)), "ok");
        // With three members the league may hold 5 and holds 4, so kim's one chunk fits. All of it
        // moves, and the notice is land_moved instead of land_cut.
        this.expect("the league opening its door", this.s.setPrivacy(ivy, Privacy.OPEN), "ok");
        this.expect("joining an open team with land of one's own", this.s.join(kim, league.id), "ok");
        this.check("all of it moved, and they are told",
                this.s.claims.count(league.id) == 5
                        && this.s.ownerOf(class_1937.field_25179, 44, 44) == league
                        && this.s.personalOf(kim.id()) == null
                        && this.traced("notice land_moved kim"));

        // leaving gives all of it up
        this.expect("a fourth player's land", this.s.claim(lou, null, chunks(44, 40, 44, 41)), "ok");
        // Falls back to the league's old id so the checks below have a key to look up; if lou's
        // claim failed, its expect has already counted that.
        final TeamData lous = this.s.store.ofPlayer(lou.id());
        final UUID first = lous == null ? id : lous.id;

        // Leaving land of one's own gives up every chunk, here 2 reported in number(1), and
        // deletes the record.
        r = this.expect("leaving land of one's own", this.s.leave(lou), "ok");
        this.check("leaving gives all of it up, and the record goes",
                this.s.store.ofPlayer(lou.id()) == null
                        && this.s.store.get(first) == null
                        && this.s.claims.count(first) == 0
                        && this.s.ownerOf(class_1937.field_25179, 44, 40) == null
                        && r.number(1) == 2
                        && this.traced("notice land_given_up lou"));

        // disbanding does the same
        this.expect("claiming again", this.s.claim(lou, null, chunks(44, 40)), "ok");
        final TeamData lous2 = this.s.store.ofPlayer(lou.id());
        // Disbanding a solo record ends it the same way as leaving.
        this.expect("ending land of one's own", this.s.disband(lou), "ok");
        this.check("ending it gives it up as well",
                this.s.store.ofPlayer(lou.id()) == null && lous2 != null && this.s.claims.count(lous2.id) == 0);

        // giving up the last chunk ends it too
        this.expect("claiming once more", this.s.claim(lou, null, chunks(44, 40)), "ok");
        final TeamData lous3 = this.s.store.ofPlayer(lou.id());
        // Giving up the last chunk deletes the record too, so no empty solo record is left behind.
        this.expect("giving up its last chunk", this.s.unclaim(lou, null, chunks(44, 40)), "ok");
        this.check("land of one's own with no land left is no more",
                this.s.store.ofPlayer(lou.id()) == null && lous3 != null && this.s.store.get(lous3.id) == null);

        // this one is kept for the disk and for expiry below
        this.expect("claiming to keep", this.s.claim(lou, null, chunks(44, 41)), "ok");
        // The record kept here goes through the disk round trip and then through expiry.
        final TeamData keep = this.s.store.ofPlayer(lou.id());
        if (keep == null) {
            return;
        }

        this.soloRoundTrip(keep);

        // land of one's own gone quiet is given up, and its record goes with it
        this.rules.claimExpiryDays = 7;
        // Eight days away out of seven. Unlike a team, whose record stays, a solo record is
        // expected to lose both its land and its record.
        keep.lastSeen = this.time - 8L * 86_400_000L;
        final List<TeamData> quiet = this.s.expiry.run();
        this.check("land of one's own gone quiet is given up, and is no more",
                quiet.contains(keep) && this.s.store.get(keep.id) == null
                        && this.s.store.ofPlayer(lou.id()) == null
                        && this.s.ownerOf(class_1937.field_25179, 44, 41) == null);
        // Expiry is turned off again for the rest of the run.
        this.rules.claimExpiryDays = 0;
    }

    /** A player's own land written out and read in again, beside a team of the same name. */
    private void soloRoundTrip(final TeamData lous) {
        // Encoded, decoded and sanitized, the solo flag and name are expected to survive.
        final TeamData wire = JsonWire.decode(JsonWire.encode(lous), TeamData.class);
        this.check("land of one's own survives the wire",
                wire != null && wire.sanitize().solo && wire.name.equals(lous.name));

        Path dir = null;
        try {
            dir = Files.createTempDirectory("slate-teams-selftest-solo");
            // The solo record is written to a fresh store in a temp directory, beside a team that
            // has exactly the same name.
            final TeamStore out = new TeamStore(dir);
            out.add(lous);
            // a team of the same name, which must not take on the flag
            final TeamData namesake = new TeamData();
            // The namesake is a full team with one owner. After loading, a name lookup must return
            // the team, not the solo record, which stays reachable by id and by its player.
            namesake.id = UUID.randomUUID();
            namesake.name = lous.name;
            final TeamData.Member m = new TeamData.Member();
            m.id = UUID.randomUUID();
            m.name = "someone";
            m.rank = Rank.OWNER;
            namesake.members.add(m);
            out.add(namesake);

            final Saver saver = new Saver();
            out.save(saver);
            // The fresh store is opened and loaded only after close() returns.
            saver.close();

            final TeamStore in = new TeamStore(dir);
            in.load();
            final TeamData back = in.get(lous.id);
            final TeamData team = in.get(namesake.id);
            this.check("land of one's own comes back from disk as it was, and leaves a team its name",
                    back != null
                            && back.solo
                            && back.name.equals(lous.name)
                            && in.ofPlayer(lous.members.get(0).id) == back
                            && team != null
                            && team.name.equals(lous.name)
                            && in.named(lous.name) == team);
        } catch (final Exception e) {
            // Any failure to write or read counts as one failed check, with the exception text in
            // its name.
            this.check("writing and reading land of one's own (" + e + ")", false);
        } finally {
            // Files are deleted in reverse path order, so entries inside the directory come before
            // the directory itself. Deletion errors are ignored.
            if (dir != null) {
                try (final Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> {
                        try {
                            Files.deleteIfExists(f);
                        } catch (final Exception ignored) {
                            // a temp directory
                        }
                    });
                } catch (final Exception ignored) {
                    // a temp directory
                }
            }
        }
    }

    /**
     * The server's own land, end to end: claimed by an operator, its rules, its name
     * and colour, and given up again.
     */
    private void serverLand(final Actor carol, final Actor dave, final Actor erin, final TeamData ember) {
        // "spawn" is the server land's data object. The checks compare owners to it by identity.
        final Protection p = this.s.protection;
        final TeamData spawn = this.s.serverLand().data;
        final Actor op = this.actor("opal").asAdmin();

        // Emberwatch's count is taken first, to show later that server land counts towards no
        // team.
        final int held = this.s.claims.count(ember.id);

        // only operators claim for the server, whichever way they ask
        this.expect("a player claiming for the server", this.s.claimServerLand(carol, null, chunks(20, 20)), "operators_only");

        // The "server" flag sends a client's claim through the server-land path. Only operators
        // may use it, and a refusal leaves no server land for clients to hear of.
        final class_2487 one = new class_2487();
        one.method_10564("chunks", chunks(20, 20));
        one.method_10556("server", true);
        this.expect("a player claiming for the server as a client asks", this.s.run(carol, "claim", one), "operators_only");
        this.check("nothing came of it, and the clients hear of no server land",
                this.s.claims.count(TeamSummary.SERVER_LAND) == 0 && this.s.sync.serverLand() == null);

        // the free chunks are taken, the team's is left
        final class_2487 three = new class_2487();
        // Op stands at (0,0), so (20,20) and (21,20) lie well past the reach of 4, yet they are
        // taken; (0,0) is Emberwatch's, so it is left. That gives 2 taken and 1 not.
        three.method_10564("chunks", chunks(20, 20, 21, 20, 0, 0));
        three.method_10556("server", true);
        OpResult r = this.expect("an operator claiming for the server, far out of a team's reach", this.s.run(op, "claim", three), "ok");
        this.check("it took the free chunks and left the team's",
                r.number(0) == 2
                        && r.number(1) == 1
                        && this.s.ownerOf(class_1937.field_25179, 20, 20) == spawn
                        && this.s.ownerOf(class_1937.field_25179, 21, 20) == spawn
                        && this.s.ownerOf(class_1937.field_25179, 0, 0) == ember
                        && this.s.claims.count(TeamSummary.SERVER_LAND) == 2);
        // one chunk has one holder, either way about
        r = this.expect("the server claiming a team's land", this.s.claimServerLand(op, null, chunks(0, 0)), "already_claimed");
        // A chunk has one holder either way round: the refusal names Emberwatch when the server
        // tries its land, and names server land when a team tries the server's.
        this.check("the answer names the team", !r.args().isEmpty() && r.args().get(0).equals(ember.name));
        r = this.expect("a team claiming the server's land", this.s.claim(carol.asAdmin(), null, chunks(20, 20)), "already_claimed");
        this.check("the answer names the server's land", !r.args().isEmpty() && r.args().get(0).equals(spawn.name));

        // the server claims even where teams may not
        this.rules.claims = false;
        // Server land can be claimed even while claims is false, and the check below expects it to
        // stay out of the store, the name index and every team's count.
        this.expect("the server claiming where teams may not claim at all", this.s.claimServerLand(op, null, chunks(22, 20)), "ok");
        this.rules.claims = true;
        this.expect("giving that one up", this.s.unclaimServerLand(op, null, chunks(22, 20)), "ok");
        this.check("it is no team and counts towards nobody's limit",
                this.s.store.get(TeamSummary.SERVER_LAND) == null
                        && this.s.store.named(spawn.name) == null
                        && this.s.claims.count(ember.id) == held
                        && !this.s.store.all().contains(spawn));
        // Like a solo record, server land cannot be joined or allied; its id is no_such_team.
        this.expect("joining it", this.s.join(this.actor("fern"), TeamSummary.SERVER_LAND), "no_such_team");
        this.expect("declaring it an ally", this.s.ally(carol, TeamSummary.SERVER_LAND), "no_such_team");

        final TeamSummary told = this.s.sync.serverLand();
        // Clients get a summary flagged server, with zero members and spawn's name and colour.
        this.check("the clients are told of it as land that is no team",
                told != null && told.server && told.id.equals(TeamSummary.SERVER_LAND) && told.claims == 2
                        && told.members == 0 && told.name.equals(spawn.name) && told.color == spawn.color);

        // --- its rules ---------------------------------------------------------------
        boolean closed = true;
        for (final Protection.Kind kind : Protection.Kind.values()) {
            // At the start every kind is refused to everyone, the operator included, and all three
            // are outsiders to the land.
            closed &= p.refuses(dave.id(), class_1937.field_25179, 20, 20, kind) == spawn
                    && p.refuses(erin.id(), class_1937.field_25179, 20, 20, kind) == spawn
                    && p.refuses(op.id(), class_1937.field_25179, 20, 20, kind) == spawn;
        }
        this.check("to begin with nobody may build, use, open or hurt on it", closed);
        this.check("and nothing explodes, burns, is carried off or fights there",
                !this.s.pins().explosions(spawn) && !this.s.pins().mobGriefing(spawn) && !this.s.pins().fireSpread(spawn)
                        && !this.s.pins().pvp(spawn));
        this.check("everyone is a stranger to it",
                p.relation(spawn, dave.id()) == Access.Relation.OUTSIDER
                        && p.relation(spawn, op.id()) == Access.Relation.OUTSIDER);

        // each kind of use, opened and closed on its own; the rules are in the order of the kinds
        final String[] who = {"build", "interact", "containers", "entities"};
        // Kind.values()[i] pairs each rule name with a kind by position, so the four names must
        // stay in the order of Protection.Kind's first four constants. Each kind is opened alone,
        // checked against all the others, then closed again. args[1] of the result carries the
        // value set.
        for (int i = 0; i < who.length; i++) {
            final Protection.Kind kind = Protection.Kind.values()[i];
            this.expect("opening " + who[i] + " on server land", this.s.ruleServerLand(op, who[i], "everyone"), "ok");
            boolean others = true;
            for (final Protection.Kind k : Protection.Kind.values()) {
                if (k != kind) {
                    others &= p.refuses(erin.id(), class_1937.field_25179, 20, 20, k) == spawn;
                }
            }
            this.check("server land: " + who[i] + " opened lets everyone, and only that",
                    p.refuses(erin.id(), class_1937.field_25179, 20, 20, kind) == null && others);
            r = this.expect("closing " + who[i] + " on server land", this.s.ruleServerLand(op, who[i], "nobody"), "ok");
            this.check("server land: " + who[i] + " closed lets nobody",
                    p.refuses(erin.id(), class_1937.field_25179, 20, 20, kind) == spawn && r.args().size() > 1
                            && r.args().get(1).equals("nobody"));
        }

        // The switches accept the same loose spellings as team rules. Each is turned on, checked,
        // then turned off through the loop.
        this.expect("server land: explosions on", this.s.ruleServerLand(op, "explosions", "true"), "ok");
        this.expect("server land: mob griefing on", this.s.ruleServerLand(op, "mob_griefing", "on"), "ok");
        this.expect("server land: fire spread on", this.s.ruleServerLand(op, "fireSpread", "true"), "ok");
        this.expect("server land: fights on", this.s.ruleServerLand(op, "pvp", "true"), "ok");
        this.check("server land: each switch holds when on",
                this.s.pins().explosions(spawn) && this.s.pins().mobGriefing(spawn) && this.s.pins().fireSpread(spawn)
                        && this.s.pins().pvp(spawn));
        for (final String rule : new String[]{"explosions", "mobGriefing", "fireSpread", "pvp"}) {
            this.s.ruleServerLand(op, rule, "false");
        }
        this.check("server land: and when off again",
                !this.s.pins().explosions(spawn) && !this.s.pins().mobGriefing(spawn) && !this.s.pins().fireSpread(spawn)
                        && !this.s.pins().pvp(spawn));

        // Only operators may set server-land rules. claimRank is not one of its rules, and
        // "sometimes" is not a value any rule takes.
        this.expect("a rule of server land set by a player", this.s.ruleServerLand(carol, "pvp", "true"), "operators_only");
        this.expect("a rule server land has not", this.s.ruleServerLand(op, "claimRank", "member"), "invalid");
        this.expect("a value a rule of server land cannot have", this.s.ruleServerLand(op, "build", "sometimes"), "invalid");

        // what the server pins for teams does not reach its own land
        this.rules.pinnedLandRules.add("pvp=true");
        // Pins apply to teams only: pvp is forced on and build opened for Emberwatch, while server
        // land keeps pvp off and build shut. The pins are cleared and reapplied afterwards.
        this.rules.pinnedLandRules.add("build=EVERYONE");
        this.s.repin();
        this.check("what the server pins for teams does not reach its own land",
                !this.s.pins().pvp(spawn) && this.s.pins().pvp(ember)
                        && p.refuses(erin.id(), class_1937.field_25179, 20, 20, Protection.Kind.BUILD) == spawn
                        && p.refuses(erin.id(), class_1937.field_25179, 0, 0, Protection.Kind.BUILD) == null);
        this.rules.pinnedLandRules.clear();
        this.s.repin();

        final ClaimMap.Claim first = this.s.claims.at(class_1937.field_25179, 20, 20);
        final ClaimMap.Claim second = this.s.claims.at(class_1937.field_25179, 21, 20);
        final ClaimMap.Claim teams = this.s.claims.at(class_1937.field_25179, 0, 0);
        // Flows stay within server land. Nothing reaches in from unheld land or from a team's
        // chunk, and nothing flows out from server land into a team's.
        this.check("water flows within server land, and nothing reaches into it from outside",
                first != null && second != null && teams != null && p.mayReachInto(first, second) && !p.mayReachInto(null, first)
                        && !p.mayReachInto(teams, first) && !p.mayReachInto(first, teams));

        // --- naming and colouring it -----------------------------------------------------
        this.expect("naming server land", this.s.nameServerLand(op, "  Hub \u00A74Town "), "ok");
        // Names are tidied as team names are: "  Hub §4Town " loses the code and is trimmed to
        // "Hub Town". Clients see the new name.
        this.check("its name is tidied like any",
                spawn.name.equals("Hub Town") && this.s.sync.serverLand() != null
                        && this.s.sync.serverLand().name.equals("Hub Town"));
        this.expect("a name of nothing", this.s.nameServerLand(op, "  "), "invalid");
        this.expect("naming it by a player", this.s.nameServerLand(carol, "Mine"), "operators_only");

        this.expect("colouring server land", this.s.colorServerLand(op, 0xFF123456), "ok");
        // The colour keeps only its low 24 bits: 0xFF123456 becomes 0x123456.
        this.check("its colour is kept as RGB", spawn.color == 0x123456);

        // --- giving it up ----------------------------------------------------------------
        this.expect("a player giving server land up", this.s.unclaimServerLand(carol, null, chunks(20, 20)), "operators_only");
        // A team cannot give up server land (not_claimed), and the server cannot give up a team's
        // land (not_server_land).
        this.expect("a team giving server land up", this.s.unclaim(carol, null, chunks(20, 20)), "not_claimed");
        this.expect("the server giving up a team's land", this.s.unclaimServerLand(op, null, chunks(0, 0)), "not_server_land");

        final class_2487 two = new class_2487();
        // The "server" flag likewise routes an unclaim to server land. Of (21,20) and (0,0), only
        // the server's own chunk is given up, which leaves it holding (20,20) alone.
        two.method_10564("chunks", chunks(21, 20, 0, 0));
        two.method_10556("server", true);
        r = this.expect("the server giving land up, as a client asks", this.s.run(op, "unclaim", two), "ok");
        this.check("its own chunk is free again and the team's is untouched",
                r.number(0) == 1
                        && r.number(1) == 1
                        && this.s.ownerOf(class_1937.field_25179, 21, 20) == null
                        && this.s.ownerOf(class_1937.field_25179, 0, 0) == ember
                        && this.s.ownerOf(class_1937.field_25179, 20, 20) == spawn
                        && this.s.claims.count(TeamSummary.SERVER_LAND) == 1);

        // left open for the disk round trip
        this.s.ruleServerLand(op, "interact", "everyone");
        // roundTrip expects these values back from disk: interact EVERYONE and pvp on.
        this.s.ruleServerLand(op, "pvp", "true");
    }

    /** Land given up after a team has been away longer than the server allows. */
    private void expiry(final Actor bob, final TeamData moss) {
        // One day in milliseconds, and the key of Mossback's chunk (1,0).
        final long day = 86_400_000L;
        final long one = chunk(1, 0);

        // Keeping the chunk loaded lets the test show that loaded chunks go with expired land.
        this.expect("keeping the quiet team's chunk loaded", this.s.forceLoad(bob, null, new long[] { one }, true), "ok");
        this.check("the quiet team holds land, one chunk of it kept loaded",
                this.s.claims.count(moss.id) == 1 && this.s.claims.forced(moss.id) == 1);

        // with no days set, no amount of time away gives land up
        moss.lastSeen = this.time;
        // claimExpiryDays is still 0 here, so even 400 days away gives nothing up, and the
        // standing shows no due time (0).
        this.time += 400L * day;
        this.check("with no days set, land is never given up",
                this.s.expiry.run().isEmpty()
                        && this.s.claims.count(moss.id) == 1
                        && this.s.expiry.standings().get(0).due() == 0L);

        // and on: a week
        this.rules.claimExpiryDays = 7;

        // Six days away out of seven is not yet due, and lastSeen is left as it was. The standing
        // is expected to show due at lastSeen + 7 days, that is time - 6 days + 7 days = time + 1
        // day.
        moss.lastSeen = this.time - 6L * day;
        this.check("not yet: six days away of seven",
                this.s.expiry.run().isEmpty() && this.s.claims.count(moss.id) == 1 && moss.lastSeen == this.time - 6L * day);

        final List<Expiry.Standing> standings = this.s.expiry.standings();
        this.check("the standing says when the land would go",
                standings.size() == 1
                        && standings.get(0).team() == moss
                        && !standings.get(0).online()
                        && standings.get(0).chunks() == 1
                        && standings.get(0).due() == this.time + 1L * day);

        // a team with no date is taken as seen now
        moss.lastSeen = 0L;
        // A lastSeen of 0 counts as no date. Expiry stamps it with the current time instead of
        // treating the team as gone.
        this.check("a team without a date is taken as seen now, not as gone",
                this.s.expiry.run().isEmpty() && moss.lastSeen == this.time && this.s.claims.count(moss.id) == 1);

        // a date in the future is taken as now
        moss.lastSeen = this.time + 30L * day;
        // A date after the current time is pulled back to the current time.
        this.check("a date in the future is taken as now",
                this.s.expiry.run().isEmpty() && moss.lastSeen == this.time && this.s.claims.count(moss.id) == 1);

        // Pending changes are drained first so the later drain holds only the expiry's removal.
        this.s.claims.drain();
        // lastSeen was stamped with the current time above, so after seven more days the team is
        // exactly seven days away, and that already counts as due.
        this.time += 7L * day;
        final List<TeamData> cut = this.s.expiry.run();
        this.check("now: seven days away, and the land is given up",
                cut.size() == 1
                        && cut.get(0) == moss
                        && this.s.claims.count(moss.id) == 0
                        && this.s.ownerOf(class_1937.field_25179, 1, 0) == null);
        this.check("the chunks it kept loaded go with the land",
                this.s.claims.forced(moss.id) == 0);

        // the team itself stays, and its log says why the land went
        final TeamData.LogEntry last = moss.log.isEmpty() ? null : moss.log.get(moss.log.size() - 1);
        // The team itself stays, with its members, and logs an "expired" entry whose subject is
        // the day setting, "7".
        this.check("the team itself stays, with a line in its log",
                this.s.store.get(moss.id) == moss
                        && moss.isMember(bob.id())
                        && last != null
                        && last.type.equals("expired")
                        && last.subject.equals("7"));

        final List<ClaimsUpdate> told = this.s.claims.drain();
        // Clients get one update removing exactly chunk (1,0).
        this.check("the clients are told the land is free",
                told.size() == 1 && told.get(0).removed().length == 1 && told.get(0).removed()[0] == one);

        // A team with no land is not listed in the standings, so a second run finds nothing.
        this.check("a second look finds nothing more to give up", this.s.expiry.run().isEmpty() && this.s.expiry.standings().isEmpty());

        // Server land still holds (20,20) from serverLand and is not touched by expiry.
        this.check("the server's own land is never given up for being away",
                this.s.claims.count(TeamSummary.SERVER_LAND) == 1);

        // The team can claim its chunk again once it is back, and expiry is turned off for the
        // later stages.
        this.expect("the team claims again once it is back", this.s.claim(bob, null, new long[] { one }), "ok");
        this.rules.claimExpiryDays = 0;
    }

    /** Writes the teams and claims to a temp directory and reads them back. */
    private void roundTrip(final TeamData sample) {
        // The wire round trip is checked on id, member count, log length and the build rule after
        // sanitize.
        final TeamData copy = JsonWire.decode(JsonWire.encode(sample), TeamData.class);
        this.check("a team survives the wire",
                copy != null && copy.sanitize().id.equals(sample.id) && copy.members.size() == sample.members.size()
                        && copy.log.size() == sample.log.size()
                        && copy.land.build == sample.land.build);

        Path dir = null;
        try {
            dir = Files.createTempDirectory("slate-teams-selftest");
            final Saver saver = new Saver();
            final TeamStore out = new TeamStore(dir);
            // Every team in the scratch store, server land excluded, is copied into a new store
            // writing to the temp directory.
            for (final TeamData t : this.s.store.all()) {
                out.add(t);
            }
            out.save(saver);

            final ClaimMap claims = new ClaimMap(dir.resolve("claims.json"));
            for (final ClaimMap.Dim d : this.s.claims.dims()) {
                for (final Long2ObjectMap.Entry<ClaimMap.Claim> e : d.chunks.long2ObjectEntrySet()) {
                    // Claims are rebuilt one by one. The forced flag is replayed only when put()
                    // returned the new claim, so the map on disk matches the scratch one, loaded
                    // chunks included.
                    final ClaimMap.Claim c = claims.put(d.id, e.getLongKey(), e.getValue().team);
                    if (c != null && e.getValue().forced) {
                        claims.setForced(claims.dim(d.id), e.getLongKey(), c, true);
                    }
                }
            }
            claims.save(saver);
            saver.close();

            // a fresh store reads what the one above wrote
            final TeamStore in = new TeamStore(dir);
            // A fresh store must read back as many teams, and find the sample by id, by its first
            // member and by name. lastSeen must match, and must be above 0 so the comparison
            // cannot pass with both unset.
            in.load();
            final TeamData read = in.get(sample.id);
            this.check("the teams come back from disk",
                    in.size() == this.s.store.size() && read != null && read.name.equals(sample.name)
                            && read.members.size() == sample.members.size()
                            && in.ofPlayer(sample.members.get(0).id) == read
                            && in.named(sample.name) == read
                            && read.lastSeen == sample.lastSeen && sample.lastSeen > 0);

            final TeamData spawn = this.s.serverLand().data;
            // The server land's JSON is read back with the values serverLand left: interact
            // EVERYONE and pvp on, with build and explosions still closed. For server land, which
            // has no members, a closed access rule is held as Access.MEMBERS.
            final ServerLand landBack = ServerLand.read(this.s.serverLand().json());
            this.check("the server's land comes back as it was kept", landBack.data.id.equals(TeamSummary.SERVER_LAND)
                    && landBack.data.name.equals(spawn.name)
                    && landBack.data.color == spawn.color
                    && landBack.data.land.interact == Access.EVERYONE
                    && landBack.data.land.pvp
                    && landBack.data.land.build == Access.MEMBERS
                    && !landBack.data.land.explosions);

            // a file that leaves rules out, or gives one a value it cannot have, keeps those rules closed
            final ServerLand sparse = ServerLand.read("{\"name\":\"Market\",\"rules\":{\"interact\":\"EVERYONE\",\"build\":\"nonsense\"}}");
            // A file that leaves a rule out, or gives one a value it cannot take, keeps that rule
            // closed: build "nonsense" comes back as MEMBERS, just like the containers rule it
            // never names.
            this.check("a rule its file does not name stays closed",
                    sparse.data.name.equals("Market")
                            && sparse.data.land.interact == Access.EVERYONE
                            && sparse.data.land.build == Access.MEMBERS
                            && sparse.data.land.containers == Access.MEMBERS
                            && !sparse.data.land.pvp && !sparse.data.land.explosions);

            final ClaimMap back = new ClaimMap(dir.resolve("claims.json"));
            // The resolver maps the server-land id to the server land just read and every other id
            // to the freshly loaded store, so owners come back as the loaded objects.
            back.load(id -> TeamSummary.SERVER_LAND.equals(id) ? landBack.data : in.get(id));
            this.check("the claims come back from disk",
                    back.total() == this.s.claims.total()
                            && back.count(sample.id) == this.s.claims.count(sample.id)
                            && back.forced(sample.id) == this.s.claims.forced(sample.id)
                            && back.at(class_1937.field_25179, 0, 0) != null
                            && back.at(class_1937.field_25179, 0, 0).team == read);
            this.check("the server's land is among them, and is the server's",
                    back.count(TeamSummary.SERVER_LAND) == 1
                            && back.at(class_1937.field_25179, 20, 20) != null
                            && back.at(class_1937.field_25179, 20, 20).team == landBack.data);
            // After save and close, teams.json is expected to be a regular file with no
            // teams.json.tmp left beside it.
            this.check("no temp file is left behind",
                    !Files.exists(dir.resolve("teams.json.tmp"))
                            && Files.isRegularFile(dir.resolve("teams.json")));
        } catch (final Exception e) {
            this.check("writing and reading the files (" + e + ")", false);
        } finally {
            // Cleaned up the same way as in soloRoundTrip: deepest paths first, errors ignored.
            if (dir != null) {
                try (final Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> {
                        try {
                            Files.deleteIfExists(f);
                        } catch (final Exception ignored) {
                            // a temp directory
                        }
                    });
                } catch (final Exception ignored) {
                    // a temp directory
                }
            }
        }
    }
}
