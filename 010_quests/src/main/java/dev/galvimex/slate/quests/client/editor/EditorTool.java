package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.CanvasTool;
import dev.galvimex.slate.quests.client.view.GraphModel;
import dev.galvimex.slate.quests.client.view.LinkView;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The editor's canvas tool: presses, drags and releases on the canvas while the editor is active,
 * plus the editing overlays (grid, selection marks, link rope, the editing strip).
 *
 * <p>Demos and recorded gestures drive the same press/drag/release path with given coordinates.
 */
final class EditorTool implements CanvasTool {
    /** How far outside a quest's disc the rim grip still reaches, in screen pixels. */
    private static final float RIM_OUT = 7f;
    /** How far inside a quest's disc the rim grip begins, in screen pixels. */
    private static final float RIM_IN = 2f;

    /** The gesture in progress. */
    private enum Gesture {
        /** Nothing in hand. */
        NONE,
        /** A right press held: release opens the menu. */
        RIGHT,
        /** A right press that moved: the canvas pans under the cursor. */
        PAN,
        /** Pressed on a quest or a decoration: click on release; a move past three pixels makes it a drag. */
        PRESS,
        /** Moving the selection. */
        DRAG,
        /** Pressed on the ground: a rubber band, drawn until release. */
        BAND,
        /** A rope from a quest to another quest, or to empty ground to add one. */
        LINK
    }

    /** What lies under a point of the canvas. */
    record Hit(int kind, @Nullable String quest, int decoration, @Nullable String from, @Nullable String to) {
        static final int GROUND = 0;
        static final int QUEST = 1;
        static final int RIM = 2;
        static final int DECORATION = 3;
        static final int LINK = 4;

        static final Hit NOTHING = new Hit(GROUND, null, -1, null, null);

        /** A quest hit, on its body or on its rim grip. */
        static Hit quest(String id, boolean rim) {
            return new Hit(rim ? RIM : QUEST, id, -1, null, null);
        }

        static Hit decoration(int index) {
            return new Hit(DECORATION, null, index, null, null);
        }

        static Hit link(String from, String to) {
            return new Hit(LINK, null, -1, from, to);
        }

        boolean ground() {
            return kind == GROUND;
        }
    }

    private final EditSession s;

    private Gesture gesture = Gesture.NONE;
    /** The button that started the press: only its release ends the gesture. */
    private int button;
    /** The gesture is driven by code rather than the real mouse: {@link #follow} leaves it alone. */
    private boolean simulated;
    /** A link that follows the pointer without a held button and is placed by the next click. */
    private boolean sticky;
    private double pressX;
    private double pressY;
    /** The press in canvas coordinates, so a drag measures how far the pointer moved over the world. */
    private float pressTx;
    private float pressTy;
    private Hit pressHit = Hit.NOTHING;
    private boolean pressWasChosen;
    /** Whether the press moved at least three pixels, so a shaking hand still clicks. */
    private boolean moved;
    /** The dragged quests' starting positions. */
    private final Map<String, float[]> questOrigins = new LinkedHashMap<>();
    /** The dragged decorations' starting positions, by index. */
    private final Map<Integer, float[]> decorationOrigins = new LinkedHashMap<>();
    /** The starting position of the held item, which the snapping and alignment are measured on. */
    private float heldX;
    private float heldY;
    private float dragDx;
    private float dragDy;
    private float guideX = Float.NaN;
    private float guideX0;
    private float guideX1;
    private float guideY = Float.NaN;
    private float guideY0;
    private float guideY1;
    /** A band under a shift begins from a copy of the selection, added to as it grows. */
    private boolean bandAdds;
    private final Set<String> bandQuests = new LinkedHashSet<>();
    private final Set<Integer> bandDecorations = new LinkedHashSet<>();
    private double bandX;
    private double bandY;
    @Nullable private String linkFrom;
    @Nullable private String linkOnto;
    /** What joining {@link #linkOnto} would do, checked on every move so refusal shows before it happens. */
    private EditorOps.Link linkCan = EditorOps.Link.OK;
    private float linkX;
    private float linkY;

    private Hit hover = Hit.NOTHING;
    private int hoverAtX = Integer.MIN_VALUE;
    private int hoverAtY = Integer.MIN_VALUE;
    private long hoverSinceMs;
    /** The hovered quest's tooltip, built once per hover. */
    @Nullable private List<Component> tag;
    /** Indices of the empty decorations, rebuilt when the graph changes. */
    private final List<Integer> blank = new ArrayList<>();
    @Nullable private GraphModel blankOf;
    /** The chosen quests' nodes, rebuilt when the graph or the selection changes. */
    private final List<NodeView> chosenNodes = new ArrayList<>();
    @Nullable private GraphModel chosenOf;
    private int chosenAt = -1;
    /** The rim ring under the hovered quest, easing in and out. */
    private final Anim ring = new Anim(0f, 140, Ease.OUT_CUBIC);
    /** Which quest the ring belongs to, held through the ease-out so it still draws as it leaves. */
    @Nullable
    private String ringOf;
    /** How far the editing overlays have faded in. */
    private final Anim shown = new Anim(0f, 260, Ease.OUT_CUBIC);
    /** The last quest clicked and when: a second quick click on it opens it. */
    private long lastClickMs;
    private long chipSinceMs;
    @Nullable private String lastClickQuest;

    EditorTool(EditSession session) {
        this.s = session;
    }

    /** Cursor position in GUI pixels. */
    static double mouseX() {
        Minecraft mc = Minecraft.getInstance();
        // Raw window pixels are scaled to GUI pixels; the divisor is at least 1 so a minimised
        // window with zero width does not divide by zero.
        return mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / Math.max(1d, mc.getWindow().getScreenWidth());
    }

    static double mouseY() {
        Minecraft mc = Minecraft.getInstance();
        return mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / Math.max(1d, mc.getWindow().getScreenHeight());
    }

    /** The pointer in canvas coordinates; when it is off the free area, the centre of the free area. */
    float[] pointer() {
        QuestCanvas canvas = s.canvas();
        if (canvas == null) return new float[]{0, 0};
        double mx = mouseX();
        double my = mouseY();
        Rect free = canvas.free();
        // Off the free area the centre is used, so things placed from the keyboard land in view.
        if (free.contains(mx, my)) return new float[]{canvas.tx(mx), canvas.ty(my)};
        return new float[]{canvas.tx(free.centerX()), canvas.ty(free.centerY())};
    }

    /** A position snapped when snapping is on, else tidied. */
    float[] place(float x, float y) {
        return EditSession.snapping ? new float[]{EditorOps.snap(x), EditorOps.snap(y)}
                : new float[]{EditorOps.tidy(x), EditorOps.tidy(y)};
    }

    private String key(String questId) {
        return s.key(questId);
    }

    @Nullable
    private NodeView node(QuestCanvas canvas, @Nullable String questId) {
        return questId == null ? null : canvas.graph().shown(key(questId));
    }

