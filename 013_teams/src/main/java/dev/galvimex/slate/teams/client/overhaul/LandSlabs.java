/*
 * Builds and draws three translucent meshes over a 25 by 25 chunk terrain model: team claims with
 * forced-chunk columns, the own team's waypoint pins, and the hover, selection and cursor marks.
 * The setters (stale, hover, select, cursor) only record state and raise dirty flags.
 * drawTranslucent rebuilds claims and pins when a flag, the model version or the stage resource
 * generation changes, then rebuilds marks, so all geometry is laid lazily during drawing. Claims
 * and selections share one draping routine that walks the model's 100 by 100 cells, tops each
 * owned cell at its terrain height and outlines region borders. Team colours are resolved once per
 * claim rebuild and cached by team.
 */
package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.StageResources;
import dev.galvimex.slate.core.stage.node.StageNode;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.map.ClaimMap;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_2350;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Claims, waypoint pins and the hover, selection and cursor marks, drawn as slabs over the
 * {@link LandModel} grid.
 *
 * <p>Everything is drawn on the translucent pass.
 */
final class LandSlabs extends StageNode {
    /**
     * Height above the terrain top for forced-chunk columns, and the base that hover and cursor
     * marks add their own offsets to.
     */
    static final float LIFT = 0.42F;
    private static final float SKIN = 0.16F;
    private static final float OVER = 0.12F;
    /**
     * Distance, in cells, that a cell's top is stretched over a lower same-region neighbour or
     * pulled back from a higher one.
     */
    private static final float HAIR = 0.06F;
    /**
     * The model is CHUNKS chunks square with PER cells per chunk, so CELLS (100) must stay CHUNKS
     * times PER for the index maths in regionOfCell and skin.
     */
    private static final int CHUNKS = 25;
    private static final int PER = 4;
    private static final int CELLS = 100;

    private final LandModel model;

    @Nullable private SlabMesh claims;
    @Nullable private SlabMesh pins;
    @Nullable private SlabMesh marks;

    private boolean stale = true;
    /**
     * Model version the claims and pins were last laid for; -1 forces the first lay.
     */
    private int laid = -1;
    /**
     * Stage resource generation seen last; any change means the meshes must be rebuilt.
     */
    private int resources = -1;
    /**
     * Fade factor applied to claims and pins only, never to marks.
     */
    private float shown = 1F;

    /** Look index per chunk on the model grid, -1 unclaimed. */
    private final int[] owners = new int[CHUNKS * CHUNKS];
    /**
     * Forced flag per chunk, written only for claimed chunks; values left over for unclaimed
     * chunks are ignored because owners is checked first.
     */
    private final boolean[] forced = new boolean[CHUNKS * CHUNKS];
    /**
     * Looks in the order teams were first met during the current claim lay; owners holds indices
     * into it, and lookIndex maps each team to its index.
     */
    private final List<Look> looks = new ArrayList<>();
    private final Map<UUID, Integer> lookIndex = new HashMap<>();

    /**
     * Raised by any mark change and by every claim rebuild, since marks are draped over the same
     * terrain heights.
     */
    private boolean marksStale = true;
    private boolean hovering;
    private boolean selecting;
    private boolean cursing;
    private int hoverX;
    private int hoverZ;
    private int fromX;
    private int fromZ;
    private int toX;
    private int toZ;
    private int cursorX;
    private int cursorZ;
    private int selectColor;
    @Nullable private ClaimMap.Gesture selectKind;

    /** A team's look, resolved against the current theme. */
    private record Look(int fill, int edge, int inner) {
    }

    /**
     * Not a pick target; its bounds span the model footprint, 100 cells in x and z centred on 0
     * and 50 high.
     */
    LandSlabs(LandModel model) {
        this.model = model;
        pickable(false);
        hoverFeel(0F, 1F);
        named("claims");
        bounds(-CELLS / 2F, 0F, -CELLS / 2F, CELLS / 2F, CELLS / 2F, CELLS / 2F);
    }

    void stale() {
        this.stale = true;
        this.marksStale = true;
    }

    /** Fade factor for claims and pins, clamped to 0..1. */
    void shown(float shown) {
        this.shown = class_3532.method_15363(shown, 0F, 1F);
    }

