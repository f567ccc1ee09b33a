package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.PingData;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.model.TeammateState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * HUD showcase states: <b>screen factories</b> that stage a demo state and hand
 * play back to whatever screen is open, so every piece of team HUD — teammate
 * rows, the waypoint compass, pings, the ping wheel, land notices, toasts and
 * claim borders — can be shown on demand.
 *
 * <p>It overrides the <i>data feeds</i> the real renderers read: {@link #mates()},
 * {@link #waypoints()}, {@link #pings()}, {@link #claimAt} and
 * {@link #hasClaims()} stand in for the server sync while a state is staged,
 * and the toasts ride the real {@code NOTICE} bus. The states are registered
 * only when {@code -Dslate.teams.hudDemo=true} is set.
 *
 * <p>Staging is relative to the player: {@code scene} anchors the staged
 * teammates and waypoints on the player's position and facing;
 * {@code border_walk} finds open ground inside an own claimed square and faces
 * one of its unclaimed edges, {@code border_land} stands the player on flat
 * ground short of a chunk line, and {@code border_show} stages an own/foreign
 * claim grid around them; {@code perch} and {@code ground} just teleport (above
 * the surface, or down onto it).
 */
final class HudDemo {

    /**
     * Read once at class load, so the system property has to be set at startup.
     */
    static final boolean ON = Boolean.getBoolean("slate.teams.hudDemo");

    /** Staged teammate rows, or null to show the live sync. */
    @Nullable
    private static List<TeammateState> mates;

    /** Staged waypoints, or null to show the live sync. */
    @Nullable
    private static List<TeamData.Waypoint> waypoints;

    /** Staged demo pings; each expires nine seconds after it was born. */
    private static final List<TeamsState.ActivePing> PINGS = new ArrayList<>();

    /** Staged claim grid keyed by packed chunk position, or null for the live sync. */
    @Nullable
    private static Map<Long, TeamsState.Claim> claims;

    /** The dimension {@link #claims} was staged in — rendering never bleeds dimensions. */
    private static String claimsDimension = "";

    /** Anchor position and facing captured at stage time; all offsets are relative to it. */
    private static double baseX, baseY, baseZ;
    private static float baseYaw;

    // ...feeds, read by the real renderers

    /** The staged tab rows, or null when no demo scene is staged (show the live sync). */
    @Nullable
    static Collection<TeammateState> mates() { return mates; }

    /** The staged compass waypoints, or null when no demo scene is staged. */
    @Nullable
    static List<TeamData.Waypoint> waypoints() { return waypoints; }

    /** The staged claim under {@code chunk} in {@code dimension}, or null when none is staged there. */
    @Nullable
    static TeamsState.Claim claimAt(String dimension, long chunk) {
        // Read once into a local so that a reset clearing the field mid-call cannot null the map
        // between the check and the get.
        Map<Long, TeamsState.Claim> map = claims;
        // The staged grid only answers for the dimension it was built in; any other dimension gets
        // null, as do unclaimed keys.
        return map != null && dimension.equals(claimsDimension) ? map.get(chunk) : null;
    }

    /** Whether any claim grid is staged. */
    static boolean hasClaims() {
        return claims != null;
    }

    /** Demo blips layered over the live pings, with their fade clock running; null when none are staged. */
    @Nullable
    static List<TeamsState.ActivePing> pings() {
        // The early exit skips the clock read and the copy when nothing is staged.
        if (PINGS.isEmpty()) return null;
        long now = System.currentTimeMillis();
        // Expires demo pings nine seconds after birth; a ping born 0.8 s early goes 0.8 s sooner.
        PINGS.removeIf(p -> now - p.bornMs() > 9000L);
        // Checked again after pruning, so once every demo ping has expired the renderers fall back
        // to the live list alone.
        if (PINGS.isEmpty()) return null;
        // A fresh copy, so the caller can iterate while PINGS is cleared or pruned.
        List<TeamsState.ActivePing> all = new ArrayList<>(PINGS);
        all.addAll(TeamsState.pings());
        return all;
    }

    // ...registry

    static void init() {
        if (!ON) return;
        state("perch", HudDemo::perch);
        state("ground", HudDemo::ground);
        state("border_walk", HudDemo::borderWalk);
        state("border_land", HudDemo::borderLand);
        state("border_show", HudDemo::borderShow);
        state("scene", HudDemo::scene);
        state("hurt", HudDemo::hurt);
        // Changes the live config value; reset reloads the config file to restore it.
        state("fold", () -> TeamsConfig.get().partyMax = 3);
        state("ping", HudDemo::ping);
        // The wheel: staged open over the idle world, plus the open-send-close
        // cycle and its mouse and key input.
        state("wheel", () -> PingWheel.demo(1));
        state("wheel_idle", () -> PingWheel.demo(-1));
        state("wheel_send", () -> PingWheel.demoClose(true));
        state("wheel_mouse", () -> {
            PingWheel.demo(-1);
            PingWheel.onMouseLook(40, 55);
        });
        state("wheel_key", () -> {
            PingWheel.demo(-1);
            PingWheel.onKeyPress(org.lwjgl.glfw.GLFW.GLFW_KEY_4, 0);
        });
        // land notices: own team, another team, and the wilderness
        state("land", () -> { var t = TeamsState.team(); LandNotice.demo(t == null ? null : t.id); });
        state("land_other", () -> LandNotice.demo(otherTeam()));
        state("wild", () -> LandNotice.demo(null));
        state("toast", HudDemo::toast);
        state("chat", HudKeys::openTeamChat);
        state("borders", ClaimBorders::show);
        state("reset", HudDemo::reset);
        SlateTeams.LOGGER.info("[Slate Teams] HUD demo states registered (slate_teams:hud/...)");
    }

    /** Registers a demo state: stage it, then show whatever screen is now open, else the parent. */
    private static void state(String id, Runnable set) {
        // Each id is namespaced under slate_teams:hud/; registering the same id again would
        // replace the earlier factory.
        CoreActions.SCREEN_FACTORIES.put("slate_teams:hud/" + id, parent -> {
            // A failing state is only logged, so the factory still hands back a screen.
            try {
                set.run();
            } catch (RuntimeException e) {
                SlateTeams.LOGGER.error("[Slate Teams] HUD demo state {} failed", id, e);
            }
            // Staging may itself open a screen (the wheel, team chat); that one is shown,
            // otherwise the caller's parent.
            class_437 opened = class_310.method_1551().field_1755;
            return opened != null ? opened : parent;
        });
    }

    // ...states

    private HudDemo() {}

    private static UUID id(String name) {
        // Derives UUIDs with the same name-based scheme as offline-mode player ids, so a name
        // always maps to the same UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Any other non-allied team in the directory — for foreign-land-notice demos. */
    @Nullable
    private static UUID otherTeam() {
        for (TeamSummary s : TeamsState.directory()) {
            // Skips own and allied teams so the land notice shows the foreign case; with none
            // listed this gives null and the notice shows wilderness.
            if (!TeamsState.isOwn(s.id) && !TeamsState.isAlly(s.id)) return s.id;
        }
        return null;
    }

    /** Lifts the player nine blocks above the surface of their column, looking down. */
    private static void perch() {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        if (p == null || mc.field_1687 == null) return;
        // Creative and spectator players get flying switched on and synced, so the teleport does
        // not drop them out of the air.
        if (p.method_7337() || p.method_7325()) { p.method_31549().field_7479 = true; p.method_7355(); }
        // the surface height over the player's own column
        int top = mc.field_1687.method_8624(class_2902.class_2903.field_13197,
            class_3532.method_15357(p.method_23317()), class_3532.method_15357(p.method_23321()));
        // Runs a vanilla tp through the chat command path: relative x and z, absolute y nine above
        // the surface, yaw unchanged, pitch 24 looking down.
        p.field_3944.method_45730("tp @s ~ " + (top + 9) + " ~ ~ 24");
    }

    /** Stages the player on the terrain surface, looking slightly down. */
    private static void ground() {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        if (p == null || mc.field_1687 == null) return;
        if (p.method_7337() || p.method_7325()) { p.method_31549().field_7479 = true; p.method_7355(); }
        int top = ClaimBorders.ground(mc.field_1687, class_3532.method_15357(p.method_23317()),
            class_3532.method_15357(p.method_23321()), new class_2338.class_2339());
        // 0.3 above the ground height from ClaimBorders.ground, with pitch 6 for a slight downward
        // look.
        p.field_3944.method_45730("tp @s ~ " + (top + 0.3) + " ~ ~ 6");
    }

    /**
     * Finds an open-sky spot inside an own claimed square, halfway in from one
     * of its unclaimed edges, facing that edge. Every candidate is scored on
     * the ground ahead, so a border pressed against water, a cliff or an
     * overhang loses to open ground.
     */
    private static void borderWalk() {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        class_638 level = mc.field_1687;
        if (p == null || level == null) return;
        if (p.method_7337() || p.method_7325()) { p.method_31549().field_7479 = true; p.method_7355(); }
        String dim = TeamsState.currentDimension();
        class_2338.class_2339 scratch = new class_2338.class_2339();
        int pcx = p.method_31476().field_9181, pcz = p.method_31476().field_9180;
        // Sentinel below any reachable score, so the first valid candidate always wins.
        double bestScore = -1e9;
        int bx = 0, by = 0, bz = 0, bestYaw = 0;
        for (int cx = pcx - 6; cx <= pcx + 6; cx++)
            for (int cz = pcz - 6; cz <= pcz + 6; cz++) {
                TeamsState.Claim c = TeamsState.claimAt(dim, cx, cz);
                if (c == null || !TeamsState.isOwn(c.team()) || !level.method_8393(cx, cz)) continue;
                for (int side = 0; side < 4; side++) {
                    int ox = side == 0 ? -1 : side == 1 ? 1 : 0;
                    int oz = side == 2 ? -1 : side == 3 ? 1 : 0;
                    TeamsState.Claim n = TeamsState.claimAt(dim, cx + ox, cz + oz);
                    // Rejects a neighbour claimed by the same team (only an edge to other land
                    // draws a border) and a neighbour whose chunk is not loaded, so the ground
                    // ahead can be scored.
                    if (n != null && n.team().equals(c.team()) || !level.method_8393(cx + ox, cz + oz)) continue;
                    for (int along = 3; along <= 13; along += 5) {
                        // On a west or east edge the spot is 8 or 7 blocks into the 16-wide chunk,
                        // its middle, and the other axis walks along the edge at 3, 8 and 13.
                        int sx = (cx << 4) + (side == 0 ? 8 : side == 1 ? 7 : along);
                        int sz = (cz << 4) + (side == 2 ? 8 : side == 3 ? 7 : along);
                        int standY = ClaimBorders.ground(level, sx, sz, scratch);
                        // A candidate needs open sky over its ground, with air one and three
                        // blocks above it, so the teleport lands in the open and not under a roof.
                        if (level.method_8624(class_2902.class_2903.field_13197, sx, sz) > standY
                            || !level.method_8320(scratch.method_10103(sx, standY + 1, sz)).method_26215()
                            || !level.method_8320(scratch.method_10103(sx, standY + 3, sz)).method_26215()) continue;
                        // score the ground ahead toward the edge and beyond:
                        // water, ledges, or overhangs lose hard
                        double score = 0;
                        for (int out = 0; out <= 12; out++)
                            for (int lat = -8; lat <= 8; lat += 2) {
                                // Samples reach 12 blocks straight out across the edge and up to 8
                                // blocks to each side in steps of 2, which is 13 by 9 samples per
                                // candidate.
                                int qx = sx + ox * out + (ox == 0 ? lat : 0);
                                int qz = sz + oz * out + (oz == 0 ? lat : 0);
                                int gy = ClaimBorders.ground(level, qx, qz, scratch);
                                // Ground more than one block above the stand height is a wall or
                                // step ahead, the heaviest penalty; covered ground costs 1 and
                                // fluid costs 0.5.
                                if (gy > standY + 1) { score -= 4; continue; }
                                if (level.method_8624(class_2902.class_2903.field_13197, qx, qz) > gy) { score -= 1; continue; }
                                if (!level.method_8316(scratch.method_10103(qx, gy - 1, qz)).method_15769()) { score -= 0.5; continue; }
                                score += 1;
                            }
                        if (score > bestScore) {
                            bestScore = score;
                            bx = sx; bz = sz; by = standY;
                            // facing outward, toward the unclaimed side
                            bestYaw = side == 0 ? 90 : side == 1 ? -90 : side == 2 ? 180 : 0;
                        }
                    }
                }
            }
        // Any scored candidate beats -1e8 because the per-candidate score is bounded (at worst 117
        // samples at -4); so this only skips the teleport when no own edge was found within six
        // chunks.
        if (bestScore > -1e8)
            p.field_3944.method_45730("tp @s " + (bx + 0.5) + " " + (by + 2.2) + " " + (bz + 0.5) + " " + bestYaw + " 18");
    }

    /**
     * Finds the flattest open ground near the player and stands them seven
     * blocks short of the nearest chunk line on the x axis, facing east
     * across it.
     */
    private static void borderLand() {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        class_638 level = mc.field_1687;
        TeamData my = TeamsState.team();
        if (p == null || level == null || my == null) return;
        if (p.method_7337() || p.method_7325()) { p.method_31549().field_7479 = true; p.method_7355(); }
        class_2338.class_2339 scratch = new class_2338.class_2339();
        // favour level, open, dry ground; water floors count a little,
        // unloaded chunks, steps and overhangs count against
        int px = class_3532.method_15357(p.method_23317()), pz = class_3532.method_15357(p.method_23321());
        double bestScore = -1e9;
        // Defaults to the player's own column if no probe beats the sentinel.
        int bx = px, bz = pz;
        // Probes a 193-block square in steps of 4, with an 11 by 11 neighbourhood at each probe,
        // about 2,400 probes in all.
        for (int x = px - 96; x <= px + 96; x += 4)
            for (int z = pz - 96; z <= pz + 96; z += 4) {
                // Skips centres in unloaded chunks; neighbours in unloaded chunks still count,
                // each -2.
                if (!level.method_8393(x >> 4, z >> 4)) continue;
                int gy = ClaimBorders.ground(level, x, z, scratch);
                double score = 0;
                for (int ox = -10; ox <= 10; ox += 2)
                    for (int oz = -10; oz <= 10; oz += 2) {
                        if (!level.method_8393((x + ox) >> 4, (z + oz) >> 4)) { score -= 2; continue; }
                        int qy = ClaimBorders.ground(level, x + ox, z + oz, scratch);
                        // Neighbours more than two blocks off the centre's ground height count as
                        // steps.
                        if (Math.abs(qy - gy) > 2) { score -= 2; continue; }
                        if (level.method_8624(class_2902.class_2903.field_13197, x + ox, z + oz) > qy) { score -= 1; continue; }
                        if (level.method_8316(scratch.method_10103(x + ox, qy - 1, z + oz)).method_15769()) score += 1;
                        else score += 0.4;   // under water: still usable
                    }
                if (score > bestScore) { bestScore = score; bx = x; bz = z; }
            }
        // Rounds bx to the nearer chunk line on x: e.g. bx=37 has chunk start 32 and offset 5,
        // which is under 8, so edgeX=32; bx=41 has offset 9, so edgeX=48.
        int edgeX = ((bx >> 4) << 4) + ((bx - ((bx >> 4) << 4)) < 8 ? 0 : 16);
        // Seven blocks west of the chosen line, and yaw -90 faces east, so the line lies just
        // ahead; 48 gives standX 41.
        int standX = edgeX - 7;
        int groundY = ClaimBorders.ground(level, standX, bz, scratch);
        p.field_3944.method_45730("tp @s " + (standX + 0.5) + " " + (groundY + 2.2) + " " + (bz + 0.5) + " -90 16");
    }

    /**
     * Stages a 3x3 claim grid around the player: own land on the player's
     * column of chunks and the one west of it, another team's square to the
     * east so BOTH boundary kinds meet.
     */
    private static void borderShow() {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        TeamData my = TeamsState.team();
        if (p == null || my == null) return;
        int cx = p.method_31476().field_9181, cz = p.method_31476().field_9180;
        Map<Long, TeamsState.Claim> grid = new HashMap<>();
        UUID faction = null;
        // Takes the first non-own team and, unlike otherTeam, allows an ally; with none found only
        // the own two columns are staged.
        for (TeamSummary s : TeamsState.directory()) if (!TeamsState.isOwn(s.id)) { faction = s.id; break; }
        for (int dz = -1; dz <= 1; dz++) {
            // own land: the player's square and the one west of it
            for (int dx = -1; dx <= 0; dx++)
                grid.put(class_1923.method_8331(cx + dx, cz + dz), new TeamsState.Claim(my.id, false));
            // another team's land along the eastern edge
            if (faction != null) grid.put(class_1923.method_8331(cx + 1, cz + dz),
                new TeamsState.Claim(faction, false));
        }
        // The whole grid is published in one assignment, then borders are told which dimension
        // changed.
        claims = grid;
        claimsDimension = TeamsState.currentDimension();
        // Lets the border renderer drop what it built for this dimension.
        ClaimBorders.claimsChanged(claimsDimension);
    }

    /** A scene position {@code ahead}/{@code right} of the staged anchor; {@code up} above its Y. */
    private static double[] at(double ahead, double right, double up) {
        // Degrees to radians (pi/180).
        float r = baseYaw * 0.017453292F;
        // Yaw 0 gives forward (0, 1), facing +z, and yaw 90 gives (-1, 0); "right" is the forward
        // vector turned a quarter turn, so (-fz, fx).
        double fx = -class_3532.method_15374(r), fz = class_3532.method_15362(r);   // the player's forward vector
        return new double[] { baseX + fx * ahead - fz * right, baseY + up,
            baseZ + fz * ahead + fx * right };
    }

    private static TeammateState mate(String name, String dim, double ahead, double right, double up,
                                      float hp, float maxHp, int armor, int flags) {
        double[] p = at(ahead, right, up);
        return new TeammateState(id(name), dim, (float) p[0], (float) p[1], (float) p[2],
            0, hp, maxHp, armor, 20, flags);
    }

    private static void scene() {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        if (p == null || mc.field_1687 == null) return;
        // no teleport: the scene is staged around wherever the player stands
        baseX = p.method_23317(); baseY = p.method_23318(); baseZ = p.method_23321();
        baseYaw = p.method_36454();
        // vitals vary (healthy / wounded / critical / down) so the health
        // display shows its range rather than 20-of-20 in every row
        mates = sceneMates(17.0f);
        // waypoints: most in the current dimension around the player; one in
        // the Nether exercises the dimension tag
        String dim = TeamsState.currentDimension();
        List<TeamData.Waypoint> wps = new ArrayList<>();
        wps.add(waypoint("Keep", "home", 0xD9805E, dim, 30, 7, true));
        wps.add(waypoint("Iron farm", "farm", 0x9AA5B4, dim, 96, -34, true));
        wps.add(waypoint("Deep mine", "mine", 0x5BA8E0, dim, 52, 30, false));
        wps.add(waypoint("Stronghold", "portal", 0x9B86E0, dim, 1500, -420, false));
        wps.add(waypoint("Fortress", "danger", 0xE5484D, "minecraft:the_nether", 20, 0, false));
        waypoints = wps;
    }

    /** The staged teammates — {@code nearHealth} sets the first teammate's health. */
    private static List<TeammateState> sceneMates(float nearHealth) {
        String dim = TeamsState.currentDimension();
        List<TeammateState> ms = new ArrayList<>();
        //                 name             dim    ahead right  up   hp  max  armor  flags
        ms.add(mate("Mossback",    dim,               20, -7, -6, nearHealth, 20, 15, 0));
        ms.add(mate("Quillfeather", "minecraft:the_nether", 3, 2, 0, 8.5f, 20, 20, 0));
        ms.add(mate("TinLantern",  dim,               60, 17, -2, 20, 24, 7, 2));
        ms.add(mate("Brackenfoot", dim,              -34,-13, -5, 4.5f, 20, 0, 0));       // critical
        ms.add(mate("Saltwick",    dim,                4,  5, -7, 20, 20, 20, 0));
        ms.add(mate("Fennelseed",  dim,               33, 15, -7, 0, 20, 4, 1));           // down
        ms.add(mate("OldHarrow",   dim,              120,-38,  2, 20, 20, 10, 4));
        return ms;
    }

    /** A staged waypoint {@code ahead}/{@code right} of the anchor. */
    private static TeamData.Waypoint waypoint(String name, String icon, int color,
                                              String dim, double ahead, double right, boolean onGround) {
        class_310 mc = class_310.method_1551();
        double[] p = at(ahead, right, 0);
        TeamData.Waypoint wp = new TeamData.Waypoint();
        // The id comes from the icon, so two waypoints sharing an icon would share an id.
        wp.id = "demo_" + icon;
        wp.name = name;
        wp.dimension = dim;
        wp.x = class_3532.method_15357(p[0]);
        wp.z = class_3532.method_15357(p[2]);
        // grounded markers settle on the surface under their spot when its chunk
        // is loaded; the others sit at a fixed depth below the anchor
        boolean loaded = mc.field_1687 != null && mc.field_1687.method_8393(wp.x >> 4, wp.z >> 4);
        // Loaded grounded spots take the surface height; unloaded ones fall back to eight below
        // the anchor.
        int groundY = loaded
            ? mc.field_1687.method_8624(class_2902.class_2903.field_13197, wp.x, wp.z)
            : class_3532.method_15357(baseY) - 8;
        // Markers that are not grounded always sit thirty below the anchor, whatever the terrain.
        wp.y = onGround ? groundY : class_3532.method_15357(baseY) - 30;
        wp.color = color;
        wp.icon = icon;
        return wp;
    }

    /** Same staging, the first teammate wounded. */
    private static void hurt() {
        // Only restages when a scene is up, so hurt alone never starts one.
        if (mates != null) mates = sceneMates(8.0f);
    }

    /** Drops three staged pings around the anchor, born 0.4 s apart, straight
     *  into the feed — no network involved. */
    private static void ping() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        String dim = TeamsState.currentDimension();
        long now = System.currentTimeMillis();
        // Restaging replaces the previous pings instead of stacking them.
        PINGS.clear();
        addPing("Mossback", dim, 15, 3, 1, now);
        addPing("TinLantern", dim, 30, -11, 2, now - 400);           // 0.4 s older
        addPing("Brackenfoot", dim, -22, 9, 4, now - 800);           // 0.8 s older
    }

    private static void addPing(String by, String dim, double ahead, double right, int kind, long bornMs) {
        class_310 mc = class_310.method_1551();
        double[] p = at(ahead, right, 0);
        // sit on the surface when the spot's chunk is loaded, else a fixed
        // drop below the anchor
        boolean loaded = mc.field_1687 != null
            && mc.field_1687.method_8393(class_3532.method_15357(p[0]) >> 4, class_3532.method_15357(p[2]) >> 4);
        int groundY = loaded
            ? mc.field_1687.method_8624(class_2902.class_2903.field_13197,
                class_3532.method_15357(p[0]), class_3532.method_15357(p[2]))
            : class_3532.method_15357(baseY) - 8;
        PingData data = new PingData(id(by), dim, p[0], groundY, p[2], kind, -1);
        PINGS.add(new TeamsState.ActivePing(data, bornMs));
        // The notification is also fired, while the blip itself reaches renderers only through
        // pings().
        Pings.arrived(data);   // announce it like a real arrival
    }

    /** Fire one toast per kind through the real notice bus. */
    private static void toast() {
        TeamData s = TeamsState.team();
        // Falls back to a fixed colour and name when the player has no team.
        int color = s == null ? 0xD9805E : s.color;
        String team = s == null ? "Emberwatch" : s.name;
        // These three toasts go out in a fixed order on the notice bus, so listeners see joined,
        // then promoted, then level.
        TeamsState.NOTICE.invoke(l -> l.accept(new TeamsState.NoticeView("joined",
            List.of("Cindermoth", team), color)));
        TeamsState.NOTICE.invoke(l -> l.accept(new TeamsState.NoticeView("promoted",
            List.of("admin", "Mossback"), color)));
        TeamsState.NOTICE.invoke(l -> l.accept(new TeamsState.NoticeView("level",
            List.of("8", team), color)));
    }

    /** Drop every staged feed and return to the live sync. */
    private static void reset() {
        mates = null;
        waypoints = null;
        PINGS.clear();
        // Borders are only invalidated when a grid was staged, using the dimension it was staged
        // in.
        if (claims != null) { claims = null; ClaimBorders.claimsChanged(claimsDimension); }
        // Passing false shuts any demo wheel.
        PingWheel.demoClose(false);
        // reload the settings file, undoing staged changes such as the fold state's party size
        TeamsConfig.file().load();
    }
}