    /** What lies under a screen point: a quest's body or rim, then a rim reached from outside the
        disc, then a decoration, then a link. */
    Hit hit(QuestCanvas canvas, double mx, double my) {
        Chapter work = s.work();
        if (work == null) return Hit.NOTHING;
        GraphModel graph = canvas.graph();
        NodeView on = canvas.nodeAt(mx, my);
        // On a disc: its outer band is the rim grip, the rest is the quest itself.
        if (on != null && work.quest(on.quest.id) != null) {
            float r = canvas.radiusOf(on);
            double d = Math.hypot(mx - canvas.sx(on.x), my - canvas.sy(on.y));
            // The rim band is RIM_IN pixels deep but never more than a quarter of the radius, so a
            // small disc keeps most of its body clickable: at r = 6 the band is 1.5 pixels, at r =
            // 20 it is 2.
            return Hit.quest(on.quest.id, d >= r - Math.min(RIM_IN, r * 0.25f));
        }
        if (!canvas.contains(mx, my)) return Hit.NOTHING;
        // Just outside a disc is still its rim grip; the topmost node wins.
        for (int i = graph.nodes.size() - 1; i >= 0; i--) {
            NodeView n = graph.nodes.get(i);
            float reach = canvas.radiusOf(n) + RIM_OUT;
            double dx = mx - canvas.sx(n.x);
            double dy = my - canvas.sy(n.y);
            // A cheap square test first; the exact circle test follows only for points inside the
            // square.
            if (Math.abs(dx) > reach || Math.abs(dy) > reach) continue;
            if (dx * dx + dy * dy > reach * reach) continue;
            if (work.quest(n.quest.id) != null) return Hit.quest(n.quest.id, true);
        }
        // The shown decorations match the chapter's by index; the topmost box containing the point wins.
        List<Chapter.Decoration> decorations = graph.chapter.decorations;
        // Only indices present in both the shown and the working decorations are tried, so a hit
        // index is always valid in the working chapter.
        for (int i = Math.min(decorations.size(), work.decorations.size()) - 1; i >= 0; i--) {
            float[] box = box(canvas, decorations.get(i));
            // Two pixels of slack around the box make thin text decorations easier to grab.
            if (mx >= box[0] - 2 && mx < box[2] + 2 && my >= box[1] - 2 && my < box[3] + 2) {
                return Hit.decoration(i);
            }
        }
        // A link is hit near its segment, but not where the segment runs inside either quest's disc.
        float r = canvas.painter().radius() * canvas.zoom();
        for (LinkView l : graph.links) {
            float x1 = canvas.sx(l.from().x);
            float y1 = canvas.sy(l.from().y);
            float x2 = canvas.sx(l.to().x);
            float y2 = canvas.sy(l.to().y);
            float len = Mth.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
            // Segments under two pixels are skipped, which also keeps the division by len * len
            // away from zero.
            if (len < 2f) continue;
            // t is the pointer's projection on the segment as a fraction of its length: 0 at the
            // source centre, 1 at the target centre, and outside that range beyond either end.
            double t = ((mx - x1) * (x2 - x1) + (my - y1) * (y2 - y1)) / (len * len);
            // Points within a disc radius of either end are skipped so a press there reaches the
            // quest rather than the link; a segment wholly covered by the two discs can never be
            // hit.
            if (t * len < r * l.from().size || (1 - t) * len < r * l.to().size) continue;
            double px = x1 + t * (x2 - x1);
            double py = y1 + t * (y2 - y1);
            if (Math.hypot(mx - px, my - py) <= 3.5) return Hit.link(l.from().quest.id, l.to().quest.id);
        }
        return Hit.NOTHING;
    }

    /** A decoration's on-screen box: left, top, right, bottom. */
    float[] box(QuestCanvas canvas, Chapter.Decoration d) {
        float cx = canvas.sx(d.x);
        float cy = canvas.sy(d.y);
        if ("image".equals(d.type)) {
            // Images are at least 0.2 canvas units on each side, so a zero size still leaves a
            // grabbable box.
            float w = Math.max(0.2f, d.w) * canvas.unit();
            float h = Math.max(0.2f, d.h) * canvas.unit();
            return new float[]{cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2};
        }
        // Text scales with zoom clamped to 0.6 (0.75 for headings) through 1.5, times the
        // decoration's own scale of at least 0.1, so text stays readable when zoomed far out.
        float scale = Math.max(d.heading ? 0.75f : 0.6f, Math.min(1.5f, canvas.zoom())) * Math.max(0.1f, d.scale);
        Font font = SlateDraw.font();
        // A blank text still gets a 24-pixel width so it can be seen and grabbed; every box is at
        // least 12 pixels wide.
        float w = Math.max(12f, (d.text.isBlank() ? 24 : font.width(QuestText.text(d.text))) * scale);
        float h = 9f * scale;
        // The box starts four scaled pixels above the centre and is nine scaled pixels tall,
        // following the text line rather than centring on it.
        return new float[]{cx - w / 2, cy - 4 * scale, cx + w / 2, cy - 4 * scale + h};
    }

    // ---------------------------------------------------------------------------------
    // CanvasTool

    @Override
    public boolean mouseClicked(QuestCanvas canvas, @Nullable NodeView node, double mouseX, double mouseY, int btn) {
        if (!s.active()) return false;
        // A sticky link is settled by the next click: a left click places it, any click ends it.
        if (sticky) {
            if (btn == 0) {
                // The rope is moved to the click point first, so the join is judged on where the
                // click landed, not on the last frame's position.
                linkTo(canvas, mouseX, mouseY);
                finishLink(canvas, mouseX, mouseY);
            }
            reset();
            return true;
        }
        // The gesture in hand owns the pointer: another button must not start a second one.
        if (gesture != Gesture.NONE) return true;
        // The middle button is left to the canvas.
        if (btn == 2) return false;
        // Other buttons are swallowed.
        if (btn != 0 && btn != 1) return true;
        press(canvas, mouseX, mouseY, btn, Screen.hasShiftDown(), Screen.hasControlDown());
        return true;
    }

    @Override
    public boolean mouseDragged(QuestCanvas canvas, double mouseX, double mouseY, int btn, double dragX, double dragY) {
        // During a sticky rope no button is held, so stray drags and releases belong to the
        // canvas, not to the tool.
        if (gesture == Gesture.NONE || sticky) return false;
        // Moves of any button but the one that started the gesture are swallowed without effect.
        if (btn != button) return true;
        drag(canvas, mouseX, mouseY, Screen.hasAltDown());
        return true;
    }

    @Override
    public boolean mouseReleased(QuestCanvas canvas, double mouseX, double mouseY, int btn) {
        if (gesture == Gesture.NONE || sticky) return false;
        if (btn != button) return true;
        release(canvas, mouseX, mouseY, Screen.hasShiftDown());
        return true;
    }

    @Override
    public boolean quiet() {
        return s.active();
    }

    boolean busy() {
        return gesture != Gesture.NONE;
    }

    /** A press on the canvas: the start of every gesture. */
    void press(QuestCanvas canvas, double mx, double my, int btn, boolean shift, boolean ctrl) {
        Selection sel = s.selection;
        Hit hit = hit(canvas, mx, my);
        // The press state is recorded before the branches below, since drag, release and cancel
        // all read it.
        button = btn;
        pressX = mx;
        pressY = my;
        pressTx = canvas.tx(mx);
        pressTy = canvas.ty(my);
        pressHit = hit;
        moved = false;
        simulated = false;
        // Guides left over from an earlier drag must not show on the new gesture.
        clearGuides();
        if (btn == 1) {
            // Right-click is select-then-act: pressing a quest you aren't holding picks just it, or
            // the menu would act on a selection you can't see. The release opens the menu.
            if (hit.quest != null && !sel.has(hit.quest)) sel.only(hit.quest);
            else if (hit.kind == Hit.DECORATION && !sel.hasDecoration(hit.decoration)) sel.onlyDecoration(hit.decoration);
            else if (hit.kind == Hit.LINK) sel.link(hit.from, hit.to);
            gesture = Gesture.RIGHT;
            return;
        }
        switch (hit.kind) {
            case Hit.QUEST -> {
                if (ctrl) {
                    startLink(hit.quest, false);
                    return;
                }
                // A press on an already-chosen quest keeps the selection so it can move together;
                // it is narrowed to the quest at release, once the press turned out to be a click.
                pressWasChosen = sel.has(hit.quest);
                // With shift, a quest is toggled even when this press turns into a drag, so a
                // shift-drag on a chosen quest deselects it and moves only the rest.
                if (shift) sel.toggle(hit.quest);
                else if (!pressWasChosen) sel.only(hit.quest);
                gesture = Gesture.PRESS;
            }
            case Hit.RIM -> startLink(hit.quest, false);
            case Hit.DECORATION -> {
                pressWasChosen = sel.hasDecoration(hit.decoration);
                if (shift) sel.toggleDecoration(hit.decoration);
                else if (!pressWasChosen) sel.onlyDecoration(hit.decoration);
                gesture = Gesture.PRESS;
            }
            // A link is selected on press; it starts no gesture.
            case Hit.LINK -> {
                sel.link(hit.from, hit.to);
                SlateSounds.tick();
                gesture = Gesture.NONE;
            }
            default -> {
                // The empty ground: a rubber band, adding to the selection under shift.
                bandAdds = shift;
                bandQuests.clear();
                bandDecorations.clear();
                if (shift) {
                    bandQuests.addAll(sel.quests());
                    bandDecorations.addAll(sel.decorations());
                }
                bandX = mx;
                bandY = my;
                gesture = Gesture.BAND;
            }
        }
    }

