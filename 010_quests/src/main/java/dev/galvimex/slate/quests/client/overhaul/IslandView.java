/*
 * Renders a quest chapter as a 3D island on a Stage and paints its 2D overlays. A camera's drawn
 * pose (camX, camZ, dist) glides toward targets (toX, toZ, toDist) that input, fits and remembered
 * views write. Islands are built per chapter and kept in an access-ordered cache. The shown island
 * is main, and a leaving island, a hovered gateway's Preview and a Journey between two islands may
 * be live at the same time. Each draw advances the journey or the glide, resolves hover, places
 * islands, poses the camera, renders, then batches labels, names, the plate and the controls.
 * Input changes targets or selection and reports to the TreeView listeners.
 */
package dev.galvimex.slate.quests.client.overhaul;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageCamera;
import dev.galvimex.slate.core.stage.StageLighting;
import dev.galvimex.slate.core.stage.anim.IdleMotion;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.PivotNode;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.GraphModel;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.client.view.SlateQuestPainter;
import dev.galvimex.slate.quests.client.view.SubtreePreview;
import dev.galvimex.slate.quests.client.view.TreeFilter;
import dev.galvimex.slate.quests.client.view.TreeView;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/**
 * The quest tree shown as a floating island, drawn through a 3D {@link Stage}; names, labels,
 * the preview plate, the zoom controls and the hover card are painted over it in 2D.
 */
final class IslandView extends SlateWidget implements TreeView {

    /** The most recent view, kept only while island screenshots are enabled. */
    static @Nullable IslandView last;

    /** Zoom controls in the corner: +, -, fit. */
    private static final int CONTROLS = 3;

    /** The camera's vertical field of view in degrees. */
    private static final float FOV = 34f;

    /** Tangent of half the field of view. */
    private static final float TAN = (float) Math.tan(Math.toRadians(FOV / 2.0));

    private static final float AIM = 1.0f;

    /**
     * ZOOM_MAX becomes the nearest allowed camera distance through distOf, used by clampTarget,
     * zoomAbout and the zoom-in control's enabled state; the far limit comes from farthest().
     */
    private static final float ZOOM_MIN = 0.14f, ZOOM_MAX = 3.6f;

    /** Below this fitted zoom, the first look closes in on the open quests. */
    private static final float READABLE = 0.45f;

    /** The zoom the first look closes in to. */
    private static final float CLOSE = 0.85f;
    /** The closest zoom a fit may choose. */
    private static final float FIT_MAX = 1.3f;

    /** Quest names fade in from this zoom. */
    private static final float NAMES_FROM = 1.25f;

    /** What the camera target holds: the user's own view, the first look, or a fit. */
    private static final int OWN = 0, FIRST_LOOK = 1, FITTED = 2;
    /** Islands kept built at once. */
    private static final int KEPT = 6;
    /**
     * Zoom control geometry in GUI pixels: each button is CONTROL square, buttons are stacked
     * CONTROL_GAP apart, and the stack sits CORNER away from the free area's bottom-right edge
     * (see controlY).
     */
    private static final int CONTROL = 14, CONTROL_GAP = 2, CORNER = 6;
    /**
     * Entrance timings in milliseconds, each scaled by the theme's motion: the arriving island
     * rises over ARRIVE_MS, the replaced one sinks over LEAVE_MS, and the arrival starts
     * ARRIVE_AFTER_MS late when another island was showing, so the two overlap only partly.
     */
    private static final int ARRIVE_MS = 620, LEAVE_MS = 340, ARRIVE_AFTER_MS = 200;
    /**
     * How far below its resting height, in world units, an entering island starts; the leaving
     * island sinks by the same amount, eased by t squared.
     */
    private static final float RISE = 9f;
    /**
     * The gentler entrance used when this view replaced an open book and has not drawn yet: a 220
     * ms settle from only 1.4 units down instead of the full rise.
     */
    private static final int SETTLE_MS = 220;
    private static final float SETTLE_RISE = 1.4f;

    /**
     * The book screen; its size feeds the lens, and its rail and tabs are darkened in the vanilla
     * look.
     */
    private final QuestBookScreen screen;
    private final SlateQuestPainter painter = new SlateQuestPainter();
    /**
     * Viewport description shared with every island this view builds; lens() refreshes it before
     * each frame and on layout changes, so islands always project with the current size.
     */
    private final Island.Lens lens = new Island.Lens();
    /** Whether this view replaced an already open book screen. */
    private final boolean inPlace;
    /**
     * True until the first draw. That draw snaps the camera to its target when the view took an
     * open book's place, and take() reads it to choose the settle entrance.
     */
    private boolean unseen = true;
    /**
     * Duration and starting depth of the current entrance, chosen in take() between the full rise
     * and the settle.
     */
    private int arriveMs = ARRIVE_MS;
    private float arriveRise = RISE;

    /**
     * Scene objects, all created together by ensureStage for one stage; a closed stage causes them
     * and every cached island to be made again.
     */
    private @Nullable Stage stage;
    private @Nullable Props props;
    private @Nullable Things things;
    private @Nullable Air air;
    /** The cloud ring under a subtree preview. */
    private @Nullable FxNode puffs;

    /** The islands that have been built, in access order (least recently used first). */
    private final LinkedHashMap<String, Island> islands = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * shown is the chapter asked for; main is the island on display, which still holds the
     * departing island while a journey is in its first stretch. leaving is the previous main while
     * it sinks out.
     */
    private @Nullable Chapter shown;
    private @Nullable Island main, leaving;
    /** The air theme used while there is no island, kept so it is not rebuilt every frame. */
    private @Nullable IslandTheme emptyAir;
    /**
     * arriving is true while the main island's rise runs; hover, labels, names, plate and card are
     * held back meanwhile. arrivedAtMs is when the rise starts and may lie up to ARRIVE_AFTER_MS
     * in the future; leftAtMs starts the sink; shownAtMs holds off building ahead for 900 ms.
     */
    private boolean arriving;
    private long arrivedAtMs, leftAtMs, shownAtMs;
    /** The lamp slot following the hovered quest, after the island's own lamps. */
    private int hoverLamp = -1;
    private Island.@Nullable Spot lampSpot;
    /**
     * Counts only the frames that reach the throttle test in buildAhead, so building ahead runs on
     * every 14th of those frames.
     */
    private int frame;
    /** The camera as drawn; it glides toward the targets below. */
    private float camX, camZ, dist = 40f;
    /** The camera targets: input writes only these, {@link #glide} follows them. */
    private float toX, toZ, toDist = 40f;
    /** What the targets hold: {@link #OWN}, {@link #FIRST_LOOK} or {@link #FITTED}. */
    private int held = OWN;

    /** The time of the previous frame, 0 before the first one. */
    private long lastFrameMs;
    /** How far screen chrome covers each edge of the view. */
    private int coverL, coverT, coverR, coverB;
    /**
     * Set when the viewport moves or resizes, or the bottom cover changes; draw then calls
     * footMoved to re-frame a fitted or first-look view. It stays set while a right cover or a
     * journey blocks the re-frame, so the re-frame happens once that ends.
     */
    private boolean footChanged;

    /**
     * Press state between mouseClicked and mouseReleased: dragged turns true once the pointer
     * moves 3 px (Manhattan distance) from the press point, after which the release is no longer a
     * click.
     */
    private boolean pressed, dragged;
    private int pressButton;
    private double pressX, pressY;
    /**
     * The world ground point under the pointer at the press; dragging keeps this point under the
     * pointer.
     */
    private float grabX, grabZ;
    /**
     * The quest under a left press, so that a release opens it only when it lands on the same
     * quest.
     */
    private @Nullable String pressedKey;

    /**
     * The quest under the pointer and when that hover began; the time drives both the card delay
     * and the preview delay.
     */
    private @Nullable NodeView hovered;
    private long hoveredSinceMs;
    private @Nullable String selected;
    /**
     * Time and key of the last quest click, for the 320 ms double click that enters a gateway.
     */
    private long lastClickMs;
    private @Nullable String lastClickKey;
    private @Nullable Preview preview;
    private @Nullable Journey journey;
    private @Nullable Consumer<String> onOpen;
    private @Nullable Consumer<String> onEnter;
    private TreeView.@Nullable ContextHandler onContext;
    /**
     * The filter and the hidden flag reach only the model of the shown island; islands built for
     * previews or ahead of time get neither.
     */
    private TreeFilter filter = TreeFilter.ALL;
    private boolean showHidden;

    /**
     * Hover fades of the three controls, indexed like controlAt: 0 zoom in, 1 zoom out, 2 fit.
     */
    private final Anim[] controlHover = {
            new Anim(0f, 120, Ease.OUT_CUBIC),
            new Anim(0f, 120, Ease.OUT_CUBIC),
            new Anim(0f, 120, Ease.OUT_CUBIC)
    };
    /** Which control the pointer is over: +, -, fit. */
    private int hoveredControl = -1;
    /**
     * When hoveredControl last changed; a control's tooltip waits 350 ms after it.
     */
    private long controlSinceMs;
    /**
     * When the zoom last changed through a control, scroll or key; the percent readout shows for
     * 1.4 s after it. Zero means never, which hides the readout.
     */
    private long zoomedAtMs;

    /** The frame's context for the batched painters, so they need no lambda per frame. */
    private GuiGraphics frameG;
    /**
     * Pointer position of the current batched pass, read by paintOver and paintCard.
     */
    private int frameMouseX, frameMouseY;
    /**
     * Method references made once, so each frame hands the same Runnable to CanvasDraw.batch.
     */
    private final Runnable paintOver = this::paintOver;
    private final Runnable paintCard = this::paintCard;

    // render-thread scratch
    private final Vector3f eye = new Vector3f(), look = new Vector3f(), ray = new Vector3f();
    /**
     * Scratch vectors reused on the render thread: rayFrom and ray hold a camera origin and
     * direction inside reach, ground receives reach results, and spare and spare2 are temporaries
     * that several methods overwrite, so none may be held across calls.
     */
    private final Vector3f rayFrom = new Vector3f(), ground = new Vector3f();
    private final Vector3f spare = new Vector3f(), spare2 = new Vector3f();
    private final Matrix4f lensMatrix = new Matrix4f();
    private final Vector4f lensPoint = new Vector4f();
    /**
     * through() writes a projected point's screen x and y into the first two slots.
     */
    private final float[] box = new float[4];

    IslandView(QuestBookScreen screen) {
        super(0, 0, 10, 10, Component.translatable("slate_quests.overhaul.island"));
        this.screen = screen;
        // inPlace compares against the screen that is open when this view is constructed.
        inPlace = Minecraft.getInstance().screen instanceof QuestBookScreen;
        silent();
        if (IslandShots.ON) last = this;
    }

    QuestBookScreen screen() { return screen; }

    @Override public AbstractWidget widget() { return this; }

    @Override public boolean fillsScreen() { return true; }

    @Override
    public void place(int x, int y, int width, int height) {
        // Any change of position or size counts as a resize. The lens is refreshed at once, and a
        // re-frame is queued only when an island is shown and no journey is flying, because a
        // journey drives the camera itself.
        boolean resized = width != getWidth() || height != getHeight()
                || x != getX() || y != getY();
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
        lens();
        // A resize re-frames the view on the next frame.
        if (resized && main != null && journey == null) {
            footChanged = true;
        }
    }

    @Override
    public void cover(int left, int top, int right, int bottom) {
        // Only a change of the bottom cover queues a re-frame; left, top and right changes are
        // stored without one. Negative values count as 0.
        if (coverB != Math.max(0, bottom)) footChanged = true;
        coverL = Math.max(0, left);
        coverT = Math.max(0, top);
        coverR = Math.max(0, right);
        coverB = Math.max(0, bottom);
    }

    @Override public void onOpen(@Nullable Consumer<String> listener) { onOpen = listener; }

    @Override public void onEnter(@Nullable Consumer<String> listener) { onEnter = listener; }

    @Override public void onContext(TreeView.@Nullable ContextHandler handler) { onContext = handler; }

    @Override public @Nullable Chapter chapter() { return shown; }