    /**
     * Takes world chunk coordinates and returns early when nothing visible changes, so calling it
     * every frame doesn't rebuild the marks; while hovering is false the coordinates don't matter.
     */
    void hover(boolean hovering, int chunkX, int chunkZ) {
        if (hovering == this.hovering && (!hovering || (chunkX == hoverX && chunkZ == hoverZ))) return;
        this.hovering = hovering;
        this.hoverX = chunkX;
        this.hoverZ = chunkZ;
        this.marksStale = true;
    }

    /**
     * Records a drag selection between two corner chunks, and a null kind ends it; equal input
     * returns early without dirtying marks, and while kind stays null the corners and colour are
     * ignored.
     */
    void select(@Nullable ClaimMap.Gesture kind, int fromX, int fromZ, int toX, int toZ, int color) {
        if (kind == selectKind && (kind == null
                || (fromX == this.fromX && fromZ == this.fromZ && toX == this.toX && toZ == this.toZ
                && color == selectColor))) return;
        this.selecting = kind != null;
        this.selectKind = kind;
        this.fromX = fromX;
        this.fromZ = fromZ;
        this.toX = toX;
        this.toZ = toZ;
        this.selectColor = color;
        this.marksStale = true;
    }

    /**
     * Works like hover, for the cursor chunk; the cursor mark is drawn even when a selection
     * replaces the hover mark.
     */
    void cursor(boolean present, int chunkX, int chunkZ) {
        if (present == cursing && (!present || (chunkX == cursorX && chunkZ == cursorZ))) return;
        this.cursing = present;
        this.cursorX = chunkX;
        this.cursorZ = chunkZ;
        this.marksStale = true;
    }

    // ---------- geometry ----------

    private static float edge(int chunk) {
        // Local x or z of a chunk's low edge with the model centred on 0: chunk 0 gives -50 and
        // chunk 24 gives 46, and the chunk spans PER cells from there.
        return chunk * PER - CELLS / 2F;
    }

    /**
     * Returns a team's look index, building and caching it on first use; a team without a summary
     * is grey. The edge is brightest and most opaque for the own team, then allies, then the rest.
     * Fill opacity is the map's claim opacity times 1.25 plus 0.12, capped at 0.9, so 0.5 gives
     * 0.745 and alpha 190. Only the own team gets an inner line.
     */
    private int look(UUID team) {
        Integer known = lookIndex.get(team);
        if (known != null) return known;
        TeamSummary summary = TeamsView.summary(team);
        TeamsView.Relation relation = TeamsView.relation(team);
        int rgb = summary == null ? 0x8A8A8A : summary.color & 0xFFFFFF;
        int ink = TeamsDraw.ink(rgb);
        boolean own = relation == TeamsView.Relation.OWN;
        int edge = own ? Colors.withAlpha(Colors.brighten(ink, 0.30F), 248)
                : relation.ally() ? Colors.withAlpha(Colors.brighten(ink, 0.12F), 224)
                : Colors.withAlpha(ink, 180);
        float opacity = Math.min(0.90F, ClaimMap.claimOpacity(relation) * 1.25F + 0.12F);
        looks.add(new Look(Colors.withAlpha(rgb, Math.round(255F * opacity)), edge,
                own ? Colors.withAlpha(Colors.brighten(ink, 0.15F), 140) : 0));
        lookIndex.put(team, looks.size() - 1);
        return looks.size() - 1;
    }

    /** The region value of the chunk holding a block cell, or -1 outside the model. */
    private static int regionOfCell(int[] region, int cx, int cz) {
        // Cells outside 0..99 give -1, which never equals a region value of 0 or more, so the
        // model's edge always counts as a border; cell (9, 5) lies in chunk (2, 1), index 27.
        if (cx < 0 || cz < 0 || cx >= CELLS || cz >= CELLS) return -1;
        return region[(cz / PER) * CHUNKS + cx / PER];
    }