    /** Pointer motion during a gesture, from the real mouse or a simulated one. */
    void drag(QuestCanvas canvas, double mx, double my, boolean alt) {
        // Movement is measured as a Manhattan distance: a move of two pixels right and one down
        // counts as three and turns the press into a drag.
        if (!moved && Math.abs(mx - pressX) + Math.abs(my - pressY) >= 3) moved = true;
        switch (gesture) {
            case RIGHT -> {
                // Below the threshold a right press stays a menu press.
                if (!moved) return;
                // A right press that moves pans instead of opening the menu.
                gesture = Gesture.PAN;
                // The press point is reset to where panning begins, so the view does not jump by
                // the distance already moved.
                pressX = mx;
                pressY = my;
            }
            case PAN -> {
                // The view moves opposite to the pointer by the screen distance divided by pixels
                // per canvas unit, so the ground stays under the cursor.
                canvas.pan((float) ((pressX - mx) / canvas.unit()), (float) ((pressY - my) / canvas.unit()));
                pressX = mx;
                pressY = my;
            }
            case PRESS -> {
                if (!moved) return;
                // When nothing selected still exists in the working chapter the press is dropped
                // and the release does nothing.
                if (!startDrag(canvas)) {
                    gesture = Gesture.NONE;
                    return;
                }
                dragTo(canvas, mx, my, alt);
            }
            case DRAG -> dragTo(canvas, mx, my, alt);
            case BAND -> bandTo(canvas, mx, my);
            case LINK -> linkTo(canvas, mx, my);
            case NONE -> {
            }
        }
    }

    /** The release that ends whatever the press began. */
    void release(QuestCanvas canvas, double mx, double my, boolean shift) {
        Gesture was = gesture;
        Hit hit = pressHit;
        // The gesture is cleared before acting, so a menu or a new link started from the release
        // begins from an idle tool.
        gesture = Gesture.NONE;
        switch (was) {
            case RIGHT -> EditorMenus.open(s, hit, mx, my, canvas.tx(mx), canvas.ty(my));
            case PRESS -> clicked(canvas, hit, shift);
            case DRAG -> finishDrag(canvas);
            case BAND -> {
                // A plain click on empty ground clears the selection; a shift click keeps it.
                if (!moved && !bandAdds) s.selection.clear();
            }
            case LINK -> finishLink(canvas, mx, my);
            case PAN, NONE -> {
            }
        }
        // finishLink has already cleared the gesture, and clearing it again here would wipe a link
        // the release itself might start.
        if (was != Gesture.LINK) clearGesture();
    }

    /** A press and release without a move. Two quick clicks on the same quest open it: a gateway is
        entered, any other quest focuses the panel. */
    private void clicked(QuestCanvas canvas, Hit hit, boolean shift) {
        Selection sel = s.selection;
        if (hit.quest != null) {
            // The press kept a multi-selection so it could be dragged; a click without a move
            // narrows it to the one quest.
            if (!shift && pressWasChosen && sel.size() > 1) sel.only(hit.quest);
            long now = Clock.nowMs();
            // A double click needs the same quest, no shift, and less than 320 ms between the two
            // clicks.
            boolean twice = !shift && hit.quest.equals(lastClickQuest) && now - lastClickMs < 320;
            lastClickQuest = shift ? null : hit.quest;
            lastClickMs = now;
            SlateSounds.tick();
            if (twice) {
                // Forgetting the quest stops a third quick click from counting as another double
                // click.
                lastClickQuest = null;
                Quest q = s.quest(hit.quest);
                if (q != null && q.isGateway()) s.enter(key(hit.quest));
                else s.panel.focusFirst();
            }
        } else if (hit.kind == Hit.DECORATION) {
            // The shift held at release is the one that counts.
            if (!shift && pressWasChosen && sel.size() > 1) sel.onlyDecoration(hit.decoration);
            SlateSounds.tick();
        }
    }

    /** Forget the gesture in progress. */
    private void clearGesture() {
        gesture = Gesture.NONE;
        sticky = false;
        simulated = false;
        questOrigins.clear();
        decorationOrigins.clear();
        clearGuides();
        linkOnto = null;
        linkFrom = null;
        dragDx = 0;
        dragDy = 0;
    }

    private void clearGuides() {
        guideX = Float.NaN;
        guideY = Float.NaN;
    }

    /** Abort whatever the tool is holding: a drag goes back where it began, a band restores the old
        selection. {@code false} when there was nothing in hand. */
    boolean cancel() {
        if (gesture == Gesture.NONE) return false;
        QuestCanvas canvas = s.canvas();
        // Offsets of zero put every dragged item back where it started; nothing was written to the
        // working chapter during the drag.
        if (gesture == Gesture.DRAG && canvas != null) placeDragged(canvas, 0, 0);
        if (gesture == Gesture.BAND) s.selection.set(bandQuests, bandDecorations);
        // Bounds are recomputed since the preview moved nodes that the bounds may still include.
        if (canvas != null) canvas.graph().bounds();
        clearGesture();
        return true;
    }

    /** Drop the gesture, the hover and the cached tooltip and click state. */
    void reset() {
        clearGesture();
        hover = Hit.NOTHING;
        hoverAtY = Integer.MIN_VALUE;
        hoverAtX = Integer.MIN_VALUE;
        tag = null;
        ringOf = null;
        lastClickQuest = null;
    }

    /** After the working chapter changed under the tool: a drag keeps only what still exists and
        re-reads its origins, a link whose source is gone ends. */
    void rebind() {
        hoverAtY = Integer.MIN_VALUE;
        hoverAtX = Integer.MIN_VALUE;
        tag = null;
        QuestCanvas canvas = s.canvas();
        Chapter work = s.work();
        if (canvas == null || work == null) {
            clearGesture();
            return;
        }
        if (gesture == Gesture.DRAG) {
            questOrigins.keySet().removeIf(id -> work.quest(id) == null);
            for (Map.Entry<String, float[]> e : questOrigins.entrySet()) {
                Quest q = work.quest(e.getKey());
                // Origins are re-read from the new chapter so the drag keeps its offset from
                // wherever the items now stand.
                e.setValue(new float[]{q.x, q.y});
            }
            // Decorations are kept by index, so only those past the new end are dropped.
            decorationOrigins.keySet().removeIf(i -> i >= work.decorations.size());
            if (questOrigins.isEmpty() && decorationOrigins.isEmpty()) {
                clearGesture();
                return;
            }
            // The current offset is reapplied to the rebuilt nodes so the preview survives the
            // change.
            placeDragged(canvas, dragDx, dragDy);
        } else if (gesture == Gesture.LINK) {
            if (linkFrom == null || work.quest(linkFrom) == null) clearGesture();
        }
    }

    /** Plays the appear animation on a quest's node. */
    void pop(String questId) {
        QuestCanvas canvas = s.canvas();
        NodeView n = canvas == null ? null : canvas.graph().node(key(questId));
        if (n != null) n.appearIn(0);
    }

    // ---------------------------------------------------------------------------------
    // Moving quests

    /** Turns a moved press into a drag: records every selected item's starting position. */
    private boolean startDrag(QuestCanvas canvas) {
        Chapter work = s.work();
        if (work == null) return false;
        questOrigins.clear();
        decorationOrigins.clear();
        for (String id : s.selection.quests()) {
            Quest q = work.quest(id);
            if (q != null) questOrigins.put(id, new float[]{q.x, q.y});
        }
        for (int i : s.selection.decorations()) {
            if (i < work.decorations.size()) {
                decorationOrigins.put(i, new float[]{work.decorations.get(i).x, work.decorations.get(i).y});
            }
        }
        if (questOrigins.isEmpty() && decorationOrigins.isEmpty()) return false;
        // The held item is the one pressed; failing that, the first quest, else the first decoration.
        float[] held = pressHit.quest != null ? questOrigins.get(pressHit.quest)
                : decorationOrigins.get(pressHit.decoration);
        float[] first = held != null ? held
                : !questOrigins.isEmpty() ? questOrigins.values().iterator().next()
                : decorationOrigins.values().iterator().next();
        heldX = first[0];
        heldY = first[1];
        dragDx = 0;
        dragDy = 0;
        gesture = Gesture.DRAG;
        return true;
    }

