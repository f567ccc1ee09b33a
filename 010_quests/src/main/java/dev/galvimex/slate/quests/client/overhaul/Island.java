/*
 * Renders one quest chapter as a small block island on a shared Stage and tracks the live state of
 * its quests and the roads between them. The constructor plans a layout, raises the terrain into
 * one block region, adds a one-block-high road layer, and hangs the Solid and Lights scene nodes
 * under a single root pivot. bind() builds a Spot for each graph node that has a site and a Path
 * for each drawable dependency, then sync() copies node statuses into animations and works out
 * each road cell's grade, queuing falling stones when a road turns laid. Each frame Solid.update
 * lands finished stones, Solid's draw runs locate() to fill every spot's screen position and pixel
 * size, and pick(), near() and the Lights pass read those values afterwards. bind, sync and show
 * do nothing once dispose has run.
 */
package dev.galvimex.slate.quests.client.overhaul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageBlend;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.StageSoft;
import dev.galvimex.slate.core.stage.mesh.BlockMesh;
import dev.galvimex.slate.core.stage.node.BlocksNode;
import dev.galvimex.slate.core.stage.node.PivotNode;
import dev.galvimex.slate.core.stage.node.StageNode;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.GraphModel;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A chapter as a built island plus its live state.*/
final class Island {
    /**
     * Pedestal designs; each value indexes meshKeys and meshes, so any new design must stay below
     * their length of four.
     */
    static final int TASK = 0; static final int GOAL = 1; static final int CHALLENGE = 2; static final int GATE = 3;

    /**
     * Pixel-radius thresholds compared with Spot.pr: below FAR_PX a spot shows only a banner and
     * its frames, HOLD_PX is the least size for held items and glyphs, the banner fades out
     * between FAR_PX and MARK_PX, and the lock badge fades in from LOCK_PX over the next four
     * pixels.
     */
    private static final float FAR_PX = 5.2f, HOLD_PX = 5.8f, MARK_PX = 6.8f, LOCK_PX = 9f;
    /**
     * Road cell grades. The order matters: sync keeps the largest grade when routes share a cell,
     * so LAID beats LOOSE, which beats MARKER, GAP and PLAIN.
     */
    private static final byte NONE = 0, PLAIN = 1, GAP = 2, MARKER = 3, LOOSE = 4, LAID = 5;
    /**
     * How far above its resting height, in blocks, a falling stone starts.
     */
    private static final float DROP = 2.6f;
    /**
     * A stone falls for DROP_MS; stones of one road start LAY_WAIT_MS after the sync, at most
     * LAY_STEP_MS apart. For a 20-cell road the step is min(85, 900/20) = 45 ms, so the last stone
     * starts at 320 + 19 × 45 = 1175 ms and lands at 1435 ms.
     */
    private static final int DROP_MS = 260, LAY_STEP_MS = 85, LAY_WAIT_MS = 320;
    /**
     * Claimable colour outside the vanilla theme; the glyph pass also uses it for claimable glyphs
     * whatever the theme.
     */
    private static final int GOLD = 0xFFFFC94D;

    /** The chapter this island shows.*/
    Chapter chapter;
    final IslandTheme theme;
    final IslandBuilder.Layout layout;
    /**
     * Opaque ARGB accent; bind recomputes it from the chapter so a rebind picks up a changed
     * chapter colour.
     */
    int accent;
    /**
     * The theme's stone colour shaded as if lit, used for locked banners and locked glyphs so they
     * match the lit pedestals.
     */
    private final int stoneLit;

    /** Where the live camera looks this frame.*/
    static final class Lens { int x, y, w=1, h=1; float tan = 0.3f, px = 1f; }

    /** Per-quest render state.*/
    static final class Spot {
        /**
         * The node this spot draws; its status, visibility, hover, lit and appear values drive
         * every per-frame choice.
         */
        final NodeView node;
        final float x, z;
        /**
         * True when the layout site is a gate; a gate spot uses the GATE design whatever the
         * quest's frame.
         */
        final boolean gate;
        final int design;
        /**
         * scale multiplies every size drawn for the spot; top is the height of the pedestal's
         * upper surface, already scaled; phase offsets bobbing, turning and waving so neighbouring
         * spots move out of step.
         */
        final float scale, top, phase;
        final QuestIcons.Drawable drawable;
        /**
         * At most one of glyph and picture is set, resolved once in the constructor from the icon
         * spec.
         */
        @Nullable final Icon glyph;
        @Nullable final ResourceLocation picture;
        /** Accent of the chapter beyond, when this spot is a gate.*/
        final int beyond;

        /**
         * dull starts at 1 and light at 0, so a spot looks locked until sync sets its real state;
         * flag eases with OUT_BACK, so the pennant overshoots slightly while growing.
         */
        final Anim dull = new Anim(1, 420, Ease.OUT_CUBIC);
        final Anim light = new Anim(0, 520, Ease.OUT_CUBIC);
        final Anim flag = new Anim(0, 520, Ease.OUT_BACK);

        /**
         * Copied from the node on each sync; until then the spot counts as locked.
         */
        Rules.Status status = Rules.Status.LOCKED;
        // Per-frame locate() results.
        boolean inView, drawn;
        /**
         * Filled by locate() each frame: sx and sy in lens coordinates, sr the screen radius of
         * half a scaled block, pr that radius in pixels, rise the appear progress, lift the
         * vertical offset for popping, sinking and hovering.
         */
        float sx, sy, sr, pr, rise, lift;
        /** No item to hold and no glyph or picture; a question mark stands in.*/
        boolean blank;
        /**
         * Set each frame by stand() when the game's item renderer must draw the held item instead
         * of the soft-lit path; liveBlock picks the larger block scale in hold().
         */
        @Nullable private ItemStack live;
        private boolean liveBlock;

        /**
         * crowd scales every spot of the island; bind passes 1.
         */
        Spot(NodeView node, IslandBuilder.Site site, float crowd) {
            this.node = node;
            x = site.x; z = site.z; gate = site.gate;
            Quest q = node.quest;
            design  = gate ? GATE
                    : q.frame == Quest.Frame.CHALLENGE ? CHALLENGE
                    : q.frame == Quest.Frame.GOAL ? GOAL : TASK;
            // Roomier sites allow bigger spots: room 1.7 gives 0.5, clamped up to 0.7; room 3.4 or
            // more gives 1.
            float room = Mth.clamp(site.room / 3.4f, 0.7f, 1.0f) * crowd;
            // Gates grow slowly with size (size 1 gives 0.82), other spots with its square root
            // clamped to 0.75 to 1.5 (size 4 gives 1.5), both then scaled by room.
            scale = gate ? Mth.clamp(0.62f + 0.2f * site.size, 0.7f, 1f) * room
                         : Mth.clamp((float)Math.sqrt(site.size), 0.75f, 1.5f) * room;
            // Gates and challenges stand taller, so their marks float higher.
            top = (gate ? 3f : design == CHALLENGE ? 2.5f : 1.5f) * scale;
            // Hashing the site position gives each spot a stable phase in 0 to 2π across rebuilds.
            phase = IslandBuilder.hash(site.x, site.z, 977) * (float)(Math.PI * 2);
            drawable = node.icon();

            // Resolve the icon spec once: a named glyph or a texture.
            String spec = iconSpec(node);
            Icon g = null; ResourceLocation pic = null;
            // Specs other than these two prefixes, such as "item", leave both fields null, so the
            // drawable's item stack is held instead.
            if (spec.startsWith("icon:")) {
                try { g = Icon.valueOf(spec.substring(5).trim().toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException ignored) { g = Icon.QUESTION; }
            } else if (spec.startsWith("texture:")) {
                // An unparsable texture location also falls back to the question glyph rather than
                // leaving the spot empty.
                pic = ResourceLocation.tryParse(spec.substring(8).trim());
                if (pic == null) g = Icon.QUESTION;
            }
            glyph = g; picture = pic;

            // A gate tints its film with the accent of the chapter named by its quest's subtree;
            // with no loaded book, or for ordinary spots, beyond stays 0.
            QuestBook book = QuestsState.book();
            beyond = gate && book != null
                    ? QuestPainter.accentOf(book.chapter(q.subtree)) : 0;
        }

        /** The item to hold; empty when a glyph or picture stands in.*/
        ItemStack stack() { return glyph != null || picture != null ? ItemStack.EMPTY : drawable.stack(); }

        /**
         * Completed ordinary spots rest: their held item stops bobbing and turning and their mark
         * sits lower; completed gates keep moving.
         */
        boolean atRest() { return status == Rules.Status.COMPLETE && !gate; }

        /** Centre of the mark.*/
        float heart() { return top + (atRest() ? 0.46f : 0.6f) * scale; }

        /** Too few pixels across to draw in full.*/
        boolean far() { return pr < FAR_PX; }

        /** Alpha factor that fades unlit nodes.*/
        float ghost() { return 1f - 0.6f * (1f - node.lit.get()); }
    }

    /**
     * A drawn dependency line: the route cells joining two nodes, plus the grade sync last
     * applied.
     */
    private static final class Path {
        final IslandBuilder.Route route;
        final NodeView from, to;
        /**
         * Starting at NONE means the first sync after bind never drops stones; later changes to
         * LAID can.
         */
        byte state = NONE;
        Path(IslandBuilder.Route r, NodeView f, NodeView t) { route = r; from = f; to = t; }
    }

    /**
     * cell is a flat road index, not a packed route cell; atMs is when the fall begins; pitch sets
     * the place sound.
     */
    private record Falling(int cell, long atMs, float pitch) {}
    /**
     * Island coordinates of a landed stone; the puff ring expands there for 380 ms.
     */
    private record Puff(float x, float z, long atMs) {}

    // Scene.
    private final Stage stage;
    private final Props props;
    private final Things things;
    private final Lens lens;
    /**
     * Every scene node of the island attaches under this pivot, so place() moves, scales and fades
     * the whole island at once.
     */
    private final PivotNode root = new PivotNode();
    /**
     * land holds the terrain, roads the single layer of route blocks that put() rewrites.
     */
    private final BlocksNode land, roads;
    private final StageNode solid = new Solid();
    private final StageNode lights = new Lights();

    private GraphModel graph;
    /**
     * Only nodes with a layout site get a spot, so spots can be fewer than the graph's nodes.
     */
    final List<Spot> spots = new ArrayList<>();
    /** {@link NodeView#key} → its spot.*/
    private final Map<String, Spot> byKey = new HashMap<>();
    private final List<Path> paths = new ArrayList<>();

