package dev.galvimex.slate.teams.client.ui.map;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateAvatar;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.LandNames;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.WaypointIcons;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.ServerInfo;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.model.TeammateState;
import dev.galvimex.slate.teams.net.TeamsNet;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1144;
import net.minecraft.class_124;
import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The claims map: terrain tiles under a one-chunk grid, with claims,
 * force-loaded chunks, waypoints, the team home, teammates and the player.
 *
 * <p>Dragging claims, unclaims, keeps loaded or releases an area; the keyboard
 * does the same on a chunk cursor. Operators can switch the map to claiming
 * the server's shared land.</p>
 */
public class ClaimMap extends SlateWidget {

    /** What a left drag does: claim land, or keep land force-loaded. */
    public enum Tool { CLAIM, KEEP_LOADED }

    /** The four requests the map can send over a selection. */
    public enum Gesture { CLAIM, UNCLAIM, LOAD, UNLOAD }

    /** Where a finished gesture is reported. */
    @FunctionalInterface
    public interface Notes {
        void say(class_2561 text, boolean bad);
    }

    /** The drag in progress, chosen at press and held until release. */
    private enum Drag { NONE, CLAIM, UNCLAIM, LOAD, UNLOAD, PAN }

    /** Zoom levels as powers of two of on-screen pixels per block. */
    private static final float[] ZOOMS = { -2.0f, -1.0f, 0.0f, 1.0f }; // 1/4, 1/2, 1, 2 px per block

    private static final int DEFAULT_ZOOM = 2;

    private static final int BUTTON = 14;
    private static final int BUTTON_GAP = 1;
    /** How long a completion note stays, in milliseconds. */
    private static final int NOTE_MS = 4200;

    /** The most chunks a single gesture asks the server to change. */
    private static final int MAX_REQUEST = 1024;

    /** Edge button ids. Identity, not position: the arrays below set the order. */
    private static final int B_IN = 0, B_OUT = 1, B_CENTRE = 2, B_TOOL = 3, B_HELP = 4, B_SERVER = 5;
    private static final int[] BUTTONS = { B_IN, B_OUT, B_CENTRE, B_TOOL, B_HELP };
    /** Operators also get the server-land toggle, just before help. */
    private static final int[] OPERATOR_BUTTONS = { B_IN, B_OUT, B_CENTRE, B_TOOL, B_SERVER, B_HELP };

    /** The world point at the centre of the view. */
    private double midX, midZ;
    private boolean placed;
    /** Whether the view is following the player, or has been left where it was. */
    private boolean following = true;

    private int zoomStep = DEFAULT_ZOOM;
    /** Animates the scale in log space, so stepping feels uniform on screen. */
    private final Anim zoom = new Anim(ZOOMS[DEFAULT_ZOOM], 220, Ease.OUT_CUBIC);
    /**
     * A zoom gesture keeps one world point under the pointer. The centre is
     * derived every frame from the current scale and that fixed screen point
     * while the zoom animates.
     */
    private boolean anchored;
    private double anchorX, anchorZ;
    private int anchorSx, anchorSy;
    /** What a left drag does: claim land or keep it loaded. */
    private Tool tool = Tool.CLAIM;

    /** Whether an operator's drags act on the server's shared land instead of a team's. */
    private boolean forServer;

    private Drag drag = Drag.NONE;

    private int dragButton;
    /** The chunk a drag started on, and where it is now. */
    private int fromCx, fromCz, toCx, toCz;
    /** The view at the moment a pan began: a drag moves the ground, not the mouse. */
    private double dragMouseX, dragMouseY, dragMidX, dragMidZ;
    /** The keyboard's chunk cursor: the same selection on the keys. */
    private boolean hasCursor;
    private int cursorCx, cursorCz;

    /** The map's one voice after a gesture, carrying status and blockers. */
    @Nullable
    private class_2561 note;
    private boolean noteBad;
    private long noteAtMs;
    // ---- edge buttons -----------------------------------------------------

    private final Anim[] buttonHover = new Anim[6];
    private int hoverButton = -1;

    /** Each teammate's last-drawn position, smoothed toward their reported one. */
    private final Map<UUID, double[]> glide = new HashMap<>();

    /** Per-cell owner index for the visible window, reused across frames. */
    private int[] owners = new int[0];
    /** Whether each visible cell is force-loaded. */
    private boolean[] forcedCells = new boolean[0];
    /** One claimant's colours, resolved once per frame rather than per chunk. */
    private record Look(int fill, int edge, int glow, TeamsView.Relation relation) {}

    private final List<Look> looks = new ArrayList<>();
    private final Map<UUID, Integer> lookIndex = new HashMap<>();

    public ClaimMap(int x, int y, int width, int height) {
        super(x, y, width, height, TeamsText.t("map.title"));
        for (int i = 0; i < buttonHover.length; i++) buttonHover[i] = new Anim(0.0f, 130, Ease.OUT_CUBIC);
    }

    /** The active tool, for the hosting surface to reflect it. */
    public Tool tool() { return tool; }

    /** Selects the tool for subsequent drags. No action is implied. */
    public ClaimMap tool(Tool tool) { this.tool = tool; return this; }

    /** Recentres on the player and resumes following. */
    public void centre() { following = true; anchored = false; }

    /** Steps the zoom, exactly as the corner buttons do. */
    public void zoomBy(int steps) { zoomTo(zoomStep + steps, -1, -1); }

    // ---- the map, whoever presents it -------------------------------------

    /**
     * When the map was last drawn or the interface last opened, on the wall
     * clock. Static, so it outlives any one widget.
     */
    private static long lastUsedMs;

    /** When the map was last used, on the wall clock. */
    public static long lastUsedMs() { return lastUsedMs; }

    /** Marks the map as used now. */
    public static void used() { lastUsedMs = System.currentTimeMillis(); }

    /**
     * Why land in the current dimension cannot be claimed, or {@code null} where
     * it can.
     */
    @Nullable
    public static class_2561 whyNot() {
        ServerInfo info = TeamsView.info();
        if (!TeamsView.available()) return TeamsText.shared("state.no_server");
        if (!info.claims) return TeamsText.shared("result.claims_disabled");
        if (!TeamsView.claimsLand()) return TeamsText.t("map.why.no_team");
        // An empty dimension list means claims are allowed in every dimension.
        if (!info.claimDimensions.isEmpty() && !info.claimDimensions.contains(TeamsView.dimension()))
            return TeamsText.shared("result.wrong_dimension");
        if (!TeamsView.mayClaim()) {
            TeamData t = TeamsView.land();
            return TeamsText.t("map.why.rank", TeamsText.rank(t == null ? null : t.land.claimRank));
        }
        return null;
    }

    private static boolean operator() {
        return TeamsView.available() && !TeamsView.preview() && TeamsView.info().admin;
    }

    private boolean serverMode() { return forServer && operator(); }

    /**
     * What stops a land drag, or {@code null}. Server claiming is never blocked
     * here; team claiming answers to {@link #whyNot()}.
     */
    @Nullable private class_2561 blocked() {
        if (serverMode()) return null;
        return whyNot();
    }

    private float scale() { return (float) Math.pow(2.0, zoom.get()); }

    /** The area inside the one-pixel border. */
    private int innerX() { return method_46426() + 1; }
    private int innerY() { return method_46427() + 1; }
    private int innerW() { return method_25368() - 2; }
    private int innerH() { return method_25364() - 2; }

    private double viewX() { return innerX() + innerW() / 2.0; }
    private double viewY() { return innerY() + innerH() / 2.0; }

    private int px(double worldX, float s) { return (int) Math.round(viewX() + (worldX - midX) * s); }
    private int py(double worldZ, float s) { return (int) Math.round(viewY() + (worldZ - midZ) * s); }

    private double worldX(double sx, float s) { return midX + (sx - viewX()) / s; }
    private double worldZ(double sy, float s) { return midZ + (sy - viewY()) / s; }

    private boolean inside(double mx, double my) {
        return mx >= innerX() && mx < innerX() + innerW() && my >= innerY() && my < innerY() + innerH();
    }

    /** The player's position, or the world origin when it is unknown. */
    private static class_243 playerPosition() {
        class_243 p = TeamsView.position();
        return p == null ? class_243.field_1353 : p;
    }

    // ---- selection and force-loading --------------------------------------