    /** Moves the selection with the pointer, snapping and lining up with other quests, and updates
        the guides. */
    private void dragTo(QuestCanvas canvas, double mx, double my, boolean alt) {
        GraphModel graph = canvas.graph();
        float unit = Math.max(1f, canvas.unit());
        // How far the pointer moved over the world, added to the held item's start.
        float rawX = heldX + canvas.tx(mx) - pressTx;
        float rawY = heldY + canvas.ty(my) - pressTy;
        // Alt flips snapping for this drag: with snapping on, alt frees the move; with it off, alt
        // snaps.
        boolean snap = EditSession.snapping != alt;
        float toX = snap ? EditorOps.snap(rawX) : rawX;
        float toY = snap ? EditorOps.snap(rawY) : rawY;
        // A quest within a few pixels lines up the held item with it, if it is closer than the snap.
        float reach = 4.5f / unit;
        // With snapping, another quest wins only if it is closer than the snapped position;
        // without, anything inside reach wins.
        float nearX = snap ? Math.abs(toX - rawX) : reach;
        float nearY = snap ? Math.abs(toY - rawY) : reach;
        for (NodeView n : graph.nodes) {
            // Dragged quests are skipped, so the selection never lines up with itself.
            if (questOrigins.containsKey(n.quest.id)) continue;
            float ax = Math.abs(n.x - rawX);
            float ay = Math.abs(n.y - rawY);
            if (ax < reach && ax <= nearX) {
                nearX = ax;
                toX = n.x;
            }
            if (ay < reach && ay <= nearY) {
                nearY = ay;
                toY = n.y;
            }
        }
        // One offset is computed from the held item and shared by all, so the selection keeps its
        // shape.
        placeDragged(canvas, EditorOps.tidy(toX - heldX), EditorOps.tidy(toY - heldY));
        guides(graph);
    }

    /** Shows every dragged item moved from its origin by one shared offset. */
    private void placeDragged(QuestCanvas canvas, float dx, float dy) {
        dragDx = dx;
        dragDy = dy;
        GraphModel graph = canvas.graph();
        for (Map.Entry<String, float[]> e : questOrigins.entrySet()) {
            NodeView n = graph.node(key(e.getKey()));
            if (n == null) continue;
            n.x = e.getValue()[0] + dx;
            n.y = e.getValue()[1] + dy;
        }
        List<Chapter.Decoration> shown = graph.chapter.decorations;
        for (Map.Entry<Integer, float[]> e : decorationOrigins.entrySet()) {
            if (e.getKey() >= shown.size()) continue;
            shown.get(e.getKey()).x = e.getValue()[0] + dx;
            shown.get(e.getKey()).y = e.getValue()[1] + dy;
        }
    }

    private void guides(GraphModel graph) {
        clearGuides();
        float x = heldX + dragDx;
        float y = heldY + dragDy;
        float x0 = x;
        float x1 = x;
        float y0 = y;
        float y1 = y;
        boolean down = false;
        boolean across = false;
        for (NodeView n : graph.nodes) {
            if (questOrigins.containsKey(n.quest.id)) continue;
            // A quest within 0.006 units counts as lined up; the guide spans from the held item to
            // the farthest quest lined up with it.
            if (Math.abs(n.x - x) < 0.006f) {
                down = true;
                y0 = Math.min(y0, n.y);
                y1 = Math.max(y1, n.y);
            }
            if (Math.abs(n.y - y) < 0.006f) {
                across = true;
                x0 = Math.min(x0, n.x);
                x1 = Math.max(x1, n.x);
            }
        }
        // A guide shows only when another quest lines up with the held item.
        if (down) {
            guideX = x;
            guideX0 = y0;
            guideX1 = y1;
        }
        if (across) {
            guideY = y;
            guideY0 = x0;
            guideY1 = x1;
        }
    }

    /** Release after a move: the preview is undone and the whole move is applied as one change. */
    private void finishDrag(QuestCanvas canvas) {
        float dx = dragDx;
        float dy = dragDy;
        Map<String, float[]> quests = new LinkedHashMap<>(questOrigins);
        Map<Integer, float[]> decorations = new LinkedHashMap<>(decorationOrigins);
        // The preview is undone before the change so the change is applied once from the original
        // positions, and undo returns there.
        placeDragged(canvas, 0, 0);
        // A drag that ended where it began records no change.
        if (dx == 0 && dy == 0) return;
        // The maps are copies, since clearGesture on release empties the fields before this work
        // might run.
        s.change(null, () -> {
            Chapter work = s.work();
            for (Map.Entry<String, float[]> e : quests.entrySet()) {
                Quest q = work.quest(e.getKey());
                if (q == null) continue;
                q.x = EditorOps.tidy(e.getValue()[0] + dx);
                q.y = EditorOps.tidy(e.getValue()[1] + dy);
            }
            for (Map.Entry<Integer, float[]> e : decorations.entrySet()) {
                if (e.getKey() >= work.decorations.size()) continue;
                work.decorations.get(e.getKey()).x = EditorOps.tidy(e.getValue()[0] + dx);
                work.decorations.get(e.getKey()).y = EditorOps.tidy(e.getValue()[1] + dy);
            }
        });
    }

    // ---------------------------------------------------------------------------------
    // The rubber band

    private void bandTo(QuestCanvas canvas, double mx, double my) {
        bandX = mx;
        bandY = my;
        if (!moved) return;
        Chapter work = s.work();
        if (work == null) return;
        // The band's anchor is stored in canvas coordinates and turned back into screen pixels, so
        // it stays on the ground while the view scrolls.
        float ax = canvas.sx(pressTx);
        float ay = canvas.sy(pressTy);
        double x0 = Math.min(ax, mx);
        double x1 = Math.max(ax, mx);
        double y0 = Math.min(ay, my);
        double y1 = Math.max(ay, my);
        // A quest counts when the band meets the square around its disc.
        Set<String> quests = new LinkedHashSet<>(bandQuests);
        Set<Integer> decorations = new LinkedHashSet<>(bandDecorations);
        GraphModel graph = canvas.graph();
        for (NodeView n : graph.nodes) {
            float x = canvas.sx(n.x);
            float y = canvas.sy(n.y);
            float r = canvas.radiusOf(n);
            if (x + r < x0 || x - r > x1 || y + r < y0 || y - r > y1) continue;
            if (work.quest(n.quest.id) != null) quests.add(n.quest.id);
        }
        List<Chapter.Decoration> shown = graph.chapter.decorations;
        for (int i = 0; i < Math.min(shown.size(), work.decorations.size()); i++) {
            float[] box = box(canvas, shown.get(i));
            if (box[2] < x0 || box[0] > x1 || box[3] < y0 || box[1] > y1) continue;
            decorations.add(i);
        }
        s.selection.set(quests, decorations);
    }

    // ---------------------------------------------------------------------------------
    // Drawing links

    /** Starts a link rope from a quest. {@code follows} makes it sticky: it follows the pointer
        without a held button until the next click. */
    void startLink(@Nullable String questId, boolean follows) {
        if (questId == null || s.quest(questId) == null) return;
        // Any gesture in hand is dropped before the rope starts.
        clearGesture();
        linkFrom = questId;
        linkOnto = null;
        linkCan = EditorOps.Link.OK;
        sticky = follows;
        gesture = Gesture.LINK;
        QuestCanvas canvas = s.canvas();
        NodeView n = canvas == null ? null : node(canvas, questId);
        if (n != null) {
            linkX = n.x;
            linkY = n.y;
        }
        // A sticky rope is placed under the pointer at once rather than waiting for the next
        // frame.
        if (canvas != null && follows) linkTo(canvas, mouseX(), mouseY());
    }

    /** The rope follows the pointer; a quest under it is checked for whether it may be joined. */
    private void linkTo(QuestCanvas canvas, double mx, double my) {
        Chapter work = s.work();
        if (work == null || linkFrom == null) return;
        linkX = canvas.tx(mx);
        linkY = canvas.ty(my);
        NodeView on = canvas.nodeAt(mx, my);
        linkOnto = on != null && work.quest(on.quest.id) != null ? on.quest.id : null;
        // The join is checked on every move so a refused target is drawn in the refusal colour
        // before the click.
        linkCan = linkOnto == null ? EditorOps.Link.OK : EditorOps.canLink(work, linkFrom, linkOnto);
    }