    /** Per-cell road state, and the state each cell should have.*/
    private final byte[] road, want;
    /**
     * True while a cell waits for a falling stone; sync then leaves the cell alone and only land()
     * switches it.
     */
    private final boolean[] coming;
    private final List<Falling> falling = new ArrayList<>();
    private final List<Puff> puffs = new ArrayList<>();
    /**
     * One height per chapter decoration, rebuilt by bind; read through markLift(int).
     */
    private float[] markLift = new float[0];

    /**
     * The gate being passed through, how far (0 to 1) its film blends toward passingColor, and
     * that colour; set by pass(), cleared by bind.
     */
    @Nullable private Spot passing;
    private float passingAmount;
    private int passingColor;

    /**
     * shown mirrors the root's visibility; live additionally allows celebrations and falling
     * stones; gone is set once by dispose.
     */
    private boolean shown, live, gone;

    Island(Stage stage, Props props, Things things, Lens lens, Chapter chapter, GraphModel graph) {
        this.stage = stage; this.props = props; this.things = things; this.lens = lens; this.chapter = chapter;
        theme = IslandTheme.of(chapter);
        // QuestPainter's accent is forced opaque by OR-ing in a full alpha byte.
        accent = QuestPainter.accentOf(chapter) | 0xFF000000;
        // Builds the lit stone colour one channel at a time: c = 0, 1, 2 picks the red, green and
        // blue bytes, each scaled by ambient plus 0.62 of the key light and appended after an
        // opaque alpha byte. A red byte of 200 with ambient 0.5 and key 0.6 gives 200 × 0.872 ≈
        // 174.
        int sk = 0xFF;
        for (int c = 0; c < 3; c++) {
            float L = theme.ambient[c] + 0.62f * theme.key[c];
            sk = sk << 8 | Math.round(Mth.clamp((((theme.stone >> (16 - 8 * c)) & 0xFF) * L), 0f, 255f));
        }
        stoneLit = sk;

        // The layout fixes the grid bounds (minX, minZ, w, d) that every road array, cell index
        // and block region below relies on.
        layout = IslandBuilder.plan(chapter, graph, theme);
        // Road arrays are flat over the layout grid, indexed z-major as (z − minZ) × w + (x −
        // minX).
        road = new byte[layout.w * layout.d];
        want = new byte[layout.w * layout.d];
        coming = new boolean[layout.w * layout.d];

        // Mesh cache keys, one per pedestal design.
        for (int i = 0; i < meshKeys.length; i++) meshKeys[i] = theme.family + ":" + i;
        // Cache key for the single laid-stone mesh that falling stones draw.
        laidKey = "block:" + theme.laid;

        stage.add(root);
        // The terrain is 23 blocks tall; roads are one block high on the same x-z grid, so a road
        // index maps straight to its block.
        land = new BlocksNode(stage.level(), layout.w, 23, layout.d);
        roads = new BlocksNode(stage.level(), layout.w, 1, layout.d);
        // Tint grass, foliage and water in both block regions.
        if (theme.grassTint != 0 || theme.foliageTint != 0 || theme.waterTint != 0) {
            // The tint is applied to both regions so road blocks match the grass, leaves and water
            // around them.
            stage.level().tintRegion(land.origin(), theme.grassTint, theme.foliageTint, theme.waterTint);
            stage.level().tintRegion(roads.origin(), theme.grassTint, theme.foliageTint, theme.waterTint);
        }
        // A failed raise is logged and the island is still assembled with whatever blocks were
        // placed.
        try { IslandBuilder.raise(layout, theme, land); }
        catch (RuntimeException e) { SlateQuests.LOGGER.error("[Slate Quests] the island of the chapter {} could not be built", chapter.id, e); }
        // The half-block offsets put block centres on the layout's integer cell coordinates; the
        // terrain sits 12 blocks lower and the road layer one block lower than the root.
        stage.add(land.done().softLit(true)).at(layout.minX - 0.5f, -12f, layout.minZ - 0.5f).attachTo(root);
        stage.add(roads.done().softLit(true)).at(layout.minX - 0.5f, -1f, layout.minZ - 0.5f).attachTo(root);
        stage.add(solid).attachTo(root);
        stage.add(lights).attachTo(root);

        // bind finishes construction: spots, paths, marker heights and an immediate, unanimated
        // sync.
        bind(graph);
    }

    GraphModel graph() { return graph; }

    boolean isEmpty() { return spots.isEmpty(); }

    /** The spot for a quest key, or null.*/
    @Nullable Spot spot(@Nullable String key) { return key == null ? null : byKey.get(key); }

    /** Rebind to a fresh graph, rebuilding spots and paths.*/
    void bind(GraphModel model) {
        // After dispose the spot and path lists are left as they are.
        if (gone) return;
        graph = model;
        chapter = model.chapter;
        accent = QuestPainter.accentOf(chapter) | 0xFF000000;
        // The old spot objects are about to be replaced, so a reference to one would match
        // nothing.
        passing = null;
        spots.clear(); byKey.clear(); paths.clear();
        // Pending stones are dropped and their cells released; the road array keeps its applied
        // grades, so the sync below switches those cells directly to their targets.
        falling.clear();
        Arrays.fill(coming, false);

        // No crowding reduction is applied; every spot uses the full room-based scale.
        float crowd = 1f;
        for (NodeView n : model.all) {
            var site = layout.byKey.get(n.key);
            // Nodes without a site in the layout get no spot and cannot be drawn or picked.
            if (site == null) continue;
            Spot s = new Spot(n, site, crowd);
            spots.add(s); byKey.put(n.key, s);
        }

        // A dependency gets a path only if the target shows lines, the source exists and shows
        // outgoing lines, and the layout has a route between their indices.
        for (NodeView to : model.all) {
            if (to.quest.hideLines) continue;
            for (String dep : to.entry.deps()) {
                NodeView from = model.node(dep);
                var rt = from == null || from.quest.hideOutLines ? null : layout.route(from.index, to.index);
                if (rt != null) paths.add(new Path(rt, from, to));
            }
        }

        // How high each decoration's marker must float to clear the spots near it.
        markLift = new float[chapter.decorations.size()];
        // Each decoration's marker is lifted above the tallest nearby spot: one within 2.8 blocks
        // in x and between 0.5 behind and 4.4 in front in z. A spot with top 1.5 and scale 1 asks
        // for 1.5 + 2.1 = 3.6.
        for (int i = 0; i < markLift.length; i++) {
            var d = chapter.decorations.get(i);
            float dx = layout.cellX(d.x), dz = layout.cellZ(d.y);
            for (Spot s : spots) {
                if (Math.abs(s.x - dx) <= 2.8f && s.z - dz > -0.5f && s.z - dz <= 4.4f)
                    markLift[i] = Math.max(markLift[i], s.top + 2.1f * s.scale);
            }
        }

        // A snapping sync, so a fresh bind shows final states without animation or falling stones.
        sync(false);
    }

    /** Height to float a decoration's marker at.*/
    float markLift(int dec) { return dec >= 0 && dec < markLift.length ? markLift[dec] : 0; }

    /** Marks a spot as being passed through, blending its gate toward the given colour.*/
    void pass(@Nullable String key, float amount, int color) {
        // An unknown key clears the passing gate, so film() blends nothing.
        passing = key == null ? null : byKey.get(key);
        passingAmount = Mth.clamp(amount, 0f, 1f);
        passingColor = color;
    }

    /** Re-read every node's state and lay the roads to match; call after the model moves.*/
    void sync(boolean glide) {
        if (gone) return;
        // Animation only happens when asked for and the theme allows motion; otherwise every value
        // snaps.
        boolean moving = glide && Theme.current().motion() > 0f;

        for (Spot s : spots) {
            s.status = s.node.status;
            // Locked spots dull fully; every other status undulls.
            float dull = s.node.locked() ? 1f : 0f;
            // Every status but LOCKED and HIDDEN lights the spot's pool and beam.
            float light = switch (s.status) {
                case AVAILABLE, IN_PROGRESS, CLAIMABLE, COMPLETE -> 1f;
                default -> 0f;
            };
            // Completed non-gate spots fly a pennant.
            float flag = s.status == Rules.Status.COMPLETE && !s.gate ? 1f : 0f;
            // set() eases toward the target over each Anim's duration; snap() jumps there.
            if (moving) { s.dull.set(dull); s.light.set(light); s.flag.set(flag); }
            else { s.dull.snap(dull); s.light.snap(light); s.flag.snap(flag); }
        }

        // What each road cell should show; the strongest state wins.
        Arrays.fill(want, NONE);
        // want is rebuilt from scratch from every path's current grade.
        for (Path p : paths) {
            byte state = stateOf(p);
            int[] cells = p.route.cells;
            // Example: a gap road of five cells gives MARKER, GAP, MARKER, GAP, MARKER; since
            // MARKER outranks GAP, a shared cell keeps its marker.
            for (int k = 0; k < cells.length; k++) {
                int i = index(cells[k]);
                // Gap roads are dotted: every other cell gets a marker.
                byte v = state == GAP && k % 2 == 0 ? MARKER : state;
                if (v > want[i]) want[i] = v;
            }
        }

        // A road that just became laid drops its stones in one by one.
        long now = Clock.nowMs();
        // Stones drop only on a live, animated sync, and only for a path whose previous grade was
        // neither NONE nor LAID, so a fresh bind or an already laid road drops nothing.
        for (Path p : paths) {
            byte state = stateOf(p);
            boolean comes = moving && live && state == LAID && p.state != NONE && p.state != LAID;
            p.state = state;
            if (!comes) continue;
            int[] cells = p.route.cells;
            // Long roads compress the step so a whole road lays within about 900 ms; an empty
            // route keeps the full step.
            int step = cells.length == 0 ? LAY_STEP_MS : Math.min(LAY_STEP_MS, 900 / cells.length);
            int n = 0;
            for (int k = 0; k < cells.length; k++) {
                int i = index(cells[k]);
                // Cells already laid, or already waiting for a stone from another road, get no
                // second stone; n counts only queued stones, so gaps do not stretch the timing.
                if (road[i] == LAID || coming[i]) continue;
                // Pitch climbs from 0.8 toward 1.3 along the road: a four-cell road plays 0.925,
                // 1.05, 1.175 and 1.3.
                coming[i] = true;
                // Pitch rises along the road.
                falling.add(new Falling(i, now + LAY_WAIT_MS + (long) (n++) * step,
                        0.8f + 0.5f * (k + 1) / cells.length));
            }
        }

        // Cells not waiting on a falling stone switch at once.
        boolean changed = false;
        // Only cells on some current path are compared; a cell off every path keeps whatever grade
        // it last had.
        for (Path p : paths) {
            for (int c : p.route.cells) {
                int i = index(c);
                if (want[i] != road[i] && !coming[i]) { put(i, want[i]); changed = true; }
            }
        }
        // The road mesh is rebuilt once, after all changed cells are written.
        if (changed) roads.invalidateMesh();
    }