    /** Drapes {@code by}-owned regions of {@code region} over the model, coloured {@code fills}. */
    private void skin(SlabMesh.Builder b, int[] region,
                      List<Look> by, int[] fills, float lift, float rim) {
        final float half = CELLS / 2F;
        // Works per cell rather than per chunk so each top follows the terrain height beneath it.
        for (int cy = 0; cy < CELLS; cy++) {
            for (int cx = 0; cx < CELLS; cx++) {
                int o = regionOfCell(region, cx, cy);
                if (o < 0) continue;
                Look look = by.get(o);
                int fill = fills[(cy / PER) * CHUNKS + cx / PER];
                float x0 = cx - half;
                float z0 = cy - half;
                float x1 = x0 + 1F;
                float z1 = z0 + 1F;
                int ground = model.top(cx, cy);
                float y = ground + lift;
                // Against a neighbour of the same region, stretch the top slightly over a
                // lower one and pull it back from a higher one.
                float px0 = x0, px1 = x1, pz0 = z0, pz1 = z1;
                // A neighbour one block lower moves this edge out by 0.06, a higher one moves it
                // in by 0.06, and an equal one leaves it; neighbours in another region are handled
                // below as borders.
                for (class_2350 d : class_2350.class_2353.field_11062) {
                    int nx = cx + d.method_10148(), ny = cy + d.method_10165();
                    if (regionOfCell(region, nx, ny) != o) continue;
                    int nTop = model.top(nx, ny);
                    float by1 = nTop < ground ? HAIR : nTop > ground ? -HAIR : 0F;
                    switch (d) {
                        case field_11034 -> px1 += by1;
                        case field_11039 -> px0 -= by1;
                        case field_11035 -> pz1 += by1;
                        default -> pz0 -= by1;
                    }
                }
                // A chunk with zero fill, such as an ineligible chunk inside a selection, gets no
                // top but still gets its borders.
                if (fill != 0) b.top(px0, pz0, px1, pz1, y, fill);
                for (class_2350 d : class_2350.class_2353.field_11062) {
                    int nx = cx + d.method_10148(), nz = cy + d.method_10165();
                    // Inside the region only a step down to a neighbour needs a wall, filled like
                    // the top, to close the gap between the two heights.
                    if (regionOfCell(region, nx, nz) == o) {
                        float ny = model.top(nx, nz) + lift;
                        if (fill != 0 && ny < y) b.side(d, px0, pz0, px1, pz1, ny, y, fill);
                        continue;
                    }
                    // At a border the cell gets an edge-coloured wall from just above the ground
                    // up to the top, then an edge strip rim wide along that side, lifted 0.015 so
                    // it sits over the fill instead of in its plane.
                    b.side(d, x0, z0, x1, z1, ground + 0.03F, y, look.edge());
                    float lx0 = d == class_2350.field_11034 ? x1 - rim : x0;
                    float lx1 = d == class_2350.field_11039 ? x0 + rim : x1;
                    float lz0 = d == class_2350.field_11035 ? z1 - rim : z0;
                    float lz1 = d == class_2350.field_11043 ? z0 + rim : z1;
                    b.top(lx0, lz0, lx1, lz1, y + 0.015F, look.edge());
                    // The inner line runs from one rim to three rims in from the border (0.2 to
                    // 0.6 for claims) and sits between the fill and the edge strip in height.
                    if (look.inner() != 0) {
                        float ix0 = d == class_2350.field_11034 ? x1 - rim * 3 : d == class_2350.field_11039 ? x0 + rim : x0;
                        float ix1 = d == class_2350.field_11039 ? x0 + rim * 3 : d == class_2350.field_11034 ? x1 - rim : x1;
                        float iz0 = d == class_2350.field_11035 ? z1 - rim * 3 : d == class_2350.field_11043 ? z0 + rim : z0;
                        float iz1 = d == class_2350.field_11043 ? z0 + rim * 3 : d == class_2350.field_11035 ? z1 - rim : z1;
                        b.top(ix0, iz0, ix1, iz1, y + 0.012F, look.inner());
                    }
                }
            }
        }
    }