    /** Ending over another quest links the two; ending on free ground away from the source adds a
        new quest there, linked from the source. Anywhere else does nothing. */
    private void finishLink(QuestCanvas canvas, double mx, double my) {
        String from = linkFrom;
        // Both ends are read before clearGesture clears them.
        String onto = linkOnto;
        clearGesture();
        if (from == null) return;
        if (onto != null) {
            // Ending back on the source quest does nothing.
            if (!onto.equals(from)) s.link(from, onto);
            return;
        }
        NodeView source = node(canvas, from);
        if (source == null || !canvas.free().contains(mx, my)) return;
        // Releasing within 14 pixels of the source's rim counts as a cancel; pulled uses the same
        // distance so the preview matches.
        if (Math.hypot(mx - canvas.sx(source.x), my - canvas.sy(source.y))
                < canvas.radiusOf(source) + 14) return; // back on the source: a cancel, not a new quest
        float[] at = place(canvas.tx(mx), canvas.ty(my));
        s.newQuest(at[0], at[1], from);
    }

    /** Opens the context menu from the keyboard: next to the selected link, quest or decoration,
        or at the centre of the view when nothing is selected. */
    void menuByKey() {
        QuestCanvas canvas = s.canvas();
        Chapter work = s.work();
        if (canvas == null || work == null || gesture != Gesture.NONE) return;
        Selection sel = s.selection;
        Rect free = canvas.free();
        float x = canvas.tx(free.centerX());
        float y = canvas.ty(free.centerY());
        Hit hit = Hit.NOTHING;
        if (sel.kind() == Selection.Kind.LINK) {
            Quest a = work.quest(sel.linkFrom());
            Quest b = work.quest(sel.linkTo());
            if (a != null && b != null) {
                hit = Hit.link(a.id, b.id);
                x = (a.x + b.x) / 2f;
                y = (a.y + b.y) / 2f;
            }
        } else if (!sel.quests().isEmpty()) {
            Quest q = work.quest(sel.quests().iterator().next());
            if (q != null) {
                hit = Hit.quest(q.id, false);
                x = q.x;
                y = q.y;
            }
        } else if (!sel.decorations().isEmpty()) {
            int i = sel.decorations().iterator().next();
            if (i < work.decorations.size()) {
                hit = Hit.decoration(i);
                x = work.decorations.get(i).x;
                y = work.decorations.get(i).y;
            }
        }
        // The menu opens six pixels below and right of the target, kept four pixels inside the
        // free area.
        double mx = Mth.clamp(canvas.sx(x) + 6, free.x() + 4, free.right() - 4);
        double my = Mth.clamp(canvas.sy(y) + 6, free.y() + 4, free.bottom() - 4);
        EditorMenus.open(s, hit, mx, my, x, y);
    }

    // ---------------------------------------------------------------------------------
    // Simulated pointers for demos and recorded gestures

    /** Press on the quest and drag it to a canvas point, leaving the drag in progress. */
    void demoDrag(QuestCanvas canvas, String questId, float toX, float toY) {
        NodeView n = node(canvas, questId);
        if (n == null) return;
        press(canvas, canvas.sx(n.x), canvas.sy(n.y), 0, false, false);
        // press resets simulated, so it is set after the press; it is set again after drag to keep
        // the drag from being read as a real-mouse one.
        simulated = true;
        drag(canvas, canvas.sx(toX), canvas.sy(toY), false);
        simulated = true;
    }

    /** A sticky link rope from a quest. */
    void demoLink(String questId) {
        startLink(questId, true);
        simulated = true;
    }

    /** Press on empty ground and drag a band across a region, leaving it in progress. */
    void demoBand(QuestCanvas canvas, float x0, float y0, float x1, float y1) {
        press(canvas, canvas.sx(x0), canvas.sy(y0), 0, false, false);
        // When the start lands on something other than the ground no band is drawn.
        if (gesture != Gesture.BAND) return;
        simulated = true;
        drag(canvas, canvas.sx(x1), canvas.sy(y1), false);
    }

    /** A whole press, drag and release at once, with the given modifiers. */
    void gesture(QuestCanvas canvas, double x0, double y0, double x1, double y1,
            boolean shift, boolean ctrl, boolean alt) {
        press(canvas, x0, y0, 0, shift, ctrl);
        simulated = true;
        // Short gestures use the same three-pixel threshold as drag, so they stay clicks.
        if (Math.abs(x1 - x0) + Math.abs(y1 - y0) >= 3) {
            // The midpoint step crosses the move threshold before the final move, so the drag
            // starts and then places at the end point.
            drag(canvas, (x0 + x1) / 2, (y0 + y1) / 2, alt);
            drag(canvas, x1, y1, alt);
        }
        if (gesture != Gesture.NONE) release(canvas, x1, y1, shift);
    }

    // ---------------------------------------------------------------------------------
    // Picture

    @Override
    public void renderUnder(GuiGraphics g, QuestCanvas canvas, int mouseX, int mouseY) {
        if (!s.editing()) {
            // The fade is reset so the overlays ease in again the next time editing starts.
            shown.snap(0f);
            return;
        }
        shown.set(1f);
        float in = shown.get();
        if (in <= 0.01f) return;
        if (s.work() == null) return;
        Theme t = Theme.current();
        boolean van = t.isVanilla();
        int x0 = canvas.getX();
        int y0 = canvas.getY();
        int x1 = x0 + canvas.getWidth();
        int y1 = y0 + canvas.getHeight();
        // The grid step doubles until its lines are at least seven pixels apart; lines are stronger
        // while snapping is on.
        float step;
        // Starting at half a unit, the step doubles until lines are at least seven pixels apart:
        // at 2 pixels per unit the step becomes 4 units, 8 pixels apart.
        for (step = 0.5f; step * canvas.unit() < 7f; step *= 2f) {
        }
        int ink = van ? 0xFFFFFFFF : t.palette().text();
        int fine = Colors.withAlpha(ink, Math.round((EditSession.snapping ? 11 : 6) * in));
        int whole = Colors.withAlpha(ink, Math.round((EditSession.snapping ? 24 : 12) * in));
        int origin = Colors.withAlpha(van ? 0xFFFFFFFF : t.accent(), Math.round(56 * in));
        float left = canvas.tx(x0);
        float top = canvas.ty(y0);
        // Lines start at the first multiple of the step at or right of the canvas edge; whole-unit
        // lines use the stronger colour and the origin line the accent.
        for (float v = (float) Math.ceil(left / step) * step; canvas.sx(v) < x1; v += step) {
            int x = Math.round(canvas.sx(v));
            boolean unit = Math.abs(v - Math.round(v)) < 0.01f;
            g.fill(x, y0, x + 1, y1, Math.abs(v) < 0.01f ? origin : unit ? whole : fine);
        }
        for (float v = (float) Math.ceil(top / step) * step; canvas.sy(v) < y1; v += step) {
            int y = Math.round(canvas.sy(v));
            boolean unit = Math.abs(v - Math.round(v)) < 0.01f;
            g.fill(x0, y, x1, y + 1, Math.abs(v) < 0.01f ? origin : unit ? whole : fine);
        }
        if (gesture == Gesture.DRAG) drawGuides(g, canvas, van);
    }

    @Override
    public void renderOver(GuiGraphics g, QuestCanvas canvas, int mouseX, int mouseY) {
        if (!s.editing()) return;
        float in = shown.get();
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        int accent = van ? 0xFFFFFFFF : t.accent();
        Chapter work = s.work();
        if (work == null) {
            strip(g, canvas, accent, van, in);
            return;
        }
        // follow runs first each frame so hover, rope and auto-scroll are current before anything
        // is drawn.
        follow(canvas, mouseX, mouseY);
        GraphModel graph = canvas.graph();
        // Time wraps every hour to keep the float precise; with motion off it stays 0 so nothing
        // animates.
        float time = t.motion() > 0f ? (Clock.nowMs() % 3_600_000L) / 1000f : 0f;
        decorations(g, canvas, graph, work, accent, van);
        lines(g, canvas, graph, accent, van);
        chosen(g, canvas, graph, accent, time);
        rim(g, canvas, accent, van);
        if (gesture == Gesture.BAND && moved) band(g, canvas, accent);
        if (gesture == Gesture.LINK) pulled(g, canvas, accent, van, time);
        if (gesture == Gesture.DRAG) readout(g, canvas, van);
        if (work.quests.isEmpty() && gesture == Gesture.NONE) hint(g, canvas, van);
        strip(g, canvas, accent, van, in);
    }