    /** The gesture a drag commits, or null for a pan or no drag. */
    @Nullable
    private static Gesture gesture(Drag kind) {
        return switch (kind) {
            case CLAIM -> Gesture.CLAIM;
            case UNCLAIM -> Gesture.UNCLAIM;
            case LOAD -> Gesture.LOAD;
            case UNLOAD -> Gesture.UNLOAD;
            case NONE, PAN -> null;
        };
    }

    private boolean eligible(Drag kind, @Nullable TeamsState.Claim claim) {
        Gesture gesture = gesture(kind);
        return gesture != null && eligible(gesture, claim, serverMode());
    }

    public static boolean eligible(Gesture kind, @Nullable TeamsState.Claim claim) {
        return eligible(kind, claim, false);
    }

    /**
     * Whether one gesture would act on a chunk. Shared by the drag and the
     * keyboard, so both answer identically.
     *
     * @param claim the resolved claim, or null for unclaimed land
     */
    public static boolean eligible(Gesture kind, @Nullable TeamsState.Claim claim, boolean server) {
        if (server) {
            return switch (kind) {
            // Server mode claims only free land and unclaims only the server's own land. It never
            // loads or unloads.
            case CLAIM -> claim == null;
            case UNCLAIM -> claim != null && TeamsState.isServerLand(claim.team());
            case LOAD, UNLOAD -> false;
        };
        }
        TeamData team = TeamsView.land();
        // A chunk counts as own only when a land team exists and its id matches the claim's team.
        // That makes LOAD and UNLOAD below safe to read claim.forced().
        boolean own = claim != null && team != null && team.id.equals(claim.team());
        return switch (kind) {
            case CLAIM -> claim == null;
            case UNCLAIM -> own;
            case LOAD -> own && !claim.forced();
            case UNLOAD -> own && claim.forced();
        };
    }

    /**
     * The chunks under a box that the gesture applies to, in the wire's
     * {@code long} form, capped at {@link #MAX_REQUEST}.
     */
    public static List<Long> chunks(Gesture kind, int ax, int az, int bx, int bz) {
        return chunks(kind, ax, az, bx, bz, false);
    }

    public static List<Long> chunks(Gesture kind, int ax, int az, int bx, int bz, boolean server) {
        String dim = TeamsView.dimension();
        List<Long> out = new ArrayList<>();
        int x0 = Math.min(ax, bx), x1 = Math.max(ax, bx);
        int z0 = Math.min(az, bz), z1 = Math.max(az, bz);
        // The box is read row by row, and the loop stops once MAX_REQUEST chunks are found. Any
        // further eligible chunks are left out of the request, not sent in a second batch. Corners
        // can be given in any order.
        for (int z = z0; z <= z1 && out.size() < MAX_REQUEST; z++)
            for (int x = x0; x <= x1 && out.size() < MAX_REQUEST; x++)
                if (eligible(kind, TeamsState.claimAt(dim, x, z), server))
                    out.add(class_1923.method_8331(x, z));
        return out;
    }

    /**
     * Sends one gesture over the selection and reports back.
     *
     * <p>The single place a gesture turns into a packet, shared by the drag and
     * by the keyboard.</p>
     */
    public static void send(Gesture kind, List<Long> chunks, Notes notes) {
        send(kind, chunks, notes, false);
    }

    public static void send(Gesture kind, List<Long> chunks, Notes notes, boolean server) {
        // An empty selection sends nothing and reports a warning for that gesture.
        if (chunks.isEmpty()) {
            // Nothing in the selection applies: say so for this gesture.
            String key = switch (kind) {
                case CLAIM -> "map.none.claim";
                case UNCLAIM -> server ? "map.server.none.unclaim" : "map.none.unclaim";
                case LOAD -> "map.none.load";
                case UNLOAD -> "map.none.unload";
            };
            notes.say(TeamsText.t(key), true);
            return;
        }
        String dim = TeamsView.dimension();
        int asked = chunks.size();
        switch (kind) {
            case CLAIM -> {
                if (server) TeamActions.claimServerLand(dim, chunks, r -> answered(kind, asked, r, notes, true));
                else TeamActions.claim(dim, chunks, r -> answered(kind, asked, r, notes, false));
            }
            case UNCLAIM -> {
                if (server) TeamActions.unclaimServerLand(dim, chunks, r -> answered(kind, asked, r, notes, true));
                else TeamActions.unclaim(dim, chunks, r -> answered(kind, asked, r, notes, false));
            }
            case LOAD -> TeamActions.forceLoad(dim, chunks, true, r -> answered(kind, asked, r, notes, false));
            case UNLOAD -> TeamActions.forceLoad(dim, chunks, false, r -> answered(kind, asked, r, notes, false));
        }
        SlateSounds.click();
    }

    private static void answered(Gesture kind, int asked, TeamsNet.Result result, Notes notes, boolean server) {
        if (!result.ok()) {
            notes.say(TeamActions.describe(result), true);
            return;
        }
        // The reply may carry the count done and the count skipped as text. If either is missing
        // or unreadable, the count asked for is used and nothing is reported as skipped.
        int done = asked;
        int skipped = 0;
        try {
            if (!result.args().isEmpty()) done = Integer.parseInt(result.args().get(0).trim());
            if (result.args().size() > 1) skipped = Integer.parseInt(result.args().get(1).trim());
        } catch (NumberFormatException ignored) {}
        String key = switch (kind) {
            case CLAIM -> server ? "map.server.done.claim" : "map.done.claim";
            case UNCLAIM -> server ? "map.server.done.unclaim" : "map.done.unclaim";
            case LOAD -> "map.done.load";
            case UNLOAD -> "map.done.unload";
        };
        notes.say(skipped > 0 ? TeamsText.t(key + ".skipped", TeamsText.chunks(done), skipped)
                : TeamsText.t(key, TeamsText.chunks(done)), false);
    }

    /**
     * Why a gesture would exceed the claim or force-load budget, or
     * {@code null} where it would not. Checked before anything is sent, so the
     * answer is on screen while the selection is still held.
     */
    @Nullable
    public static class_2561 overLimit(Gesture kind, int count) {
        ServerInfo info = TeamsView.info();
        // The check counts the chunks held plus the ones asked for against the limit. The
        // remaining room is clamped at 0, so a team already over its limit is shown 0 rather than
        // a negative number.
        if (kind == Gesture.CLAIM && TeamsView.held() + count > info.maxClaims)
            return TeamsText.t("map.over", count, Math.max(0, info.maxClaims - TeamsView.held()));
        if (kind == Gesture.LOAD && TeamsView.forced() + count > info.maxForceLoads)
            return TeamsText.t("map.over", count, Math.max(0, info.maxForceLoads - TeamsView.forced()));
        return null;
    }

    /**
     * A claim's fill opacity: the configured value, stronger for the player's
     * own land and weaker for unmarked land.
     */
    public static float claimOpacity(TeamsView.Relation relation) {
        return claimOpacity(relation, relation.ally());
    }

    public static float claimOpacity(TeamsView.Relation relation, boolean marked) {
        // The configured opacity is kept between 0.1 and 0.9. Own land gets 0.14 more, capped at
        // 0.9, and unmarked land gets 72 percent of it. For example, with 0.5 that gives 0.64 own,
        // 0.5 marked and 0.36 other.
        float opacity = (float) class_3532.method_15350(TeamsConfig.get().mapClaimOpacity, 0.1, 0.9);
        return relation == TeamsView.Relation.OWN ? Math.min(0.90f, opacity + 0.14f)
                : marked ? opacity : opacity * 0.72f;
    }

    private List<Long> selected(Drag kind) {
        Gesture gesture = gesture(kind);
        return gesture == null ? new ArrayList<>()
                : chunks(gesture, fromCx, fromCz, toCx, toCz, serverMode());
    }

    /** Commits a finished drag. No-op when nothing applies. */
    private void commit(Drag kind) {
        Gesture gesture = gesture(kind);
        if (gesture != null) send(gesture, selected(kind), this::say, serverMode());
    }

    private void say(class_2561 text, boolean bad) {
        note = text;
        noteBad = bad;
        noteAtMs = Clock.nowMs();
    }

    // ---- zoom, anchored at the cursor -------------------------------------