    @Override public boolean travelling() { return journey != null; }

    @Override
    public TreeFilter filter() { return filter; }

    @Override
    public void filter(TreeFilter f) {
        // The filter is stored for islands made later and pushed into the main island's graph now,
        // with the configured dimming of completed quests.
        filter = f;
        if (main != null) {
            main.graph().filter(f, QuestsConfig.get().dimCompleted);
        }
    }

    @Override
    public void showHidden(boolean on) {
        // Unlike filter, this also syncs the island with sync(false), so quests that appear or
        // vanish update their scene nodes.
        showHidden = on;
        if (main != null) {
            main.graph().showHidden(on);
            main.sync(false);
        }
    }

    /** The current island. */
    @Nullable Island island() { return main; }

    /** Writes the viewport's size and projection into the shared lens. */
    private void lens() {
        // Skips while the screen has no size, leaving the previous lens in place; draw returns
        // early while the lens is at most 1 px.
        if (screen.width <= 0 || screen.height <= 0) return;
        lens.x = 0;
        lens.y = 0;
        lens.w = screen.width;
        lens.h = screen.height;
        lens.tan = TAN;
        // Pixel scale of the GUI, at least 1.
        lens.px = (float) Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }

    private void ensureStage() {
        // Runs every frame and on navigation, but does work only for a missing or closed stage.
        // Everything tied to the old stage is forgotten first: cached islands, main, leaving,
        // preview, journey, hover and lamp spot.
        if (stage != null && !stage.isClosed()) return;
        islands.clear();
        leaving = null;
        main = null;
        preview = null;
        journey = null;
        if (hovered != null) hovered.hover.set(false);
        hovered = null;
        lampSpot = null;
        arriving = false;
        emptyAir = null;

        Stage s = new Stage().bind(screen);
        stage = s;
        s.soft(true);
        s.focusOutline(false);
        // Renders the scene at twice the pixel density on windows up to 2048 px wide, 1.5 times on
        // wider ones.
        s.resolutionScale(Minecraft.getInstance().getWindow().getWidth() <= 2048 ? 2f : 1.5f);
        // These clip planes and FOV are the ones lensFor uses, so fits predict what the stage
        // draws.
        s.camera().clip(0.3f, 900f).fov(FOV);
        s.camera().idle(IdleMotion.sway(27_000f, 1.1f, 0.22f, 0.03f));
        air = new Air(s);
        // The cloud ring under a subtree preview; it stays hidden until Preview.stand shows it.
        FxNode ring = (FxNode) s.add(FxNode.cloudRing(9, 1f, 0.45f, 0f, 0.30f, 91));
        ring.spin(9f).visible(false);
        puffs = ring;
        var madeProps = new Props(s.level());
        var madeThings = new Things(s.level());
        props = madeProps;
        things = madeThings;
        // A node whose dispose closes the mesh holders together with the stage. Under frame timing
        // it logs how many meshes closing gave back; the counts are read before closing, so the
        // difference is what this scene released.
        s.add(new PivotNode() {
            @Override public void dispose() {
                int items = Things.held();
                int blocks = Props.held();
                madeProps.close();
                madeThings.close();
                if (TIMED) {
                    SlateQuests.LOGGER.info(
                            "[Slate Quests] island scene closed: {} item meshes and {} block meshes "
                                    + "given back, {} and {} still held",
                            items - Things.held(), blocks - Props.held(),
                            Things.held(), Props.held());
                }
            }
        });

        // When a chapter was already shown, its island is rebuilt on the new stage without an
        // entrance, and the selection is restored if that quest is still shown.
        if (shown != null) {
            String chosen = selected;
            take(islandFor(shown, true), false);
            if (main != null && main.graph().shown(chosen) != null) select(chosen);
        }
    }

    /** The model an island is built from; the shown island's model carries the filter. */
    private GraphModel model(Chapter chapter, boolean own) {
        // Islands built for a preview or ahead of time (own false) keep the graph's defaults.
        GraphModel m = GraphModel.of(chapter);
        if (own) {
            m.showHidden(showHidden);
            m.filter(filter, QuestsConfig.get().dimCompleted);
        }
        return m;
    }