    /** Per frame: updates the hover and its tooltips when idle; during a gesture, ends it once the
        button is up and scrolls the view when the pointer nears an edge. */
    private void follow(QuestCanvas canvas, int overX, int overY) {
        double mx = mouseX();
        double my = mouseY();
        if (gesture == Gesture.NONE) {
            if (overX != hoverAtX || overY != hoverAtY) {
                hoverAtX = overX;
                hoverAtY = overY;
                // While a popup is open or the pointer is off the free area nothing counts as
                // hovered.
                Hit now = Popups.any() || !canvas.free().contains(overX, overY)
                        ? Hit.NOTHING : hit(canvas, overX, overY);
                if (!now.equals(hover)) {
                    hover = now;
                    hoverSinceMs = Clock.nowMs();
                    tag = null;
                }
            }
            long rested = Clock.nowMs() - hoverSinceMs;
            if (hover.kind == Hit.RIM && rested > 700) {
                SlateTooltips.request(Tr.t("hint.rim"), canvas);
            } else if (hover.kind == Hit.LINK && rested > 700) {
                SlateTooltips.request(Tr.t("hint.line"), canvas);
            } else if (hover.kind == Hit.QUEST && rested > 350
                    && (s.selection.kind() != Selection.Kind.QUEST || !s.selection.has(hover.quest))) {
                nameTag(canvas, hover.quest);
            }
            return;
        }
        hover = Hit.NOTHING;
        // Simulated gestures are not ended by the real mouse button; only a rope still follows the
        // real pointer.
        if (simulated) {
            if (gesture == Gesture.LINK) linkTo(canvas, mx, my);
            return;
        }
        // A sticky rope follows the pointer until the next click ends it.
        if (sticky) {
            linkTo(canvas, mx, my);
            return;
        }
        // The window's button state decides: a release that never reached the screen still ends the gesture.
        long window = Minecraft.getInstance().getWindow().getWindow();
        // Checking the button state each frame ends a gesture whose release was lost.
        if (GLFW.glfwGetMouseButton(window, button) != GLFW.GLFW_PRESS) {
            release(canvas, mx, my, Screen.hasShiftDown());
            return;
        }
        if (gesture == Gesture.DRAG || gesture == Gesture.BAND || gesture == Gesture.LINK) {
            Rect free = canvas.free();
            float margin = 12;
            float vx = 0;
            float vy = 0;
            if (mx < free.x() + margin) {
                // Speed grows from 0 at 12 pixels inside the edge to full at the edge and beyond:
                // at 6 pixels inside it is half.
                vx = -(float) Math.min(1, (free.x() + margin - mx) / margin);
            } else if (mx > free.right() - margin) {
                vx = (float) Math.min(1, (mx - free.right() + margin) / margin);
            }
            if (my < free.y() + margin) {
                vy = -(float) Math.min(1, (free.y() + margin - my) / margin);
            } else if (my > free.bottom() - margin) {
                vy = (float) Math.min(1, (my - free.bottom() + margin) / margin);
            }
            if (vx != 0 || vy != 0) {
                // Canvas units per second, scaled by frame time and zoom.
                float speed = 9f / Math.max(0.4f, canvas.zoom()) * Clock.frameDelta() / 1000f;
                canvas.pan(vx * speed, vy * speed);
                // After panning, the gesture is moved again so the dragged items or band follow
                // the ground that moved.
                drag(canvas, mx, my, Screen.hasAltDown());
            }
        }
    }

    /** The hovered quest's tooltip: its title, its key, and a note for gateways. */
    private void nameTag(QuestCanvas canvas, @Nullable String questId) {
        Quest q = s.quest(questId);
        if (q == null || questId == null) return;
        // The tooltip is built once per hover; hover changes set tag back to null.
        if (tag == null) {
            List<Component> lines = new ArrayList<>();
            lines.add(QuestText.title(q));
            lines.add(Component.literal(key(questId)).withStyle(style -> style.withColor(0xA19F97)));
            if (q.isGateway()) {
                lines.add(Tr.t("hint.gateway").copy().withStyle(style -> style.withColor(0xA19F97)));
            }
            tag = lines;
        }
        SlateTooltips.request(tag, canvas);
    }

    private void decorations(GuiGraphics g, QuestCanvas canvas, GraphModel graph, Chapter work, int accent, boolean van) {
        List<Chapter.Decoration> shown = graph.chapter.decorations;
        int n = Math.min(shown.size(), work.decorations.size());
        for (int i : s.selection.decorations()) {
            if (i >= n) continue;
            float[] b = box(canvas, shown.get(i));
            outline(g, b, 3, accent);
        }
        if (hover.kind == Hit.DECORATION && hover.decoration < n && !s.selection.hasDecoration(hover.decoration)) {
            outline(g, box(canvas, shown.get(hover.decoration)), 3, Colors.withAlpha(accent, 128));
        }
        // Empty decorations get a faint outline so they can still be found.
        if (blankOf != graph) {
            blankOf = graph;
            blank.clear();
            for (int i = 0; i < shown.size(); i++) {
                Chapter.Decoration d = shown.get(i);
                if ("image".equals(d.type) ? d.image.isBlank() : d.text.isBlank()) blank.add(i);
            }
        }
        for (int k = 0; k < blank.size(); k++) {
            int i = blank.get(k);
            if (i >= n) continue;
            float[] b = box(canvas, shown.get(i));
            // Blank outlines left or right of the canvas are skipped.
            if (b[2] < canvas.getX() || b[0] > canvas.getX() + canvas.getWidth()) continue;
            outline(g, b, 1, Colors.withAlpha(van ? 0xFFFFFFFF : Theme.current().palette().textDim(), 160));
        }
    }

    private static void outline(GuiGraphics g, float[] box, int grow, int color) {
        int x = Math.round(box[0]) - grow;
        int y = Math.round(box[1]) - grow;
        int w = Math.round(box[2] - box[0]) + grow * 2;
        int h = Math.round(box[3] - box[1]) + grow * 2;
        SlateDraw.outline(g, x, y, w, h, color, 0);
    }

    private void lines(GuiGraphics g, QuestCanvas canvas, GraphModel graph, int accent, boolean van) {
        Selection sel = s.selection;
        if (sel.kind() == Selection.Kind.LINK) {
            line(g, canvas, sel.linkFrom(), sel.linkTo(), van ? 0xFFFFFF55 : Theme.current().palette().warning(), true);
        }
        if (hover.kind == Hit.LINK && !sel.hasLink(hover.from, hover.to)) {
            line(g, canvas, hover.from, hover.to, Colors.withAlpha(accent, 192), false);
        }
    }

    /** A highlighted link, drawn from rim to rim with an arrow; {@code mark} adds a dot at its middle. */
    private void line(GuiGraphics g, QuestCanvas canvas, @Nullable String from, @Nullable String to, int color, boolean mark) {
        NodeView a = node(canvas, from);
        NodeView b = node(canvas, to);
        if (a == null || b == null) return;
        float x1 = canvas.sx(a.x);
        float y1 = canvas.sy(a.y);
        float x2 = canvas.sx(b.x);
        float y2 = canvas.sy(b.y);
        float len = Mth.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        if (len < 2f) return;
        // Each end is cut back by the disc radius, at most 45% of the length, so the two cuts
        // never cross.
        float ta = Math.min(0.45f, canvas.radiusOf(a) / len);
        float tb = Math.min(0.45f, canvas.radiusOf(b) / len);
        float sx = Mth.lerp(ta, x1, x2);
        float sy = Mth.lerp(ta, y1, y2);
        float ex = Mth.lerp(1f - tb, x1, x2);
        float ey = Mth.lerp(1f - tb, y1, y2);
        CanvasDraw.line(g, sx, sy, ex, ey, 3f, color);
        CanvasDraw.arrow(g, ex, ey, ex - sx, ey - sy, 4f, 1.1f, color);
        if (!mark) return;
        int mx = Math.round((sx + ex) / 2f);
        int my = Math.round((sy + ey) / 2f);
        SlateDraw.pixelCircle(g, mx, my, 4, 0xFF101010);
        SlateDraw.pixelCircle(g, mx, my, 3, color);
    }