    /** A road's state, from its endpoints.*/
    private static byte stateOf(Path p) {
        // Any hidden endpoint leaves the road as plain ground; a done source lays it; otherwise
        // the target's looseDeps setting chooses loose stones over a dotted gap.
        if (!p.from.visible || !p.to.visible) return PLAIN;
        if (p.from.done()) return LAID;
        return p.to.quest.looseDeps ? LOOSE : GAP;
    }

    /**
     * Route cells pack x in the upper 16 bits and z as a signed 16-bit value below. Example: x =
     * 5, z = −3 with minX 2, minZ −4 and w 10 gives (1 × 10) + 3 = 13.
     */
    private int index(int cell) { return ((short) (cell & 0xFFFF) - layout.minZ) * layout.w + ((cell >> 16) - layout.minX); }

    /** Set a road cell's state and its block.*/
    private void put(int i, byte grade) {
        // road must change together with the block, since sync and the stone timing compare
        // against it.
        road[i] = grade;
        // The ground under the route, else the theme's top block.
        BlockState under = layout.routeGround[i] != null ? layout.routeGround[i] : theme.top;
        // PLAIN, GAP and NONE all show the ground, so a gap road is visible only through its
        // markers.
        BlockState b = switch (grade) {
            case LAID -> theme.laid;
            case MARKER -> theme.marker;
            case LOOSE -> theme.loose;
            default -> under;
        };
        // A flat index splits back into x = i % w and z = i / w in the road layer's own block
        // grid.
        roads.put(i % layout.w, 0, i / layout.w, b);
    }

    void show(boolean on, boolean liveRun) {
        if (gone) return;
        shown = on;
        // live needs the island shown and the caller's live flag; it gates celebrations and
        // falling stones.
        live = on && liveRun;
        root.visible(on);
        // Hiding finishes all animation and lands every stone, so a reshown island is already
        // settled.
        if (!on) settle();
    }

    boolean shown() { return shown; }

    /** Position, size and alpha of the island this frame.*/
    void place(float x, float y, float z, float scale, float alpha) {
        root.at(x, y, z);
        // The floor keeps the scale above zero so the root's model matrix stays invertible for
        // pick().
        root.scale(Math.max(0.0001f, scale));
        root.alpha(alpha);
    }

    /** The island's current scale.*/
    float scale() { return root.scale().x; }

    /** Carry an island-local point to world space, with this frame's pose.*/
    Vector3f world(float x, float y, float z, Vector3f dst) {
        // Uses the root model from the last pose update, so it lags one frame behind a place()
        // made in the same frame.
        return root.model.transformPosition(dst.set(x, y, z));
    }

    /** Nodes appear in a wave by depth, after the given delay.*/
    void entrance(int afterMs) {
        // Deeper graphs get tighter steps.
        int deepest = Math.max(1, graph.deepest);
        // Deep graphs get shorter steps so the wave lasts about 700 ms. Example: deepest 20 gives
        // min(55, 35) = 35 ms; a node at depth 3 halfway down the graph appears after afterMs +
        // 105 + 20.
        int step = Math.min(55, 700 / deepest);
        float span = Math.max(1f, graph.height());
        for (NodeView n : graph.nodes) {
            // By depth first, then a slight lean by y.
            n.appearIn(afterMs + n.depth * step + Math.round(40f * (n.y - graph.minY) / span));
        }
    }

    /** Nodes appear by depth, capped at nine steps.*/
    void unfold(int afterMs, int stepMs) {
        // Depth is capped at nine steps, so deep nodes all appear with the ninth wave.
        for (NodeView n : graph.nodes) n.appearIn(afterMs + Math.min(n.depth, 9) * stepMs);
    }

    /** Finish the graph's animations and land any falling stones.*/
    void settle() {
        // The graph settles even after dispose; only the stone landing is skipped.
        graph.settle();
        if (gone || falling.isEmpty()) return;
        // Each pending stone lands at once with its cell's current target grade.
        for (Falling f : falling) land(f.cell());
        falling.clear();
        roads.invalidateMesh();
    }

    private void land(int i) {
        // Clearing coming lets later syncs switch the cell again.
        coming[i] = false;
        // A stone was queued for a laid road, so a cell whose target has since been cleared still
        // ends laid rather than bare.
        put(i, want[i] == NONE
                ? LAID
                : want[i]);
    }

    /** Remove the island's nodes from the stage for good.*/
    void dispose() {
        // A second dispose is a no-op; after this bind, sync and show return at once.
        if (gone) return;
        gone = true; live = false; shown = false;
        falling.clear();
        // The child nodes are removed before the root they hang from.
        stage.remove(lights);
        stage.remove(solid);
        stage.remove(roads);
        stage.remove(land);
        stage.remove(root);
    }

    // Pick — hand-rolled ray vs AABB.
    private final Vector3f rayFrom = new Vector3f(), rayAlong = new Vector3f();

    /** The nearest pick-eligible node under a world ray (tight-ish AABBs).*/
    @Nullable Spot pick(Vector3f from, Vector3f along) {
        // The ray is carried into island space with the inverse model, so the boxes below can use
        // island coordinates and scale-free sizes.
        rayFrom.set(from); root.modelInverse.transformPosition(rayFrom);
        rayAlong.set(along); root.modelInverse.transformDirection(rayAlong);
        Spot best = null;
        float bestT = Float.MAX_VALUE;
        for (Spot s : spots) {
            // Hidden nodes and spots less than half risen cannot be picked.
            if (!s.node.visible || s.rise < 0.5f) continue;
            // Gates get a wider box to cover both posts of the arch; every box runs from the
            // ground up to 0.6 scaled blocks above the mark's centre.
            float hw = (s.gate ? 1.55f : 0.6f) * s.scale;
            float hh = 0.6f * s.scale;
            float t = hit(rayFrom, rayAlong,
                    s.x - hw, 0f, s.z - hh, s.x + hw, s.heart() + 0.6f * s.scale, s.z + hh);
            // t counts along the island-space direction, so boxes hit by the same ray compare
            // correctly and the nearest entry wins.
            if (t < bestT) { bestT = t; best = s; }
        }
        return best;
    }

    /** The node nearest the cursor on screen, within reach.*/
    @Nullable Spot near(double mx, double my) {
        // Uses the screen positions from the last locate(), so results reflect the last drawn
        // frame.
        Spot best = null;
        float bestD = Float.MAX_VALUE;
        for (Spot s : spots) {
            if (!s.node.visible || !s.inView || s.rise < 0.5f) continue;
            float dx = (float) mx - s.sx, dy = (float) my - s.sy;
            // Reach grows with the spot's screen radius, with a floor of 4 and a margin of 2: a
            // spot of radius 10 accepts the cursor within 12 units.
            float reach = Math.max(4f, s.sr) + 2f;
            float d = dx * dx + dy * dy;
            // Distances stay squared; only their order matters.
            if (d <= reach * reach && d < bestD) { bestD = d; best = s; }
        }
        return best;
    }

    /** Slab method.*/
    private static float hit(Vector3f o, Vector3f d,
                             float x0, float y0, float z0, float x1, float y1, float z1) {
        // Each axis narrows the interval [tmin, tmax] of ray parameters inside that slab; an empty
        // interval means no hit.
        float tmin = -3.4028235e38f, tmax = Float.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            float o0 = axis == 0 ? o.x : axis == 1 ? o.y : o.z;
            float d0 = axis == 0 ? d.x : axis == 1 ? d.y : d.z;
            float lo = axis == 0 ? x0 : axis == 1 ? y0 : z0;
            float hi = axis == 0 ? x1 : axis == 1 ? y1 : z1;
            // A ray parallel to an axis hits only if its origin already lies within that slab.
            if (Math.abs(d0) < 1e-7f) { if (o0 < lo || o0 > hi) return Float.MAX_VALUE; }
            else {
                float a = (lo - o0) / d0, b = (hi - o0) / d0;
                if (a > b) { float s = a; a = b; b = s; }
                tmin = Math.max(tmin, a);
                tmax = Math.min(tmax, b);
                if (tmin > tmax) return Float.MAX_VALUE;
            }
        }
        // A box wholly behind the origin misses; an origin inside the box reports 0.
        return tmax < 0 ? Float.MAX_VALUE : Math.max(0f, tmin);
    }

    // A quest's icon spec: its own icon, else its first task's, else a default by task type.

    private static String iconSpec(NodeView n) {
        // The quest's own icon wins, then the first task's icon, then a spec derived from that
        // task; a quest with no tasks falls back on whether it is a gateway.
        Quest q = n.quest;
        if (!q.icon.isBlank()) return q.icon.trim();
        if (!q.tasks.isEmpty()) {
            Task t = q.tasks.get(0);
            if (!t.icon.isBlank()) return t.icon.trim();
            // Item and block tasks hold their item; entity and fluid tasks do too when the node's
            // drawable has a stack, else a glyph.
            if (!t.item.isBlank() || !t.block.isBlank()) return "item";
            if (!t.entity.isBlank()) return n.icon().stack().isEmpty() ? "icon:sword" : "item";
            if (!t.fluid.isBlank()) return n.icon().stack().isEmpty() ? "icon:dot" : "item";
            // Remaining task types map to a fixed glyph; xp tasks hold the drawable's stack.
            return switch (t.type) {
                case "advancement" -> "icon:trophy";
                case "kill"        -> "icon:sword";
                case "location"    -> "icon:compass";
                case "observe"     -> "icon:eye";
                case "stat"        -> "icon:signal";
                case "stage"       -> "icon:tag";
                case "counter"     -> "icon:hash";
                case "energy"      -> "icon:bolt";
                case "checkmark"   -> "icon:check";
                case "team"        -> "icon:team";
                case "quest", "chapter" -> "icon:quest";
                case "xp"          -> "item";
                default            -> "icon:dot";
            };
        }
        return q.isGateway() ? "icon:compass" : "icon:quest";
    }

