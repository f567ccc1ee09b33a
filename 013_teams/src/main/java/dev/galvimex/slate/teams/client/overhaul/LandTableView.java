package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stage.StageWidget;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.map.ClaimMap;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The table's land-manager view: the land model filling the frame, the claim counters
 * top-left, the chunk place bottom-right and the last message over the land.
 *
 * <p>Press and drag to select a region; Space/Enter claims the spot, L toggles keep-loaded
 * on it, Delete/Backspace gives it up, arrows move the spot, +/- zoom, C or Home centres,
 * Page Up/Page Down turn the table.
 */
final class LandTableView extends StageWidget {
    /** How long a note stays on the deck before it is gone. */
    private static final int NOTE_MS = 4200;

    /** What the pointer is currently dragging out. */
    private enum Drag { NONE, CLAIM, UNCLAIM, LOAD, UNLOAD, TURN }

    /** Demo selection ({@code -Dslate.teams.demoSelect=dx,dz,w,h}), read once. Null when
     *  the property is unset or does not parse. */
    @Nullable
    private static final int[] DEMO_SELECT = readDemoSelect();

    @Nullable
    private static int[] readDemoSelect() {
        String v = System.getProperty("slate.teams.demoSelect");
        if (v == null) return null;
        try {
            // Commas, semicolons or colons may separate the numbers. One part that fails to parse
            // discards the whole setting.
            String[] s = v.split("[,;:]");
            int[] out = new int[s.length];
            for (int i = 0; i < s.length; i++) out[i] = Integer.parseInt(s[i].trim());
            return out;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The pointer's work, remembered across openings on one client. */
    private static ClaimMap.Tool tool = ClaimMap.Tool.CLAIM;

    private final LandTable table;

    /** Widgets drawn over the model: the drag must not begin, nor the wheel turn, where the
     *  pointer is on one of these. */
    private final List<class_339> over = new ArrayList<>();

    private Drag drag = Drag.NONE;
    private int dragButton;
    private int fromX, fromZ, toX, toZ;
    /** Last drag position while the camera turns. */
    private int lastX, lastY;
    private boolean hasCursor;
    private int cursorX, cursorZ;

    @Nullable
    private class_2561 note; // the last message, shown on the deck
    private boolean noteBad;
    private long noteAtMs;

    /** The selection's chunk count, recounted when the far corner moves. */
    private int count;
    /**
     * Integer.MIN_VALUE is the "not counted yet" mark. No real chunk coordinate matches it, so the
     * first drawSelection always counts.
     */
    private int countedX = Integer.MIN_VALUE, countedZ;
    private final int[] spot = new int[2];

    /** A pretend drag armed by {@link #pretendDrag} for the next opening: the selection is
     *  drawn without a held button. It is armed one opening at a time. */
    private boolean pretending;
    @Nullable
    private static int[] pretend;

    LandTableView(Rect frame, LandTable table, class_2561 label) {
        super(frame.x(), frame.y(), frame.w(), frame.h(), table.stage, label);
        this.table = table;
        // The armed pretend is taken and cleared at once, so only this one opening shows it.
        int[] asked = pretend;
        if (asked != null) {
            pretend = null;
            pretending = true;
            drag = Drag.CLAIM;
            fromX = asked[0]; fromZ = asked[1]; toX = asked[2]; toZ = asked[3];
        }
    }

    /** Arm a one-shot pretend drag from the next opening. */
    static void pretendDrag(int ax, int az, int bx, int bz) {
        pretend = new int[] {ax, az, bx, bz};
    }

    /** Declare a widget that paints over the model (drawn by the manager, not the stage);
     *  the press lands on it instead of the land. */
    void cover(class_339 widget) {
        over.add(widget);
    }

    /** The current tool, shared across openings. */
    static ClaimMap.Tool tool() {
        return tool;
    }

    static void toggleTool() {
        // The tool only ever switches between CLAIM and KEEP_LOADED.
        tool = tool == ClaimMap.Tool.CLAIM ? ClaimMap.Tool.KEEP_LOADED : ClaimMap.Tool.CLAIM;
    }

    private boolean covered(double mouseX, double mouseY) {
        for (class_339 w : over) {
            if (w.field_22764 && mouseX >= w.method_46426() && mouseX < w.method_46426() + w.method_25368()
                    && mouseY >= w.method_46427() && mouseY < w.method_46427() + w.method_25364()) return true;
        }
        return false;
    }

    private void say(class_2561 text, boolean bad) {
        note = text;
        noteBad = bad;
        noteAtMs = Clock.nowMs();
    }

    @Nullable
    private static ClaimMap.Gesture gesture(Drag kind) {
        return switch (kind) {
            case CLAIM -> ClaimMap.Gesture.CLAIM;
            case UNCLAIM -> ClaimMap.Gesture.UNCLAIM;
            case LOAD -> ClaimMap.Gesture.LOAD;
            case UNLOAD -> ClaimMap.Gesture.UNLOAD;
            default -> null;
        };
    }

    private void commit(Drag kind) {
        ClaimMap.Gesture asking = gesture(kind);
        if (asking != null) ClaimMap.send(asking, ClaimMap.chunks(asking, fromX, fromZ, toX, toZ), this::say);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only buttons 0 to 2 start a gesture, matching the three buttons that held() can read.
        if (!field_22763 || !field_22764 || !method_25405(mouseX, mouseY) || button > 2) return false;
        // A press on a widget painted over the model belongs to that widget, so it is declined
        // here.
        if (covered(mouseX, mouseY)) return false;
        table.touch();
        hasCursor = false;
        pretending = false;
        dragButton = button;
        lastX = (int) mouseX;
        lastY = (int) mouseY;
        // The middle button always turns the camera. So does any button while the eye is off the
        // land or ClaimMap.whyNot() gives a reason, so a press that cannot claim still moves the
        // view.
        if (button == 2 || !table.pointing() || ClaimMap.whyNot() != null) {
            drag = Drag.TURN;
        } else {
            // Either the keep-loaded tool or the modifier check turns the drag into a load drag.
            // The left button adds and the right button removes.
            boolean load = tool == ClaimMap.Tool.KEEP_LOADED || class_437.method_25442();
            drag = button == 0 ? (load ? Drag.LOAD : Drag.CLAIM) : (load ? Drag.UNLOAD : Drag.UNCLAIM);
            fromX = toX = table.pointedChunkX();
            fromZ = toZ = table.pointedChunkZ();
            // This resets the sentinel so the new selection is counted on its first drawn frame.
            countedX = Integer.MIN_VALUE;
        }
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The whole gesture is ours until the button is let go.
        return drag != Drag.NONE;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // The release ends nothing by itself, because followDrag ends the drag from the button
        // state. It is still consumed so nothing else takes it.
        return drag != Drag.NONE; // the matching release: consume it
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (field_22764 && scrollY != 0 && method_25405(mouseX, mouseY) && !covered(mouseX, mouseY)) {
            zoomBy(scrollY > 0 ? 1 : -1);
            return true;
        }
        return false;
    }

    /** Zoom by the given steps with a tick; nothing happens where the table cannot zoom. */
    void zoomBy(int steps) {
        if (!table.canZoom(steps)) return;
        table.zoom(steps);
        SlateSounds.tick();
    }

    /** Whether the mouse button is down right now, read from the window itself. */
    private static boolean held(int button) {
        long window = class_310.method_1551().method_22683().method_4490();
        // Any button index above 1 is read as button 2, the middle button.
        return GLFW.glfwGetMouseButton(window, button == 0 ? 0 : button == 1 ? 1 : 2)
                == GLFW.GLFW_PRESS;
    }

    /**
     * Follow the drag every frame from the real button state rather than the mouse
     * callbacks, so a drag whose release never arrives still ends.
     */
    private void followDrag(int mouseX, int mouseY) {
        // A pretend drag has no real press behind it, so the held button is not read. Otherwise
        // the first frame would see no button down and commit the pretend selection at once.
        if (drag == Drag.NONE || pretending) return; // pretend has no press to honour
        boolean down = held(dragButton);
        table.touch();
        if (drag == Drag.TURN) {
            if (mouseX != lastX || mouseY != lastY) {
                // Horizontal movement turns the table at 0.45 per pixel, with the sign flipped so
                // it follows the pointer. Vertical movement tilts it at 0.32 per pixel.
                table.turn((lastX - mouseX) * 0.45f, (mouseY - lastY) * 0.32f);
            }
            lastX = mouseX;
            lastY = mouseY;
            // The last movement is applied before the turn ends, so the camera catches up with
            // where the pointer was let go.
            if (!down) drag = Drag.NONE;
            return;
        }
        // When the eye is off the land, the far corner stays on the last chunk it reached. Letting
        // go there still commits that region.
        if (table.pointing()) { // keep the last chunk if the eye has wandered off the land
            toX = table.pointedChunkX();
            toZ = table.pointedChunkZ();
        }
        if (!down) {
            // The drag is cleared before commit. The message callback and the next frame then see
            // no drag, and the same gesture cannot be sent twice.
            Drag kind = drag;
            drag = Drag.NONE;
            commit(kind);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764) return false;
        LandModel model = table.model;
        switch (keyCode) {
            case 32, 257, 335 -> { // SPACE / ENTER / KP_ENTER: claim the chunk under the spot
                // The keys act only once the spot has been placed with an arrow, so they do
                // nothing to unseen land.
                if (!hasCursor) return false;
                class_2561 why = ClaimMap.whyNot();
                if (why != null) {
                    say(why, true);
                    return true;
                }
                TeamsState.Claim at = TeamsState.claimAt(TeamsView.dimension(), cursorX, cursorZ);
                fromX = toX = cursorX;
                fromZ = toZ = cursorZ;
                commit(Drag.CLAIM);
                return true;
            }
            case 76 -> { // L: toggle keep-loaded on the spot
                if (!hasCursor) return false;
                class_2561 why = ClaimMap.whyNot();
                if (why != null) {
                    say(why, true);
                    return true;
                }
                TeamsState.Claim at = TeamsState.claimAt(TeamsView.dimension(), cursorX, cursorZ);
                fromX = toX = cursorX;
                fromZ = toZ = cursorZ;
                // L loads a chunk that is not forced, including one with no claim, and unloads one
                // that is forced.
                commit(at == null || !at.forced() ? Drag.LOAD : Drag.UNLOAD);
                return true;
            }
            case 261, 259 -> { // DELETE / BACKSPACE: give the spot up
                if (!hasCursor) return false;
                class_2561 why = ClaimMap.whyNot();
                if (why != null) {
                    say(why, true);
                    return true;
                }
                fromX = toX = cursorX;
                fromZ = toZ = cursorZ;
                commit(Drag.UNCLAIM);
                return true;
            }
            case 67, 268 -> { // C / HOME: back to the first view
                table.centre();
                hasCursor = false;
                return true;
            }
            case 61, 334 -> { // = / KP_ADD: closer
                zoomBy(1);
                return true;
            }
            case 45, 333 -> { // - / KP_SUBTRACT: further
                zoomBy(-1);
                return true;
            }
            case 263, 262, 265, 264 -> { // ARROWS: place or move the chunk spot
                if (!hasCursor) {
                    // The first arrow press places the spot without moving it. It goes on the
                    // pointed chunk, else the player's chunk (block coordinate floored and shifted
                    // right by 4), else the window's middle, origin + 12.
                    class_243 me = TeamsView.position();
                    cursorX = table.pointing() ? table.pointedChunkX()
                            : me != null ? class_3532.method_15357(me.field_1352) >> 4 : model.originX() + 12;
                    cursorZ = table.pointing() ? table.pointedChunkZ()
                            : me != null ? class_3532.method_15357(me.field_1350) >> 4 : model.originZ() + 12;
                    hasCursor = true;
                } else {
                    // table.step turns the screen-relative arrow into a chunk step for the table's
                    // current facing.
                    int[] step = table.step(keyCode == 262 ? 1 : keyCode == 263 ? -1 : 0,
                            keyCode == 265 ? 1 : keyCode == 264 ? -1 : 0);
                    cursorX += step[0];
                    cursorZ += step[1];
                }
                // The spot is clamped to the 25 by 25 chunk window starting at the model origin.
                // With originX 100, cursorX stays within 100 to 124.
                cursorX = class_3532.method_15340(cursorX, model.originX(), model.originX() + 25 - 1);
                cursorZ = class_3532.method_15340(cursorZ, model.originZ(), model.originZ() + 25 - 1);
                table.lookAt(cursorX, cursorZ);
                return true;
            }
            case 266 -> { table.turn(-30, 0); return true; }
            case 267 -> { table.turn(30, 0); return true; }
            default -> { return false; }
        }
    }

    @Override
    public void method_25365(boolean focused) {
        super.method_25365(focused);
        // Losing focus drops the spot. The next arrow press places it afresh.
        if (!focused) hasCursor = false; // the spot goes with the focus
    }

    /** The colour a drag of the given kind is drawn in. */
    private static int dragColor(Drag kind, Palette p) {
        TeamData team = TeamsView.land();
        int ink = switch (kind) {
            // Without a team, the accent is passed with its alpha byte cleared, in the same form
            // as a team colour.
            case CLAIM -> TeamsDraw.ink(team == null ? p.accent() & 0xffffff : team.color);
            case UNCLAIM, UNLOAD -> p.danger();
            default -> p.warning(); // keep-loaded
        };
        return ink;
    }

    /** Paint the demo selection, if one was given, through the normal slab path
     *  (LandSlabs.select). Args "dx,dz,w,h" are relative to the land's centre chunk;
     *  it is drawn in the unclaim colour. */
    private boolean demoSelect(LandSlabs slabs, Palette p) {
        // The demo applies only with exactly four numbers: dx, dz, w, h. A width or height of 1
        // selects a single chunk.
        if (DEMO_SELECT == null || DEMO_SELECT.length != 4) return false;
        // The offsets are counted from the window's middle chunk, origin + 12.
        int mx = table.model.originX() + 12 + DEMO_SELECT[0];
        int mz = table.model.originZ() + 12 + DEMO_SELECT[1];
        slabs.select(ClaimMap.Gesture.CLAIM, mx, mz,
                mx + DEMO_SELECT[2] - 1, mz + DEMO_SELECT[3] - 1, dragColor(Drag.UNCLAIM, p));
        return true;
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Rect frame = new Rect(method_46426(), method_46427(), method_25368(), method_25364());
        Rect inner = new Rect(frame.x() + 1, frame.y() + 1, frame.w() - 2, frame.h() - 2);

        SceneFrame.plate(g, frame);
        table.shape(inner);
        stage().focusVisible(false);
        // With no drag under way, the demo selection (if any) is painted before the stage renders.
        if (gesture(drag) == null) demoSelect(table.slabs(), p);
        boolean mouse = method_49606() && g.method_58135(mouseX, mouseY) && !covered(mouseX, mouseY);
        // A far-off position hides the pointer from the stage when it is outside the scissor or
        // over a covering widget. The stage then picks nothing under it.
        stage().render(g, inner.x(), inner.y(), inner.w(), inner.h(),
                mouse ? mouseX : -1_000_000_000d, mouse ? mouseY : -1_000_000_000d, partialTick);
        // The drag is followed after the stage renders, so the pointed chunk read here is this
        // frame's.
        followDrag(mouseX, mouseY);
        boolean onLand = mouse && table.pointing();
        int cx = table.pointedChunkX(), cz = table.pointedChunkZ();

        ClaimMap.Gesture asking = gesture(drag);
        LandSlabs slabs = table.slabs();
        // The hover slab follows the pointer only while nothing is being dragged.
        slabs.hover(onLand && drag == Drag.NONE, cx, cz);
        // A live drag draws its own region. With no drag, the demo selection is drawn if there is
        // one. Otherwise select gets a null gesture with colour 0, which takes no gesture and no
        // colour.
        if (asking != null || !demoSelect(slabs, p))
            slabs.select(asking, fromX, fromZ, toX, toZ, asking == null ? 0 : dragColor(drag, p));
        slabs.cursor(hasCursor && method_25370(), cursorX, cursorZ);

        g.method_44379(inner.x(), inner.y(), inner.right(), inner.bottom());
        drawNorth(g, inner, van);
        if (asking != null) drawSelection(g, inner, asking, mouseX, mouseY, p);
        int[] counters = ClaimMap.countersBox(inner.x(), inner.y(), inner.w(), inner.h());
        ClaimMap.drawCounters(g, counters, inner.x(), inner.y(), inner.w(), inner.h(), van, 1f);
        class_243 me = TeamsView.position();
        LandModel model = table.model;
        drawPlace(g, inner,
                onLand ? cx : hasCursor ? cursorX
                        : me != null ? class_3532.method_15357(me.field_1352) >> 4 : model.originX() + 12,
                onLand ? cz : hasCursor ? cursorZ
                        : me != null ? class_3532.method_15357(me.field_1350) >> 4 : model.originZ() + 12, van);
        drawNote(g, inner, van);
        g.method_44380();

        SlateDraw.outline(g, frame.x(), frame.y(), frame.w(), frame.h(),
                van ? 0xFF000000 : p.borderStrong(), van ? 0 : t.radius());
        if (method_25370() && SlateDraw.focusShown()) {
            SlateDraw.outline(g, frame.x() - 1, frame.y() - 1, frame.w() + 2, frame.h() + 2,
                    van ? 0xFFFFFFFF : p.accent(), van ? 0 : t.radius());
        }
        // No tooltip is shown during a drag or when the pointer is not over the model.
        if (!mouse || drag != Drag.NONE) return;
        // The counters' tip over the counters, otherwise the claim's own lines on the land.
        boolean overCounters = counters != null && mouseX >= counters[0] && mouseX < counters[0] + counters[2]
                && mouseY >= counters[1] && mouseY < counters[1] + counters[3];
        if (overCounters) SlateTooltips.request(ClaimMap.counterTip(), this);
        else if (onLand) {
            List<class_2561> lines = ClaimMap.claimLines(model.dimension(), cx, cz,
                    pointed(inner, mouseX, mouseY));
            if (!lines.isEmpty()) SlateTooltips.request(lines, this);
        }
    }

    /** The name of the mark nearest the pointer, within 8 pixels. Each mark is judged at
     *  its foot, middle and top. */
    @Nullable
    private class_2561 pointed(Rect inner, int mouseX, int mouseY) {
        class_2561 name = null;
        // The limit is 8 * 8 + 1 = 65, so a mark exactly 8 pixels away still counts (dx = 8, dy =
        // 0 gives 64, which is below 65).
        int nearest = 8 * 8 + 1;
        for (LandTable.Mark mark : table.marks()) {
            for (int part = 0; part <= 2; part++) {
                // part / 2f gives 0, 0.5 and 1: the foot, the middle and the top of the mark.
                float y = class_3532.method_16439(part / 2f, mark.foot(), mark.top());
                if (!table.screen(mark.x(), y, mark.z(), inner, spot)) continue;
                int dx = spot[0] - mouseX, dy = spot[1] - mouseY;
                int far = dx * dx + dy * dy;
                // A tie does not replace the earlier mark, so the first mark listed wins.
                if (far < nearest) { // strictly nearest
                    nearest = far;
                    name = mark.name();
                }
            }
        }
        return name;
    }

    /** The north label beyond the land's north rim, drawn only where it fits in the view. */
    private void drawNorth(class_332 g, Rect inner, boolean van) {
        float rim = table.model.top(50, 0) + 1.5f;
        // The label is shown only once the table has risen and the rim point projects inside the
        // view.
        if (!table.risen() || !table.screen(0f, rim, -52.5f, inner, spot)) return;

        class_2561 n = TeamsText.t("map.north");
        int w = SlateDraw.width(n) + 6;
        int x = spot[0] - w / 2, y = spot[1] - 6;
        // The label is skipped rather than clipped unless it fits with a 2-pixel margin on every
        // side.
        if (x < inner.x() + 2 || y < inner.y() + 2 || x + w > inner.right() - 2 || y + 12 > inner.bottom() - 2) return;
        SceneFrame.label(g, x, y, w, 12, 1f);
        g.method_51439(SlateDraw.font(), n, x + 3, y + 2,
                van ? 0xFFFFFFFF : Theme.current().palette().textMuted(), false);
    }

    private void drawSelection(class_332 g, Rect inner, ClaimMap.Gesture asking, int mouseX, int mouseY, Palette p) {
        // The chunk list is rebuilt only when the far corner changes. The near corner is fixed for
        // the whole drag, so one corner is enough to compare.
        if (countedX != toX || countedZ != toZ) {
            countedX = toX;
            countedZ = toZ;
            count = ClaimMap.chunks(asking, fromX, fromZ, toX, toZ).size();
        }
        class_2561 over = ClaimMap.overLimit(asking, count);
        boolean adds = asking == ClaimMap.Gesture.CLAIM || asking == ClaimMap.Gesture.LOAD;
        class_2561 label = over != null ? over
                : class_2561.method_43470((adds ? "+" : "-") + count);
        int w = SlateDraw.width(label) + 8;
        int ax = mouseX, ay = mouseY;
        // A pretend drag has no pointer to follow, so the count is anchored to the region
        // instead: the far corner of the last selected chunk.
        if (pretending && table.screen(table.model.localX(toX * 16 + 16), table.model.chunkTop(
                toX - table.model.originX(), toZ - table.model.originZ()) + 1f,
                table.model.localZ(toZ * 16 + 16), inner, spot)) {
            ax = spot[0];
            ay = spot[1];
        }
        // The upper bound is kept at or above the lower one. A label wider than the view then pins
        // to the left edge instead of passing an inverted range to the clamp.
        int x = class_3532.method_15340(ax + 10, inner.x() + 2, Math.max(inner.x() + 2, inner.right() - 2 - w));
        int y = class_3532.method_15340(ay - 16, inner.y() + 2, Math.max(inner.y() + 2, inner.bottom() - 14));
        SlateDraw.rect(g, x, y, w, 12, 0xD0101010);
        SlateDraw.chip(g, label, x, y, over != null ? p.warning() : dragColor(drag, p), 1f);
    }

    private static void drawPlace(class_332 g, Rect inner, int chunkX, int chunkZ, boolean van) {
        class_2561 text = TeamsText.t("map.chunk", chunkX, chunkZ);
        int w = SlateDraw.width(text) + 8;
        // The place label is dropped when it would be wider than half the model.
        if (w > inner.w() / 2) return; // no label wider than half the model
        int x = inner.right() - w - 3, y = inner.bottom() - 15;
        SceneFrame.label(g, x, y, w, 12, 1f);
        g.method_51439(SlateDraw.font(), text, x + 4, y + 2,
                van ? 0xFFE0E0E0 : Theme.current().palette().textMuted(), van);
    }

    private void drawNote(class_332 g, Rect inner, boolean van) {
        if (note == null) return;
        long age = Clock.nowMs() - noteAtMs;
        // Notes expire here, while drawing, not on a timer.
        if (age > NOTE_MS) {
            note = null;
            return;
        }
        Palette p = Theme.current().palette();
        boolean still = Theme.current().motion() <= 0f;
        // The note fades in over 180 ms, sliding down 6 pixels, and fades out over the last 300
        // ms. At age 4050, out is (4200 - 4050) / 300 = 0.5. With motion at 0 or below, it is
        // shown at full strength throughout.
        float in = still ? 1f : Ease.OUT_CUBIC.apply(Math.min(1f, age / 180f));
        float out = still ? 1f : Math.min(1f, (NOTE_MS - age) / 300f);
        float a = in * out;
        int color = noteBad ? p.warning() : p.success();
        // The width is capped 30 pixels short of the view, and the text is truncated to fit what
        // is left after the icon.
        int w = Math.min(inner.w() - 30, SlateDraw.width(note) + 20);
        int x = inner.x() + 4, y = inner.y() + 4 - Math.round((1f - in) * 6);
        SceneFrame.label(g, x, y, w, 14, a);
        if (!van) SlateDraw.rect(g, x, y + 2, 2, 10, Colors.scaleAlpha(color, a));
        Icons.draw(g, noteBad ? Icon.WARNING : Icon.CHECK, x + 4, y + 3, 8, Colors.scaleAlpha(color, a));
        g.method_51430(SlateDraw.font(), SlateDraw.truncate(note, w - 18), x + 15, y + 3,
                Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a), van);
    }

    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, method_25369());
        out.method_37034(class_6381.field_33791, OverhaulTeams.t("table.help.keys"));
    }
}