    private void drawGuides(GuiGraphics g, QuestCanvas canvas, boolean van) {
        int color = van ? 0xFFFFFF55 : 0xFF5CC8E8;
        float reach = 0.6f;
        if (!Float.isNaN(guideX)) {
            int x = Math.round(canvas.sx(guideX));
            g.fill(x, Math.round(canvas.sy(guideX0 - reach)), x + 1, Math.round(canvas.sy(guideX1 + reach)), color);
        }
        if (!Float.isNaN(guideY)) {
            int y = Math.round(canvas.sy(guideY));
            g.fill(Math.round(canvas.sx(guideY0 - reach)), y, Math.round(canvas.sx(guideY1 + reach)), y + 1, color);
        }
    }

    /** Corner brackets on every chosen quest; with a single one chosen they pulse gently. */
    private void chosen(GuiGraphics g, QuestCanvas canvas, GraphModel graph, int accent, float time) {
        Set<String> ids = s.selection.quests();
        if (ids.isEmpty()) {
            chosenOf = null;
            chosenNodes.clear();
            return;
        }
        // The nodes are looked up again when the graph or the selection changes.
        if (chosenOf != graph || chosenAt != s.selection.revision()) {
            chosenOf = graph;
            chosenAt = s.selection.revision();
            chosenNodes.clear();
            for (String id : ids) {
                NodeView n = graph.shown(key(id));
                if (n != null) chosenNodes.add(n);
            }
        }
        // Nodes further than 24 pixels outside the canvas are skipped.
        int left = canvas.getX() - 24;
        int right = canvas.getX() + canvas.getWidth() + 24;
        int top = canvas.getY() - 24;
        int bottom = canvas.getY() + canvas.getHeight() + 24;
        // With one chosen quest the brackets move one pixel in and out with a sine of time.
        int breath = ids.size() == 1 ? Math.round(1.2f * Mth.sin(time * 3f)) : 0;
        for (int i = 0; i < chosenNodes.size(); i++) {
            NodeView n = chosenNodes.get(i);
            int x = Math.round(canvas.sx(n.x));
            int y = Math.round(canvas.sy(n.y));
            if (x < left || x > right || y < top || y > bottom) continue;
            int d = Math.round(canvas.radiusOf(n)) + 5 + breath;
            // Bracket arms are a third of the distance, held between 3 and 5 pixels.
            corners(g, x, y, d, Math.max(3, Math.min(5, d / 3)), accent);
        }
    }