    /** The island for a tree: a kept one is reused while its layout signature still matches,
     *  otherwise it is built anew; the least recently used unused islands are disposed. */
    private Island islandFor(Chapter chapter, boolean own) {
        GraphModel model = model(chapter, own);
        Island had = islands.get(chapter.id);
        // The chapter's current layout signature is compared with the one the island was built
        // from: a match rebinds the island to the fresh model, a change discards it and builds
        // anew. The get also moves the entry to most recently used.
        if (had != null && had.layout.signature == IslandBuilder.signature(chapter)) {
            had.bind(model);
            return had;
        }
        if (had != null) discard(had);
        long began = System.nanoTime();
        Island made = new Island(stage, props, things, lens, chapter, model);
        // New islands start hidden; callers decide when to show them.
        made.show(false, false);
        islands.put(chapter.id, made);
        if (TIMED) {
            SlateQuests.LOGGER.info("[Slate Quests] island of {}: {} quests, {} by {} cells, "
                            + "{} of land, planned and placed in {} ms",
                    chapter.id, model.all.size(), made.layout.w, made.layout.d, made.layout.landCells,
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - began) / 1e6));
        }
        // Evicts from the least recently used end until at most KEPT remain, skipping the island
        // just made and any island in use. Example: with seven kept and the oldest being main, the
        // oldest is skipped and the second oldest is disposed. When all extras are in use, more
        // than KEPT stay.
        Iterator<Island> it = islands.values().iterator();
        while (islands.size() > KEPT && it.hasNext()) {
            Island old = it.next();
            if (old != made && !inUse(old)) {
                it.remove();
                old.dispose();
            }
        }
        return made;
    }

    /**
     * An island is in use while it is main, leaving, the preview's island, or either end of a
     * journey.
     */
    private boolean inUse(Island island) {
        return island == main || island == leaving
                || (preview != null && preview.island == island)
                || (journey != null && (journey.from == island || journey.to == island));
    }

    /**
     * Removes the island from the cache and clears each field that points at it before disposing
     * it.
     */
    private void discard(Island island) {
        islands.remove(island.chapter.id);
        if (main == island) main = null;
        if (leaving == island) leaving = null;
        if (preview != null && preview.island == island) preview = null;
        island.dispose();
    }

    /** Installs the island's lamps; the slot after them becomes the hover lamp. */
    private void lamps(Island island) {
        // Lamps are numbered from 0 in layout order, each with a slight flicker; clearing first
        // removes the previous island's lamps, hover lamp included.
        StageLighting l = stage.lighting();
        l.clearLamps();
        int i = 0;
        for (IslandBuilder.Lamp lamp : island.layout.lamps) {
            l.lamp(i, lamp.x(), lamp.y(), lamp.z(), lamp.r(), lamp.g(), lamp.b(), lamp.reach());
            l.lampFlicker(i, 0.07f);
            i++;
        }
        hoverLamp = i;
        lampSpot = null;
    }

    // ================================ navigation ================================

    @Override
    public void show(Chapter chapter, Travel how, @Nullable String through) {
        // The lens and the stage are brought up to date first, so islandFor builds with the
        // current viewport on a live stage.
        lens();
        ensureStage();
        boolean motion = Theme.current().motion() > 0;
        // remember runs before drop and before main changes, so it stores the view of the island
        // being left.
        remember();
        drop();
        Island next = islandFor(chapter, true);
        Island from = main;
        shown = chapter;
        // A journey needs motion, a different non-empty destination, and the gate quest shown with
        // a spot on the island that holds it: the current island when travelling INTO, the
        // destination when travelling OUT. Otherwise, and for Travel.NONE, the switch goes through
        // take.
        if (motion && from != null && from != next && !next.isEmpty()) {
            boolean into = how == Travel.INTO && from.graph().shown(through) != null
                    && from.spot(through) != null;
            boolean out = how == Travel.OUT && next.graph().shown(through) != null
                    && next.spot(through) != null;
            if (into || out) {
                // The departing island is put at rest, full size and fully shaded, before the
                // flight starts.
                from.place(0f, 0f, 0f, 1f, 1f);
                from.settle();
                arriving = false;
                journey = new Journey(how, from, next, through);
                // The travel sound is pitched 1.2 going in and 0.92 coming out.
                whoosh(into ? 1.2f : 0.92f);
                return;
            }
        }
        // An entrance animates only for real travel with motion on; NONE or zero motion switch at
        // once.
        take(next, how != Travel.NONE && motion);
    }

    /** Makes an island the main one. {@code entrance} lets it rise into place; without it the
     *  switch happens at once. */
    private void take(Island next, boolean entrance) {
        // old is null when the island is already main, so taking it again neither hides nor sinks
        // it.
        Island old = main == next ? null : main;
        // An island still sinking from an earlier switch is hidden at once, unless it is the one
        // being taken.
        if (leaving != null) {
            if (leaving != next) leaving.show(false, false);
            leaving = null;
        }
        long now = Clock.nowMs();
        if (old != null) {
            if (entrance) {
                leaving = old;
                leftAtMs = now;
                old.show(true, false);
            } else {
                old.show(false, false);
            }
        }
        main = next;
        selected = null;
        next.show(true, true);
        next.place(0f, 0f, 0f, 1f, 1f);
        air.theme(next.theme, !entrance || old == null);
        lamps(next);
        // restoreView writes the targets, and the camera is snapped to them so no glide runs from
        // the previous island's view.
        restoreView();
        camX = toX;
        camZ = toZ;
        dist = toDist;
        arriving = entrance;
        shownAtMs = now;
        if (entrance) {
            // Example: a view that replaced an open book and has not drawn yet settles over 220 ms
            // from 1.4 units down with the camera 3% farther. Otherwise the island rises 9 units
            // over 620 ms, starting 200 ms after an old island at motion 1, and the camera starts
            // 12% farther and glides in.
            boolean settle = inPlace && unseen;
            int wait = old == null ? 0 : ARRIVE_AFTER_MS;
            arrivedAtMs = now + Math.round(wait * Theme.current().motion());
            arriveMs = settle ? SETTLE_MS : ARRIVE_MS;
            arriveRise = settle ? SETTLE_RISE : RISE;
            // The island starts at the rise depth with zero shading; draw then raises it, while
            // the camera distance set below starts beyond the target so glide closes in.
            next.place(0f, -arriveRise, 0f, 1f, 0f);
            if (settle) next.settle();
            else next.entrance(wait + GRAVITY_MS);
            dist = toDist * (settle ? 1.03f : 1.12f);
        }
    }

    /**
     * Replaces the island of the shown chapter without animation, keeping the camera targets (only
     * clamped to the new land) and the selection if that quest is still shown.
     */
    @Override
    public void rebuild(Chapter chapter) {
        lens();
        ensureStage();
        // The selection is saved because drop and the reset below clear it.
        String chosen = selected;
        drop();
        shown = chapter;
        Island next = islandFor(chapter, true);
        Island old = main;
        if (old != null && old != next) old.show(false, false);
        if (leaving != null) {
            leaving.show(false, false);
            leaving = null;
        }
        main = next;
        next.show(true, true);
        next.place(0f, 0f, 0f, 1f, 1f);
        arriving = false;
        air.theme(next.theme, true);
        lamps(next);
        // Unlike take, the targets are neither restored from memory nor snapped to, only clamped,
        // so the current view survives the rebuild.
        clampTarget();
        selected = null;
        if (next.graph().shown(chosen) != null) select(chosen);
    }

    @Override
    public void refresh() {
        if (main == null) return;
        main.graph().refresh(true);
        main.sync(true);
        // The open preview and the island on the other side of a journey show progress too.
        if (preview != null) {
            preview.island.graph().refresh(false);
            preview.island.sync(false);
        }
        if (journey != null) {
            // During stretch 0 main is still the departing island, so the other end is the
            // destination; after arrive it is the other way round.
            Island other = journey.stretch == 0 ? journey.to : journey.from;
            other.graph().refresh(false);
            other.sync(false);
        }
        // The selection may have become hidden.
        if (selected != null && main.graph().shown(selected) == null) selected = null;
    }

    /** Lets go of hover, press, preview and journey. */
    private void drop() {
        // Clearing the node's hover flag ends its scene highlight. The preview island is hidden,
        // and for a journey the end that is not main is hidden and both ends stop their pass
        // effect.
        if (hovered != null) hovered.hover.set(false);
        hovered = null;
        pressed = false;
        pressedKey = null;
        if (preview != null) {
            preview.island.show(false, false);
            preview = null;
        }
        if (journey != null) {
            Island other = journey.stretch == 0 ? journey.to : journey.from;
            if (other != main) other.show(false, false);
            journey.from.pass(null, 0f, 0);
            journey.to.pass(null, 0f, 0);
            journey = null;
        }
    }

    /** The remembered camera target per tree: x, z and distance. */
    private static final Map<String, float[]> LEFT_AT = new HashMap<>();

    @Override
    public void remember() {
        // Nothing is stored during a journey, since the camera then follows the flight. A view
        // still on its first look is removed instead, so the next visit takes a new first look.
        if (journey != null || main == null || shown == null) return;
        if (held == FIRST_LOOK) {
            LEFT_AT.remove(shown.id);
        } else {
            LEFT_AT.put(shown.id, new float[] { toX, toZ, toDist });
        }
    }

    // ============================ THE FRAME ============================

    /** Restores the remembered view of the shown tree, or takes the first look. */
    private void restoreView() {
        // footChanged is cleared because either branch frames for the current viewport. A
        // remembered view counts as the user's own and is clamped to the current island's land.
        footChanged = false;
        float[] left = shown == null ? null : LEFT_AT.get(shown.id);
        if (left != null) {
            toX = left[0];
            toZ = left[1];
            toDist = left[2];
            held = OWN;
            clampTarget();
        } else {
            firstLook();
        }
    }

    /** The part of the view not covered by screen chrome. */
    private Rect free() {
        // Width and height never fall below 1, so divisions by them stay finite.
        return new Rect(getX() + coverL, getY() + coverT,
                Math.max(1, getWidth() - coverL - coverR),
                Math.max(1, getHeight() - coverT - coverB));
    }

    /** Camera distance and zoom convert into each other through the lens height. */
    private float zoomOf(float d) {
        // zoom = lens.h / (d · TAN · 30), and distOf is the same expression solved for d. Example:
        // with lens.h 480 and TAN ≈ 0.3057, d = 40 gives 480 / 366.8 ≈ 1.31, and zoom 1 gives d ≈
        // 52.3. Inputs below 0.01 are raised to 0.01.
        return 2f * (lens.h * 0.5f)
                / (Math.max(0.01f, d) * TAN * 30f);
    }

    private float distOf(float zoom) {
        return 2f * (lens.h * 0.5f)
                / (Math.max(0.01f, zoom) * TAN * 30f);
    }

    /** The farthest the camera may back off: enough for the island's radius, capped. */
    private float farthest() {
        // Example: radius 20 gives 20 · 5.2 + 30 = 134 units. The result is at least the zoom-0.28
        // distance and at most 620; with no island only that lower bound counts.
        float whole = main == null ? 0f : main.layout.radius() * 5.2f + 30f;
        return Math.min(620f, Math.max(distOf(0.28f), whole));
    }

    /** The camera pitch for a distance: 56° when far, flattening to 17° when close. */
    private float pitchOf(float d) {
        // t maps zoom logarithmically: zoom 0.4 gives t 0 and 56°, zoom 3.6 (0.4 · 9) gives t 1
        // and 17°, and zoom 1.2 gives ln 3 / ln 9 = 0.5, so 36.5°. Zooms outside that span clamp.
        float t = Mth.clamp((float) (Math.log(zoomOf(d) / 0.4f)
                / Math.log(9.0)), 0f, 1f);
        return (float) Math.toRadians(Mth.lerp(t, 56f, 17f));
    }

    /** The view ray through a screen point for a pitch, with y pointing down on screen. */
    private void rayAt(double sx, double sy, float pitch, Vector3f out) {
        // Converts the point to normalized device coordinates, x from −1 at the left to 1 at the
        // right and y from −1 at the bottom to 1 at the top. The camera-space direction, looking
        // along −z, is then tilted down by the pitch.
        float nx = (float) ((sx - lens.x) / lens.w * 2.0 - 1.0);
        float ny = (float) (1.0 - (sy - lens.y) / lens.h * 2.0);
        // Horizontal half-angle tangent, derived from the vertical one and the aspect ratio.
        float tanH = TAN * lens.w / lens.h;
        float sin = Mth.sin(pitch), cos = Mth.cos(pitch);
        out.set(nx * tanH, -sin + ny * TAN * cos, -cos - ny * TAN * sin).normalize();
    }

    /** The camera's eye and look-at point for a view (pitch derived from distance). */
    private void pose(float vx, float vz, float d, Vector3f eyeOut, Vector3f lookOut) {
        // The ray through the widget centre is traced back d units from the view point (vx, 1, vz)
        // to find the eye, so that point lies at the centre; the look-at point is d units ahead
        // along the pitch direction.
        float pitch = pitchOf(d);
        rayAt(getX() + getWidth() / 2.0, getY() + getHeight() / 2.0, pitch, ray);
        eyeOut.set(vx - ray.x * d, 1f - ray.y * d, vz - ray.z * d);
        lookOut.set(eyeOut.x, eyeOut.y - Mth.sin(pitch) * d, eyeOut.z - Mth.cos(pitch) * d);
    }

    /** Where a screen point meets the plane {@code Y = y} for a view at the origin and distance
     *  {@code d}; rays near the horizon are taken a fixed length out. */
    private Vector3f reach(double sx, double sy, float d, float y, Vector3f out) {
        // The view is placed at the origin, so the result is relative to the view target; callers
        // add or subtract the camera or target position.
        pose(0f, 0f, d, rayFrom, spare2);
        rayAt(sx, sy, pitchOf(d), ray);
        // A ray pointing up or almost level (y above −0.02) would meet the plane far away or
        // behind, so a fixed 600 units is taken; otherwise t solves rayFrom.y + ray.y · t = y.
        float t = ray.y > -0.02f ? 600f : (y - rayFrom.y) / ray.y;
        return out.set(rayFrom.x + ray.x * t, y, rayFrom.z + ray.z * t);
    }

    /** Aims the target so the point {@code (x, y, z)} sits in the middle of the free area. */
    private void aim(float x, float y, float z, float d) {
        Rect f = free();
        // ground is where the free area's centre ray meets Y = y for a view at the origin;
        // shifting the target by the point minus that offset puts the point under the centre even
        // when chrome makes the free area off-centre.
        reach(f.x() + f.w() / 2.0, f.y() + f.h() / 2.0, d, y, ground);
        toX = x - ground.x;
        toZ = z - ground.z;
        toDist = d;
    }

    /** Builds {@link #lensMatrix} for a would-be view, with the same projection the stage uses. */
    private void lensFor(float vx, float vz, float d) {
        pose(vx, vz, d, spare, spare2);
        // Aspect ratio from the lens, with the FOV and clip planes given to the stage camera, so
        // projections here match the rendered frame.
        lensMatrix.setPerspective((float) Math.toRadians(FOV), (float) lens.w / lens.h, 0.3f, 900f)
                .lookAt(spare.x, spare.y, spare.z, spare2.x, spare2.y, spare2.z, 0f, 1f, 0f);
    }

    /** Projects a world point through {@link #lensMatrix} to screen coordinates in {@link #box}. */
    private void through(float x, float y, float z) {
        lensPoint.set(x, y, z, 1f);
        lensMatrix.transform(lensPoint);
        // w is floored at 0.01, so a point at or behind the eye gives a finite, far-off position
        // instead of dividing by zero.
        float w = Math.max(0.01f, lensPoint.w);
        box[0] = lens.x + (lensPoint.x / w * 0.5f + 0.5f) * lens.w;
        box[1] = lens.y + (0.5f - lensPoint.y / w * 0.5f) * lens.h;
    }

    /**
     * Marks the target as fitted, so later viewport changes re-fit it through footMoved.
     */
    @Override public void fit() {
        held = FITTED;
        fitTarget();
    }

    /** Fits the island into the free area: the corners of its box are projected through the
     *  would-be camera, the distance is found by bisection, and each try is re-centred over
     *  a few passes. */
    private void fitTarget() {
        Island island = main;
        Rect f = free();
        // With no island or a collapsed lens the targets are left as they were.
        if (island == null || lens.h <= 1 || getWidth() <= 1) return;
        IslandBuilder.Layout l = island.layout;
        // The box is the land grown by half a cell, cut to a margin around the quests (4.5 on x,
        // 5.5 toward −z, 4.0 toward +z), so wide empty land does not force a far view. Its height
        // runs from 0 to 3.6.
        float x0 = Math.max(l.landMinX - 0.5f, l.questMinX - 4.5f);
        float x1 = Math.min(l.landMaxX + 0.5f, l.questMaxX + 4.5f);
        float z0 = Math.max(l.landMinZ - 0.5f, l.questMinZ - 5.5f);
        float z1 = Math.min(l.landMaxZ + 0.5f, l.questMaxZ + 4.0f);
        float high = 3.6f;
        // The target size is the free area less 20 px across and 26 px down, at least 40 px each
        // way.
        float fitW = Math.max(40f, f.w() - 20f);
        float fitH = Math.max(40f, f.h() - 26f);
        float near = distOf(FIT_MAX);
        float far = farthest();

        float vx = (x0 + x1) / 2f, vz = (z0 + z1) / 2f;
        // Bisection on distance: near grows only to distances that failed and far shrinks only to
        // ones that fit, so the result is the closest fitting distance to within the last halving.
        // When nothing fits, far keeps farthest() and vx/vz keep the box centre.
        for (int iteration = 0; iteration < 18; iteration++) {
            // the closest allowed distance is tried first
            float mid = iteration == 0 ? near : (near + far) / 2f;
            float cx = (x0 + x1) / 2f, cz = (z0 + z1) / 2f;
            float w = 0, h = 0;
            // Four recentring passes: each projects the box's eight corners, finds the screen
            // centre of their bounds, and shifts the view by the ground offset between that centre
            // and the free area's centre, correcting for off-centre chrome and perspective.
            for (int pass = 0; pass < 4; pass++) {
                lensFor(cx, cz, mid);
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
                float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                for (int corner = 0; corner < 8; corner++) {
                    through((corner & 1) == 0 ? x0 : x1, (corner & 2) == 0 ? 0f : high,
                            (corner & 4) == 0 ? z0 : z1);
                    minX = Math.min(minX, box[0]);
                    maxX = Math.max(maxX, box[0]);
                    minY = Math.min(minY, box[1]);
                    maxY = Math.max(maxY, box[1]);
                }
                w = maxX - minX;
                h = maxY - minY;
                reach((minX + maxX) / 2.0, (minY + maxY) / 2.0, mid, 1f, ground);
                float cdx = ground.x;
                float cdz = ground.z;
                reach(f.x() + f.w() / 2.0, f.y() + f.h() / 2.0, mid, 1f, ground);
                cx += cdx - ground.x;
                cz += cdz - ground.z;
            }
            boolean fits = w <= fitW && h <= fitH;
            if (fits) {
                far = mid;
                vx = cx;
                vz = cz;
                // When the closest allowed distance already fits, the search stops there.
                if (iteration == 0)
                    break;
            } else {
                near = mid;
            }
        }
        toX = vx;
        toZ = vz;
        toDist = far;
    }

    /** First view of an island: the fit, or, when the fit is too far out to read, a closer
     *  look at the open and claimable quests. */
    private void firstLook() {
        held = FIRST_LOOK;
        fitTarget();
        Island island = main;
        // Stops when the fitted zoom is readable (at least 0.45) or the island has no quests.
        if (island == null || island.isEmpty() || zoomOf(toDist) >= READABLE) return;
        float x = 0f, z = 0f;
        int n = 0;
        for (Island.Spot s : island.spots) {
            // Averages the visible quests that are open or claimable; with none, the first spot is
            // used.
            if (s.node.visible && (s.node.status.open() || s.node.status == Rules.Status.CLAIMABLE)) {
                x += s.x;
                z += s.z;
                n++;
            }
        }
        Island.Spot first = island.spots.get(0);
        // The close look is aimed at height 1 at zoom 0.85, then clamped to the land.
        aim(n > 0 ? x / n : first.x, 1f, n > 0 ? z / n : first.z, distOf(CLOSE));
        clampTarget();
    }

    private void fitNow() {
        fit();
        zoomedAtMs = Clock.nowMs();
    }

    /** Re-frames after the view or its covers changed, unless the user moved the camera. */
    private void footMoved() {
        // A right cover or a journey postpones the re-frame: footChanged stays set and draw tries
        // again next frame. A view the user moved (OWN) is not re-framed.
        if (journey != null || coverR != 0) return;
        footChanged = false;
        if (main == null || main.isEmpty()) return;
        if (held == FIRST_LOOK) firstLook();
        else if (held == FITTED) fitTarget();
    }

    /** Keeps the target near the island's land and the distance within the zoom range. */
    private void clampTarget() {
        Island island = main;
        if (island == null) return;
        IslandBuilder.Layout l = island.layout;
        // The target may lie 10 units beyond the land on x, 8 toward −z and 14 toward +z; the
        // distance stays between the ZOOM_MAX distance and farthest().
        toX = Mth.clamp(toX, l.landMinX - 10f, l.landMaxX + 10f);
        toZ = Mth.clamp(toZ, l.landMinZ - 8f, l.landMaxZ + 14f);
        toDist = Mth.clamp(toDist, distOf(ZOOM_MAX), farthest());
    }

    @Override
    public boolean focus(@Nullable String key) {
        Island.Spot s = shownSpot(key);
        if (s == null) return false;
        held = OWN;
        // Centres the quest, closing in to zoom 1 when the view is further out.
        aim(s.x, 1f, s.z, zoomOf(toDist) < 0.8f ? distOf(1f) : toDist);
        select(key);
        return true;
    }

    @Override
    public void reveal(@Nullable String key) {
        // Projects the quest's heart through the target view, not the drawn camera, so calls made
        // during a glide agree with where the camera is heading.
        Island.Spot s = shownSpot(key);
        if (s == null) return;
        Rect f = free();
        lensFor(toX, toZ, toDist);
        through(s.x, s.heart(), s.z);
        // Moves the camera only as far as needed to bring the quest inside a margin.
        float r = 22f + 18f * zoomOf(toDist) * s.scale;
        // Example: zoom 1 and scale 1 give a 40 px margin, so a quest 10 px from the left edge is
        // moved to 40 px. Math.max keeps the range valid when the free area is narrower than two
        // margins, pinning the point to the left or top margin.
        float x = Mth.clamp(box[0], f.x() + r, Math.max(f.x() + r, f.right() - r));
        float y = Mth.clamp(box[1], f.y() + r, Math.max(f.y() + r, f.bottom() - r));
        // Already inside the margin: the camera and the view kind are left alone.
        if (x == box[0] && y == box[1]) return;
        held = OWN;
        // Finds where the clamped screen point meets the quest's height for a view at the origin
        // and shifts the target so the quest lands there; the distance is kept.
        reach(x, y, toDist, s.heart(), ground);
        toX = s.x - ground.x;
        toZ = s.z - ground.z;
    }

    /** The spot of a quest the main island shows, or null. */
    private Island.@Nullable Spot shownSpot(@Nullable String key) {
        Island i = main;
        // A quest hidden by the filter gives null even when its spot exists.
        return i != null && i.graph().shown(key) != null ? i.spot(key) : null;
    }

    private void pan(float dx, float dz) {
        // Pan amounts are in world units, and clampTarget keeps the result near the land.
        held = OWN;
        toX += dx;
        toZ += dz;
        clampTarget();
    }

    /**
     * A factor above 1 zooms in by dividing the distance; factor 1.25 at distance 50 gives 40.
     * When the clamp leaves the distance unchanged the call returns early, keeping the view kind
     * and the readout untouched.
     */
    private void zoomAbout(float factor, double sx, double sy) {
        float before = toDist;
        float d = Mth.clamp(toDist / factor, distOf(ZOOM_MAX), farthest());
        if (d == before) return;
        held = OWN;
        zoomedAtMs = Clock.nowMs();
        // Keeps the ground under the given screen point in place.
        reach(sx, sy, before, 0f, ground);
        float gx = ground.x, gz = ground.z;
        // Both reaches use plane Y 0 and a view at the origin; the shift between the ground point
        // under the pointer at the old and the new distance is added to the target, which also
        // covers the pitch change that comes with distance.
        reach(sx, sy, d, 0f, ground);
        toX += gx - ground.x;
        toZ += gz - ground.z;
        toDist = d;
        clampTarget();
    }

    @Override
    public void select(@Nullable String key) {
        // Selecting the current key again does nothing. Otherwise the old node's flag is cleared
        // before the new one is set; a key missing from the main graph is still stored as
        // selected.
        if (Objects.equals(key, selected)) return;
        Island i = main;
        if (i != null) {
            NodeView was = i.graph().node(selected), now = i.graph().node(key);
            if (was != null) was.selected.set(false);
            if (now != null) now.selected.set(true);
        }
        selected = key;
    }

    @Override
    public @Nullable String selected() {
        return selected;
    }

    @Override
    public @Nullable String hovered() {
        return hovered == null ? null : hovered.key;
    }

    @Override
    public boolean step(int direction) {
        Island i = main;
        if (i == null) return false;
        List<NodeView> todo = new ArrayList<>();
        // Only open or claimable quests of the main graph take part.
        for (NodeView n : i.graph().nodes)
            if (n.status.open() || n.status == Rules.Status.CLAIMABLE) todo.add(n);
        if (todo.isEmpty()) return false;
        // A stable order: depth, then position.
        todo.sort(Comparator.comparingInt((NodeView n) -> n.depth)
                .thenComparingDouble(n -> n.y)
                .thenComparingDouble(n -> n.x));
        int at = -1;
        for (int n = 0; n < todo.size(); n++) {
            if (todo.get(n).key.equals(selected)) {
                at = n;
                break;
            }
        }
        // With no current position, forward starts at the first quest and backward at the last;
        // otherwise the index wraps. Example: five quests, at 0 going back gives floorMod(−1, 5) =
        // 4.
        int next = at < 0 ? (direction >= 0 ? 0 : todo.size() - 1)
                : Math.floorMod(at + (direction >= 0 ? 1 : -1), todo.size());
        SlateSounds.tick();
        return focus(todo.get(next).key);
    }

    // =========================== the camera spring ===========================

    /** Moves the camera toward the targets, independent of frame rate and exponential in
     *  distance; {@code Theme.motion()} stretches the time, and zero settles at once. */
    private void glide() {
        long now = Clock.nowMs();
        // dt is the real frame gap in seconds, capped at 0.1 so a stall does not jump the camera,
        // and 16 ms on the first frame.
        float dt = lastFrameMs == 0 ? 0.016f
                : Math.min(0.1f, (now - lastFrameMs) / 1000f);
        lastFrameMs = now;
        float motion = Theme.current().motion();
        if (motion <= 0f) {
            camX = toX;
            camZ = toZ;
            dist = toDist;
            return;
        }
        // k = 1 − e^(−13·dt/motion): at 60 fps (dt 0.016) and motion 1 it is about 0.19, so each
        // frame closes 19% of the gap and the gap shrinks by the same fraction per second at any
        // frame rate. Larger motion values slow the glide.
        float k = 1f - (float) Math.exp(-dt * 13f / motion);
        camX += (toX - camX) * k;
        camZ += (toZ - camZ) * k;
        // Distance moves in log space, so a zoom from 20 to 80 covers equal ratios per frame
        // rather than equal units.
        dist = (float) Math.exp(Math.log(dist) + (Math.log(toDist) - Math.log(dist)) * k);
        // Small remainders snap, so the camera comes to rest exactly on its target.
        if (Math.abs(toDist - dist) < 0.01f) dist = toDist;
        if (Math.abs(toX - camX) < 0.004f) camX = toX;
        if (Math.abs(toZ - camZ) < 0.004f) camZ = toZ;
    }

    /** The travel sound, pitched higher going in than coming out. */
    private static void whoosh(float pitch) {
        // Plays only when the theme allows UI sounds and the quests config has sounds on.
        if (Theme.current().uiSounds() && QuestsConfig.get().sounds)
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_IN, pitch, 0.35f));
    }

    // ================================ jumps ================================

    /** Puts the camera on a quest at once; without one, on a visible (preferably open) quest. */
    void lookAt(@Nullable String key, float zoom) {
        // Falls back to the first visible spot, replaced by the first visible open one if there is
        // one. Unlike aim alone, the drawn camera is snapped to the target, so the jump is
        // instant.
        Island i = main;
        if (i == null || i.isEmpty()) return;
        Island.Spot s = i.spot(key);
        if (s == null) {
            for (Island.Spot spot : i.spots)
                if (spot.node.visible
                        && (s == null
                                || spot.node.status.open() && !s.node.status.open()))
                    s = spot;
        }
        if (s == null) return;
        held = OWN;
        aim(s.x, 1f, s.z, distOf(zoom));
        clampTarget();
        camX = toX;
        camZ = toZ;
        dist = toDist;
    }

    // ============================= travel journeys =============================

    private static final int FLY_MS = 720, GROW_MS = 1000, PART_MS = 340, BACK_MS = 880;

    /** A camera flight between two islands through a gateway quest: the first stretch leaves
     *  {@link #from}, the second arrives at {@link #to}. */
    private final class Journey {
        /**
         * kind picks the sequence advance plays; stretch is 0 before arrive swaps the islands and
         * 1 after it.
         */
        final Travel kind;
        final Island from, to;
        final String through;
        int stretch;
        /**
         * startMs restarts at arrive. fromX, fromZ and fromDist capture the drawn camera when the
         * journey is made and are overwritten at arrive as the start of the second stretch.
         */
        long startMs = Clock.nowMs();
        final Vector3f eye0 = new Vector3f(), look0 = new Vector3f();
        float fromX = camX, fromZ = camZ, fromDist = dist;
        /**
         * gate is the gateway quest's ground position on the island that holds it and size its
         * scale; they stay at the origin and 1 when that quest has no spot.
         */
        final Vector3f gate = new Vector3f();
        float size = 1f;
        /**
         * veil is an opaque colour between the destination's accent and its theme's below colour;
         * veiled is its current opacity, painted over the whole lens by paintOver.
         */
        final int veil;
        final Vector3f eye = new Vector3f(), look = new Vector3f();
        /**
         * The field of view for this frame; draw uses it even in the non-flown stretches.
         */
        float fov = FOV;
        float veiled;
        /** Whether the camera follows {@link #eye}/{@link #look} instead of the usual pose. */
        boolean flown;

        Journey(Travel kind, Island from, Island to, String through) {
            this.kind = kind;
            this.from = from;
            this.to = to;
            this.through = through;
            // INTO flights head for the gate on the current island; OUT flights back away from the
            // gate on the destination.
            Island.Spot s = (kind == Travel.INTO ? from : to).spot(through);
            if (s != null) {
                gate.set(s.x, 0f, s.z);
                size = s.scale;
            }
            veil = Colors.mix(to.accent, to.theme.below, 0.3f) | 0xFF000000;
            // eye0 and look0 are the start pose, taken from the drawn camera.
            pose(camX, camZ, dist, eye0, look0);
        }

        /** Progress of the current stretch over {@code ms}, stretched by the theme's motion. */
        float progress(int ms) {
            // Motion is floored at 0.05, so with motion off a 720 ms stretch still takes 36 ms
            // rather than dividing by zero.
            return Mth.clamp((Clock.nowMs() - startMs) / (ms * Math.max(0.05f, Theme.current().motion())),
                    0f, 1f);
        }

        /** Advances the flight; true once it has ended. */
        boolean advance() {
            // INTO: stretch 0 flies along a curve to just before the gate, widening to 64° while
            // the gate opens and the veil rises; stretch 1 pulls back from close over the
            // destination as the veil clears. OUT: stretch 0 backs away to 1.9 times the distance
            // under the veil; stretch 1 flies out from the destination's gate to the restored
            // view.
            if (kind == Travel.INTO) {
                if (stretch == 0) {
                    float t = progress(FLY_MS);
                    float e = Ease.IN_OUT_CUBIC.apply(t);
                    flown = true;
                    // Quadratic curve from the start eye through a point above and in front of the
                    // gate to one just before it, eased in and out.
                    bezier(eye0, spare.set(gate.x, 1.5f * size + 1.2f, gate.z + 5.2f * size + 2.4f),
                            spare2.set(gate.x, 1.05f * size, gate.z + 0.12f), e, eye);
                    // The look point reaches its goal at two thirds of the stretch (t · 1.5),
                    // ahead of the eye.
                    look.set(look0).lerp(spare.set(gate.x, 1.02f * size, gate.z - 6f),
                            smooth(Math.min(1f, t * 1.5f)));
                    fov = Mth.lerp(e * e, FOV, 64f);
                    // The gate's pass effect ramps between t 0.1 and 0.5; the veil starts at t 0.5
                    // and is full by 0.84.
                    from.pass(through, smooth((t - 0.1f) / 0.4f), veil);
                    veiled = smooth((t - 0.5f) / 0.34f);
                    if (t >= 1f) arrive();
                    return false;
                }
                // Second INTO stretch: a glide from the close start to the restored view, with
                // distance interpolated in log space.
                float t = progress(GROW_MS);
                float e = Ease.IN_OUT_CUBIC.apply(t);
                flown = false;
                camX = Mth.lerp(e, fromX, toX);
                camZ = Mth.lerp(e, fromZ, toZ);
                dist = (float) Math.exp(Mth.lerp(e, (float) Math.log(fromDist), (float) Math.log(toDist)));
                fov = Mth.lerp(smooth(Math.min(1f, t * 1.6f)), 64f, FOV);
                // The veil is gone by 30% of this stretch.
                veiled = 1f - smooth(t / 0.3f);
                return t >= 1f;
            }
            if (stretch == 0) {
                float t = progress(PART_MS);
                float e = t * t;
                flown = false;
                // At the end of this stretch (e = 1) the distance is 1.9 times where it started.
                dist = fromDist * (1f + 0.9f * e);
                fov = Mth.lerp(e, FOV, 52f);
                veiled = smooth((t - 0.2f) / 0.7f);
                if (t >= 1f) arrive();
                return false;
            }
            float t = progress(BACK_MS);
            float e = Ease.IN_OUT_CUBIC.apply(t);
            flown = true;
            // The final pose is computed into eye and look first; the curve then runs from near
            // the gate, through a point high behind it, to that pose, so the flight ends on the
            // normal camera.
            pose(toX, toZ, toDist, eye, look);
            bezier(spare.set(gate.x, 1.2f * size, gate.z + 1.7f * size + 0.4f),
                    spare2.set(gate.x, 2.6f * size + 1f, gate.z + 6.5f * size + 2f), eye, e, eye);
            // The look point starts on the gate and moves to the pose's look as e rises.
            look.lerp(spare.set(gate.x, 1.05f * size, gate.z - 3f), 1f - smooth(e));
            fov = Mth.lerp(e, 56f, FOV);
            // The destination's pass effect eases out between t 0.15 and 0.6.
            to.pass(through, 1f - smooth((t - 0.15f) / 0.45f), veil);
            veiled = 1f - smooth(t / 0.4f);
            if (t < 1f) return false;
            // At the end the pass effect is cleared, the drawn camera snapped to the target, and
            // the gate quest's openedAtMs stamped.
            to.pass(null, 0f, 0);
            camX = toX;
            camZ = toZ;
            dist = toDist;
            NodeView n = to.graph().shown(through);
            if (n != null) n.openedAtMs = Clock.nowMs();
            return true;
        }

        /** Swaps the destination in as the main island and starts the second stretch. */
        private void arrive() {
            // Hides the departing island and installs the destination as main the way take does
            // without entrance, then restores its remembered or first-look view as the target.
            from.pass(null, 0f, 0);
            from.show(false, false);
            main = to;
            selected = null;
            to.show(true, true);
            to.place(0f, 0f, 0f, 1f, 1f);
            air.theme(to.theme, true);
            lamps(to);
            arriving = false;
            shownAtMs = Clock.nowMs();
            stretch = 1;
            startMs = shownAtMs;
            restoreView();
            if (kind == Travel.INTO) {
                // Starts close on the shallowest visible quest and pulls back to the restored view.
                Island.Spot start = null;
                for (Island.Spot s : to.spots)
                    if (s.node.visible && (start == null || s.node.depth < start.node.depth)) start = s;
                // The restored targets are saved while aim computes the close start, then put
                // back: the close aim becomes the from-values and the camera snaps there. close is
                // never farther than the target distance, so the second stretch only moves out or
                // stays.
                float keepX = toX, keepZ = toZ, keepDist = toDist;
                float close = Math.min(toDist, distOf(2.4f));
                if (start != null) aim(start.x, 1f, start.z, close);
                fromX = toX;
                fromZ = toZ;
                fromDist = close;
                toX = keepX;
                toZ = keepZ;
                toDist = keepDist;
                camX = fromX;
                camZ = fromZ;
                dist = fromDist;
                to.entrance(0);
            } else {
                // OUT arrivals settle and start at the target; the flown curve of stretch 1
                // supplies the motion.
                to.settle();
                camX = toX;
                camZ = toZ;
                dist = toDist;
            }
        }
    }

    /**
     * Smoothstep on t clamped to 0..1, 3t² − 2t³, with zero slope at both ends; callers shift and
     * scale t to pick the window it ramps over.
     */
    private static float smooth(float t) { t = Mth.clamp(t, 0f, 1f); return t * t * (3 - 2 * t); }

    /**
     * Quadratic Bézier from a through control point b to c; out may be the same vector as c,
     * because every input is read before out is written.
     */
    private static void bezier(Vector3f a, Vector3f b, Vector3f c, float t, Vector3f out) {
        float u = 1f - t;
        float x = u * u * a.x + 2f * u * t * b.x + t * t * c.x;
        float y = u * u * a.y + 2f * u * t * b.y + t * t * c.y;
        float z = u * u * a.z + 2f * u * t * b.z + t * t * c.z;
        out.set(x, y, z);
    }

    /** A subtree preview: the gateway's tree as a small island floating beside the hovered gate. */
    private final class Preview {
        /**
         * owner is the hovered gateway node and gate its spot on main; the sign of side picks the
         * x direction the preview grows toward.
         */
        final NodeView owner;
        final Island.Spot gate;
        final Island island;
        final int side;
        /** {@code 0.25..1.0}: how high the preview may float, from the gate's height on screen. */
        final float headroom;
        final Component title;
        final int done, total;
        final Anim open = new Anim(0f, 460, Ease.OUT_CUBIC);
        boolean closing;
        /** This frame's on-screen bounds of the preview island. */
        Rect shownAt = new Rect(0, 0, 0, 0);

        /**
         * Builds or reuses the subtree's island without filter, shows it and starts it unfolding;
         * open then animates toward 1 over 460 ms.
         */
        Preview(NodeView owner, Island.Spot gate, Chapter tree) {
            this.owner = owner;
            this.gate = gate;
            island = islandFor(tree, false);
            Rect f = free();
            side = SubtreePreview.preferredSide(gate.sx, f.x(), f.right());
            // Example: a gate 90 px below the top of a 400 px free area gives 90 / 180 = 0.5, so
            // the preview floats half as high as it may.
            headroom = Mth
                            .clamp((gate.sy - f.y()) / (0.45f * f.h()), 0.25f, 1f);
            title = QuestText.title(tree);
            BookStats.Stat stat = BookStats.of(tree);
            done = stat.done();
            total = stat.total();
            island.show(true, false);
            island.unfold(240, 80);
            open.set(1f);
        }

        void close() {
            if (closing) return;
            closing = true;
            // Closes over 200 ms; gone() turns true once it is nearly shut, and unfold then drops
            // it.
            open.set(0f, 200);
        }

        boolean gone() { return closing && open.get() <= 0.01f; }

        /** Places the preview for this frame: it grows out of the gate toward its side, scaled
         *  to the camera distance, with the cloud ring under it. */
        void stand(float seconds, Island on) {
            // e is the open animation; pop overshoots through OUT_BACK while opening and follows e
            // directly while closing.
            float e = Mth.clamp(open.get(), 0f, 1f);
            float pop = closing ? e : Ease.OUT_BACK.apply(e);
            IslandBuilder.Layout l = island.layout;
            float landW = l.landMaxX - l.landMinX + 1, landD = l.landMaxZ - l.landMinZ + 1;
            // Sizes the preview so its larger footprint, with depth weighted 1.3, is about 0.3 of
            // the camera distance. Example: distance 40 and land 30 by 20 cells give 12 / max(30,
            // 26) = 0.4, inside the 0.04..0.70 clamp.
            float scale = Mth.clamp(0.30f * dist / Math.max(landW, landD * 1.3f),
                    0.04f, 0.70f);
            // The scaled land centre, subtracted at placement so the land's middle sits at the
            // computed point.
            float midX = (l.landMaxX + l.landMinX) * 0.5f * scale;
            float midZ = (l.landMaxZ + l.landMinZ) * 0.5f * scale;
            // The goal lies toward the chosen side beyond the gate plus half the scaled land, and
            // above it by a height that grows with distance and headroom and bobs by a 0.1 sine.
            float cx = gate.x + side * (1.7f * gate.scale + 0.04f * dist + landW * 0.5f * scale);
            float cy = (2.2f + 0.05f * dist) * headroom + 8f * scale + 0.1f * Mth.sin(seconds * 1.3f);
            float cz = gate.z + 0.02f * dist;
            // Position moves from the gate's top toward the goal as e grows, so the island appears
            // to grow out of the gate.
            float x = Mth.lerp(e, gate.x, cx);
            float y = Mth.lerp(e, 1.1f * gate.scale, cy);
            float z = Mth.lerp(e, gate.z, cz);
            // Scale is floored at 0.002, and the last argument reaches 1 at e ≈ 0.56.
            island.place(x - midX * pop, y, z - midZ * pop, Math.max(0.002f, scale * pop),
                    Math.min(1f, e * 1.8f));
            if (puffs != null) {
                puffs.color(Colors.mix(on.theme.clouds, -1, 0.25f) | 0xFF000000).opacity(0.60f);
                puffs.visible(true);
                // The ring sits 3.2 scaled units under the preview and is sized to its radius.
                puffs.at(x, y - 3.2f * scale * pop, z).scale(
                        Math.max(0.01f, l.radius() * scale * 0.88f * pop)).alpha(Math.min(1f, e * 1.5f));
            }
        }
    }

    /** Opens the preview of the hovered gateway's tree after the configured delay, and closes
     *  it when the hover moves on. */
    private void unfold(boolean quiet) {
        // A preview is wanted only when not quiet and hovering an unlocked gateway whose subtree
        // exists and is not the shown chapter, with previews on in the config.
        QuestBook book = QuestsState.book();
        NodeView h = hovered;
        Island i = main;
        Chapter tree = h != null && book != null && h.gateway()
                ? book.chapter(h.quest.subtree) : null;
        boolean wanted = !quiet && i != null && tree != null && tree != shown
                && !h.locked() && QuestsConfig.get().subtreePreview;
        // A preview closes when no longer wanted or when the hover moved to another gateway; once
        // fully shut it is dropped, and its island hidden unless it has become main.
        if (preview != null && (!wanted || preview.owner != h)) preview.close();
        if (preview != null && preview.gone()) {
            if (preview.island != main) preview.island.show(false, false);
            preview = null;
        }
        // A new preview opens only after the hover has lasted the configured delay; hoveredSinceMs
        // restarts on every hover change.
        if (wanted && preview == null
                && Clock.nowMs() - hoveredSinceMs >= QuestsConfig.get().subtreePreviewDelayMs) {
            Island.Spot gate = i.spot(h.key);
            if (gate != null) preview = new Preview(h, gate, tree);
        }
    }

    /** Builds the island of one of the first few open gateways ahead of time, every 14th quiet
     *  frame, so a later preview or entry does not wait for it. */
    private void buildAhead() {
        Island i = main;
        QuestBook book = QuestsState.book();
        // The checks short-circuit, so frame advances only on frames with an island and no
        // journey, preview or arrival; the last check waits 900 ms after an island was shown.
        if (i == null || book == null || journey != null || preview != null
                || arriving || ++frame % 14 != 0
                || Clock.nowMs() - shownAtMs < 900) return;
        // Looks at the first four visible unlocked gateways in spot order and builds at most one
        // missing island per call, which may evict the least recently used unused island.
        int gates = 0;
        for (Island.Spot s : i.spots) {
            if (!s.gate || !s.node.visible || s.node.locked()) continue;
            if (++gates > 4) break;
            Chapter tree = book.chapter(s.node.quest.subtree);
            if (tree == null || tree == shown || islands.containsKey(tree.id)) continue;
            islandFor(tree, false);
            break;
        }
    }

    // ============================ frame ============================

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, partialTick);
    }

    /**
     * Read once from the slate.quests.frameTimes system property; it turns on the log lines in
     * this class.
     */
    private static final boolean TIMED = Boolean.getBoolean("slate.quests.frameTimes");
    private int timedFrames;

    private void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        lens();
        // Nothing is drawn until the screen has a size.
        if (lens.w <= 1 || lens.h <= 1) return;
        ensureStage();
        Stage s = stage;
        if (s == null || air == null) return;
        // A pending re-frame is applied before the camera moves, so this frame already glides
        // toward the new framing.
        if (main != null && footChanged) footMoved();
        long now = Clock.nowMs();
        float motion = Theme.current().motion();
        if (unseen) {
            unseen = false;
            // In an open book's place the camera starts at its target.
            if (inPlace && journey == null) {
                camX = toX;
                camZ = toZ;
                // An arriving island keeps a 3% pull-in; lastFrameMs is set so the next glide sees
                // a real frame gap.
                dist = toDist * (arriving ? 1.03f : 1f);
                lastFrameMs = now;
            }
            if (TIMED) {
                SlateQuests.LOGGER.info("[Slate Quests] island scene shown ({}): {} stages live, "
                                + "{} item meshes and {} block meshes held from before",
                        inPlace ? "in an open book's place" : "opened",
                        Stage.liveCount(), Things.held(), Props.held());
            }
        }

        // A journey drives the camera itself; when it ends, lastFrameMs is reset so the first
        // glide after it does not see one long gap.
        if (journey != null) {
            if (journey.advance()) {
                journey = null;
                lastFrameMs = now;
            }
        } else {
            glide();
        }
        Journey way = journey;
        Island here = main;
        // quiet means no hover, control tooltip or preview, during a journey or with no island.
        boolean quiet = way != null || here == null;

        // The pointer counts only inside the widget and the current scissor, so chrome over the
        // view blocks hover.
        boolean inPanel = !quiet && isHovered() && g.containsPointInScissor(mouseX, mouseY);
        int control = inPanel && !pressed ? controlAt(mouseX, mouseY) : -1;
        if (control != hoveredControl) {
            hoveredControl = control;
            controlSinceMs = now;
        }
        for (int i = 0; i < controlHover.length; i++) controlHover[i].set(i == control);
        // Quests are picked only on the canvas: not over a control, not during a drag, not while
        // the island rises.
        boolean canvas = inPanel && control < 0 && (!pressed || !dragged) && !arriving;
        Island.Spot under = canvas ? spotAt(mouseX, mouseY) : null;
        NodeView pointed = under == null ? null : under.node;
        // On change the old node's hover is released and the new one's set, and the hover lamp
        // moves to the new spot; when the hover ends, the lamp keeps its spot until the fade below
        // switches it off.
        if (pointed != hovered) {
            if (hovered != null) hovered.hover.set(false);
            hovered = pointed;
            hoveredSinceMs = now;
            if (hovered != null) {
                hovered.hover.set(true);
                lampSpot = under;
            }
        }
        unfold(quiet);
        buildAhead();
        // A control's tooltip appears after the pointer has rested on it for 350 ms.
        if (control >= 0 && now - controlSinceMs > 350)
            SlateTooltips.request(Component.translatable(control == 0 ? "slate_quests.overhaul.closer"
                    : control == 1 ? "slate_quests.overhaul.back" : "slate_quests.overhaul.fit"), this);

        // The arriving island rises into place; the leaving one sinks and fades.
        if (here != null && way == null) {
            if (arriving) {
                // Example: at 620 ms and motion 1, halfway t is 0.5, OUT_CUBIC gives 0.875, so the
                // island sits 9 · 0.125 ≈ 1.1 units low; shading is full from a third of the way.
                // Before arrivedAtMs t stays 0, and with motion 0 it lands at once.
                float t = motion <= 0f ? 1f
                        : Mth.clamp((now - arrivedAtMs) / (arriveMs * motion),
                        0f, 1f);
                float rise = arriveRise * (1f - Ease.OUT_CUBIC.apply(t));
                float shadow = Math.min(1f, t * 3f);
                here.place(0f, -rise, 0f, 1f, shadow);
                if (t >= 1f) arriving = false;
            } else {
                here.place(0f, 0f, 0f, 1f, 1f);
            }
        }
        if (leaving != null) {
            // The leaving island sinks by RISE · t² and fades with 1 − t², and is hidden once t
            // reaches 1.
            float t = motion <= 0f ? 1f : Mth.clamp((now - leftAtMs) / ((float) LEAVE_MS
                    * motion), 0f, 1f);
            if (t >= 1f) {
                leaving.show(false, false);
                leaving = null;
            } else {
                leaving.place(0f, -RISE * t * t, 0f, 1f, 1f - t * t);
            }
        }
        // The preview is placed by the stage's clock; with no preview the cloud ring is hidden.
        if (preview != null && here != null) preview.stand(s.timeMs() / 1000f, here);
        else if (puffs != null) puffs.visible(false);

        StageCamera camera = s.camera();
        // A flown stretch uses the journey's eye and look; otherwise the camera is posed from the
        // drawn values, taking the journey's fov during non-flown stretches.
        if (way != null && way.flown) {
            camera.at(way.eye.x, way.eye.y, way.eye.z).lookAt(way.look.x, way.look.y, way.look.z).fov(way.fov);
        } else {
            pose(camX, camZ, dist, eye, look);
            camera.at(eye.x, eye.y, eye.z).lookAt(look.x, look.y, look.z).fov(way == null ? FOV : way.fov);
        }
        // With no island the air uses a theme built once from null and is framed for a radius of
        // 18.
        if (here == null) {
            if (emptyAir == null) emptyAir = IslandTheme.of(null);
            air.theme(emptyAir, true);
            air.frame(18f, dist);
        } else air.frame(here.layout.radius(), dist);
        // The hover lamp follows the hovered quest and fades with its hover.
        Island.Spot lit = lampSpot;
        // The hover lamp slot follows the island's own lamps and is used only while it is below 8,
        // so an island with eight or more lamps gets no hover lamp.
        if (lit != null && hoverLamp >= 0 && hoverLamp < 8) {
            float strength = lit.node.hover.get();
            // Once the hover has faded out, the lamp is switched off and its spot released.
            if (strength <= 0.01f) {
                s.lighting().lampStrength(hoverLamp, 0f);
                lampSpot = null;
            } else {
                // Light colour is grey-blue for locked quests and the island's accent otherwise,
                // at 85% brightness, placed 1.7 above the spot's top and 1.2 toward +z with reach
                // 5.5.
                int c = lit.node.locked() ? 0xFFB0B4C0 : here == null ? 0xFFFFFFFF : here.accent;
                s.lighting().lamp(hoverLamp, lit.x,
                        lit.top + 1.7f, lit.z + 1.2f, Colors.red(c) / 255f * 0.85f,
                        Colors.green(c) / 255f * 0.85f, Colors.blue(c) / 255f * 0.85f, 5.5f);
                s.lighting().lampStrength(hoverLamp, strength);
            }
        }

        // The stage draws into the lens area, and the 2D pass after it paints over the result.
        s.render(g, 0, 0, lens.w, lens.h, mouseX, mouseY, partialTick);

        // frameG is set only around the batched call and cleared afterwards, so paintOver reads it
        // only there.
        frameG = g;
        frameMouseX = mouseX;
        frameMouseY = mouseY;
        CanvasDraw.batch(g, paintOver);
        frameG = null;

        // Every 100 timed frames with an island, logs the scene cost and frame rate.
        if (TIMED && here != null && ++timedFrames >= 100) {
            timedFrames = 0;
            SlateQuests.LOGGER.info("[Slate Quests] island of {} ({} quests, {} islands kept): "
                            + "{} ms a frame for the scene at {}x{}, {} fps",
                    here.chapter.id, here.spots.size(), islands.size(),
                    String.format(Locale.ROOT, "%.2f", s.frameMs()),
                    s.targetWidth(), s.targetHeight(),
                    Minecraft.getInstance().getFps());
        }
    }

    /** The quest under the pointer: the island's own pick along the camera ray, else the
     *  nearest quest on screen. */
    private Island.@Nullable Spot spotAt(double mouseX, double mouseY) {
        Stage s = stage;
        Island i = main;
        // Before the first rendered frame the camera has no ray to pick with.
        if (s == null || i == null || s.frames() == 0 || !contains(mouseX, mouseY)) return null;
        // Same device-coordinate mapping as rayAt; the stage camera writes the ray's origin and
        // direction into spare and spare2.
        s.camera().ray((float) ((mouseX - lens.x) / lens.w * 2.0 - 1.0),
                (float) (1.0 - (mouseY - lens.y) / lens.h * 2.0), spare, spare2);
        Island.Spot hit = i.pick(spare, spare2);
        // Falls back to the quest nearest the pointer on screen when the ray hits none.
        return hit != null ? hit : i.near(mouseX, mouseY);
    }

    /** The 2D layer over the scene: travel veil, chrome shades, preview plate, labels, names,
     *  zoom controls and the empty message. */
    private void paintOver() {
        GuiGraphics g = frameG;
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Island i = main;
        Journey way = journey;
        int sw = lens.w, sh = lens.h;
        // The journey veil covers the whole lens once more than faintly visible.
        if (way != null && way.veiled > 0.004f)
            g.fill(0, 0, sw, sh, Colors.scaleAlpha(way.veil, way.veiled));
        // The vanilla look darkens the top strip, rail, tabs and right cover; the other look
        // paints only a themed top strip.
        if (van) {
            g.fill(0, 0, sw, 32, 0xB4000000);
            shade(g, screen.rail(), 0xAC000000);
            shade(g, screen.tabs(), 0xAC000000);
            if (coverR > 0)
                g.fill(getX() + getWidth() - coverR, getY(), getX() + getWidth(),
                        getY() + getHeight(), 0xD0000000);
        } else
            SlateDraw.rect(g, 0, 0, sw, 32, t.chrome(p.bg()));
        if (i == null) return;
        float zoom = zoomOf(dist);
        // Claims restart every frame. The plate claims the preview's area first, so labels and
        // then names avoid it, and labels claim before names.
        takenCount = 0;
        // Clips to the view minus the right cover.
        g.enableScissor(getX(), getY(), getX() + getWidth() - coverR, getY() + getHeight());
        try {
            // Plate, labels and names wait out journeys and the arrival rise, while the controls
            // are drawn during the rise too.
            if (way == null && !arriving) {
                plate(g, van, p);
                marks(g, i, zoom, van);
                names(g, i, zoom, van, p);
            }
            corner(g);
            if (i.isEmpty() && way == null) {
                Rect f = free();
                SlateDraw.textCentered(g, Component.translatable(QuestsState.available()
                                ? "slate_quests.canvas.empty" : "slate_quests.canvas.no_book"),
                        f.centerX(), f.centerY() - 4, van ? 0xFFFFFFFF : p.text(), true);
            }
        } finally {
            g.disableScissor();
        }
    }

    /** Darkens the area of a visible panel. */
    private static void shade(GuiGraphics g, AbstractWidget panel, int argb) {
        if (panel.visible && panel.getWidth() > 0)
            g.fill(panel.getX(), panel.getY(), panel.getX() + panel.getWidth(),
                    panel.getY() + panel.getHeight(), argb);
    }

    /** The chapter's text labels, projected onto the island and shown from a zoom on. */
    private void marks(GuiGraphics g, Island island, float zoom, boolean van) {
        Chapter c = island.chapter;
        if (c.decorations.isEmpty() || stage == null) return;
        Font font = SlateDraw.font();
        StageCamera camera = stage.camera();
        Rect f = free();
        for (int i = 0; i < c.decorations.size(); i++) {
            Chapter.Decoration d = c.decorations.get(i);
            // A label needs text, enough zoom (0.30 for headings, 0.55 otherwise), must not be
            // editor-only, and, when it lists required quests, those must have been done at some
            // point.
            if (!"label".equals(d.type) || d.text.isBlank()
                    || zoom < (d.heading ? 0.30f : 0.55f)
                    || d.editorOnly
                    || !d.requires.isEmpty()
                            && !QuestsState.progress().everDone(d.requires)) continue;
            // Labels are lifted by the island's per-label height, at least 0.1; points the camera
            // cannot project are skipped.
            if (!camera.project(island.layout.cellX(d.x),
                    Math.max(0.1f, island.markLift(i)), island.layout.cellZ(d.y), spare)) continue;
            float x = lens.x + (spare.x * 0.5f + 0.5f) * lens.w;
            float y = lens.y + (0.5f - spare.y * 0.5f) * lens.h;
            // Labels more than 80 px left or right of the free area, or 10 px above or below it,
            // are skipped.
            if (x < f.x() - 80 || x > f.right() + 80 || y < f.y() - 10
                    || y > f.bottom() + 10) continue;
            Component text = d.heading ? Fonts.heading(QuestText.text(d.text)) : QuestText.text(d.text);
            // Text scale follows zoom between 0.70 (0.80 for headings) and 1.4, times the label's
            // own scale.
            float scale = Mth.clamp(zoom, d.heading ? 0.80f : 0.70f, 1.4f) * d.scale;
            // Without a label colour: white in the vanilla look or for headings, off-white
            // otherwise; a given hex colour is made opaque.
            int color = d.color.isEmpty() ? (van || d.heading ? 0xFFFFFFFF : 0xFFE6E4DC)
                    : Colors.fromHex(d.color, 0xFFFFFFFF) | 0xFF000000;
            float half = font.width(text) * scale / 2f;
            // A label whose box overlaps one already taken is dropped, not moved.
            if (!claim(Math.round(x - half) - 2, Math.round(y - 5f * scale),
                    Math.round(x + half) + 2, Math.round(y + 6f * scale))) continue;
            g.pose().pushPose();
            g.pose().translate(Math.round(x), Math.round(y), 0);
            g.pose().scale(scale, scale, 1);
            g.drawString(font, text, -font.width(text) / 2, -4,
                    Colors.scaleAlpha(color, Mth.clamp(d.alpha, 0f, 1f) * (d.heading ? 0.95f : 0.80f)), true);
            g.pose().popPose();
        }
    }

    /** Quest names over the island once zoomed in past {@link #NAMES_FROM}; each name claims
     *  its space, so overlapping names are moved up once or skipped. */
    private void names(GuiGraphics g, Island island, float zoom, boolean van, Palette p) {
        // near rises from 0 at zoom 1.25 to 1 at zoom 1.45; below a tiny value no names are drawn.
        float near = Mth.clamp((zoom - NAMES_FROM) / 0.20f, 0f, 1f);
        if (near <= 0.02f) return;
        Font font = SlateDraw.font();
        Rect f = free();
        // Hovered or selected first, then open, done and locked quests.
        for (int turn = 0; turn < 4; turn++)
            for (Island.Spot s : island.spots) {
                // Only spots that are in view, nearly risen (0.9) and visible get names.
                if (!s.inView || s.rise < 0.9f || !s.node.visible) continue;
                // Rank orders the claims: the hovered or selected quest first, then the rest, then
                // done, then locked, so when names collide the later rank yields.
                int rank = s.node == hovered || s.node.key.equals(selected) ? 0
                        : s.node.locked() ? 3 : s.node.done() ? 2 : 1;
                // Names whose spot lies far outside the free area are skipped, with slack of 40 px
                // sideways, 4 px inside the top and 30 px below the bottom.
                if (rank != turn || s.sx < f.x() - 40 || s.sx > f.right() + 40
                        || s.sy < f.y() + 4 || s.sy > f.bottom() + 30) continue;
                // Dim quests still show their names at 30% of the fade.
                float shown = near * Math.max(0.30f, s.node.lit.get());
                // Caption room in px grows with the node's room and the spot's on-screen radius,
                // divided by its scale, less 8, kept within 30..130. Example: room 1, sr 10, scale
                // 1 give 40 − 8 = 32.
                int room = Mth.clamp(Math.round(
                        s.node.room * 2f * s.sr * 2f / Math.max(0.3f, s.scale)) - 8, 30, 130);
                FormattedCharSequence name = s.node.secret() ? QuestText.secret().getVisualOrderText()
                        : s.node.caption(room);
                // Locked names that are not secret reserve 10 px for the lock icon.
                int lock = s.node.locked() && !s.node.secret() ? 10 : 0;
                int w = font.width(name) + lock;
                // An empty caption leaves only the icon's width, so it is skipped.
                if (w <= lock) continue;
                int x = Math.round(s.sx - w / 2f);
                // The name sits above the spot by 1.3 of its radius plus 15 px; on a collision it
                // tries once 13 px higher and is dropped if that collides too.
                int y = Math.round(s.sy - s.sr * 1.3f - 15);
                if (!claim(x - 5, y - 3, x + w + 5, y + 12)) {
                    y -= 13;
                    if (!claim(x - 5, y - 3, x + w + 5, y + 12)) continue;
                }
                int color = s.node.locked() ? van ? 0xFFB8B8B8 : p.textMuted()
                        : van ? 0xFFFFFFFF : p.text();
                // The underline colour comes from the spot's status, while the text colour above
                // depends only on whether the node is locked.
                int ink = switch (s.status) {
                    case COMPLETE -> van ? 0xFF55FF55 : p.success();
                    case CLAIMABLE -> van ? 0xFFFFAA00 : p.warning();
                    case LOCKED, HIDDEN -> van ? 0xFFA0A0A0 : p.textDim();
                    default -> van ? 0xFFFFFFFF : island.accent;
                };
                if (van) g.fill(x - 3, y - 2, x + w + 3, y + 10,
                        Colors.withAlpha(0xFF000000, Math.round(0x98 * shown)));
                else SlateDraw.pixelRound(g, x - 4, y - 2, w + 8, 12,
                        Colors.withAlpha(p.bg(), Math.round(0xB8 * shown)), 2);
                g.fill(x - 2, y + 10, x + w + 2, y + 11, Colors.scaleAlpha(ink, shown * 0.9f));
                if (lock > 0) Icons.draw(g, Icon.LOCK, x - 1, y, 8,
                        Colors.scaleAlpha(color, Math.max(0.04f, shown)));
                g.drawString(font, name, x + lock, y, Colors.scaleAlpha(color, Math.max(0.04f, shown)), van);
            }
    }

    /** Screen rectangles already taken this frame, four ints each. */
    private final int[] taken = new int[384];
    /**
     * taken stores up to 96 rectangles; after that take stores no more, while claim still succeeds
     * for boxes that miss the stored ones.
     */
    private int takenCount;

    /** Takes a rectangle if it overlaps none taken yet. */
    private boolean claim(int x0, int y0, int x1, int y1) {
        for (int i = 0; i < takenCount; i++) {
            int o = i * 4;
            // Strict comparisons, so rectangles that only touch at an edge do not overlap.
            if (x0 < taken[o + 2] && x1 > taken[o] && y0 < taken[o + 3] && y1 > taken[o + 1])
                return false;
        }
        take(x0, y0, x1, y1);
        return true;
    }

    private void take(int x0, int y0, int x1, int y1) {
        if (takenCount >= taken.length / 4) return;
        int o = takenCount++ * 4;
        taken[o] = x0;
        taken[o + 1] = y0;
        taken[o + 2] = x1;
        taken[o + 3] = y1;
    }

    /** The title plate over the subtree preview: the tree's name, its progress and a hint. */
    private void plate(GuiGraphics g, boolean van, Palette p) {
        Preview pv = preview;
        if (pv == null || stage == null) return;
        // The plate fades in between open 0.45 and 0.85 of the preview's animation.
        float e = Mth.clamp((pv.open.get() - 0.45f) / 0.40f, 0f, 1f);
        Island sub = pv.island;
        IslandBuilder.Layout l = sub.layout;
        StageCamera camera = stage.camera();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // The preview island's box: land grown by half a cell, from −3 to 3.5 in height in its
        // local space, mapped into the scene through world().
        float fm = 0.5f, top = 3.5f;
        for (int corner = 0; corner < 8; corner++) {
            sub.world((corner & 1) == 0 ? l.landMinX - fm : l.landMaxX + fm,
                    (corner & 2) == 0 ? -3f : top,
                    (corner & 4) == 0 ? l.landMinZ - fm : l.landMaxZ + fm, spare);
            // Corners the camera cannot project are left out; when none projects, min stays above
            // max and the plate is skipped.
            if (!camera.project(spare.x, spare.y, spare.z, spare2))
                continue;
            float x = lens.x + (spare2.x * 0.5f + 0.5f) * lens.w;
            float y = lens.y + (0.5f - spare2.y * 0.5f) * lens.h;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        if (minX > maxX) return;
        pv.shownAt = new Rect(Math.round(minX), Math.round(minY),
                Math.max(1, Math.round(maxX - minX)), Math.max(1, Math.round(maxY - minY)));
        // Names and labels keep clear of the preview once it has mostly opened.
        if (pv.open.get() > 0.3f)
            take(pv.shownAt.x(), pv.shownAt.y(), pv.shownAt.right(), pv.shownAt.bottom());
        if (e <= 0.02f) return;
        Font font = SlateDraw.font();
        int accent = van ? 0xFFFFFFFF : sub.accent;
        String count = pv.done + " / " + pv.total;
        Component hint = Component.translatable("slate_quests.preview.hint");
        FormattedCharSequence title = SlateDraw.truncate(Fonts.heading(pv.title), 150);
        // The width fits the title, a 10 px gap and the count on one row, or the hint, whichever
        // is wider, plus 14 px of padding; the title is cut at 150 px.
        int w = Math.max(font.width(title) + 10 + font.width(count), font.width(hint)) + 14;
        int h = 27;
        Rect f = free();
        // Centred over the preview box and clamped 4 px inside the free area; Math.max keeps the
        // range valid when the plate is wider than the area.
        int x = Mth.clamp(Math.round((minX + maxX) / 2f - w / 2f), f.x() + 4,
                Math.max(f.x() + 4, f.right() - 4 - w));
        // Sits 2 px above the box and starts 5 px lower, moving up as it fades in.
        int y = Mth.clamp(Math.round(minY) - h - 2 + Math.round((1f - e) * 5f), f.y() + 4,
                Math.max(f.y() + 4, f.bottom() - 4 - h));
        // The plate claims its own area, with a 2 px border.
        take(x - 2, y - 2, x + w + 2, y + h + 2);
        if (van) {
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, Colors.scaleAlpha(0xFF000000, e));
            g.fill(x, y, x + w, y + h, Colors.scaleAlpha(0xF0101010, e));
            SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(0xFF8B8B8B, e), 0);
        } else {
            SlateDraw.popupPlate(g, x, y, w, h, p.surface(),
                    Colors.mix(p.borderStrong(), accent, 0.5f), 0.5f, e);
            g.fill(x + 3, y, x + w - 3, y + 2, Colors.scaleAlpha(accent, e));
        }
        g.drawString(font, title, x + 7, y + 5,
                Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), e), van);
        g.drawString(font, count, x + w - 7 - font.width(count), y + 5,
                Colors.scaleAlpha(van ? 0xFFA0A0A0 : accent, e), van);
        g.drawString(font, hint, x + 7, y + 16,
                Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), e), van);
    }

    /** The zoom controls stack in the free area's bottom-right corner. */
    private int controlX() {
        // The column is right-aligned against the right cover with a CORNER gap.
        return getX() + getWidth() - coverR - CORNER - CONTROL;
    }

    private int controlY(int i) {
        // Index 0 is the top button. Example: for i 0 the top is bottom − 6 − 42 − 4 = bottom −
        // 52, and for i 2 it is bottom − 20, where bottom is the widget's bottom less coverB.
        return getY() + getHeight() - coverB - CORNER - (CONTROLS - i) * CONTROL
                - (CONTROLS - 1 - i) * CONTROL_GAP;
    }

    private boolean controlsShown() {
        // Controls need a free area of at least 120 by 80 px and a non-empty island.
        return getWidth() - coverL - coverR >= 120
                && getHeight() - coverT - coverB >= 80 && main != null && !main.isEmpty();
    }

    /**
     * Returns the index of the button under the pointer, or −1; the column test comes first.
     */
    private int controlAt(double mouseX, double mouseY) {
        if (!controlsShown()) return -1;
        int x = controlX();
        if (mouseX < x || mouseX >= x + CONTROL) return -1;
        for (int i = 0; i < CONTROLS; i++) {
            int y = controlY(i);
            if (mouseY >= y && mouseY < y + CONTROL) return i;
        }
        return -1;
    }

    private void corner(GuiGraphics g) {
        if (!controlsShown() || journey != null) return;
        QuestPainter.View view = view(frameMouseX, frameMouseY);
        int x = controlX();
        // The enabled flags follow the clamp: zoom in while the target is farther than the
        // ZOOM_MAX distance, zoom out while it is nearer than farthest(); fit is always enabled.
        painter.control(g, view, QuestPainter.Control.ZOOM_IN, x, controlY(0), CONTROL,
                controlHover[0].get(), toDist > distOf(ZOOM_MAX) + 0.01f);
        painter.control(g, view, QuestPainter.Control.ZOOM_OUT, x, controlY(1), CONTROL,
                controlHover[1].get(), toDist < farthest() - 0.01f);
        painter.control(g, view, QuestPainter.Control.FIT, x, controlY(2), CONTROL,
                controlHover[2].get(), true);
        long since = Clock.nowMs() - zoomedAtMs;
        // The zoom percent shows fully for 1 s after a zoom and fades over the next 400 ms; 1.2 s
        // after, alpha is 1 − 200/400 = 0.5.
        if (zoomedAtMs != 0 && since < 1400) {
            float a = since < 1000 ? 1f : 1f - (since - 1000) / 400f;
            painter.readout(g, view, Component.literal(Math.round(zoomOf(toDist) * 100f) + "%"),
                    x - 4, controlY(2) + 1, a);
        }
    }

    private QuestPainter.View view(int mouseX, int mouseY) {
        Chapter c = shown;
        // Seconds wrap every hour to keep float precision, and stay at 0 when motion is off.
        float seconds = Theme.current().motion() > 0F ? Clock.nowMs() % 3_600_000L / 1000F : 0F;
        return new QuestPainter.View(new Rect(getX(), getY(), getWidth(), getHeight()),
                zoomOf(dist), camX, camZ, seconds, mouseX, mouseY, c, QuestPainter.accentOf(c));
    }

    /** The hover card of the hovered quest, shown after a short delay and held back during
     *  travel, arrival and drags. */
    @Override
    public void renderOver(GuiGraphics g, int mouseX, int mouseY) {
        // The card waits for 140 ms of hover; paintCard then fades it in over 110 ms times motion.
        if (hovered == null || journey != null || arriving || (pressed && dragged)) return;
        if (Clock.nowMs() - hoveredSinceMs < 140) return;
        frameG = g;
        frameMouseX = mouseX;
        frameMouseY = mouseY;
        CanvasDraw.layer(g);
        CanvasDraw.batch(g, paintCard);
        frameG = null;
    }

    private static final int GRAVITY_MS = 300;

    private void paintCard() {
        NodeView n = hovered;
        Island i = main;
        Island.Spot s = n != null && i != null ? i.spot(n.key) : null;
        // No card for a quest that is off screen or has no spot on main.
        if (s == null || !s.inView) return;
        float motion = Theme.current().motion();
        float alpha = motion <= 0F ? 1F : Mth.clamp(
                (Clock.nowMs() - hoveredSinceMs - 140) / (110f * motion), 0F, 1F);
        Preview pv = preview;
        int side = 0;
        // Cards stay left of a right cover, otherwise within the lens width.
        int limit = coverR > 0 ? getX() + getWidth() - coverR : lens.w;
        Rect bounds = new Rect(0, 0, limit, lens.h);
        // With this gateway's open preview, the card's bounds are cut to the side away from the
        // preview's shown rectangle; when previews are on but none is open yet, it already takes
        // the side opposite where one would grow.
        if (pv != null && pv.owner == n && !pv.closing) {
            // The card goes to the side opposite the preview and keeps clear of it.
            side = -pv.side;
            Rect p = pv.shownAt;
            if (p.w() > 1)
                bounds = side > 0
                        ? new Rect(p.right() + 2, 0, Math.max(1, limit - p.right() - 2), lens.h)
                        : new Rect(0, 0, Math.max(1, Math.min(limit, p.x() - 2)), lens.h);
        } else if (n.gateway() && !n.locked() && QuestsConfig.get().subtreePreview) {
            Rect f = free();
            side = -SubtreePreview.preferredSide(s.sx, f.x(), f.right());
        }
        // The anchor radius is 2.4 times the spot radius for gates and 1.5 times otherwise, at
        // least 9 px.
        painter.card(frameG, view(frameMouseX, frameMouseY), n, s.sx, s.sy,
                Math.max(9f, s.sr * (s.gate ? 2.4f : 1.5f)), side, alpha, bounds);
    }

    // ============================ input ============================

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // During a journey or with no island, clicks inside the view are consumed without effect.
        if (!active || !visible || !contains(mouseX, mouseY)) return false;
        Island i = main;
        if (journey != null || i == null) return true;
        if (button == 0) {
            int control = controlAt(mouseX, mouseY);
            if (control >= 0) {
                press(control);
                return true;
            }
        }
        // No quest is picked while the island rises.
        Island.Spot spot = arriving ? null : spotAt(mouseX, mouseY);
        // ground is relative to the view, so adding the drawn camera gives the world point under
        // the pointer on plane Y 0.
        reach(mouseX, mouseY, dist, 0f, ground);
        float gx = camX + ground.x, gz = camZ + ground.z;
        // Right clicks are declined when no handler is set; the world point is converted by adding
        // the layout's offset and halving.
        if (button == 1)
            // the context menu gets the layout point under the pointer
            return onContext != null && onContext.open(spot == null ? null : spot.node.key, mouseX, mouseY,
                    (gx + i.layout.ox) / 2f, (gz + i.layout.oz) / 2f);
        // Left and middle buttons start a press; only a left press on a quest can later open it.
        if (button != 0 && button != 2) return false;
        pressed = true;
        dragged = false;
        pressButton = button;
        pressX = mouseX;
        pressY = mouseY;
        grabX = gx;
        grabZ = gz;
        pressedKey = button == 0 && spot != null ? spot.node.key : null;
        return true;
    }

    /**
     * Control 0 zooms in by 1.25 and control 1 out by 0.80 about the free area's centre; the two
     * factors undo each other.
     */
    private void press(int control) {
        Rect f = free();
        switch (control) {
            case 0 -> zoomAbout(1.25f, f.x() + f.w() / 2.0, f.y() + f.h() / 2.0);
            case 1 -> zoomAbout(0.80f, f.x() + f.w() / 2.0, f.y() + f.h() / 2.0);
            default -> fitNow();
        }
        SlateSounds.tick();
    }

    @Override
    public boolean dragging() { return pressed; }

    /** Drag pans so the ground point grabbed at the press stays under the pointer. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!pressed) return false;
        // Moves under 3 px (Manhattan distance) from the press stay a click, though the event is
        // still consumed.
        if (!dragged && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) < 3) return true;
        dragged = true;
        held = OWN;
        // Keeps the grabbed ground point under the pointer at the current distance; the drawn
        // camera snaps to the target, so the ground follows the pointer without lag.
        reach(mouseX, mouseY, dist, 0f, ground);
        toX = grabX - ground.x;
        toZ = grabZ - ground.z;
        toDist = dist;
        clampTarget();
        camX = toX;
        camZ = toZ;
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!pressed) return false;
        pressed = false;
        String key = pressedKey;
        pressedKey = null;
        // Only a left release that was not a drag counts; a release over a different quest than
        // the pressed one does nothing.
        if (!dragged && pressButton == 0) {
            // A click opens the quest only if released on the one pressed; on empty space it deselects.
            Island.Spot now = spotAt(mouseX, mouseY);
            if (key != null && now != null && key.equals(now.node.key)) choose(now.node);
            else if (key == null) {
                select(null);
                if (onOpen != null) onOpen.accept(null);
            }
        }
        dragged = false;
        return true;
    }

    private void choose(NodeView node) {
        long now = Clock.nowMs();
        // A second click on the same quest within 320 ms enters an unlocked gateway; lastClickKey
        // is cleared after entering, so a third quick click counts as a first click again.
        boolean twice = node.key.equals(lastClickKey) && now - lastClickMs < 320;
        lastClickKey = node.key;
        lastClickMs = now;
        select(node.key);
        SlateSounds.click();
        if (twice && node.gateway() && !node.locked() && onEnter != null) {
            lastClickKey = null;
            onEnter.accept(node.key);
        } else if (onOpen != null) onOpen.accept(node.key);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!contains(mouseX, mouseY) || scrollY == 0 || journey != null || main == null) return false;
        // Each scroll notch scales by 1.18; negative scroll gives the inverse and zooms out.
        float factor = (float) Math.pow(1.18, scrollY);
        Rect f = free();
        if (QuestsConfig.get().zoomToPointer)
            zoomAbout(factor, mouseX, mouseY);
        else zoomAbout(factor, f.x() + f.w() / 2.0, f.y() + f.h() / 2.0);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys reach key() through this path only while the widget is focused.
        return isFocused() && key(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean key(int keyCode, int scanCode, int modifiers) {
        Island i = main;
        if (journey != null || i == null) return false;
        // Arrow pans are 3 units at zoom 1 and grow when zoomed out, up to 6 units because of the
        // 0.5 floor; zoom 0.25 gives 3 / 0.5 = 6.
        float step = 3f / Math.max(0.5f, zoomOf(dist));
        Rect f = free();
        double cx = f.x() + f.w() / 2.0, cy = f.y() + f.h() / 2.0;
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> {
                pan(-step, 0f);
                yield true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                pan(step, 0f);
                yield true;
            }
            case GLFW.GLFW_KEY_UP -> {
                pan(0f, -step);
                yield true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                pan(0f, step);
                yield true;
            }
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> {
                zoomAbout(1.25f, cx, cy);
                yield true;
            }
            case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> {
                zoomAbout(0.80f, cx, cy);
                yield true;
            }
            // Tab steps through open and claimable quests, backwards with Shift.
            case GLFW.GLFW_KEY_TAB -> step((modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter opens the selected quest only if the filter still shows it.
                NodeView n = i.graph().shown(selected);
                if (n == null) yield false;
                SlateSounds.click();
                if (onOpen != null) onOpen.accept(n.key);
                yield true;
            }
            // Space and Home fit the island and show the zoom readout.
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_HOME -> {
                fitNow();
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Clicks are handled in mouseClicked and mouseReleased, so the widget's own click hook does
     * nothing.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {}

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // Narration uses the default button text built from the widget's message.
        defaultButtonNarrationText(out);
    }
}