    // Reused transforms.
    private final Matrix4f toScreen = new Matrix4f();
    /**
     * Scratch vectors and matrices reused every frame to avoid allocation in the draw path.
     */
    private final Vector4f point = new Vector4f();
    private final String[] meshKeys = new String[4];
    /**
     * Refilled every frame from the props cache, indexed by design.
     */
    private final BlockMesh[] meshes = new BlockMesh[4];
    private String laidKey = "";

    /** Solid tier: pedestals, falling stones and held items.*/
    private final class Solid extends StageNode {
        /**
         * Not pickable; picking goes through Island.pick instead.
         */
        Solid() { pickable(false); hoverFeel(0, 1); named("pedestals"); }

        /** Lands stones whose fall has finished, with a puff and a placing sound.*/
        @Override
        public void update(StageRenderContext ctx) {
            // Walks backwards so removing finished stones by index does not skip the next one.
            if (falling.isEmpty()) return;
            long now = Clock.nowMs();
            boolean any = false;
            for (int i = falling.size() - 1; i >= 0; i--) {
                Falling f = falling.get(i);
                // A stone lands once its full DROP_MS fall has passed.
                if (now < f.atMs() + DROP_MS) continue;
                falling.remove(i);
                land(f.cell());
                any = true;
                // Falling cells are flat road indices, so the puff position is rebuilt from the
                // layout's origin and width.
                int cx = f.cell() % layout.w + layout.minX, cz = f.cell() / layout.w + layout.minZ;
                // At most 24 puffs are kept; stones landing beyond that stay silent visually.
                if (puffs.size() < 24) puffs.add(new Puff(cx, cz, now));
                // The placing sound uses the laid block's own place sound, at the stone's pitch
                // and a low volume.
                if (QuestsConfig.get().sounds && Theme.current().uiSounds())
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(theme.laid.getSoundType().getPlaceSound(),
                                    f.pitch(), 0.32f));
            }
            // One mesh rebuild covers every stone landed this frame.
            if (any) roads.invalidateMesh();
        }

        @Override
        protected void draw(StageRenderContext ctx) {
            // The finally clears any cast tint even if drawing throws, so it cannot leak into
            // other nodes.
            try { stand(ctx); } finally { StageSoft.noCast(); }
        }

        /**
         * Everything below reads the spot values that locate() fills first.
         */
        private void stand(StageRenderContext ctx) {
            float alpha = alpha();
            boolean motion = Theme.current().motion() > 0f;
            // Without motion, time is frozen at 0, so bobbing and spinning stop.
            float t = motion ? ctx.seconds() : 0f;
            locate(ctx);

            // Meshes are fetched per frame because the cache key also depends on whether soft
            // lighting is on.
            for (int i = 0; i < meshes.length; i++) meshes[i] = pedestal(ctx, i);

            for (Spot s : spots) {
                // Far spots are shown by the banner in Lights, not by a pedestal.
                if (!s.drawn || s.rise <= 0.01f || s.far()) continue;
                ctx.pose.pushPose();
                ctx.pose.translate(s.x, s.lift, s.z);
                ctx.pose.scale(s.scale, s.scale, s.scale);
                // Pedestals darken toward the theme stone as they dull.
                StageSoft.cast(theme.stone, s.dull.get());
                Props.draw(meshes[s.design], ctx, alpha * s.ghost());
                ctx.pose.popPose();
            }
            StageSoft.noCast();

            // Stones mid-fall drop in and grow to full size.
            if (!falling.isEmpty()) {
                // The laid stone is cached as a one-block mesh under laidKey.
                BlockMesh braid = props.get(laidKey, ctx.soft, p -> p.put(0, 0, 0, theme.laid));
                long now = Clock.nowMs();
                for (Falling f : falling) {
                    // k is the fraction of the fall done; negative means the stone's slot has not
                    // started.
                    float k = (now - f.atMs()) / (float) DROP_MS;
                    if (k <= 0f) continue;   // not started yet
                    float e = Math.min(1f, k);
                    int cx = f.cell() % layout.w + layout.minX, cz = f.cell() / layout.w + layout.minZ;
                    ctx.pose.pushPose();
                    // The stone eases down from DROP above its resting height: e = 0 starts at
                    // 1.6, e = 0.5 is at 0.95, e = 1 rests at −1, the road layer's height.
                    ctx.pose.translate(cx, -1f + DROP * (1f - e * e), cz);
                    // grow from about half size to full, around the block's centre
                    float s = 0.55f + 0.45f * e;
                    ctx.pose.translate(0, 0.5f, 0);
                    ctx.pose.scale(s, s, s);
                    ctx.pose.translate(0, -0.5f, 0);
                    Props.draw(braid, ctx, alpha);
                    ctx.pose.popPose();
                }
            }

            // Held items: soft-lit things are drawn here, the rest are queued for the game's item renderer.
            boolean anyItems = false;
            // blank and live are recomputed every frame, so a spot that leaves view drops its
            // queued item.
            for (Spot s : spots) {
                s.blank = false;
                s.live = null;
                if (!holds(s)) continue;

                ItemStack stack = s.stack();
                // A spot counts as blank only when it has no glyph and no picture either; the
                // glyph pass then draws a question mark.
                if (stack.isEmpty()) { s.blank = s.glyph == null && s.picture == null; continue; }

                // The thing decides how the item can be drawn: soft parts, a block or live
                // rendering, and an optional shimmer.
                Things.Thing thing = things.of(stack);
                float dull = s.dull.get();
                // Without soft light or parts, or while a live thing is lit, the item renderer draws it.
                if (!ctx.soft || thing.parts.length == 0 || (thing.live && dull < 0.5f)) {
                    // Queued for the second loop, which draws with the game's item renderer after
                    // the soft-lit items.
                    s.live = stack;
                    s.liveBlock = thing.block;
                    anyItems = true;
                    continue;
                }

                // hold() pushes a pose that the popPose below balances. Live things dull only over
                // the upper half of the range: dull 0.75 casts 0.5, dull 0.5 or less casts
                // nothing.
                float s2 = alpha * s.ghost();
                hold(ctx, s, thing.block, t, alpha);
                // Dull the thing like its pedestal; live things only over the upper half of the dull range.
                StageSoft.cast(theme.stone, thing.live ? Math.min(1f, (dull - 0.5f) * 2f) : dull);
                Things.draw(thing, ctx, s2);
                // The shimmer grows as the spot lights up.
                if (thing.shimmer != null && dull < 0.98f) Things.shimmer(thing, ctx, (1f - dull) * s2);
                ctx.pose.popPose();
            }
            StageSoft.noCast();

            // Nearly faded islands skip vanilla items, whose renderer ignores the island's alpha.
            if (!anyItems || alpha < 0.35f) return;

            // Plain items through the game's item renderer, tinted by ambient plus most of the key light.
            float[] was = RenderSystem.getShaderColor().clone();
            // Each channel is ambient plus 0.6 of the key light, capped at 1: ambient 0.5 and key
            // 0.6 give 0.86.
            var inv = Minecraft.getInstance().getItemRenderer();
            float ir = Math.min(1f, theme.ambient[0] + 0.6f * theme.key[0]);
            float ig = Math.min(1f, theme.ambient[1] + 0.6f * theme.key[1]);
            float ib = Math.min(1f, theme.ambient[2] + 0.6f * theme.key[2]);
            // The first pass takes spots with dull below 0.5, the second the rest, each with its
            // own shader colour.
            for (int pass = 0; pass < 2; pass++) {   // lit spots first, then dulled ones a little darker
                float dim = pass == 0 ? 1f : 0.78f;
                boolean began = false;
                for (Spot s : spots) {
                    if (s.live == null || (s.dull.get() >= 0.5f) != (pass == 1)) continue;
                    if (!began) {
                        // Flush pending geometry before changing the shader colour.
                        began = true;
                        // The shader colour takes effect for the batch drawn under it, so each
                        // pass closes its batch before the colour changes again.
                        ctx.buffers.endBatch();
                        RenderSystem.setShaderColor(was[0] * ir * dim, was[1] * ig * dim, was[2] * ib * dim, was[3]);
                    }
                    hold(ctx, s, s.liveBlock, t, alpha);
                    // The FIXED context draws the stack as a framed object in the pose pushed by
                    // hold().
                    try { inv.renderStatic(s.live, ItemDisplayContext.FIXED, ctx.light,
                            OverlayTexture.NO_OVERLAY, ctx.pose, ctx.buffers, ctx.level, 0); }
                    // Failures from an item's own renderer are ignored.
                    catch (RuntimeException ignored) {}
                    ctx.pose.popPose();
                }
                // Draws this pass's items with its colour before the next pass or the restore.
                if (began) ctx.buffers.endBatch();
            }
            // Restores the colour saved before the passes so later draws are not tinted.
            RenderSystem.setShaderColor(was[0], was[1], was[2], was[3]);
        }

        /** Push the pose for a held item: bobbing, turning and popping in above the pedestal.*/
        private void hold(StageRenderContext ctx, Spot s, boolean block, float t, float alpha) {
            // Locked and resting spots stay still at a fixed 22° turn; claimable spots bob and
            // spin faster.
            boolean quiet = s.node.locked() || s.atRest();
            boolean plea = s.status == Rules.Status.CLAIMABLE;
            float bob = quiet ? 0f : Mth.sin(t * (plea ? 3.4f : 2.1f) + s.phase) * 0.07f * s.scale;
            float spin = quiet ? 22f : (float) Math.toDegrees(s.phase) + t * (plea ? 70f : 40f);
            // Items appear once rise passes 0.25 and reach full size at 1: rise 0.625 gives 0.5
            // before the OUT_BACK ease.
            float rise = Mth.clamp((s.rise - 0.25f) / 0.75f, 0f, 1f);
            // Blocks draw larger than flat items; hovering adds up to 14 %; the alpha factor
            // reaches 1 at alpha of about 0.71.
            float k = (block ? 1.6f : 1.15f) * s.scale * (1f + 0.14f * s.node.hover.get())
                    * Ease.OUT_BACK.apply(rise) * Math.min(1f, alpha * 1.4f);
            ctx.pose.pushPose();
            ctx.pose.translate(s.x, s.heart() + s.lift + bob, s.z);
            ctx.pose.mulPose(Axis.YP.rotationDegrees(spin));
            ctx.pose.scale(k, k, k);
        }

        /**
         * Held items need the spot in view, a quarter risen, at least HOLD_PX across and not
         * secret.
         */
        private boolean holds(Spot s) { return s.inView && s.rise > 0.25f && s.pr >= HOLD_PX && !s.node.secret(); }