    private static void corners(GuiGraphics g, int cx, int cy, int d, int arm, int color) {
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                int x = cx + sx * d;
                int y = cy + sy * d;
                g.fill(Math.min(x, x - sx * arm), y, Math.max(x, x - sx * arm) + 1, y + 1, color);
                g.fill(x, Math.min(y, y - sy * arm), x + 1, Math.max(y, y - sy * arm) + 1, color);
            }
        }
    }

    private void rim(GuiGraphics g, QuestCanvas canvas, int accent, boolean van) {
        // Only an idle pointer over a quest shows the ring.
        String over = gesture == Gesture.NONE && hover.quest != null ? hover.quest : null;
        // Held across the ease-out: it fades where it was, not where the pointer went.
        if (over != null) ringOf = over;
        ring.set(over != null);
        float shown = ring.get();
        NodeView n = node(canvas, ringOf);
        if (shown <= 0.02f || n == null) return;
        float x = canvas.sx(n.x);
        float y = canvas.sy(n.y);
        float r = canvas.radiusOf(n) + 4f;
        boolean on = hover.kind == Hit.RIM && over != null;
        CanvasDraw.ring(g, x, y, r, Colors.withAlpha(accent, Math.round((on ? 240 : 112) * shown)));
        if (!on) return;
        // On the rim grip: a stronger ring and a knob on it facing the pointer.
        CanvasDraw.ring(g, x, y, r + 1f, Colors.withAlpha(accent, Math.round(96 * shown)));
        double a = Math.atan2(mouseY() - y, mouseX() - x);
        int kx = Math.round(x + (float) Math.cos(a) * r);
        int ky = Math.round(y + (float) Math.sin(a) * r);
        SlateDraw.pixelCircle(g, kx, ky, 3, van ? 0xFF000000 : 0xFF101010);
        SlateDraw.pixelCircle(g, kx, ky, 2, accent);
    }

    /** The band, anchored at the press in canvas coordinates so it stays put while the view scrolls. */
    private void band(GuiGraphics g, QuestCanvas canvas, int accent) {
        int ax = Math.round(canvas.sx(pressTx));
        int ay = Math.round(canvas.sy(pressTy));
        int x0 = Math.min(ax, (int) bandX);
        int x1 = Math.max(ax, (int) bandX);
        int y0 = Math.min(ay, (int) bandY);
        int y1 = Math.max(ay, (int) bandY);
        g.fill(x0, y0, x1, y1, Colors.withAlpha(accent, 34));
        SlateDraw.outline(g, x0, y0, x1 - x0, y1 - y0, Colors.withAlpha(accent, 208), 0);
    }

    /** The link rope: the line, where it ends, and why a join would be refused. */
    private void pulled(GuiGraphics g, QuestCanvas canvas, int accent, boolean van, float time) {
        NodeView from = node(canvas, linkFrom);
        if (from == null) return;
        Palette p = Theme.current().palette();
        // A rope over its own source counts as over nothing.
        NodeView onto = linkOnto == null || linkOnto.equals(linkFrom) ? null : node(canvas, linkOnto);
        boolean bad = onto != null && linkCan != EditorOps.Link.OK;
        int color = bad ? (van ? 0xFFFF5555 : p.danger()) : accent;
        float x1 = canvas.sx(from.x);
        float y1 = canvas.sy(from.y);
        float x2 = canvas.sx(linkX);
        float y2 = canvas.sy(linkY);
        float[] spot = null;
        if (onto != null) {
            x2 = canvas.sx(onto.x);
            y2 = canvas.sy(onto.y);
        } else if (canvas.free().contains(x2, y2)
                && Math.hypot(x2 - x1, y2 - y1) >= canvas.radiusOf(from) + 14) {
            spot = place(linkX, linkY); // new-quest rope: show the spot the quest will land on
            x2 = canvas.sx(spot[0]);
            y2 = canvas.sy(spot[1]);
        }
        float len = Mth.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        // While the pointer is still inside the source disc no rope is drawn.
        if (len < canvas.radiusOf(from) + 2) return; // still inside the source: nothing to draw
        float ta = canvas.radiusOf(from) / len;
        // The line stops at the target's circle, or at the new quest's, never at its centre.
        float end = onto != null ? canvas.radiusOf(onto) + 2
                : spot != null ? canvas.painter().radius() * canvas.zoom() + 2 : 0;
        // The end cut is capped at 90% of the length so the arrow never passes the start.
        float tb = Math.min(0.9f, end / len);
        float sx = Mth.lerp(ta, x1, x2);
        float sy = Mth.lerp(ta, y1, y2);
        float ex = Mth.lerp(1f - tb, x1, x2);
        float ey = Mth.lerp(1f - tb, y1, y2);
        CanvasDraw.line(g, sx, sy, ex, ey, 2f, Colors.withAlpha(color, 112));
        CanvasDraw.dashes(g, sx, sy, ex, ey, 2f, 5f, 4f, time * 26f, color);
        CanvasDraw.arrow(g, ex, ey, ex - sx, ey - sy, 4f, 1.1f, color);
        if (onto != null) {
            float r = canvas.radiusOf(onto) + 3f;
            CanvasDraw.ring(g, x2, y2, r, color);
            CanvasDraw.ring(g, x2, y2, r + 1f, Colors.withAlpha(color, 112));
            if (bad) {
                label(g, canvas, Tr.t(linkCan == EditorOps.Link.CIRCLE ? "link.circle" : "link.exists"),
                        Math.round(x2), Math.round(y2 - r) - 14, color, van);
            }
        } else if (spot != null) {
            // Where the new quest will go: its disc outline and a crosshair.
            float r = canvas.painter().radius() * canvas.zoom();
            CanvasDraw.ring(g, x2, y2, r, Colors.withAlpha(color, 192));
            int cx = Math.round(x2);
            int cy = Math.round(y2);
            int arm = Math.max(2, Math.round(r * 0.4f));
            g.fill(cx - arm, cy, cx + arm + 1, cy + 1, color);
            g.fill(cx, cy - arm, cx + 1, cy + arm + 1, color);
        }
    }

    private static void label(GuiGraphics g, QuestCanvas canvas, Component words, int cx, int cy, int color, boolean van) {
        Font font = SlateDraw.font();
        int w = font.width(words) + 8;
        Palette p = Theme.current().palette();
        Rect free = canvas.free();
        // The label is kept three pixels inside the free area; the max keeps the clamp range valid
        // when the label is wider than the area.
        int x = Mth.clamp(cx - w / 2, free.x() + 3, Math.max(free.x() + 3, free.right() - 3 - w));
        int y = Mth.clamp(cy, free.y() + 3, Math.max(free.y() + 3, free.bottom() - 15));
        if (van) {
            g.fill(x, y, x + w, y + 12, 0xE0000000);
        } else {
            SlateDraw.popupPlate(g, x, y, w, 12, p.bg(), p.border(), 0f, 1f);
        }
        g.drawString(font, words, x + 4, y + 2, color, van);
    }

    /** The held item's live position, shown below it while dragging. */
    private void readout(GuiGraphics g, QuestCanvas canvas, boolean van) {
        Palette p = Theme.current().palette();
        String text = fmt(heldX + dragDx) + ", " + fmt(heldY + dragDy);
        int x = Math.round(canvas.sx(heldX + dragDx));
        int y = Math.round(canvas.sy(heldY + dragDy));
        label(g, canvas, Component.literal(text), x, y + 26, van ? 0xFFFFFFFF : p.textMuted(), van);
    }

    /** A coordinate, tidied; whole values print without a fraction. */
    static String fmt(float v) {
        float r = EditorOps.tidy(v);
        // Whole values print as integers: 3.0 prints as 3, 2.5 as 2.5.
        return r == Math.round(r) ? Integer.toString(Math.round(r)) : Float.toString(r);
    }

    private void hint(GuiGraphics g, QuestCanvas canvas, boolean van) {
        Rect free = canvas.free();
        Palette p = Theme.current().palette();
        SlateDraw.textCentered(g, Tr.t("hint.empty"), free.centerX(), free.centerY() - 10, van ? 0xFFFFFFFF : p.textMuted(), van);
        SlateDraw.textCentered(g, Tr.t("hint.empty.how"), free.centerX(), free.centerY() + 2, van ? 0xFFA0A0A0 : p.textDim(), van);
    }

    // ---------------------------------------------------------------------------------
    // The strip

    /** The editing frame around the canvas and the chip in its corner showing the save state; the
        chip's tooltip explains the state or the refusal. */
    private void strip(GuiGraphics g, QuestCanvas canvas, int accent, boolean van, float in) {
        if (in <= 0.02f) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        Font font = SlateDraw.font();
        int x = canvas.getX();
        int y = canvas.getY();
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int tone = van ? 0xFFFFAA00 : accent;
        g.fill(x, y, x + w, y + 2, Colors.scaleAlpha(tone, in));
        g.fill(x, y + 2, x + 1, y + h, Colors.scaleAlpha(Colors.withAlpha(tone, 112), in));
        g.fill(x, y + h - 1, x + w, y + h, Colors.scaleAlpha(Colors.withAlpha(tone, 112), in));
        // A notice takes the place of the save state.
        EditSession.Save save = s.save();
        Component notice = s.notice();
        Component state;
        int stateColor;
        if (notice != null) {
            state = notice;
            stateColor = van ? 0xFFFFFFFF : p.text();
        } else if (save == EditSession.Save.REFUSED) {
            state = Tr.t("save.refused");
            stateColor = van ? 0xFFFF5555 : p.danger();
        } else if (save == EditSession.Save.SAVING) {
            state = Tr.t("save.saving");
            stateColor = van ? 0xFFFFAA00 : p.warning();
        } else {
            state = Tr.t("save.saved");
            stateColor = van ? 0xFF55FF55 : p.success();
        }
        // The chip: icon, title, divider, a state dot and the state text; the dot pulses while saving.
        Component title = Tr.t("strip");
        int tw = font.width(title);
        int sw = font.width(state);
        // Chip width: 16 for the icon, the title, 7 to the divider and past it, 6 for the dot, the
        // state text, then 6 padding.
        int cw = 16 + tw + 7 + 6 + sw + 6;
        // Slides in from the left as the overlays fade in.
        int cx = x + 5 + Math.round((1f - in) * -6f);
        int cy = y + 6;
        if (van) {
            g.fill(cx, cy, cx + cw, cy + 14, Colors.scaleAlpha(0xD8000000, in));
            SlateDraw.outline(g, cx, cy, cw, 14, Colors.scaleAlpha(tone, in), 0);
        } else {
            SlateDraw.popupPlate(g, cx, cy, cw, 14, p.bg(), Colors.mix(p.borderStrong(), tone, 0.6f), 0.4f, in);
        }
        // Buffered fills are flushed so the plate sits under the icon and text drawn after it.
        g.flush();
        Icons.draw(g, Icon.EDIT, cx + 5, cy + 3, 8, Colors.scaleAlpha(tone, in));
        g.drawString(font, title, cx + 16, cy + 3, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), Math.max(0.03f, in)), van);
        int sx = cx + 16 + tw + 7;
        g.fill(sx - 4, cy + 3, sx - 3, cy + 11, Colors.scaleAlpha(van ? 0xFF808080 : p.border(), in));
        // While saving, the dot's alpha swings between 0.1 and 1.
        float beat = save == EditSession.Save.SAVING && t.motion() > 0f
                ? 0.55f + 0.45f * Mth.sin(Clock.nowMs() / 140f) : 1f;
        g.fill(sx, cy + 5, sx + 4, cy + 9, Colors.scaleAlpha(stateColor, in * beat));
        g.drawString(font, state, sx + 6, cy + 3,
                Colors.scaleAlpha(notice != null ? stateColor : Colors.mix(stateColor, van ? 0xFFFFFFFF : p.textMuted(), 0.35f),
                        Math.max(0.03f, in)), van);
        double mx = mouseX();
        double my = mouseY();
        boolean over = mx >= cx && mx < cx + cw && my >= cy && my < cy + 14 && !Popups.any();
        if (!over) {
            // Leaving the chip resets the timer so the tooltip waits 350 ms again.
            chipSinceMs = 0L;
            return;
        }
        if (chipSinceMs == 0L) chipSinceMs = Clock.nowMs();
        if (Clock.nowMs() - chipSinceMs < 350) return;
        if (save == EditSession.Save.REFUSED && s.refusal() != null) {
            SlateTooltips.request(s.refusal(), canvas);
        } else {
            SlateTooltips.request(Tr.t("strip.tip"), canvas);
        }
    }

    // ---------------------------------------------------------------------------------
    // Reading the ground

    /** Every shown node whose centre lies inside the canvas. */
    List<NodeView> inView(QuestCanvas canvas) {
        List<NodeView> out = new ArrayList<>();
        for (NodeView n : canvas.graph().nodes) {
            float x = canvas.sx(n.x);
            float y = canvas.sy(n.y);
            if (x >= canvas.getX() && x < canvas.getX() + canvas.getWidth()
                    && y >= canvas.getY() && y < canvas.getY() + canvas.getHeight()) {
                out.add(n);
            }
        }
        return out;
    }

    /** A quest's key within the working chapter. */
    String keyOf(String questId) {
        // Without a working chapter the key is built from an empty chapter id.
        return Ids.key(s.work() == null ? "" : s.work().id, questId);
    }
}