    private void zoomTo(int step, double mx, double my) {
        // The step is clamped to the ZOOMS range. Stepping past either end does nothing and plays
        // no sound.
        int s = class_3532.method_15340(step, 0, ZOOMS.length - 1);
        if (s == zoomStep) return;
        // Buttons and keys pass -1 and zoom about the view centre. With the wheel, the world point
        // under the pointer is remembered so draw() can keep it fixed while the zoom animates.
        // While following, the player stays centred instead.
        if (following || mx < 0 || !inside(mx, my)) anchored = false; else {
            float now = scale();
            anchorX = worldX(mx, now);
            anchorZ = worldZ(my, now);
            anchorSx = (int) mx;
            anchorSy = (int) my;
            anchored = true;
        }
        zoomStep = s;
        zoom.set(ZOOMS[s]);
        SlateSounds.tick();
    }

    // ---- the edge buttons -------------------------------------------------

    private static int[] buttons() { return operator() ? OPERATOR_BUTTONS : BUTTONS; }

    private int buttonAt(double mx, double my) {
        int[] shown = buttons();
        for (int i = 0; i < shown.length; i++) {
            int bx = buttonX(), by = buttonY(i);
            if (mx >= bx && mx < bx + BUTTON && my >= by && my < by + BUTTON) return shown[i];
        }
        return -1;
    }

    private int buttonX() { return method_46426() + method_25368() - BUTTON - 4; }

    /**
     * The extra 3 pixels start at the fourth slot, whichever button sits there. That separates
     * zoom, centre and the tool from the other buttons.
     */
    private int buttonY(int i) {
        // One pixel between the view controls, a wider gap before the fourth
        // button onwards.
        return method_46427() + 4 + i * (BUTTON + BUTTON_GAP)
                + (i >= 3 ? 3 : 0);
    }

    private void press(int button) {
        switch (button) {
            case B_IN -> zoomTo(zoomStep + 1, -1, -1);
            case B_OUT -> zoomTo(zoomStep - 1, -1, -1);
            case B_CENTRE -> { centre(); SlateSounds.tick(); }
            // The server toggle button is only shown to operators. serverMode() also checks
            // operator() again, so a stale forServer has no effect once that status is lost.
            case B_SERVER -> { forServer = !forServer; SlateSounds.tick(); }
            case B_TOOL -> {
                // The server mode is claim-only, so the tool does not toggle there.
                if (serverMode()) return;
                tool = tool == Tool.CLAIM ? Tool.KEEP_LOADED : Tool.CLAIM;
                SlateSounds.tick();
            }
            default -> {}
        }
    }