        /** The cached pedestal mesh for a design.*/
        @Nullable private BlockMesh pedestal(StageRenderContext ctx, int design) {
            // Each design is laid out in blocks around the origin column; a gate uses three
            // columns, two posts topped by a lintel with a centre key.
            return props.get(meshKeys[design], ctx.soft, p -> {
                switch (design) {
                    case GOAL -> { p.put(0, 0, 0, theme.goal); p.put(0, 1, 0, theme.cap); }
                    case CHALLENGE -> { p.put(0, 0, 0, theme.challenge); p.put(0, 1, 0, theme.post); p.put(0, 2, 0, theme.cap); }
                    case GATE -> {
                        for (int y = 0; y < 2; y++) { p.put(-1, y, 0, theme.gatePost); p.put(1, y, 0, theme.gatePost); }
                        p.put(-1, 2, 0, theme.gateLintel); p.put(0, 2, 0, theme.gateKey); p.put(1, 2, 0, theme.gateLintel);
                    }
                    default -> { p.put(0, 0, 0, theme.post); p.put(0, 1, 0, theme.cap); }
                }
            });
        }

        private void locate(StageRenderContext ctx) {
            // Projection times the island's current model-view maps island points to clip space.
            toScreen.set(ctx.camera.projection()).mul(ctx.pose.last().pose());
            float island = Island.this.scale();
            for (Spot s : spots) {
                // A hidden node is reset so later passes skip it and pick and near ignore it.
                if (!s.node.visible) { s.drawn = false; s.inView = false; s.rise = 0f; continue; }
                float r = s.node.appear();
                s.rise = r;
                // OUT_BACK overshoots while appearing and snaps to exactly 1 when done.
                float pop = r >= 1f ? 1f : Ease.OUT_BACK.apply(r);
                // Rise from below while appearing; unlit nodes sink a little, hovered ones lift.
                s.lift = ((pop - 1f) * 1.7f - (1f - s.node.lit.get()) * 0.32f + 0.07f * s.node.hover.get()) * s.scale;

                // The point tracked is the mark's centre, lifted like the pedestal.
                point.set(s.x, s.heart() + s.lift, s.z, 1f);
                toScreen.transform(point);
                // Drawn while within the screen, padded by the spot's size.
                float pad = 3.6f * s.scale * island;
                // Clamping w keeps points near or behind the camera from dividing by a tiny w. The
                // draw test widens the screen bounds by the spot's padded size so spots at the
                // edge are not clipped early.
                float rw = Math.max(point.w, 0.3f);
                float horizon = pad / (rw * lens.tan);
                s.drawn = point.w > -pad && Math.abs(point.x / rw) < 1f + horizon && Math.abs(point.y / rw) < 1f + horizon;
                // Points behind the camera count as out of view; the huge radii keep far() false.
                if (point.w <= 0.05f) { s.inView = false; s.pr = 1000f; s.sr = 1000f; continue; }

                float nx = point.x / point.w, ny = point.y / point.w;
                // The bounds are slightly wider than the screen, and a little more generous below
                // than above.
                s.inView = nx > -1.2f && nx < 1.2f && ny > -1.4f && ny < 1.25f;
                // NDC is mapped into the lens rectangle, with y flipped so positive NDC is up.
                s.sx = lens.x + (nx * 0.5f + 0.5f) * lens.w;
                s.sy = lens.y + (0.5f - ny * 0.5f) * lens.h;
                // Screen radius, then the same in pixels.
                s.sr = 0.5f * s.scale * island * (lens.h * 0.5f) / (point.w * lens.tan);
                // Worked case: scale 1, island scale 1, lens height 400, w 20, tan 0.5 gives sr =
                // 0.5 × 200 / 10 = 10.
                s.pr = s.sr * lens.px;
            }
        }
    }

    /** Translucent tier: road highlights, pools, rings, beams, sparks, pennants, gate films and glyphs.*/
    private final class Lights extends StageNode {
        /**
         * Segments in each soft pool's circle.
         */
        private static final int SEGMENTS = 14;
        /**
         * Camera right and up axes in island space, set each frame; sparks, banners and glyphs
         * face the camera with them.
         */
        private final Vector3f right = new Vector3f(), up = new Vector3f();
        /**
         * The pose matrix and builder shared by every vertex helper during one translucent draw.
         */
        private Matrix4f m;
        private BufferBuilder bb;
        /**
         * The node's alpha this frame; every vertex helper multiplies its alpha by it.
         */
        private float fade;
        private boolean soft;   // read once per frame
        private static final int INK = 0xFF23262E;
        private static final int EDGE = 0xFFEDEAE2;
        /**
         * Atlas coordinates used by upright() and facing(), set by glyph() or reset to the full
         * texture for pictures.
         */
        private float u0, v0, u1, v1;

        Lights() { pickable(false); hoverFeel(0, 1); named("lights"); }

        @Override
        protected void draw(StageRenderContext ctx) {}

        @Override
        public boolean hasTranslucentPass() { return true; }

        @Override
        protected void drawTranslucent(StageRenderContext ctx) {
            // A nearly invisible island draws no translucent effects at all.
            fade = alpha();
            if (fade <= 0.01f) return;
            soft = ctx.soft;
            m = ctx.pose.last().pose();
            Matrix4f v = ctx.camera.view();
            // The first two rows of the view matrix are the camera's right and up directions in
            // world space; normalising after the inverse model removes the island's scale.
            right.set(v.m00(), v.m10(), v.m20());
            up.set(v.m01(), v.m11(), v.m21());
            modelInverse.transformDirection(right).normalize();
            modelInverse.transformDirection(up).normalize();

            Theme style = Theme.current();
            boolean live = style.motion() > 0f;
            float t = live ? ctx.seconds() : 0f;
            long now = Clock.nowMs();
            // Gold and green follow the vanilla palette when that theme is active, the theme's
            // success colour otherwise.
            int gold = style.isVanilla() ? 0xFFFFAA00 : GOLD;
            int green = style.isVanilla() ? 0xFF55FF55 : style.palette().success();

            // Celebrations only with motion, while the island is live.
            boolean burst = QuestsConfig.get().celebrations && live && Island.this.live;

            // Effects are depth tested against the blocks but do not write depth, and cull is off
            // so flat quads show from both sides.
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            StageBlend.over();

            // Blended pass.
            bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

            // Roads to and from a hovered node light up.
            for (Path p : paths) {
                // Roads light as either end is hovered; plain and unset roads never light.
                float lit = Math.max(p.from.hover.get(), p.to.hover.get());
                if (lit <= 0.02f || p.state == PLAIN || p.state == NONE) continue;
                // A laid road into a done quest glows green, any other the chapter accent.
                int rune = p.state == LAID && p.to.done() ? green : accent;
                for (int c : p.route.cells) tile(c >> 16, (short)(c & 0xFFFF), 0.03f, 0.46f, rune, 0.42f * lit);
            }

            for (Spot s : spots) {
                if (!s.drawn || s.rise <= 0.3f) continue;
                // beside fades effects in between rise 0.3 and 0.8 and by the node's lit value;
                // life adds the spot's light.
                float beside = s.node.lit.get() * Mth.clamp((s.rise - 0.3f) / 0.5f, 0f, 1f);
                float life = s.light.get() * beside;
                float hover = s.node.hover.get();
                float pick = s.node.selected.get();
                float area = (s.gate ? 2.1f : 1.25f) * s.scale;

                // When small on screen, a flat banner in the status colour stands in for the spot.
                float banner = Mth.clamp((MARK_PX - s.pr) / (MARK_PX - FAR_PX), 0f, 1f);
                // The banner fades in from MARK_PX down to FAR_PX: a pr of 6 gives (6.8 − 6)/1.6 =
                // 0.5.
                if (banner > 0f) mark(s, switch (s.status) {
                    case CLAIMABLE -> gold;
                    case COMPLETE -> green;
                    case LOCKED, HIDDEN -> stoneLit;
                    default -> accent;
                }, banner * Math.max(0.35f, beside));

                // Too small for detail: only the hover and selection frames.
                if (s.far()) {
                    // Far spots show only the hover ring and selection brackets, at a larger size
                    // so they remain visible.
                    if (hover > 0.01f) arc(s.x, 0.06f, s.z, area * 1.5f, area * 1.9f, 0f, 1f, 0xFFFFFFFF, 0.7f * hover);
                    if (pick > 0.01f) corners(s.x, 0.07f, s.z, area * 2f, 0xFFFFFFFF, pick);
                    continue;
                }
                // A dark contact shadow under every near spot, offset slightly toward +z.
                pool(s.x, 0.02f, s.z + 0.12f * s.scale, area * 0.92f, 0xFF000000, 0.3f * s.ghost() * Mth.clamp((s.rise - 0.3f) / 0.5f, 0f, 1f));
                if (life > 0.01f) {
                    switch (s.status) {
                        case CLAIMABLE -> pool(s.x, 0.04f, s.z, area * 1.25f, gold, (0.5f + 0.2f * Mth.sin(t * 3.2f + s.phase)) * life);
                        case COMPLETE -> pool(s.x, 0.04f, s.z, area, green, 0.2f * life);
                        default -> pool(s.x, 0.04f, s.z, area * 1.1f, accent, (0.42f + 0.1f * Mth.sin(t * 1.7f + s.phase)) * life);
                    }
                    // Progress ring over a faint full ring.
                    float stand = s.node.shownProgress.get();
                    // Available quests show the ring only once some progress is shown.
                    if (s.status == Rules.Status.IN_PROGRESS || stand > 0.01f && s.status == Rules.Status.AVAILABLE) {
                        arc(s.x, 0.05f, s.z, area * 0.78f, area * 0.9f, 0f, 1f, accent, 0.2f * life);
                        arc(s.x, 0.055f, s.z, area * 0.76f, area * 0.92f, 0f, Mth.clamp(stand, 0f, 1f), 0xFFFFFFFF, 0.85f * life);
                    }
                }
                // Hover ring in the status colour.
                if (hover > 0.01f) {
                    // Locked spots ring grey, claimable gold, done green, the rest in the accent.
                    int ring = s.node.locked() ? 0xFFB8BCC4 : s.status == Rules.Status.CLAIMABLE ? gold
                            : s.node.done() ? green : accent;
                    arc(s.x, 0.06f, s.z, area * 0.98f, area * 1.06f, 0f, 1f, ring, 0.6f * hover * Math.max(0.3f, beside));
                }
                // Selection: breathing corner brackets.
                if (pick > 0.01f) corners(s.x, 0.07f, s.z, area * (1.16f + 0.05f * Mth.sin(t * 3f)), 0xFFFFFFFF, pick);

                // A node just opened: two rings expand outward.
                if (s.node.openedAtMs != 0) {
                    // Two rings run over 1100 ms, the second starting at 0.2. At k = 0.6 it has wk
                    // = 0.4/0.8 = 0.5 and a radius of area × (0.9 + 2.8 × 0.75) = area × 3.
                    float k = (now - s.node.openedAtMs) / 1100f;
                    if (!(k >= 1f) && burst) {
                        if (k > 0f) for (int w = 0; w < 2; w++) {
                            float wk = (k - w * 0.2f) / (1f - w * 0.2f);
                            if (wk <= 0f || wk >= 1f) continue;
                            float grow = area * (0.9f + 2.8f * (1f - (1f - wk) * (1f - wk)));
                            arc(s.x, 0.065f, s.z, grow, grow + 0.16f * s.scale, 0f, 1f, accent, 0.85f * (1f - wk) * (1f - wk));
                        }
                    } else s.node.openedAtMs = 0;
                }

                // The pennant may grow to 1.15 so the OUT_BACK overshoot of flag shows.
                if (s.flag.get() > 0.02f) pennant(s, green, t, Mth.clamp(s.flag.get(), 0f, 1.15f) * beside);

                if (s.gate) film(s, t, false);
            }
            // Dust puffs where stones landed.
            for (int i = puffs.size() - 1; i >= 0; i--) {
                // Walks backwards so expired puffs can be removed in place.
                Puff p = puffs.get(i);
                float k = (now - p.atMs()) / 380f;
                if (k >= 1f) puffs.remove(i);
                else arc(p.x(), 0.05f, p.z(), 0.3f + 0.6f * k, 0.42f + 0.75f * k, 0f, 1f, 0xFFFFFFFF, 0.4f * (1f - k));
            }
            // The blended batch is drawn before switching to additive blending, since blending
            // applies per draw.
            flush();

            StageBlend.add();
            bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

            // Flowing lines: a spark travels along each laid road into an open quest.
            boolean flow = QuestsConfig.get().flowingLines && live;
            // A spark loops along each laid road into an open quest, offset per source node so
            // sparks do not move in step.
            for (Path p : paths) {
                if (!flow || p.state != LAID || !p.to.status.open()) continue;
                int[] cells = p.route.cells;
                if (cells.length == 0) continue;
                // at runs from −1 to length + 1, so the spark enters before the first cell and
                // leaves past the last. With 10 cells and at = 4.3 it sits 30 % between cells 4
                // and 5 at full brightness; at −0.5 it is half bright over cell 0.
                float at = (t * 2.4f + p.from.index * 0.37f) % (cells.length + 2f) - 1f;
                int a = Mth.clamp(Mth.floor(at), 0, cells.length - 1);
                int b = Math.min(cells.length - 1, a + 1);
                float k = Mth.clamp(at - a, 0f, 1f);
                float px = Mth.lerp(k, cells[a] >> 16, cells[b] >> 16);
                float pz = Mth.lerp(k, (short)(cells[a] & 0xFFFF), (short)(cells[b] & 0xFFFF));
                float body = Math.min(1f, Math.min(at + 1f, cells.length - at));
                spark(px, 0.3f, pz, 0.34f, accent, 0.8f * Math.max(0f, body) * Math.min(p.from.lit.get(), p.to.lit.get()));
            }

            // Additive pass: beams, sparks, gate glow and completion bursts.
            for (Spot s : spots) {
                if (!s.drawn || s.rise <= 0.3f) continue;
                // Far spots still expire their timestamps here, so an effect does not replay when
                // the camera comes closer.
                if (s.far()) {
                    // Too small to show; just let the effects expire.
                    if (s.node.doneAtMs != 0 && now - s.node.doneAtMs > 2300) s.node.doneAtMs = 0;
                    if (s.node.openedAtMs != 0 && now - s.node.openedAtMs > 1100) s.node.openedAtMs = 0;
                    continue;
                }
                float beside = s.node.lit.get() * Mth.clamp((s.rise - 0.3f) / 0.5f, 0f, 1f);
                float life = s.light.get() * beside;
                // Beams: gold while claimable, the accent while open; a soft glow once complete.
                if (life > 0.01f && !s.gate) {
                    // Claimable spots get a pulsing gold beam with five rising sparks spaced
                    // around it.
                    if (s.status == Rules.Status.CLAIMABLE) {
                        beam(s.x, s.top + s.lift, s.z, 0.36f * s.scale, 0.2f * s.scale, 3.4f * s.scale, gold,
                                (0.3f + 0.12f * Mth.sin(t * 3.2f + s.phase)) * life);
                        for (int k = 0; k < 5; k++) {
                            // u cycles 0 to 1 as each spark rises 2.6 scaled blocks; sin(uπ) fades
                            // it in and out.
                            float u = (t * 0.42f + k * 0.2f + s.phase) % 1f;
                            float a = k * 2.4f + s.phase;
                            spark(s.x + Mth.cos(a) * 0.42f * s.scale, s.top + s.lift + 0.2f + u * 2.6f * s.scale,
                                    s.z + Mth.sin(a) * 0.42f * s.scale, 0.16f * s.scale, gold, Mth.sin(u * (float)Math.PI) * life);
                        }
                    } else if (s.status.open()) {
                        beam(s.x, s.top + s.lift, s.z, 0.32f * s.scale, 0.16f * s.scale, 2.9f * s.scale, accent, 0.16f * life);
                    } else if (s.status == Rules.Status.COMPLETE) {
                        spark(s.x, s.heart() + s.lift, s.z, 1.5f * s.scale, 0xFFFFF4D8, 0.1f * life);
                    }
                }
                // The glow pass of the gate film, after its blended pane.
                if (s.gate) film(s, t, true);

                if (s.node.doneAtMs != 0) {
                    // Completion bursts last 2300, 1700 or 1200 ms for challenges, goals and
                    // tasks.
                    float span = s.node.quest.frame == Quest.Frame.CHALLENGE ? 2300f
                            : s.node.quest.frame == Quest.Frame.GOAL ? 1700f : 1200f;
                    float k = (now - s.node.doneAtMs) / span;
                    // Finished bursts, or any burst while celebrations are off, clear the
                    // timestamp.
                    if (k >= 1f || !burst) { s.node.doneAtMs = 0; continue; }
                    if (k > 0f) burst(s, k, gold, green);
                }
            }
            // Glyphs draw with normal blending after the additive batch is drawn.
            flush();
            StageBlend.over();
            glyphs(t);

            // Restores culling and depth writes that this pass turned off.
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
        }

        private void flush() {
            var packed = bb.build();
            // build returns null when nothing was added, so an empty batch is not uploaded.
            if (packed != null) BufferUploader.drawWithShader(packed);
        }

        /** A flat camera-facing banner standing on the spot, kept at least a few pixels wide.*/
        private void mark(Spot s, int rgb, float alpha) {
            // pr is the pixel size of half a scaled block, so px is 2.5 pixels in island units;
            // the banner stays at least 5 px wide and 8 px tall however far the island is.
            float px = 1.25f * s.scale / Math.max(0.05f, s.pr);
            float half = Math.max(0.4f * s.scale, px);
            float height = Math.max(1.7f * s.scale, 3.2f * px);
            vertex(s.x - right.x * half, 0, s.z - right.z * half, rgb, alpha);
            vertex(s.x + right.x * half, 0, s.z + right.z * half, rgb, alpha);
            vertex(s.x + right.x * half, height, s.z + right.z * half, rgb, alpha * 0.85f);
            vertex(s.x - right.x * half, height, s.z - right.z * half, rgb, alpha * 0.85f);
        }

        private void vertex(float x, float y, float z, int rgb, float alpha) {
            // Colour bytes come from the ARGB int; alpha is the caller's alpha times the node
            // fade, clamped to 0–1.
            bb.addVertex(m, x, y, z)
                    .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF,
                            Math.round(255f * Mth.clamp(alpha * fade, 0f, 1f)));
        }

        private void pool(float x, float y, float z, float r, int rgb, float alpha) {
            if (alpha <= 0.01f) return;
            // An inner disc to 45 % of the radius fades from full to 0.62 of alpha; an outer band
            // fades from there to 0 at the rim.
            float in = r * 0.45f;
            for (int i = 0; i < SEGMENTS; i++) {
                float a0 = i * (float)(Math.PI * 2) / SEGMENTS, a1 = (i + 1) * (float)(Math.PI * 2) / SEGMENTS;
                float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                // Each segment adds two quads: the inner wedge, with its centre vertex repeated,
                // and the outer band piece.
                vertex(x, y, z, rgb, alpha);
                vertex(x + c0 * in, y, z + s0 * in, rgb, alpha * 0.62f);
                vertex(x + c1 * in, y, z + s1 * in, rgb, alpha * 0.62f);
                vertex(x, y, z, rgb, alpha);
                vertex(x + c0 * in, y, z + s0 * in, rgb, alpha * 0.62f);
                vertex(x + c0 * r, y, z + s0 * r, rgb, 0);
                vertex(x + c1 * r, y, z + s1 * r, rgb, 0);
                vertex(x + c1 * in, y, z + s1 * in, rgb, alpha * 0.62f);
            }
        }

        private void arc(float x, float y, float z, float r0, float r1, float from, float to, int rgb, float alpha) {
            if (alpha <= 0.01f || to <= from) return;
            // 24 segments per full turn, fewer for partial arcs: a half ring uses 12.
            int n = Math.max(1, Math.round(24f * (to - from)));
            for (int i = 0; i < n; i++) {
                float t0 = Mth.lerp(i / (float) n, from, to), t1 = Mth.lerp((i + 1) / (float) n, from, to);
                float a0 = t0 * (float)(Math.PI * 2), a1 = t1 * (float)(Math.PI * 2);
                // Angle 0 points to −z and grows with the fraction, so progress fills from the
                // same starting side.
                float c0 = Mth.sin(a0), s0 = -Mth.cos(a0), c1 = Mth.sin(a1), s1 = -Mth.cos(a1);
                vertex(x + c0 * r0, y, z + s0 * r0, rgb, alpha);
                vertex(x + c0 * r1, y, z + s0 * r1, rgb, alpha);
                vertex(x + c1 * r1, y, z + s1 * r1, rgb, alpha);
                vertex(x + c1 * r0, y, z + s1 * r0, rgb, alpha);
            }
        }

        // Four flat corner brackets around a point.
        private void corners(float x, float y, float z, float r, int rgb, float alpha) {
            // Each of the four corners gets two bars, 0.42 of the radius long and 0.09 wide,
            // pointing back toward the centre.
            float arm = r * 0.42f, w = 0.09f;
            for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
                float cx = x + sx * r, cz = z + sz * r;
                quad(cx, cz, cx - sx * arm, cz - sz * w, y, rgb, alpha);
                quad(cx, cz, cx - sx * w, cz - sz * arm, y, rgb, alpha);
            }
        }

        /** A flat quad spanning two corner points.*/
        private void quad(float ax, float az, float bx, float bz, float y, int rgb, float alpha) {
            // The quad lies flat at height y with corners at (ax, az) and (bx, bz).
            vertex(ax, y, az, rgb, alpha);
            vertex(ax, y, bz, rgb, alpha);
            vertex(bx, y, bz, rgb, alpha);
            vertex(bx, y, az, rgb, alpha);
        }

        private void tile(float cx, float cz, float y, float r, int rgb, float alpha) {
            // A square of half-size r around a cell; the road highlight uses 0.46, leaving thin
            // gaps between cells.
            quad(cx - r, cz - r, cx + r, cz + r, y, rgb, alpha);
        }

        /** A faceted shaft of light at an island-local column; fades to nothing at the top.*/
        private void beam(float x, float y, float z, float r0, float r1, float h, int rgb, float alpha) {
            if (alpha <= 0.01f) return;
            // An eight-sided frustum from radius r0 at the foot to r1 at height h; alpha falls to
            // 0 at the top.
            int n = 8;
            for (int i = 0; i < n; i++) {
                float a0 = i * (float)(Math.PI * 2) / n, a1 = (i + 1) * (float)(Math.PI * 2) / n;
                vertex(x + Mth.cos(a0) * r0, y, z + Mth.sin(a0) * r0, rgb, alpha);
                vertex(x + Mth.cos(a1) * r0, y, z + Mth.sin(a1) * r0, rgb, alpha);
                vertex(x + Mth.cos(a1) * r1, y + h, z + Mth.sin(a1) * r1, rgb, 0);
                vertex(x + Mth.cos(a0) * r1, y + h, z + Mth.sin(a0) * r1, rgb, 0);
            }
        }

        /** A camera-facing diamond at an island-local point.*/
        private void spark(float x, float y, float z, float r, int rgb, float alpha) {
            if (alpha <= 0.01f) return;
            // The diamond's tips lie half of r along the camera's right and up axes, so it faces
            // the camera from any angle.
            float h = r * 0.5f;
            vertex(x - right.x * h, y - right.y * h, z - right.z * h, rgb, alpha);
            vertex(x - up.x * h, y - up.y * h, z - up.z * h, rgb, alpha);
            vertex(x + right.x * h, y + right.y * h, z + right.z * h, rgb, alpha);
            vertex(x + up.x * h, y + up.y * h, z + up.z * h, rgb, alpha);
        }

        /** A pennant on a pole at the spot's shoulder, waving with the spot's phase.*/
        private void pennant(Spot s, int rgb, float t, float grow) {
            // The pole stands at the spot's back-right shoulder and grows with grow; below 0.02
            // blocks nothing is drawn.
            float x = s.x + 0.36f * s.scale, z = s.z - 0.36f * s.scale;
            float foot = s.top + s.lift;
            float mast = 1.25f * s.scale * Math.max(0f, grow);
            float w = 0.035f * s.scale;
            if (mast <= 0.02f) return;
            int wood = 0xFF3A3C42;
            // The pole is two crossed opaque quads so it shows from every side.
            vertex(x - w, foot, z, wood, 1f); vertex(x + w, foot, z, wood, 1f);
            vertex(x + w, foot + mast, z, wood, 1f); vertex(x - w, foot + mast, z, wood, 1f);
            vertex(x, foot, z - w, wood, 1f); vertex(x, foot, z + w, wood, 1f);
            vertex(x, foot + mast, z + w, wood, 1f); vertex(x, foot + mast, z - w, wood, 1f);

            // The cloth: three tapering quads, the middle one shaded.
            float cloth = 0.62f * s.scale, drop = 0.34f * s.scale;
            float top = foot + mast, bot = top - drop;
            int edge = Colors.mix(rgb, 0xFF000000, 0.22f);

            float lo = x, lz = z, il = top, el = bot;
            // Each of three segments waves in z with a phase lag that grows along the cloth, and
            // the wave's size grows toward the free end.
            for (int i = 1; i <= 3; i++) {
                float k = i / 3f;
                float xe = x + cloth * k;
                float ze = z + Mth.sin(t * 3.1f + s.phase - k * 2.2f) * 0.1f * k * s.scale;
                float it = top - drop * 0.14f * k, et = top - drop + drop * 0.36f * k;
                int rim = i == 2 ? edge : rgb;
                vertex(lo, el, lz, rim, 1f); vertex(xe, et, ze, rim, 1f);
                vertex(xe, it, ze, rim, 1f); vertex(lo, il, lz, rim, 1f);
                lo = xe; lz = ze; il = it; el = et;
            }
        }

        /** A gate's film: a pane in the arch tinted like the chapter beyond; the glow pass adds a breathing light and drifting sparks.*/
        private void film(Spot s, float t, boolean solidTexts) {
            // Passing can force the film open even when the gate is dull or unlit.
            float bridge = s == passing ? passingAmount : 0f;
            // The film otherwise shows from rise 0.6, fully once undulled and lit.
            float body = Math.max(bridge, (1f - s.dull.get()) * s.node.lit.get()
                    * Mth.clamp((s.rise - 0.6f) / 0.4f, 0f, 1f));
            if (body <= 0.01f) return;
            float hover = s.node.hover.get();
            float w = 0.5f * s.scale;
            // The pane spans two scaled blocks up from the spot's lift and one scaled block
            // across.
            float low = s.lift, high = s.lift + 2f * s.scale;
            float centre = (low + high) / 2f;
            // While passing, blend toward the passing colour.
            int tint = bridge > 0f ? Colors.lerp(s.beyond | 0xFF000000, passingColor | 0xFF000000, bridge) : s.beyond;

            // Blended pass: four triangles from the edges to the centre, written as quads with the
            // centre vertex repeated; at full passing both edges and centre reach alpha 1.
            if (!solidTexts) {
                float fill = Mth.lerp(bridge, (0.62f + 0.14f * hover) * body, 1f);
                float focus = Mth.lerp(bridge, (0.9f + 0.1f * hover) * body, 1f);
                float[][] frame = {{s.x - w, low}, {s.x + w, low}, {s.x + w, high}, {s.x - w, high}};
                for (int i = 0; i < 4; i++) {
                    float[] a = frame[i], b = frame[(i + 1) % 4];
                    vertex(a[0], a[1], s.z, tint, fill);
                    vertex(b[0], b[1], s.z, tint, fill);
                    vertex(s.x, centre, s.z, tint, focus);
                    vertex(s.x, centre, s.z, tint, focus);
                }
                return;
            }

            // Glow pass: faint edges with a pulsing, brighter centre, nine sparks spiralling
            // inward, and a wide soft glow just in front of the pane.
            float pulse = 0.5f + 0.5f * Mth.sin(t * 1.6f + s.phase);
            int bright = Colors.mix(tint, 0xFFFFFFFF, 0.35f);
            float[][] frame = {{s.x - w, low}, {s.x + w, low}, {s.x + w, high}, {s.x - w, high}};
            for (int i = 0; i < 4; i++) {
                float[] a = frame[i], b = frame[(i + 1) % 4];
                vertex(a[0], a[1], s.z, tint, 0.06f * body);
                vertex(b[0], b[1], s.z, tint, 0.06f * body);
                vertex(s.x, centre, s.z, bright, (0.16f + 0.1f * pulse + 0.2f * hover) * body);
                vertex(s.x, centre, s.z, bright, (0.16f + 0.1f * pulse + 0.2f * hover) * body);
            }
            for (int i = 0; i < 9; i++) {
                float u = (t * 0.3f + i / 9f + s.phase) % 1f;
                float a = i * 2.1f + u * 5.5f;
                // As u grows each spark's radius shrinks, so sparks drift toward the centre while
                // fading in and out.
                float r = (1f - u) * 0.92f;
                spark(s.x + Mth.cos(a) * r * w, centre + Mth.sin(a) * r * s.scale,
                        s.z + 0.04f, 0.13f * s.scale, 0xFFFFFFFF, Mth.sin(u * (float)Math.PI) * 0.8f * body);
            }
            spark(s.x, centre, s.z + 0.3f, 3.4f * s.scale, tint, (0.08f + 0.05f * pulse + 0.1f * hover) * body);
        }

        /** The completion burst: sparks scattered by a seeded hash, more for bigger frames, plus a beam for goals and challenges.*/
        private void burst(Spot s, float k, int gold, int green) {
            Quest.Frame frame = s.node.quest.frame;
            // Challenges throw 60 pieces, goals 36, tasks 20, across a spread scaled by the frame.
            int n = frame == Quest.Frame.CHALLENGE ? 60 : frame == Quest.Frame.GOAL ? 36 : 20;
            float size = (frame == Quest.Frame.CHALLENGE ? 4.6f : frame == Quest.Frame.GOAL ? 3.4f : 2.4f) * s.scale;
            int[] pieces = {green, gold, 0xFFFFFFFF, accent};
            // ease is a cubic ease-out of the burst time; it drives the outward spread and lift.
            float ease = 1f - (1f - k) * (1f - k) * (1f - k);

            // A brief flash at the start.
            if (k < 0.3f) spark(s.x, s.heart() + s.lift, s.z, (2f + 2.6f * k) * s.scale, 0xFFFFFFFF, 0.5f * (1f - k / 0.3f));

            // Seeding by node index makes a quest's burst pattern the same each time it plays.
            int seed = s.node.index * 31 + 5;
            for (int i = 0; i < n; i++) {
                // Each piece lives between 55 % and 100 % of the burst; turn is its own progress,
                // and it is dropped once that reaches 1.
                float life = 0.55f + 0.45f * IslandBuilder.hash(i, 3, seed);
                float turn = k / life;
                if (turn >= 1f) continue;
                float angle = IslandBuilder.hash(i, 1, seed) * (float)(Math.PI * 2);
                float spread = size * (0.3f + 0.7f * IslandBuilder.hash(i, 2, seed));
                float lift = size * (0.7f + 0.9f * IslandBuilder.hash(i, 4, seed));
                float rx = s.x + Mth.cos(angle) * spread * ease;
                float rz = s.z + Mth.sin(angle) * spread * ease;
                // Pieces rise by lift × ease and fall back by a term growing with turn squared,
                // giving an arc.
                float ry = s.top + s.lift + 0.3f + lift * ease - size * 1.5f * turn * turn;
                float to = (0.2f + 0.14f * IslandBuilder.hash(i, 5, seed)) * s.scale * (1f - 0.5f * turn);
                spark(rx, ry, rz, to, pieces[i % pieces.length], 1f - turn * turn);
            }
            // Goals and challenges also get a widening gold beam that fades over the burst.
            if (frame != Quest.Frame.TASK) beam(s.x, s.top + s.lift, s.z,
                    0.5f * s.scale, 0.9f * s.scale, 5f * s.scale, gold, 0.5f * (1f - k) * (1f - k));
        }

        /** Glyphs, lock badges and pictures over spots large enough on screen.*/
        private void glyphs(float t) {
            // The atlas batch is begun lazily, only once some spot needs a glyph or lock badge.
            boolean began = false;
            boolean images = false;
            for (Spot s : spots) {
                if (!s.inView || s.rise <= 0.3f) continue;
                if (s.pr < HOLD_PX) continue;
                boolean secret = s.node.secret();
                boolean held = s.node.locked();
                // Glyphs on unlit nodes keep at least 35 % of their alpha.
                float beside = Math.max(0.35f, s.node.lit.get());
                // The lock badge fades in as a locked spot grows on screen.
                float shut = held && !secret
                        ? Mth.clamp((s.pr - LOCK_PX) / 4f, 0f, 1f) * Mth.clamp((s.rise - 0.6f) / 0.4f, 0f, 1f) : 0f;
                // Secret spots always show a question mark; pictures are drawn in the second loop;
                // otherwise the glyph, or a question mark for a blank spot.
                boolean photo = !secret && s.picture != null;
                Icon g = secret ? Icon.QUESTION : photo ? null : s.glyph != null ? s.glyph : s.blank ? Icon.QUESTION : null;
                if (photo) images = true;
                // A spot with no glyph and no lock badge to show adds nothing.
                if (g == null && shut <= 0.01f) continue;

                if (!began) {
                    began = true;
                    RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                    RenderSystem.setShaderTexture(0, Icons.ATLAS);
                    bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                }

                if (shut > 0.01f) {
                    glyph(Icon.LOCK);
                    // On the pedestal's front face; wider pedestals push it further out.
                    boolean token = s.design != TASK;
                    // The badge sits on the pedestal's front face, further out for wider designs
                    // and on the arch for gates.
                    float rr = (s.gate ? 0.4f : token ? 0.24f : 0.2f) * s.scale;
                    float hy = s.lift + (s.gate ? 1f : 0.52f) * s.scale;
                    float hz = s.z + (s.gate ? 0f : token ? 0.5f : 0.25f) * s.scale + 0.03f;
                    // Eight edge-coloured copies offset around the badge form an outline; the ink
                    // copy sits slightly in front.
                    for (int i = 0; i < 8; i++) upright(s.x + AROUND[i][0] * rr * 0.13f, hy + AROUND[i][1] * rr * 0.13f, hz, rr, EDGE, 0.8f * shut * beside);
                    upright(s.x, hy, hz + 0.004f, rr, INK, shut * beside);
                }

                if (g == null) continue;
                glyph(g);

                // Secret glyphs are drawn a little larger and fully outlined; locked ones use the
                // lit stone colour with a faint ink rim; others face the camera in white, or gold
                // while claimable.
                float cy = height(s, t);
                float rad = size(s, secret ? 0.5f : 0.42f);
                if (secret) edged(s.x, cy, s.z, rad, INK, EDGE, beside, 0.95f * beside);
                else if (held) edged(s.x, cy, s.z, rad, stoneLit, INK, beside, 0.5f * beside);
                else facing(s.x, cy, s.z, rad, s.status == Rules.Status.CLAIMABLE ? GOLD : 0xFFFFFFFF, beside);
            }
            // Glyphs and badges all share the one atlas batch drawn here.
            if (began) flush();

            // Pictures: one draw per spot, soft-lit while dulled.
            if (!images) return;
            // Pictures use whole textures, so the atlas coordinates are reset to the full range.
            u0 = 0f; v0 = 0f; u1 = 1f; v1 = 1f;

            for (Spot s : spots) {
                if (!s.inView || s.rise <= 0.3f || s.pr < HOLD_PX || s.picture == null || s.node.secret()) continue;
                float beside = Math.max(0.35f, s.node.lit.get());
                float lit = s.dull.get();

                // Dulled pictures go through the soft entity path so they darken like the
                // pedestals; undulled ones draw flat.
                if (soft && lit > 0.01f) {
                    bb = StageSoft.begin(StageSoft.ENTITY);
                    float x = s.x, y = height(s, t), z = s.z, r = size(s, 0.42f);
                    corner(x - right.x * r - up.x * r, y - right.y * r - up.y * r, z - right.z * r - up.z * r, 0f, 1f);
                    corner(x + right.x * r - up.x * r, y + right.y * r - up.y * r, z + right.z * r - up.z * r, 1f, 1f);
                    corner(x + right.x * r + up.x * r, y + right.y * r + up.y * r, z + right.z * r + up.z * r, 1f, 0f);
                    corner(x - right.x * r + up.x * r, y - right.y * r + up.y * r, z - right.z * r + up.z * r, 0f, 0f);
                    StageSoft.cast(theme.stone, lit);
                    // The soft path ends with the picture's own texture and the faded alpha.
                    try { StageSoft.end(bb, StageSoft.ENTITY, s.picture, Math.min(0.999f, fade * beside), false); }
                    finally { StageSoft.noCast(); }
                    // Depth writes and culling are set back to this pass's settings before the
                    // next picture.
                    RenderSystem.depthMask(false);
                    RenderSystem.disableCull();
                    continue;
                }

                // Each flat picture binds its own texture, so each needs its own batch.
                RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                RenderSystem.setShaderTexture(0, s.picture);
                bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                facing(s.x, height(s, t), s.z, size(s, 0.42f), 0xFFFFFFFF, s.node.locked() ? 0.6f * beside : beside);
                flush();
            }
        }

        private void corner(float x, float y, float z, float u, float v) {
            // Full white and no light; the picture's colour comes from its texture and the soft
            // pass.
            bb.addVertex(m, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0).setNormal(0f, 0f, 1f);
        }

        // Offsets of the eight outline copies.
        private static final float[][] AROUND = {{-1,0},{1,0},{0,-1},{0,1},{-0.7f,-0.7f},{0.7f,-0.7f},{-0.7f,0.7f},{0.7f,0.7f}};

        private void glyph(Icon icon) {
            // The atlas is 256 wide and 16 pixels per row of icons. Example: u 32, v 16 with 4
            // rows gives u 0.125 to 0.1875 and v 0.25 to 0.5.
            float w = 256f, h = Icon.rows() * 16f;
            u0 = icon.u() / w; v0 = icon.v() / h; u1 = (icon.u() + 16) / w; v1 = (icon.v() + 16) / h;
        }

        /** Glyph half-size, popping in as the spot rises.*/
        private float size(Spot s, float base) {
            // Glyphs pop in from rise 0.3 to 1 with OUT_BACK overshoot and grow up to 14 % on
            // hover.
            float r = Mth.clamp((s.rise - 0.3f) / 0.7f, 0f, 1f);
            return base * s.scale * (1f + 0.14f * s.node.hover.get()) * Ease.OUT_BACK.apply(r);
        }

        private float height(Spot s, float t) {
            // Glyphs bob like held items, but stop for locked or done nodes.
            boolean rest = s.node.locked() || s.node.done();
            return s.heart() + s.lift + (rest ? 0f : Mth.sin(t * 2.1f + s.phase) * 0.07f * s.scale);
        }

        private void edged(float cx, float cy, float cz, float r, int glyph, int rim, float shown, float ringA) {
            // Same outline technique as the lock badge, with offsets of 13 % of the radius along
            // the camera axes.
            float o = r * 0.13f;
            for (int i = 0; i < 8; i++) facing(cx + right.x * AROUND[i][0] * o + up.x * AROUND[i][1] * o,
                    cy + right.y * AROUND[i][0] * o + up.y * AROUND[i][1] * o,
                    cz + right.z * AROUND[i][0] * o + up.z * AROUND[i][1] * o, r, rim, ringA);
            facing(cx, cy, cz, r, glyph, shown);
        }

        /** An atlas quad standing upright in the x-y plane.*/
        private void upright(float cx, float cy, float cz, float r, int rgb, float alpha) {
            // Unlike facing(), this quad stays in the island's x-y plane; nearly invisible quads
            // are skipped.
            int a = Math.round(255f * Mth.clamp(alpha * fade, 0f, 1f));
            if (a <= 2) return;
            int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
            bb.addVertex(m, cx - r, cy - r, cz).setUv(u0, v1).setColor(cr, cg, cb, a);
            bb.addVertex(m, cx + r, cy - r, cz).setUv(u1, v1).setColor(cr, cg, cb, a);
            bb.addVertex(m, cx + r, cy + r, cz).setUv(u1, v0).setColor(cr, cg, cb, a);
            bb.addVertex(m, cx - r, cy + r, cz).setUv(u0, v0).setColor(cr, cg, cb, a);
        }

        /**
         * A camera-facing atlas quad of half-size r, using the current atlas coordinates; skipped
         * at alpha 2 or less.
         */
        private void facing(float cx, float cy, float cz, float r, int rgb, float alpha) {
            int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
            int a = Math.round(255f * Mth.clamp(alpha * fade, 0f, 1f));
            if (a <= 2) return;
            bb.addVertex(m, cx - right.x * r - up.x * r, cy - right.y * r - up.y * r, cz - right.z * r - up.z * r)
                    .setUv(u0, v1).setColor(cr, cg, cb, a);
            bb.addVertex(m, cx + right.x * r - up.x * r, cy + right.y * r - up.y * r, cz + right.z * r - up.z * r)
                    .setUv(u1, v1).setColor(cr, cg, cb, a);
            bb.addVertex(m, cx + right.x * r + up.x * r, cy + right.y * r + up.y * r, cz + right.z * r + up.z * r)
                    .setUv(u1, v0).setColor(cr, cg, cb, a);
            bb.addVertex(m, cx - right.x * r + up.x * r, cy - right.y * r + up.y * r, cz - right.z * r + up.z * r)
                    .setUv(u0, v0).setColor(cr, cg, cb, a);
        }
    }
}