    private void layClaims() {
        // The old mesh is closed before it is replaced; looks are cleared so team colours follow
        // the current theme and relations.
        if (claims != null) claims.close();
        looks.clear();
        lookIndex.clear();

        SlabMesh.Builder b = SlabMesh.builder();
        // When teams are unavailable every chunk counts as unclaimed, and only an empty mesh is
        // built.
        Long2ObjectMap<TeamsState.Claim> all = TeamsView.available()
                ? TeamsState.claims(model.dimension()) : null;
        boolean any = false;
        for (int cz = 0; cz < CHUNKS; cz++) {
            for (int cx = 0; cx < CHUNKS; cx++) {
                TeamsState.Claim claim = all == null ? null
                        : all.get(class_1923.method_8331(model.originX() + cx, model.originZ() + cz));
                int i = cz * CHUNKS + cx;
                // A claim without a team is treated like no claim.
                if (claim == null || claim.team() == null) {
                    owners[i] = -1;
                    continue;
                }
                owners[i] = look(claim.team());
                forced[i] = claim.forced();
                any = true;
            }
        }
        // skin is skipped when nothing is claimed, but the mesh is still rebuilt from the empty
        // builder.
        if (any) {
            int[] fills = new int[owners.length];
            for (int i = 0; i < fills.length; i++) {
                fills[i] = owners[i] < 0 ? 0 : looks.get(owners[i]).fill();
            }
            // Claims use lift 0.16 and rim 0.2, below the selection's 0.28, so a selection drapes
            // over them.
            skin(b, owners, looks, fills, 0.16F, 0.2F);

            for (int i = 0; i < owners.length; i++) {
                if (owners[i] < 0 || !forced[i]) continue;
                int cx = i % CHUNKS, cz = i / CHUNKS;
                // Chunk centre: chunk (3, 5) gives x -36 and z -28, and the column there is 1.4
                // wide and 0.55 tall.
                float x = edge(cx) + 2F, z = edge(cz) + 2F;
                // Sit the column on the highest of the chunk's four centre blocks.
                float y = Math.max(
                        Math.max(model.top(cx * PER + 1, cz * PER + 1), model.top(cx * PER + 2, cz * PER + 1)),
                        Math.max(model.top(cx * PER + 1, cz * PER + 2), model.top(cx * PER + 2, cz * PER + 2)))
                        + LIFT;
                b.box(x - 0.7F, y, z - 0.7F, x + 0.7F, y + 0.55F, z + 0.7F, 0xF0FFFFFF, 0xC0FFF0C8);
            }
        }
        claims = b.build();
    }

    private void layPins() {
        // Pins are laid only for the viewer's own team and only for waypoints in the model's
        // dimension.
        if (pins != null) pins.close();
        SlabMesh.Builder b = SlabMesh.builder();
        TeamData team = TeamsView.team();
        if (team != null) {
            // 49.4 keeps the one-block head, which reaches 0.5 to each side of the pin, inside the
            // model's 50-cell half width.
            float half = 49.4F;
            for (TeamData.Waypoint wp : team.waypoints) {
                if (!model.dimension().equals(wp.dimension)) continue;
                float x = model.localX(wp.x + 0.5), z = model.localZ(wp.z + 0.5);
                if (Math.abs(x) > half || Math.abs(z) > half) continue;
                // A thin mast from the ground up to a head in the waypoint's colour.
                float foot = model.topAt(wp.x + 0.5, wp.z + 0.5);
                float neck = foot + 2.7F;
                int ink = TeamsDraw.ink(wp.color);
                b.box(x - 0.13F, foot, z - 0.13F, x + 0.13F, neck, z + 0.13F, 0xFF1B1B1F, 0xFF2A2A30);
                b.box(x - 0.5F, neck, z - 0.5F, x + 0.5F, neck + 1.0F, z + 0.5F,
                        Colors.withAlpha(Colors.brighten(ink, 0.25F), 255),
                        Colors.withAlpha(ink, 255));
            }
        }
        pins = b.build();
    }

    private boolean onModel(int cx, int cz) {
        return cx >= 0 && cz >= 0 && cx < CHUNKS && cz < CHUNKS;
    }