    // ---- mouse -------------------------------------------------------------

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || !contains(mouseX, mouseY)) return false;

        if (button == 0) {
            int b = buttonAt(mouseX, mouseY);
            if (b >= 0) { press(b); return true; }
        }
        // Presses inside the frame are consumed even on the border or with extra buttons, so they
        // do not fall through to whatever lies behind the map.
        if (!inside(mouseX, mouseY) || button > 2) return true;

        float s = scale();
        // The shift by 4 turns a floored block coordinate into a chunk coordinate, rounding toward
        // negative infinity. For example, block -1 gives chunk -1 and block 15 gives chunk 0.
        // Using a truncating cast instead of floor would put -1 in chunk 0.
        fromCx = toCx = class_3532.method_15357(worldX(mouseX, s)) >> 4;
        fromCz = toCz = class_3532.method_15357(worldZ(mouseY, s)) >> 4;
        dragButton = button;
        dragMouseX = mouseX;
        dragMouseY = mouseY;
        dragMidX = midX;
        dragMidZ = midZ;
        hasCursor = false;

        // A blocked player can still grab the map: the press becomes a pan rather than being
        // refused.
        boolean may = blocked() == null;
        // The keep-loaded tool, or Shift with the claim tool, turns a land drag
        // into a force-load drag.
        boolean load = !serverMode() && (tool == Tool.KEEP_LOADED || class_437.method_25442());
        // Left drag claims or loads, right drag unclaims or unloads; a middle
        // drag, or any drag while blocked, pans.
        drag = button == 2 || !may
                ? Drag.PAN
                : button == 0
                        ? (load ? Drag.LOAD : Drag.CLAIM)
                        : (load ? Drag.UNLOAD : Drag.UNCLAIM);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag and release only report whether a drag is live. Motion and the final commit are
        // handled in followDrag each frame by polling the button, so a release missed outside the
        // widget still ends the drag.
        return drag != Drag.NONE;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return drag != Drag.NONE;
    }

    @Override public void method_25348(double mouseX, double mouseY) {}

    public void method_25354(class_1144 handler) { /* deliberately silent */ }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!field_22764 || !inside(mouseX, mouseY) || scrollY == 0) return false;
        zoomTo(zoomStep + (scrollY > 0 ? 1 : -1), mouseX, mouseY);
        return true;
    }

    // ---- keyboard ----------------------------------------------------------

    /**
     * The same gestures on the keyboard: arrows move a chunk cursor, Enter or
     * Space claims, Delete or Backspace unclaims and L toggles keeping loaded.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> { zoomTo(zoomStep + 1, -1, -1); return true; }
            case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> { zoomTo(zoomStep - 1, -1, -1); return true; }
            case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_HOME -> { centre(); hasCursor = false; return true; }
            default -> {}
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_LEFT
                || keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
            if (!hasCursor) {
                // Start at the player while following, otherwise at the view centre.
                class_243 p = playerPosition();
                // The first arrow press only places the cursor and does not move it. The cursor
                // starts on the player's chunk while following, otherwise on the view centre's
                // chunk.
                cursorCx = class_3532.method_15357(following ? p.field_1352 : midX) >> 4;
                cursorCz = class_3532.method_15357(following ? p.field_1350 : midZ) >> 4;
                hasCursor = true;
            } else {
                cursorCx += keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 0;
                cursorCz += keyCode == GLFW.GLFW_KEY_DOWN ? 1 : keyCode == GLFW.GLFW_KEY_UP ? -1 : 0;
            }
            following = false;
            anchored = false;
            // The view centres on the middle of the cursor's chunk. Chunk 3 is blocks 48–63, so
            // the centre is 56.
            midX = cursorCx * 16 + 8;
            midZ = cursorCz * 16 + 8;
            return true;
        }
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER
                && keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_BACKSPACE
                && keyCode != GLFW.GLFW_KEY_DELETE && keyCode != GLFW.GLFW_KEY_L)
            return false;

        // Action keys need a cursor first, so a stray Enter or Space with no cursor passes through
        // to the screen.
        if (!hasCursor) return false;
        class_2561 why = blocked();
        if (why != null) { say(why, true); return true; }
        if (keyCode == GLFW.GLFW_KEY_L && serverMode()) {
            say(TeamsText.t("map.server.no_load"), true);
            return true;
        }

        TeamsState.Claim at = TeamsState.claimAt(TeamsView.dimension(), cursorCx, cursorCz);
        // One square, through the same eligibility as the drag.
        fromCx = toCx = cursorCx;
        fromCz = toCz = cursorCz;
        // L picks load or unload from the cursor chunk's current state. The choice still goes
        // through eligible(), so a chunk the team doesn't own gives the "none" note.
        Drag kind = keyCode == GLFW.GLFW_KEY_L ? (at != null && at.forced() ? Drag.UNLOAD : Drag.LOAD)
                : keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE
                        ? Drag.UNCLAIM : Drag.CLAIM;
        commit(kind);
        return true;
    }

    /** Forgets the keyboard cursor when the map loses focus. */
    @Override
    public void method_25365(boolean focused) {
        super.method_25365(focused);
        if (!focused) hasCursor = false;
    }

    /** Whether the physical button is down, polled from GLFW so a drag
     *  released outside the map still ends. */
    private static boolean held(int button) {
        // GLFW numbers the left, right and middle buttons 0, 1 and 2. A press on any higher button
        // never starts a drag, so dragButton only holds one of these three.
        long window = class_310.method_1551().method_22683().method_4490();
        return GLFW.glfwGetMouseButton(window,
                button == 0 ? 0 : button == 1 ? 1 : 2) == GLFW.GLFW_PRESS;
    }

    /**
     * Advances an unfinished drag each frame. A pan moves the view by how far
     * the pointer has travelled since the grab, so the ground stays under the
     * hand; a selection follows the cursor, clamped to the map. Either one ends
     * when the button is let go.
     */
    private void followDrag(int mouseX, int mouseY, float s) {
        if (drag == Drag.NONE) return;
        boolean down = held(dragButton);
        if (drag == Drag.PAN) {
            // The pointer must move more than 2 pixels in Manhattan distance before a pan takes
            // hold. A plain click therefore doesn't stop following the player.
            if (Math.abs(mouseX - dragMouseX) + Math.abs(mouseY - dragMouseY) > 2) {
                following = false;
                anchored = false;
                // The new centre is the centre at grab time minus the pointer travel in blocks. At
                // scale 0.5, a 40-pixel drag to the right moves the centre 80 blocks west.
                midX = dragMidX - (mouseX - dragMouseX) / s;
                midZ = dragMidZ - (mouseY - dragMouseY) / s;
            }
            if (!down) drag = Drag.NONE;
            return;
        }
        // The selection end is clamped to the last inner pixel, so dragging off the map selects up
        // to the visible edge and no further.
        int mx = class_3532.method_15340(mouseX, innerX(), innerX() + innerW() - 1);
        int my = class_3532.method_15340(mouseY, innerY(), innerY() + innerH() - 1);
        toCx = class_3532.method_15357(worldX(mx, s)) >> 4;
        toCz = class_3532.method_15357(worldZ(my, s)) >> 4;
        // drag is cleared before commit runs, so the selection overlay stops as soon as the
        // gesture is sent.
        if (!down) {
            Drag kind = drag;
            drag = Drag.NONE;
            commit(kind);
        }
    }

    // ---- render -------------------------------------------------------------

    protected void renderDark(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(graphics, mouseX, mouseY, false);
    }

    protected void renderVanilla(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(graphics, mouseX, mouseY, true);
    }

    private void draw(class_332 graphics, int mouseX, int mouseY, boolean van) {
        float alpha = effectiveAlpha();
        if (alpha <= 0.004f) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        // Drawing counts as use, so lastUsedMs stays fresh while the map is on screen.
        lastUsedMs = System.currentTimeMillis(); // it is on screen: it has been used
        class_310 mc = class_310.method_1551();

        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        int ix = innerX(), iy = innerY(), iw = innerW(), ih = innerH();

        class_243 me = playerPosition();
        // The first draw centres on the player, or on the origin when the position is unknown,
        // before any easing starts.
        if (!placed) { midX = me.field_1352; midZ = me.field_1350; placed = true; }

        float s = scale();
        // While following, ease the centre toward the player (snap when motion is
        // off); otherwise hold an anchored zoom point under the pointer.
        if (following && drag != Drag.PAN) {
            // This is frame-rate independent easing with a time constant of about 90 ms: k = 1 -
            // e^(-dt/90). At 16 ms that gives about 0.16, so each frame covers roughly a sixth of
            // the remaining distance. With motion off, k is 1 and the view snaps.
            float k = t.motion() <= 0 ? 1.0f : 1.0f - (float) Math.exp(-Clock.frameDelta() / 90.0);
            midX += (me.field_1352 - midX) * k;
            midZ += (me.field_1350 - midZ) * k;
        } else if (anchored) {
            // This rearranges worldX to solve for the centre, so the anchored world point stays at
            // its screen pixel at every animated scale. The anchor is dropped once the animation
            // settles.
            midX = anchorX - (anchorSx - viewX()) / s;
            midZ = anchorZ - (anchorSy - viewY()) / s;
            if (!zoom.isAnimating()) anchored = false;
        }
        followDrag(mouseX, mouseY, s);

        SlateDraw.rect(graphics, x, y, w, h, Colors.scaleAlpha(
                van ? 0xE0000000 : Colors.brighten(p.bg(), -0.30f), alpha));

        // The pointer is on the map only when hovered, inside the border and not
        // covered by something drawn over it.
        boolean over = method_49606() && inside(mouseX, mouseY) && graphics.method_58135(mouseX, mouseY);
        hoverButton = method_49606() ? buttonAt(mouseX, mouseY) : -1;

        // The visible chunk range is taken from the inner edges. The right and bottom edges sit
        // one pixel past the view, so a partly visible chunk there is still included.
        double left = worldX(ix, s), top = worldZ(iy, s), right = worldX(ix + iw, s), bottom = worldZ(iy + ih, s);
        int cMinX = class_3532.method_15357(left) >> 4, cMinZ = class_3532.method_15357(top) >> 4;
        int cMaxX = class_3532.method_15357(right) >> 4, cMaxZ = class_3532.method_15357(bottom) >> 4;
        float cell = 16f * s;

        SlateDraw.scissor(graphics, ix, iy, iw, ih);

        drawLand(graphics, mc, s, cMinX, cMinZ, cMaxX, cMaxZ, alpha);

        // Below 6 pixels per chunk the grid would swamp the terrain, so it is left out.
        if (cell >= 6) drawGrid(graphics, s, cMinX, cMinZ, cMaxX, cMaxZ, ix, iy, iw, ih, cell, van, alpha);

        String dim = TeamsView.dimension();
        drawClaims(graphics, dim, s, cMinX, cMinZ, cMaxX, cMaxZ, cell, alpha);
        if (drag != Drag.NONE && drag != Drag.PAN) drawSelection(graphics, dim, s, cell, alpha);
        if (hasCursor && method_25370()) drawCursor(graphics, s, alpha);

        // The chunk under the pointer. The counter box has its own tooltip, so
        // no cell outline is drawn under it.
        int hoverCx = class_3532.method_15357(worldX(mouseX, s)) >> 4;
        int hoverCz = class_3532.method_15357(worldZ(mouseY, s)) >> 4;
        int[] counters = countersBox(ix, iy, iw, ih, serverMode());
        boolean overCounters = over && counters != null
                && mouseX >= counters[0] && mouseX < counters[0] + counters[2]
                && mouseY >= counters[1] && mouseY < counters[1] + counters[3];
        boolean overLand = over && hoverButton < 0 && !overCounters;
        if (overLand && drag == Drag.NONE) {
            SlateDraw.outline(graphics, px(hoverCx * 16, s), py(hoverCz * 16, s),
                    px(hoverCx * 16 + 16, s) - px(hoverCx * 16, s) + 1,
                    py(hoverCz * 16 + 16, s) - py(hoverCz * 16, s) + 1,
                    Colors.scaleAlpha(0xB0FFFFFF, alpha), 0);
        }
        class_2561 pointed = drawMarks(graphics, mc, dim, s, me, mouseX, mouseY, overLand, alpha);

        SlateDraw.unscissor(graphics);

        drawNorth(graphics, ix, iy, van, alpha);
        drawButtons(graphics, van, alpha);
        drawCounters(graphics, counters, ix, iy,
                iw, ih, van, alpha, serverMode());
        drawPlace(graphics, ix, iy, iw, ih,
                overLand ? hoverCx : class_3532.method_15357(midX) >> 4,
                overLand ? hoverCz : class_3532.method_15357(midZ) >> 4, van, alpha);
        drawNote(graphics, ix, iy, iw, van, alpha);

        if (van) {
            SlateDraw.outline(graphics, x, y, w, h,
                    Colors.scaleAlpha(Colors.lerp(0xFFA0A0A0, 0xFFFFFFFF, Math.max(hover(), focus())), alpha), 0);
        } else {
            SlateDraw.outline(graphics, x, y, w, h,
                    Colors.scaleAlpha(Colors.lerp(p.border(), p.borderStrong(), hover()), alpha), 0);
            if (focus() > 0.02f && SlateDraw.focusShown())
                SlateDraw.outline(graphics, x - 1, y - 1, w + 2, h + 2, Colors.scaleAlpha(p.accent(), focus() * alpha), 0);
        }

        // Tooltips follow a fixed priority: an edge button first, then the counters, then the
        // chunk under the pointer. A chunk tooltip is only shown when no drag is in progress.
        if (!over && !overCounters) return;
        if (hoverButton >= 0) SlateTooltips.request(buttonTip(hoverButton), this);
        else if (overCounters) SlateTooltips.request(counterTip(serverMode()), this);
        else if (overLand && drag == Drag.NONE) tipFor(dim, hoverCx, hoverCz, pointed);
    }

    private void drawLand(class_332 graphics, class_310 mc, float s, int cMinX, int cMinZ, int cMaxX, int cMaxZ, float alpha) {
        if (mc.field_1687 == null) return;
        // Smooth the tiles when a block is drawn smaller than one screen pixel.
        TerrainTiles.smooth(s * (float) mc.method_22683().method_4495() < 1.0f);
        TerrainTiles.look(cMinX, cMinZ, cMaxX, cMaxZ, class_3532.method_15357(midX) >> 4, class_3532.method_15357(midZ) >> 4);
        // Each terrain tile covers 8 × 8 chunks, which is 128 blocks. Shifting the chunk range by
        // 3 gives the tile range, and a missing texture leaves that tile blank.
        for (int tz = cMinZ >> 3; tz <= cMaxZ >> 3; tz++)
            for (int tx = cMinX >> 3; tx <= cMaxX >> 3; tx++) {
                class_2960 tex = TerrainTiles.texture(tx, tz);
                if (tex == null) continue;
                // Both corners of a tile are projected separately. This makes the tile size the
                // difference of two rounded edges, so neighbouring tiles meet without gaps or
                // overlaps.
                int x0 = px(tx * 128.0, s), y0 = py(tz * 128.0, s);
                int x1 = px((tx + 1) * 128.0, s), y1 = py((tz + 1) * 128.0, s);
                SlateDraw.blit(graphics, tex, x0, y0, x1 - x0, y1 - y0, 0, 0, 128, 128, 128, 128, alpha);
            }
    }

    private void drawGrid(class_332 graphics, float s, int cMinX, int cMinZ, int cMaxX, int cMaxZ,
                          int ix, int iy, int iw, int ih, float cell, boolean van, float alpha) {
        // Grid strength ramps from 0.25 at a cell size of about 7 pixels up to full strength at 16
        // pixels. For example, at 8 pixels it is (8 - 5) / 11 ≈ 0.27.
        float strength = class_3532.method_15363((cell - 5) / 11, 0.25f, 1.0f);
        int line = Colors.scaleAlpha(van ? 0x30FFFFFF : 0x22FFFFFF, alpha * strength);
        for (int cx = cMinX; cx <= cMaxX + 1; cx++) SlateDraw.vline(graphics, px(cx * 16, s), iy, ih, line);
        for (int cz = cMinZ; cz <= cMaxZ + 1; cz++) SlateDraw.hline(graphics, ix, py(cz * 16, s), iw, line);
    }

    private void drawClaims(class_332 graphics, String dim, float s, int cMinX, int cMinZ, int cMaxX, int cMaxZ, float cell, float alpha) {
        Long2ObjectMap<TeamsState.Claim> claims = TeamsState.claims(dim);
        if (claims.isEmpty() || !TeamsView.available()) return;

        // Resolve the visible window once into a per-cell owner table, then
        // paint fills by same-owner runs and edges only where the owner changes.
        int cols = cMaxX - cMinX + 1, rows = cMaxZ - cMinZ + 1;
        // The tables only grow and are reused across frames. Cells are indexed as r * cols + c for
        // this frame's window, and anything past cols * rows is stale and never read.
        if (owners.length < cols * rows) {
            owners = new int[cols * rows];
            forcedCells = new boolean[cols * rows];
        }
        // Look indices are only valid for this frame. They carry the frame's alpha and the current
        // relations, so they are rebuilt each time before any cell refers to one.
        looks.clear();
        lookIndex.clear();
        boolean any = false;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                TeamsState.Claim claim = claims.get(class_1923.method_8331(cMinX + c, cMinZ + r));
                int i = r * cols + c;
                if (claim == null || claim.team() == null) {
                    owners[i] = -1;
                    continue;
                }
                owners[i] = lookOf(claim.team(), alpha);
                forcedCells[i] = claim.forced();
                any = true;
            }
        if (!any) return;

        // Pass 1: fill. One rectangle per same-owner *run*, not per cell.
        for (int r = 0; r < rows; r++) {
            int y0 = py((cMinZ + r) * 16, s), y1 = py((cMinZ + r + 1) * 16, s);
            int start = 0;
            // c runs one past the last column so the final run is flushed. Equal neighbouring
            // owners merge into one rectangle. For example, owners [-1, 3, 3, 5] give no fill for
            // the first cell, one rectangle over columns 1–2, and one over column 3.
            for (int c = 1; c <= cols; c++)
                if (c >= cols || owners[r * cols + c] != owners[r * cols + start]) {
                    int o = owners[r * cols + start];
                    if (o >= 0) graphics.method_25294(px((cMinX + start) * 16, s), y0,
                            px((cMinX + c) * 16, s), y1, looks.get(o).fill());
                    start = c;
                }
        }

        // Pass 2: edges where the owner changes, with an inner glow on the
        // player's own land when cells are large enough, and force-load marks.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                int o = owners[i];
                if (o < 0) continue;
                Look look = looks.get(o);
                int x0 = px((cMinX + c) * 16, s), x1 = px((cMinX + c + 1) * 16, s);
                int y0 = py((cMinZ + r) * 16, s), y1 = py((cMinZ + r + 1) * 16, s);
                // The inner glow needs at least 7 pixels per chunk. Below that, a one-pixel edge
                // plus an inset glow would fill most of the cell.
                boolean own = look.relation() == TeamsView.Relation.OWN && cell >= 7;
                // An edge is drawn only where the neighbour inside the window has a different
                // owner. Cells on the window's outer rows and columns get no edge on that side,
                // because the neighbour beyond is not in the table.
                if (r > 0 && owners[i - cols] != o) {
                    graphics.method_25294(x0, y0, x1, y0 + 1, look.edge());
                    if (own) graphics.method_25294(x0 + 1, y0 + 1, x1 - 1, y0 + 2, look.glow());
                }
                if (r < rows - 1 && owners[i + cols] != o) {
                    graphics.method_25294(x0, y1 - 1, x1, y1, look.edge());
                    if (own) graphics.method_25294(x0 + 1, y1 - 2, x1 - 1, y1 - 1, look.glow());
                }
                if (c > 0 && owners[i - 1] != o) {
                    graphics.method_25294(x0, y0, x0 + 1, y1, look.edge());
                    if (own) graphics.method_25294(x0 + 1, y0 + 1, x0 + 2, y1 - 1, look.glow());
                }
                if (c < cols - 1 && owners[i + 1] != o) {
                    graphics.method_25294(x1 - 1, y0, x1, y1, look.edge());
                    if (own) graphics.method_25294(x1 - 2, y0 + 1, x1 - 1, y1 - 1, look.glow());
                }
                if (forcedCells[i]) {
                    int mx = (x0 + x1) / 2, my = (y0 + y1) / 2;
                    // At 12 pixels or more per chunk an 8-pixel bolt fits in the cell. Smaller
                    // cells get a 2×2 dot instead.
                    if (cell >= 12) Icons.draw(graphics, Icon.BOLT, mx - 4, my - 4, 8,
                            Colors.scaleAlpha(0xF0FFFFFF, alpha));
                    else graphics.method_25294(mx - 1, my - 1, mx + 1, my + 1, Colors.scaleAlpha(0xF0FFFFFF, alpha));
                }
            }
    }

    private int dragColor(Palette p) {
        TeamData team = TeamsView.land();
        if (drag == Drag.CLAIM && serverMode()) {
            TeamSummary land = TeamsState.serverLand();
            return TeamsDraw.ink(land == null ? p.accent() & 0xFFFFFF : land.color);
        }
        return switch (drag) {
            case CLAIM -> TeamsDraw.ink(team == null ? p.accent() & 0xFFFFFF : team.color);
            case UNCLAIM, UNLOAD -> p.danger();
            default -> p.warning();
        };
    }

    private void drawSelection(class_332 graphics, String dim, float s, float cell, float alpha) {
        Palette p = Theme.current().palette();
        int color = dragColor(p);
        int x0 = Math.min(fromCx, toCx), x1 = Math.max(fromCx, toCx);
        int z0 = Math.min(fromCz, toCz), z1 = Math.max(fromCz, toCz);
        // The fill alpha pulses between 72 and 120 about every 1.07 s. With motion off it stays
        // fixed at 96.
        float pulse = Theme.current().motion() <= 0 ? 0.5f : 0.5f + 0.5f * (float) Math.sin(Clock.nowMs() / 170.0);
        int fill = Colors.scaleAlpha(Colors.withAlpha(color, 72 + Math.round(48 * pulse)), alpha);
        int count = 0;
        for (int z = z0; z <= z1; z++)
            for (int x = x0; x <= x1; x++)
                if (eligible(drag, TeamsState.claimAt(dim, x, z))) {
                    count++;
                    // Each selected chunk is inset by one pixel on the top and left, so the grid
                    // shows through between the highlighted cells.
                    graphics.method_25294(px(x * 16, s) + 1, py(z * 16, s) + 1,
                            px(x * 16 + 16, s), py(z * 16 + 16, s), fill);
                }
        int sx0 = px(x0 * 16, s), sy0 = py(z0 * 16, s);
        int sx1 = px((x1 + 1) * 16, s), sy1 = py((z1 + 1) * 16, s);
        SlateDraw.outline(graphics, sx0 - 1, sy0 - 1, sx1 - sx0 + 3, sy1 - sy0 + 3, Colors.scaleAlpha(0xC0000000, alpha), 0);
        SlateDraw.outline(graphics, sx0, sy0, sx1 - sx0 + 1, sy1 - sy0 + 1,
                Colors.scaleAlpha(Colors.brighten(color, 0.25f), alpha), 0);

        // The signed count of chunks the gesture will change; past the budget
        // the label names the limit instead.
        Gesture asking = gesture(drag);
        // The server's shared land is not limited by a team's budget, so no over-limit label is
        // shown in server mode.
        class_2561 over = asking == null || serverMode() ? null : overLimit(asking, count);
        class_2561 label = over != null ? over
                : class_2561.method_43470((drag == Drag.CLAIM || drag == Drag.LOAD ? "+" : "-") + count);
        int labelColor = over != null ? p.warning() : color;
        int lw = SlateDraw.width(label) + 8;
        int lx = sx1 + 3, ly = sy0;
        // The label sits to the right of the box. It flips to the left when it would run past the
        // right edge, and is then clamped to the left edge and to the inner height.
        if (lx + lw > innerX() + innerW() - 2) lx = sx0 - lw - 2;
        if (lx < innerX() + 2) lx = innerX() + 2;
        ly = class_3532.method_15340(ly, innerY() + 2, innerY() + innerH() - 14);
        SlateDraw.rect(graphics, lx, ly, lw, 12, Colors.scaleAlpha(0xD0101010, alpha));
        SlateDraw.chip(graphics, label, lx, ly, labelColor, alpha);
    }

    private void drawCursor(class_332 graphics, float s, float alpha) {
        int x0 = px(cursorCx * 16, s), y0 = py(cursorCz * 16, s);
        int x1 = px(cursorCx * 16 + 16, s), y1 = py(cursorCz * 16 + 16, s);
        // A dark ring under a light one: the chunk has to be findable over
        // grass, on a roof, in snow, in sand and on stone in the same minute.
        SlateDraw.outline(graphics, x0 - 1, y0 - 1, x1 - x0 + 3, y1 - y0 + 3, Colors.scaleAlpha(0xD0000000, alpha), 0);
        SlateDraw.outline(graphics, x0, y0, x1 - x0 + 1, y1 - y0 + 1, Colors.scaleAlpha(Theme.current().accent(), alpha), 0);
    }

    private int lookOf(UUID team, float alpha) {
        Integer known = lookIndex.get(team);
        if (known != null) return known;
        TeamSummary summary = TeamsView.summary(team);
        TeamsView.Relation relation = TeamsView.relation(team);
        int rgb = summary == null ? 0x8A8A8A : summary.color & 0xFFFFFF;
        // Allies and the server's land are marked with a stronger edge than
        // other teams' land; the player's own land is brightest.
        boolean marked = relation.ally() || TeamsState.isServerLand(team);
        float fill = claimOpacity(relation, marked);
        int ink = TeamsDraw.ink(rgb);
        int edge = relation == TeamsView.Relation.OWN ? Colors.brighten(ink, 0.30f)
                : marked ? Colors.withAlpha(Colors.brighten(ink, 0.12f), 0xD8) : Colors.withAlpha(ink, 0xA8);
        looks.add(new Look(
                Colors.scaleAlpha(Colors.withAlpha(rgb, Math.round(255 * fill)), alpha),
                Colors.scaleAlpha(edge, alpha),
                Colors.scaleAlpha(Colors.withAlpha(ink, 0x58), alpha), relation));
        lookIndex.put(team, looks.size() - 1);
        return looks.size() - 1;
    }

    /**
     * The things drawn above the land: waypoints, the team home, teammates and
     * the player. Returns the label of what the pointer is on, if anything.
     */
    @Nullable
    private class_2561 drawMarks(class_332 graphics, class_310 mc, String dim, float s, class_243 me,
                                 int mouseX, int mouseY, boolean overLand, float alpha) {
        class_2561 pointed = null;
        TeamData team = TeamsView.team();

        if (team != null) {
            for (TeamData.Waypoint wp : team.waypoints) {
                if (!dim.equals(wp.dimension)) continue;
                int sx = px(wp.x + 0.5, s), sy = py(wp.z + 0.5, s);
                if (!near(sx, sy)) continue;
                pin(graphics, WaypointIcons.get(wp.icon), sx, sy, wp.color, alpha);
                if (overLand && Math.abs(mouseX - sx) <= 5 && Math.abs(mouseY - sy) <= 5)
                    pointed = class_2561.method_43470(wp.name);
            }
            if (team.home != null && dim.equals(team.home.dimension)) {
                int sx = px(team.home.x, s), sy = py(team.home.z, s);
                if (near(sx, sy)) {
                    pin(graphics, Icon.HOME, sx, sy, team.color, alpha);
                    if (overLand && Math.abs(mouseX - sx) <= 5 && Math.abs(mouseY - sy) <= 5)
                        pointed = TeamsText.t("map.home");
                }
            }
        }

        if (TeamsView.available() && team != null) {
            // Teammates glide toward their reported positions; with motion off
            // they snap.
            float k = Theme.current().motion() <= 0 ? 1.0f : 1.0f - (float) Math.exp(-Clock.frameDelta() / 160.0);
            for (TeammateState mate : TeamsState.teammates()) {
                if (!dim.equals(mate.dimension())) continue;
                // A teammate seen for the first time starts at their reported position instead of
                // gliding in from elsewhere. Entries are never removed in this class.
                double[] at = glide.computeIfAbsent(mate.id(), id -> new double[] { mate.x(), mate.z() });
                at[0] += (mate.x() - at[0]) * k;
                at[1] += (mate.z() - at[1]) * k;
                // Teammates are pinned inside the view six pixels from the edge, so one out of
                // sight still shows where to look. Waypoints and the player are culled by near()
                // instead.
                int sx = class_3532.method_15340(px(at[0], s), innerX() + 6, innerX() + innerW() - 7);
                int sy = class_3532.method_15340(py(at[1], s), innerY() + 6, innerY() + innerH() - 7);
                String name = TeamsView.nameOf(mate.id());
                int ring = mate.ally() ? 0xFF8FC7FF : TeamsDraw.ink(team.color);
                head(graphics, mate.id(), name, sx, sy, 8, ring, mate.dead() ? 0.5f * alpha : alpha);
                if (overLand && Math.abs(mouseX - sx) <= 5 && Math.abs(mouseY - sy) <= 5)
                    pointed = name.isEmpty() ? TeamsText.t(mate.ally() ? "map.ally" : "map.teammate")
                            : mate.ally() ? TeamsText.t("map.ally.named", name) : class_2561.method_43470(name);
            }
        }

        if (mc.field_1724 != null || TeamsView.position() != null) {
            int sx = px(me.field_1352, s), sy = py(me.field_1350, s);
            if (near(sx, sy)) {
                // Breathing, so the player's own marker is easy to find.
                float breath = Theme.current().motion() <= 0 ? 0.5f
                        : 0.5f + 0.5f * (float) Math.sin(Clock.nowMs() / 420.0);
                SlateDraw.pixelRing(graphics, sx, sy, 8, Colors.scaleAlpha(
                        Colors.withAlpha(0xFFFFFF, 0x30 + Math.round(0x50 * breath)), alpha));
                head(graphics, TeamsView.self(), TeamsView.selfName(), sx, sy, 8, 0xFFFFFFFF, alpha);
                if (mc.field_1724 != null) {
                    double yaw = Math.toRadians(mc.field_1724.method_36454());
                    // The facing dot is 9 pixels out along the player's heading. A yaw of 0 points
                    // down the screen, which is toward +Z.
                    int fx = sx + (int) Math.round(-Math.sin(yaw) * 9), fy = sy + (int) Math.round(Math.cos(yaw) * 9);
                    graphics.method_25294(fx - 1, fy - 1, fx + 1, fy + 1, Colors.scaleAlpha(0xFFFFFFFF, alpha));
                }
                if (overLand && Math.abs(mouseX - sx) <= 6 && Math.abs(mouseY - sy) <= 6)
                    pointed = TeamsText.t("map.you");
            }
        }
        return pointed;
    }

    private boolean near(int sx, int sy) {
        return sx > innerX() - 12 && sx < innerX() + innerW() + 12
                && sy > innerY() - 12 && sy < innerY() + innerH() + 12;
    }

    /** A player's real face, on a ringed chip. */
    private static void head(class_332 graphics, UUID id, String name,
                             int cx, int cy, int size, int ring, float alpha) {
        int x = cx - size / 2, y = cy - size / 2;
        graphics.method_25294(x - 2, y - 2, x + size + 2, y + size + 2, Colors.scaleAlpha(0xB0000000, alpha));
        graphics.method_25294(x - 1, y - 1, x + size + 1, y + size + 1, Colors.scaleAlpha(ring, alpha));
        SlateDraw.playerHead(graphics, SlateAvatar.skinFor(id, name), x, y, size, alpha);
    }

    /** An icon pin, ringed so it reads over any terrain. */
    private static void pin(class_332 graphics, Icon icon, int cx, int cy, int rgb, float alpha) {
        int r = 5;
        SlateDraw.pixelCircle(graphics, cx, cy, r, Colors.scaleAlpha(0xD0101010, alpha));
        SlateDraw.pixelRing(graphics, cx, cy, r, Colors.scaleAlpha(TeamsDraw.ink(rgb), alpha));
        Icons.draw(graphics, icon, cx - 4, cy - 4, 8, Colors.scaleAlpha(TeamsDraw.ink(rgb), alpha));
    }

    private void tipFor(String dim, int cx, int cz, @Nullable class_2561 pointed) {
        List<class_2561> lines = claimLines(dim, cx, cz, pointed);
        if (!lines.isEmpty()) SlateTooltips.request(lines, this);
    }

    /** What the map says about one chunk, as tooltip lines. */
    public static List<class_2561> claimLines(String dim, int cx, int cz,
                                               @Nullable class_2561 pointed) {
        List<class_2561> lines = new ArrayList<>();
        if (pointed != null) lines.add(pointed);
        TeamsState.Claim claim = TeamsView.available() ? TeamsState.claimAt(dim, cx, cz) : null;
        if (claim == null) {
            if (pointed == null) lines.add(TeamsText.t("map.unclaimed").method_27692(class_124.field_1080));
        } else {
            TeamSummary owner = TeamsView.summary(claim.team());
            boolean server = TeamsState.isServerLand(claim.team());
            class_2561 name = owner == null
                    ? TeamsText.t(server ? "map.server" : "map.unknown_team")
                    : LandNames.of(owner).method_27694(st -> st.method_36139(
                            TeamsDraw.ink(owner.color) & 0xFFFFFF));
            lines.add(name);
            if (server) lines.add(TeamsText.t("map.server.land").method_27692(class_124.field_1080));
            TeamsView.Relation relation = TeamsView.relation(claim.team());
            String rel = switch (relation) {
                case OWN -> owner != null && owner.solo ? "map.rel.own_land" : "map.rel.own";
                case MUTUAL -> "map.rel.mutual";
                case OURS -> "map.rel.ours";
                case THEIRS -> "map.rel.theirs";
                default -> null;
            };
            if (rel != null) lines.add(TeamsText.t(rel).method_27692(class_124.field_1080));
            if (claim.forced()) lines.add(TeamsText.t("map.kept_loaded").method_27692(class_124.field_1080));
        }
        return lines;
    }

    private List<class_2561> buttonTip(int button) {
        return switch (button) {
            case B_IN -> List.of(TeamsText.t("map.zoom_in"));
            case B_OUT -> List.of(TeamsText.t("map.zoom_out"));
            case B_CENTRE -> List.of(TeamsText.t("map.centre"));
            case B_SERVER -> List.of(TeamsText.t(forServer ? "map.server.on" : "map.server.off"),
                    TeamsText.t(forServer ? "map.server.on.desc" : "map.server.off.desc")
                            .method_27692(class_124.field_1080));
            case B_TOOL -> serverMode() ? List.of(TeamsText.t("map.tool.claim"),
                    TeamsText.t("map.server.tool.desc").method_27692(class_124.field_1080))
                    : List.of(
                    TeamsText.t(tool == Tool.KEEP_LOADED ? "map.tool.load" : "map.tool.claim"),
                    TeamsText.t(tool == Tool.KEEP_LOADED ? "map.tool.load.desc" : "map.tool.claim.desc")
                            .method_27692(class_124.field_1080));
            default -> List.of(TeamsText.t("map.help"),
                    TeamsText.t("map.help.drag").method_27692(class_124.field_1080),
                    TeamsText.t("map.help.right").method_27692(class_124.field_1080),
                    TeamsText.t("map.help.shift").method_27692(class_124.field_1080),
                    TeamsText.t("map.help.view").method_27692(class_124.field_1080),
                    TeamsText.t("map.help.keys").method_27692(class_124.field_1080));
        };
    }

    // ---- furniture ----------------------------------------------------------

    /** A small plate behind the map's furniture, so it reads over the land. */
    private static void plate(class_332 graphics, int x, int y, int w, int h, boolean van, float alpha) {
        if (van) { SlateDraw.rect(graphics, x, y, w, h, Colors.scaleAlpha(0xC0000000, alpha)); return; }
        Theme t = Theme.current();
        SlateDraw.pixelRound(graphics, x, y, w, h,
                Colors.scaleAlpha(Colors.withAlpha(t.palette().bg(), 0xD8), alpha), 2);
        SlateDraw.outline(graphics, x, y, w, h,
                Colors.scaleAlpha(Colors.withAlpha(t.palette().border(), 0xE0), alpha), 2);
    }

    private void drawNorth(class_332 graphics, int ix, int iy, boolean van, float alpha) {
        Palette p = Theme.current().palette();
        class_2561 n = TeamsText.t("map.north");
        int w = SlateDraw.width(n) + 6;
        plate(graphics, ix + 3, iy + 3, w, 12, van, alpha);
        graphics.method_51439(SlateDraw.font(), n, ix + 6, iy + 5,
                Colors.scaleAlpha(van ? 0xFFFFFFFF : p.textMuted(), alpha), false);
    }

    private void drawButtons(class_332 graphics, boolean van, float alpha) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean server = serverMode();
        int[] shown = buttons();
        for (int i = 0; i < shown.length; i++) {
            int id = shown[i];
            Icon icon = switch (id) {
                case B_IN -> Icon.PLUS;
                case B_OUT -> Icon.MINUS;
                case B_CENTRE -> Icon.COMPASS;
                case B_TOOL -> tool == Tool.KEEP_LOADED && !server ? Icon.BOLT : Icon.SELECTION;
                case B_SERVER -> Icon.SHIELD;
                default -> Icon.QUESTION;
            };
            Anim hover = buttonHover[id];
            hover.set(id == hoverButton);
            float hv = hover.get();

            int bx = buttonX(), by = buttonY(i);
            // The zoom buttons look disabled at the end of the ZOOMS range, and the tool button
            // looks disabled in server mode. Pressing them there still does nothing.
            boolean off = (id == B_IN && zoomStep >= ZOOMS.length - 1) || (id == B_OUT && zoomStep <= 0)
                    || (id == B_TOOL && server);
            boolean on = (id == B_CENTRE && following)
                    || (id == B_TOOL && tool == Tool.KEEP_LOADED && !server)
                    || (id == B_SERVER && server);

            if (van) {
                SlateDraw.vanillaButton(graphics, bx, by, BUTTON, BUTTON, off ? 0 : hv, !off, alpha);
            } else {
                SlateDraw.pixelRound(graphics, bx, by, BUTTON, BUTTON,
                        Colors.scaleAlpha(Colors.withAlpha(Colors.lerp(p.bg(), p.surfaceHover(), hv), 0xE6), alpha), 2);
                SlateDraw.outline(graphics, bx, by, BUTTON, BUTTON,
                        Colors.scaleAlpha(on ? p.accent() : Colors.lerp(p.border(), p.borderStrong(), hv), alpha), 2);
            }
            int fg = off ? p.textDim()
                    : on ? (van ? 0xFFFFFFA0 : p.accentInk())
                    : Colors.lerp(van ? 0xFFE0E0E0 : p.textMuted(), van ? 0xFFFFFFFF : p.text(), hv);
            Icons.draw(graphics, icon, bx + 3, by + 3, 8, Colors.scaleAlpha(fg, alpha));
        }
    }

    /** The two budgets as "used / max". */
    private static String landText() { return TeamsView.held() + " / " + TeamsView.info().maxClaims; }
    private static String loadedText() { return TeamsView.forced() + " / " + TeamsView.info().maxForceLoads; }

    /** The counter's words while claiming for the server. */
    private static class_2561 serverText() {
        TeamSummary land = TeamsState.serverLand();
        return land == null ? TeamsText.t("map.server.counter.none")
                : TeamsText.t("map.server.counter", land.name, TeamsText.chunks(land.claims));
    }

    /**
     * Where the counters sit, as {@code [x, y, w, h]}, or {@code null} when
     * there is nothing to show.
     */
    public static int @Nullable [] countersBox(int ix, int iy, int iw, int ih) {
        return countersBox(ix, iy, iw, ih, false);
    }

    public static int @Nullable [] countersBox(int ix, int iy, int iw, int ih, boolean server) {
        if (server) return new int[] { ix + 3, iy + ih - 17, Math.min(iw - 8, SlateDraw.width(serverText()) + 20), 14 };
        if (!TeamsView.claimsLand()) return null;
        int colW = Math.max(SlateDraw.width(landText()), SlateDraw.width(loadedText())) + 12;
        int w = colW * 2 + 9 + (whyNot() != null ? 12 : 0);
        int h = 19;
        return new int[] { ix + 3, iy + ih - h - 3, w, h };
    }

    /** Draws the counters at the box {@link #countersBox} found. */
    public static void drawCounters(class_332 graphics, int @Nullable [] box,
                                    int ix, int iy, int iw, int ih, boolean van, float alpha) {
        drawCounters(graphics, box, ix, iy, iw, ih, van, alpha, false);
    }

    public static void drawCounters(class_332 graphics, int @Nullable [] box,
                                    int ix, int iy, int iw, int ih,
                                    boolean van, float alpha, boolean server) {
        Palette p = Theme.current().palette();
        // In server mode the counter shows the server's shared land instead.
        if (server && box != null) {
            TeamSummary land = TeamsState.serverLand();
            int mark = land == null ? (van ? 0xFFFFFFA0 : p.accent()) : TeamsDraw.ink(land.color);
            plate(graphics, box[0], box[1], box[2], box[3], van, alpha);
            Icons.draw(graphics, Icon.SHIELD, box[0] + 3, box[1] + 3, 8, Colors.scaleAlpha(mark, alpha));
            graphics.method_51430(SlateDraw.font(), SlateDraw.truncate(serverText(), box[2] - 18),
                    box[0] + 14, box[1] + 3, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), alpha), van);
            return;
        }
        TeamData team = TeamsView.land();

        class_2561 why = whyNot();
        // No land to count: show why claiming is unavailable, or nothing.
        if (box == null) {
            if (why == null) return;
            int w = Math.min(iw - 8, SlateDraw.width(why) + 20);
            plate(graphics, ix + 3, iy + ih - 17, w, 14, van, alpha);
            Icons.draw(graphics, Icon.INFO, ix + 6, iy + ih - 14, 8, Colors.scaleAlpha(p.textMuted(), alpha));
            graphics.method_51430(SlateDraw.font(), SlateDraw.truncate(why, w - 18), ix + 17, iy + ih - 14,
                    Colors.scaleAlpha(van ? 0xFFFFFFFF : p.textMuted(), alpha), van);
            return;
        }

        ServerInfo info = TeamsView.info();
        int x = box[0], y = box[1], w = box[2];
        // This reverses the width worked out in countersBox. The total is two columns plus a
        // 9-pixel gap, plus 12 pixels for the lock when claiming is unavailable.
        int colW = (w - 9 - (why != null ? 12 : 0)) / 2;
        plate(graphics, x, y, w, box[3], van, alpha);
        // The land counter carries the land's own colour.
        int ink = team != null ? TeamsDraw.ink(team.color) : (van ? 0xFFFFFFA0 : p.accentInk());
        counter(graphics, Icon.MAP, landText(), x + 3, y + 3, colW,
                (float) TeamsView.held() / Math.max(1, info.maxClaims), ink, van, alpha);
        counter(graphics, Icon.BOLT, loadedText(), x + 6 + colW, y + 3, colW,
                (float) TeamsView.forced() / Math.max(1, info.maxForceLoads), p.warning(), van, alpha);
        if (why != null) Icons.draw(graphics, Icon.LOCK, x + w - 11, y + 5, 8, Colors.scaleAlpha(p.textDim(), alpha));
    }

    /** The counters' breakdown as tooltip lines. */
    public static List<class_2561> counterTip() {
        return counterTip(false);
    }

    public static List<class_2561> counterTip(boolean server) {
        if (server) return List.of(TeamsText.t("map.server.on"),
                TeamsText.t("map.server.on.desc").method_27692(class_124.field_1080));
        ServerInfo info = TeamsView.info();
        List<class_2561> lines = new ArrayList<>();
        lines.add(TeamsText.t("map.counter.land", TeamsView.held(), info.maxClaims));
        lines.add(TeamsText.t("map.counter.loaded", TeamsView.forced(), info.maxForceLoads));
        class_2561 why = whyNot();
        if (why != null) lines.add(why.method_27661().method_27692(class_124.field_1080));
        return lines;
    }

    private static void counter(class_332 graphics, Icon icon, String text, int x, int y, int w,
                                float fraction, int color, boolean van, float alpha) {
        Palette p = Theme.current().palette();
        Icons.draw(graphics, icon, x, y, 8, Colors.scaleAlpha(color, alpha));
        graphics.method_51433(SlateDraw.font(), text, x + 10, y, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), alpha), van);
        // A spent budget turns the bar red.
        TeamsDraw.bar(graphics, x, y + 11, w - 2, 2, fraction,
                fraction >= 1 ? p.danger() : color, alpha);
    }

    private void drawPlace(class_332 graphics, int ix, int iy, int iw, int ih, int cx, int cz, boolean van, float alpha) {
        Palette p = Theme.current().palette();
        class_2561 text = TeamsText.t("map.chunk", cx, cz);
        int w = SlateDraw.width(text) + 8;
        // Drawn only where it fits within half the map's width.
        if (w > iw / 2) return;
        int x = ix + iw - w - 3, y = iy + ih - 15;
        plate(graphics, x, y, w, 12, van, alpha);
        graphics.method_51439(SlateDraw.font(), text, x + 4, y + 2,
                Colors.scaleAlpha(van ? 0xFFE0E0E0 : p.textMuted(), alpha), van);
    }

    /** The latest gesture's result, shown for {@link #NOTE_MS}. */
    private void drawNote(class_332 graphics, int ix, int iy, int iw, boolean van, float alpha) {
        if (note == null) return;
        long age = Clock.nowMs() - noteAtMs;
        // An expired note is cleared here on the frame it runs out, so drawing is what ends its
        // life.
        if (age > NOTE_MS) { note = null; return; }
        Palette p = Theme.current().palette();
        // It lands fast and leaves slowly.
        float in = Theme.current().motion() <= 0 ? 1.0f : Ease.OUT_CUBIC.apply(Math.min(1.0f, age / 180.0f));
        float out = Theme.current().motion() <= 0 ? 1.0f : Math.min(1.0f, (NOTE_MS - age) / 300.0f);
        float na = alpha * in * out;
        // Colour is seconded by a glyph and by text, always.
        int color = noteBad ? p.warning() : p.success();
        // The note's width stops short of the edge buttons on the right and of its 17-pixel offset
        // on the left.
        int maxW = iw - BUTTON - 8 - 14 - 8;
        int w = Math.min(maxW, SlateDraw.width(note) + 20);
        int x = ix + 17, y = iy + 3 - Math.round((1.0f - in) * 6);
        plate(graphics, x, y, w, 14, van, na);
        if (!van) SlateDraw.rect(graphics, x, y + 2, 2, 10, Colors.scaleAlpha(color, na));
        Icons.draw(graphics, noteBad ? Icon.WARNING : Icon.CHECK, x + 4, y + 3, 8, Colors.scaleAlpha(color, na));
        graphics.method_51430(SlateDraw.font(), SlateDraw.truncate(note, w - 18),
                x + 15, y + 3, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), na), van);
    }

    // ---- accessibility -------------------------------------------------------

    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, method_25369());
        out.method_37034(class_6381.field_33791, TeamsText.t("map.help.keys"));
    }
}