    /**
     * Selection and hover exclude each other, and the selection wins; the cursor is added on top
     * of either.
     */
    private void layMarks() {
        if (marks != null) marks.close();
        SlabMesh.Builder b = SlabMesh.builder();
        int ox = model.originX(), oz = model.originZ();

        if (selecting && selectKind != null) {
            // The selected region draped over the terrain, eligible chunks filled.
            String dim = model.dimension();
            // Corners are ordered so a drag works in any direction, so (3, 7) to (1, 9) covers x
            // 1..3 and z 7..9. The loops then clip this to the 25-chunk window from the model
            // origin, so a selection partly off the model draws only its visible part.
            int x0 = Math.min(fromX, toX), x1 = Math.max(fromX, toX);
            int z0 = Math.min(fromZ, toZ), z1 = Math.max(fromZ, toZ);
            int fill = Colors.withAlpha(selectColor, 0xA8);
            int line = Colors.withAlpha(Colors.brighten(selectColor, 0.35F), 255);

            int[] region = new int[CHUNKS * CHUNKS];
            int[] fills = new int[region.length];
            Arrays.fill(region, -1);
            for (int cz = Math.max(z0, oz); cz <= Math.min(z1, oz + CHUNKS - 1); cz++) {
                for (int cx = Math.max(x0, ox); cx <= Math.min(x1, ox + CHUNKS - 1); cx++) {
                    int i = (cz - oz) * CHUNKS + (cx - ox);
                    // Every selected chunk shares region 0, so skin outlines the selection as one
                    // shape, while fills mark only the chunks eligible for the gesture.
                    region[i] = 0;
                    fills[i] = ClaimMap.eligible(selectKind, TeamsState.claimAt(dim, cx, cz)) ? fill : 0;
                }
            }
            skin(b, region, List.of(new Look(0, line, 0)), fills, 0.28F, 0.3F);
        } else if (hovering && onModel(hoverX - ox, hoverZ - oz)) {
            // The hovered chunk: a faint top with a frame.
            int cx = hoverX - ox, cz = hoverZ - oz;
            // Hover sits 0.4 above LIFT and the cursor 0.5 above, so the cursor frame lies over
            // the hover mark; the cursor frame is also 0.15 wider on each side.
            float y = model.chunkTop(cx, cz) + LIFT + 0.4F;
            b.top(edge(cx), edge(cz), edge(cx) + PER, edge(cz) + PER, y, 0x30FFFFFF);
            b.frame(edge(cx), edge(cz), edge(cx) + PER, edge(cz) + PER, y + 0.02F, 0.28F, 0xE8FFFFFF);
        }

        if (cursing && onModel(cursorX - ox, cursorZ - oz)) {
            // The cursor mark: a frame in the theme accent around the chunk.
            int cx = cursorX - ox, cz = cursorZ - oz;
            float y = model.chunkTop(cx, cz) + LIFT + 0.5F;
            int accent = Colors.withAlpha(Theme.current().accent(), 255);
            b.frame(edge(cx) - 0.15F, edge(cz) - 0.15F,
                    edge(cx) + PER + 0.15F, edge(cz) + PER + 0.15F, y, 0.4F, accent);
        }
        marks = b.build();
    }

    // ---------- rendering ----------

    @Override
    protected void draw(StageRenderContext ctx) {
        // Nothing opaque: the slabs only exist on the translucent pass.
    }

    @Override
    public boolean hasTranslucentPass() {
        return true;
    }

    @Override
    protected void drawTranslucent(StageRenderContext ctx) {
        // A new stage resource generation invalidates the meshes, so all three are rebuilt.
        int generation = StageResources.generation();
        if (generation != resources) {
            resources = generation;
            stale = true;
        }
        // Claims and pins are also rebuilt when the model version moves, and marks follow because
        // they drape over the same heights.
        if (stale || laid != model.version()) {
            stale = false;
            laid = model.version();
            layClaims();
            layPins();
            marksStale = true;
        }
        if (marksStale) {
            marksStale = false;
            layMarks();
        }
        // Claims and pins take the shown fade; marks ignore it, so hover, selection and cursor
        // stay visible while claims fade.
        float a = alpha();
        if (claims != null) claims.draw(ctx, a * shown, 0.6F);
        if (pins != null) pins.draw(ctx, a * shown, 0.5F);
        if (marks != null) {
            // Only while a selection is shown and the theme's motion is above zero do the marks
            // pulse with time around 0.72 times the node alpha; otherwise they use the plain
            // alpha.
            float pulse = selecting && Theme.current().motion() > 0F
                    ? 0.72F + 0.28F * class_3532.method_15374(ctx.seconds() * 5.6F)
                    : 1F;
            marks.draw(ctx, a * pulse, 0.3F);
        }
    }

    @Override
    public void dispose() {
        // Closes and drops each mesh; the lay methods accept a null mesh, so a later lay starts
        // fresh.
        if (claims != null) {
            claims.close();
            claims = null;
        }
        if (pins != null) {
            pins.close();
            pins = null;
        }
        if (marks != null) {
            marks.close();
            marks = null;
        }
    }
}
