/*
 * Loads one build, plus optional rings of land around it, and draws it in the stage, fading it in
 * once its meshes are ready. Each draw first calls begin, which starts the volume load, then
 * places the build and creates one land part per ring, and later gives each land part its meshes
 * as its land future completes. update drives step, which pumps every part's meshes, decides when
 * showing starts and places block entities once the build's volume is loaded. The opaque pass
 * culls and sorts each part's 32-block pieces into visible, and the translucent pass reuses that
 * list farthest first; dispose releases meshes and baked buffers and resets the entity blocks.
 */
package dev.galvimex.slate.core.stage.builds;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.stage.StageAnimations;
import dev.galvimex.slate.core.stage.StageBlockEntities;
import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.StageSoft;
import dev.galvimex.slate.core.stage.mesh.StageLayers;
import dev.galvimex.slate.core.stage.node.StageNode;
import dev.galvimex.slate.core.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_824;
import net.minecraft.class_827;

import org.jetbrains.annotations.Nullable;
import org.joml.FrustumIntersection;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BuildNode extends StageNode {
    /**
     * Block entity types that placeEntities never places, even when the volume holds them and a
     * renderer exists.
     */
    private static final Set<class_2591<?>> SKIPPED = Set.of(class_2591.field_11889, class_2591.field_47352, class_2591.field_48859);
    private static final int SHOW_MS = 700;
    /**
     * Once this many milliseconds have passed since begin started the load, step shows a loaded
     * build even if some meshes are not rest-ready.
     */
    private static final long WAIT_MS = 9000L;
    /**
     * Used for the outermost land ring's footprint fade in place of the spec's fadeFrom and
     * fadeRound.
     */
    private static final float LAND_FADE_FROM = 0.78f;
    private static final float LAND_FADE_ROUND = 2.6f;


    private final StageLevel level;
    private final BuildSpec spec;
    /**
     * The camera as passed in; camera below is this one moved by placement, and it stays null
     * until the volume's origin is known.
     */
    private final BuildCamera sceneCamera;
    @Nullable
    private BuildCamera camera;
    @Nullable
    private CompletableFuture<BuildVolume> volume;
    /**
     * Set when the volume future fails; begin then stops and failed reports true.
     */
    private boolean unreadable;
    private final List<Part> parts = new ArrayList<>();
    /**
     * Fade from 0 to 1; multiplied by alpha() it gives the strength both passes draw with.
     */
    private final Anim shown = new Anim(0f, SHOW_MS, Ease.OUT_CUBIC);
    private boolean showing;
    /**
     * Stays -1 until begin starts the volume load, then holds that frame's time; step measures its
     * waits from it.
     */
    private long createdMs = -1;

    @Nullable
    private class_2338 origin;
    private final List<class_2586> entities = new ArrayList<>();
    /**
     * RGB of the spec's light colour, each scaled by the light strength, handed to soft drawing
     * only for lit builds.
     */
    private final float[] received;
    /**
     * Reused by every drawLayer call to hold the buffers of one layer.
     */
    private final List<class_291> batch = new ArrayList<>();

    private boolean released;

    @Nullable
    private Part buildPart;
    private final Matrix4f placement = new Matrix4f();
    @Nullable
    private CompletableFuture<List<BuildVolume.Entity>> entityPlan;

    /**
     * One mesh set with its own transform into the node's space, plus per-frame culling scratch so
     * no matrices are allocated while drawing.
     */
    private final class Part {
        final String name;
        final Matrix4f local = new Matrix4f();
        @Nullable BuildMeshes meshes;
        @Nullable final CompletableFuture<BuildLand.Placed> land;
        /**
         * Land ring index, or -1 for the build part.
         */
        final int ring;
        final boolean outermost;

        final FrustumIntersection frustum = new FrustumIntersection();
        final Matrix4f clip = new Matrix4f();
        final Matrix4f inverse = new Matrix4f();
        final Matrix4f full = new Matrix4f();
        final Vector3f eye = new Vector3f();
        /**
         * Indices of the pieces drawn this frame; collect fills it in the opaque pass and
         * drawTranslucent reads it.
         */
        final java.util.List<Integer> visible = new ArrayList<>();
        /**
         * Blocks per mesh unit: the land cell size, or 1 for the build; collect divides the far
         * distance by it.
         */
        float scale = 1f;

        Part(String name, @Nullable CompletableFuture<BuildLand.Placed> land, int ring, boolean outermost) {
            this.name = name;
            this.land = land;
            this.ring = ring;
            this.outermost = outermost;
        }

        boolean isLand() {
            return land != null;
        }
    }

    public BuildNode(StageLevel level, BuildSpec spec, BuildCamera camera) {
        this.level = level;
        this.spec = spec;
        this.sceneCamera = camera;
        float s = spec.lightStrength();
        int c = spec.lightColor();
        // For colour 0xFF8000 and strength 0.5 this gives {0.5, about 0.251, 0}.
        this.received = new float[]{
                (((c >> 16) & 0xFF) / 255f) * s,
                (((c >> 8) & 0xFF) / 255f) * s,
                (((c) & 0xFF) / 255f) * s};
        // A provisional position from the spec; begin moves the node to the volume's origin once
        // it is loaded.
        at(spec.at().x - 0.5f, spec.at().y, spec.at().z - 0.5f);
        pickable(false);
        hoverFeel(0f, 1f);
        named("build:" + spec.file());
        bounds(0, 0, 0, 0, 0, 0);
    }

    /** The spec this build was made from. */
    public BuildSpec spec() {
        return spec;
    }

    public boolean failed() {
        // && binds tighter than ||, so this is unreadable, or the build part's meshes exist and
        // report failure.
        return unreadable || buildPart != null && buildPart.meshes != null && buildPart.meshes.failed();
    }

    /** Whether the build has started being shown. */
    public boolean showing() {
        return showing;
    }

    /**
     * Resumable: called on every draw, it returns early while a future is still pending and picks
     * up on a later frame.
     */
    private void begin(StageRenderContext ctx) {
        if (unreadable) return;
        if (volume == null) {
            volume = BuildCache.volumeOf(spec);
            createdMs = ctx.nowMs;
        }
        if (buildPart == null) {
            if (!volume.isDone()) return;
            BuildVolume v;
            try {
                v = volume.join();
            } catch (RuntimeException e) {
                unreadable = true;
                return;
            }
            Vector3f corner = new Vector3f(v.originX() - 0.5f, v.originY(), v.originZ() - 0.5f);
            at(corner.x, corner.y, corner.z);
            yaw(spec.yaw());
            // Translate to the corner, then turn about Y by the spec's yaw in degrees; camera and
            // land placements are derived from this matrix.
            placement.translation(corner).rotateY((float) Math.toRadians(spec.yaw()));
            camera = sceneCamera.moved(placement);
            Part p = new Part(spec.file(), null, -1, false);
            p.meshes = BuildCache.acquire(spec, ctx.soft, camera);
            buildPart = p;
            parts.add(p);

            if (spec.land() != null) {
                // Only the number of rings is used here; each ring k gets its own land future from
                // the cache.
                int rings = BuildLand.rings(spec.land(), v.sizeX(), v.sizeZ()).length;
                for (int k = 0; k < rings; k++) {
                    parts.add(new Part(spec.file() + " land " + k,
                            BuildCache.landOf(spec, k), k, k == rings - 1));
                }
            }
        }
        for (Part p : parts) {
            if (p.meshes != null || p.land == null || !p.land.isDone()) continue;
            BuildLand.Placed placed;
            try {
                placed = p.land.join();
            } catch (RuntimeException e) {
                Slate.LOGGER.warn("[Slate] build {}: its land could not be made: {}",
                        spec.file(), e.getCause() != null ? e.getCause().toString() : e.toString());
                // Removing during the for-each would make the next iteration throw, so the method
                // returns at once and the remaining parts are handled next frame.
                parts.remove(p);
                return;
            }
            // Example: cell 4, ring corner x0 -16 and z0 -16, floor 63; local maps mesh point (1,
            // 0, 1) to (4, 0, 4) and then to (-12, 63, -12).
            int cell = placed.ring().cell();
            p.scale = cell;
            // The land mesh is in cells, so it is scaled back to blocks.
            p.local.identity().translation(placed.ring().x0(), placed.floor(), placed.ring().z0()).scale(cell);
            // The land's camera is moved by placement times local, so it works in the ring's cell
            // space.
            p.meshes = BuildCache.acquireLand(spec, p.ring, ctx.soft,
                    sceneCamera.moved(new Matrix4f(placement).mul(p.local)), p.outermost);
        }
    }

    @Override
    public void update(StageRenderContext ctx) {
        // Nothing runs until begin has added a part, or after dispose.
        if (released || parts.isEmpty()) return;
        step(ctx);
    }

    private void step(StageRenderContext ctx) {
        boolean ready = true;
        for (Part p : parts) {
            if (p.meshes == null) {
                ready = false;
                continue;
            }
            p.meshes.pump();
            if (!p.meshes.restReady()) ready = false;
        }
        // The build's loaded volume, or null while its meshes or volume are not ready.
        BuildVolume v = buildPart != null && buildPart.meshes != null ? buildPart.meshes.loaded() : null;
        if (v != null && origin == null) placeEntities(v);
        // Example: createdMs 1000 and nowMs 10001 give 9001 > 9000, so a loaded build shows even
        // if not every part is ready.
        if (!showing && v != null && (ready || ctx.nowMs - createdMs > WAIT_MS)) {
            showing = true;
            // Ease in when motion is on and loading took a while; otherwise appear at once.
            if (Theme.current().motion() > 0f && ctx.nowMs - createdMs > 250) shown.set(1f);
            else shown.snap(1f);
        }
    }

    /**
     * Piece index i maps to x = i % px, z = (i / px) % pz, y = i / (px * pz); with px 3 and pz 2,
     * i = 8 is the piece at block (64, 32, 0).
     */
    private void collect(StageRenderContext ctx, Part p) {
        p.visible.clear();
        BuildMeshes m = p.meshes;
        if (m == null) return;
        BuildVolume v = m.loaded();
        if (v == null) return;
        // The pose already includes p.local, pushed in draw, so the frustum tests boxes in the
        // part's own units.
        p.clip.set(ctx.camera.projection()).mul(ctx.pose.method_23760().method_23761());
        p.frustum.set(p.clip, false);
        // Bring the camera's eye into the part's own block space.
        p.full.set(model).mul(p.local);
        p.full.invert(p.inverse);
        p.inverse.transformPosition(ctx.camera.rendered().position, p.eye);
        int n = 32;
        int px = m.piecesX(), py = m.piecesY(), pz = m.piecesZ();
        // Land units are cells, so a far distance in blocks shrinks by the cell size.
        float far = ctx.camera.far() / p.scale;
        Vector3f eye = p.eye;
        for (int i = 0; i < px * py * pz; i++) {
            if (!m.hasBlocks(i)) continue;
            int x0 = (i % px) * n, z0 = ((i / px) % pz) * n, y0 = (i / (px * pz)) * n;
            // Edge pieces are clipped to the volume size so their boxes do not reach past it.
            float x1 = Math.min(v.sizeX(), x0 + n);
            float y1 = Math.min(v.sizeY(), y0 + n);
            float z1 = Math.min(v.sizeZ(), z0 + n);
            if (!p.frustum.testAab(x0, y0, z0, x1, y1, z1)) continue;
            // Per-axis gap from the eye to the box, zero when the eye lies within that axis's
            // span; the sum of squares is the squared distance to the nearest point.
            float dx = Math.max(Math.max(x0 - eye.x, 0f), eye.x - x1);
            float dy = Math.max(Math.max(y0 - eye.y, 0f), eye.y - y1);
            float dz = Math.max(Math.max(z0 - eye.z, 0f), eye.z - z1);
            if (dx * dx + dy * dy + dz * dz > far * far) continue;
            // Pieces in view but not built yet are requested and skipped this frame.
            if (!m.ready(i)) {
                m.want(i);
                continue;
            }
            p.visible.add(i);
        }
        // Nearest first.
        float ex = eye.x, ey = eye.y, ez = eye.z;
        // Sorts by distance to piece centres, which use the full 32 even for clipped edge pieces.
        p.visible.sort(Comparator.comparingDouble(idx -> {
            double cx = ((idx % px) + 0.5) * n - ex;
            double cy = ((idx / (px * pz)) + 0.5) * n - ey;
            double cz = (((idx / px) % pz) + 0.5) * n - ez;
            return cx * cx + cy * cy + cz * cz;
        }));
    }

    @Override
    protected void draw(StageRenderContext ctx) {
        if (released) return;
        begin(ctx);
        if (buildPart == null || !showing) return;
        // Each part is drawn with the same strength, so the build and its land fade together.
        float strength = alpha() * shown.get();

        for (Part p : parts) {
            if (p.meshes == null) continue;
            ctx.pose.method_22903();
            // The pose is pushed here and popped in the finally below, so each part's local
            // transform is undone before the next part.
            ctx.pose.method_23760().method_23761().mul(p.local);
            try {
                collect(ctx, p);
                // Runs before the strength check, so animations stay kept while the build is too
                // faint to draw.
                StageAnimations.keep(p.meshes.animated());
                // Below this strength nothing is drawn, but visible is still filled; the continue
                // still runs the finally pop.
                if (strength <= 0.004f) continue;
                footprint(ctx, p, true);
                try {
                    // Layers 0 to 2 are drawn here; layer 3 is left to drawTranslucent.
                    for (int layer = 0; layer < 3; layer++) drawLayer(ctx, p, layer, strength, false);
                } finally {
                    footprint(ctx, p, false);
                }
            } finally {
                ctx.pose.method_22909();
            }
        }
        // Block entities are drawn once, after every part's pose has been popped.
        if (strength > 0.004f) drawEntities(ctx, strength);
    }

    /**
     * Only on the soft path: the build fades when the spec's fadeRound is positive and land only
     * on its outermost ring, centred on the volume with half-size radii.
     */
    private void footprint(StageRenderContext ctx, Part p, boolean on) {
        if (!ctx.soft) return;
        BuildVolume v = p.meshes != null ? p.meshes.loaded() : null;
        boolean fade = p.isLand() ? p.outermost : spec.fadeRound() > 0f;
        if (!fade || v == null) return;
        if (!on) {
            StageSoft.noFootprint();
            return;
        }
        float from = p.isLand() ? LAND_FADE_FROM : spec.fadeFrom();
        float round = p.isLand() ? LAND_FADE_ROUND : spec.fadeRound();
        StageSoft.footprint(v.sizeX() / 2f, v.sizeZ() / 2f, v.sizeX() / 2f, v.sizeZ() / 2f, from, round);
    }

    @Override
    public boolean hasTranslucentPass() {
        return true;
    }

    @Override
    protected void drawTranslucent(StageRenderContext ctx) {
        if (buildPart == null || !showing || released) return;
        float strength = alpha() * shown.get();
        if (strength <= 0.004f) return;
        // Walks parts backwards, so the outermost land ring is drawn first and the build last.
        for (int k = parts.size() - 1; k >= 0; k--) {
            Part p = parts.get(k);
            // Reuses the sections collected in the opaque pass.
            if (p.meshes == null || p.visible.isEmpty()) continue;
            ctx.pose.method_22903();
            ctx.pose.method_23760().method_23761().mul(p.local);
            footprint(ctx, p, true);
            // Farthest first, or translucent quads read the wrong way through each other.
            try {
                // The second reverse puts visible back to nearest first.
                Collections.reverse(p.visible);
                drawLayer(ctx, p, 3, strength, true);
                Collections.reverse(p.visible);
            } finally {
                footprint(ctx, p, false);
                ctx.pose.method_22909();
            }
        }
    }

    /**
     * Gathers this layer's buffers for the visible pieces, then draws them through StageSoft when
     * both mesh and frame are soft, or else through the render type and the current shader.
     */
    private void drawLayer(StageRenderContext ctx, Part p, int layer, float alpha, boolean translucent) {
        BuildMeshes m = p.meshes;
        if (m == null) return;
        batch.clear();
        // A piece with nothing in this layer gives a null buffer and is left out.
        for (int i : p.visible) {
            class_291 b = m.buffer(i, layer);
            if (b != null) batch.add(b);
        }
        if (batch.isEmpty()) return;
        Matrix4f modelView = ctx.pose.method_23760().method_23761();
        class_1921 type = StageLayers.drawnAs(BuildMesher.LAYERS.get(layer));
        if (m.soft() && ctx.soft) {
            // The two named render types get alpha tests at 0.1 and 0.5; every other type draws
            // with plain alpha.
            if (type == class_1921.method_23581()) StageSoft.alphaTest(0.1f, true);
            else if (type == class_1921.method_23579()) StageSoft.alphaTest(0.5f, false);
            else StageSoft.plainAlpha();
            try {
                // Light is applied only to the build part and only when its loaded volume is lit.
                boolean lit = !p.isLand() && m.loaded() != null && m.loaded().lit();
                StageSoft.drawAll(batch, modelView, ctx.camera.projection(),
                        class_1059.field_5275, alpha, translucent, p.isLand() ? 1f : spec.glow(), translucent ? 0.8f : 0f, lit ? received : null);
            } finally {
                // Alpha mode is reset even when drawing throws, so later draws are not affected.
                StageSoft.plainAlpha();
            }
            return;
        }
        type.method_23516();
        try {
            class_5944 shader = RenderSystem.getShader();
            // Returning here still runs the finally that undoes the render type's setup.
            if (shader == null) return;
            shader.method_60897(class_293.class_5596.field_27382, modelView,
                    ctx.camera.projection(), class_310.method_1551().method_22683());
            // The shader's field_29482 is set to zero only when the shader has it.
            if (shader.field_29482 != null) shader.field_29482.method_1249(0f, 0f, 0f);
            shader.method_34586();
            // Each buffer is bound and drawn in turn; class_291.method_1354 is called once after
            // the loop.
            for (class_291 b : batch) {
                b.method_1353();
                b.method_35665();
            }
            class_291.method_1354();
            shader.method_34585();
        } finally {
            type.method_23518();
        }
    }

    /** The block entities within reach of the camera's rest point that it can see,
     *  nearest first, capped at the spec's maximum. */
    private static List<BuildVolume.Entity> plan(BuildSpec spec, BuildVolume v, BuildCamera camera) {
        Vector3f rest = camera.rest();
        float reach = spec.entityReach();
        float[] eyes = camera.cull().eyes();
        List<BuildVolume.Entity> near = new ArrayList<>();
        int hidden = 0;
        for (BuildVolume.Entity e : v.entities()) {
            float dx = e.pos().method_10263() + 0.5f - rest.x;
            float dy = e.pos().method_10264() + 0.5f - rest.y;
            float dz = e.pos().method_10260() + 0.5f - rest.z;
            if (dx * dx + dy * dy + dz * dz > reach * reach) continue;
            // With no eyes the visibility test is skipped and every block entity in reach is kept.
            if (eyes.length > 0 && !seen(v, e.pos(), eyes)) {
                hidden++;
                continue;
            }
            near.add(e);
        }
        near.sort(Comparator.comparingDouble(entity -> entity.pos().method_10268(rest.x, rest.y, rest.z)));
        Slate.LOGGER.debug("[Slate] build {}: {} block entities are drawn, {} hidden from the camera are not",
                spec.file(), near.size(), hidden);
        // The kept entries are copied, so the result does not hold the sorted list's remainder.
        return near.size() > spec.maxEntities() ? new ArrayList<>(near.subList(0, spec.maxEntities())) : near;
    }

    /**
     * eyes holds x, y, z triples; a block counts as seen when any eye has a clear line to its
     * centre or to any of eight points 0.9 beyond its faces.
     */
    private static boolean seen(BuildVolume v, class_2338 p, float[] eyes) {
        float x = p.method_10263(), y = p.method_10264(), z = p.method_10260();
        for (int e = 0; e < eyes.length; e += 3) {
            float ex = eyes[e], ey = eyes[e + 1], ez = eyes[e + 2];
            // Try the block's centre first, then points just outside its corners.
            if (v.clearLine(x + 0.5f, y + 0.5f, z + 0.5f, ex, ey, ez)) return true;
            for (int c = 0; c < 8; c++) {
                // Bits of c choose each axis: c = 5 gives the point (x + 1.9, y - 0.9, z + 1.9).
                float cx = x + ((c & 1) == 0 ? -0.9f : 1.9f);
                float cy = y + ((c & 2) == 0 ? -0.9f : 1.9f);
                float cz = z + ((c & 4) == 0 ? -0.9f : 1.9f);
                if (v.clearLine(cx, cy, cz, ex, ey, ez)) return true;
            }
        }
        return false;
    }

    /**
     * Spread over several step calls: the first starts the plan, later calls return while it runs,
     * and the last allocates origin and places.
     */
    private void placeEntities(BuildVolume v) {
        if (spec.maxEntities() <= 0 || v.entities().isEmpty() || camera == null) {
            // With nothing to place, origin is still allocated so step stops calling this.
            origin = level.allocateRegion();
            return;
        }
        if (entityPlan == null) {
            BuildCamera cam = camera;
            entityPlan = CompletableFuture.supplyAsync(() -> plan(spec, v, cam), BuildWork.POOL);
            return;
        }
        if (!entityPlan.isDone()) return;
        // origin is set before join, so a failed plan also ends the retries.
        origin = level.allocateRegion();
        List<BuildVolume.Entity> near;
        try {
            near = entityPlan.join();
        } catch (RuntimeException e) {
            return;
        }
        class_824 dispatcher = class_310.method_1551().method_31975();
        int placed = 0;
        for (BuildVolume.Entity e : near) {
            if (placed >= spec.maxEntities()) break;
            // The block entity stands at origin offset by its position inside the volume.
            class_2338 at = origin.method_10081(e.pos());
            class_2487 nbt = e.nbt();
            if (nbt != null) {
                // Strip skull owner data from the copy.
                nbt = nbt.method_10553();
                nbt.method_10551("profile");
                nbt.method_10551("SkullOwner");
            }
            class_2586 be = BuildEntities.make(at, e.state(), nbt);
            // When making fails with the copied data, it is tried again with none.
            if (be == null && nbt != null) be = BuildEntities.make(at, e.state(), null);
            if (be == null || SKIPPED.contains(be.method_11017()) || dispatcher.method_3550(be) == null) continue;
            try {
                level.place(at, e.state(), null, false);
                level.method_8438(be);
            } catch (RuntimeException ex) {
                // If placing throws, that block is set to field_10124's default state and the
                // entity is dropped.
                level.place(at, class_2246.field_10124.method_9564(), null);
                continue;
            }
            BuildEntities.virtual(be);
            // Entities that BakedEntities.moves accepts are drawn live each frame; the rest go to
            // still and are baked.
            boolean far = e.pos().method_10268(camera.rest().x, camera.rest().y, camera.rest().z) > TURNING_SEEN * TURNING_SEEN;
            (BakedEntities.moves(be, far) ? entities : still).add(be);
            placed++;
        }
        if (placed > 0) {
            Slate.LOGGER.debug("[Slate] build {}: {} block entities drawn, {} of them still",
                    spec.file(), placed, still.size());
        }
    }

    private final List<class_2586> still = new ArrayList<>();
    @Nullable private BakedEntities baked;

    /** Whether the still block entities are drawn from baked buffers this frame.
     *  Rebaking waits until the camera timeline is no longer playing. */
    private boolean baked(StageRenderContext ctx) {
        if (still.isEmpty()) return false;
        if (baked != null && !baked.stale()) return true;
        if (ctx.camera.timeline().playing()) return false;
        if (baked != null) baked.close();
        baked = BakedEntities.bake(still, origin, ctx.light, new Matrix3f(ctx.pose.method_23760().method_23762()), level);
        return true;
    }

    private void drawEntities(StageRenderContext ctx, float alpha) {
        // Reads as: (no moving and no still entities) or no origin.
        if (entities.isEmpty() && still.isEmpty() || origin == null) return;
        // Block entities are drawn only at full strength, not during the fade.
        if (alpha < 0.999f) return;
        if (buildPart == null) return;

        // restore runs in the finally, so the change made here is undone even if drawing throws.
        Runnable restore = BuildEntities.cullingAnything();
        try {
            drawEntitiesNow(ctx);
        } finally {
            restore.run();
        }
    }

    private void drawEntitiesNow(StageRenderContext ctx) {
        class_824 dispatcher = class_310.method_1551().method_31975();
        int tint = spec.entityTint();
        float[] was = RenderSystem.getShaderColor().clone();
        // Tint alpha is ignored; tint 0xFF808080 with a white shader colour gives about (0.502,
        // 0.502, 0.502) and the old alpha.
        if (tint != 0xFFFFFFFF) {
            ctx.buffers.method_22993();
            RenderSystem.setShaderColor(was[0] * ((tint >> 16) & 0xFF) / 255f,
                    was[1] * ((tint >> 8) & 0xFF) / 255f, was[2] * (tint & 0xFF) / 255f, was[3]);
        }
        try {
        boolean fromBuffers = baked(ctx);
        if (fromBuffers) baked.draw(ctx.pose.method_23760().method_23761(), ctx.camera.projection());
        // With baked buffers only the moving entities are drawn live; otherwise every placed
        // entity is.
        for (class_2586 be : fromBuffers ? this.entities : allEntities()) {
            if (StageBlockEntities.leftOut(be)) continue;
            class_2338 p = be.method_11016();
            // Positions relative to origin match block space inside the build, so the build part's
            // frustum from this frame's collect can test them.
            int x = p.method_10263() - origin.method_10263();
            int y = p.method_10264() - origin.method_10264();
            int z = p.method_10260() - origin.method_10260();
            if (!buildPart.frustum.testAab(x, y, z, x + 1, y + 1, z + 1)) continue;
            class_827<class_2586> r = dispatcher.method_3550(be);
            if (r == null) continue;
            ctx.pose.method_22903();
            ctx.pose.method_46416(x, y, z);
            try {
                StageBlockEntities.draw(level, be, r, ctx.partial, ctx.pose, ctx.buffers, ctx.light);
            } finally {
                ctx.pose.method_22909();
            }
        }
        } finally {
            if (tint != 0xFFFFFFFF) {
                ctx.buffers.method_22993();
                RenderSystem.setShaderColor(was[0], was[1], was[2], was[3]);
            }
        }
    }

    /**
     * Returns entities itself when still is empty, or else a new list holding both.
     */
    private java.util.List<class_2586> allEntities() {
        if (still.isEmpty()) return entities;
        java.util.List<class_2586> all = new ArrayList<>(entities.size() + still.size());
        all.addAll(entities);
        all.addAll(still);
        return all;
    }

    @Override
    public void dispose() {
        // Set first so update, draw and drawTranslucent stop at once.
        released = true;
        if (baked != null) { baked.close(); baked = null; }
        for (Part p : parts) {
            if (p.meshes == null) continue;
            BuildCache.release(p.meshes);
            p.meshes = null;
        }
        parts.clear();
        buildPart = null;
        // Clear the blocks the placed block entities stand on.
        for (class_2586 be : allEntities())
            level.place(be.method_11016(), class_2246.field_10124.method_9564(), null);
        entities.clear();
        still.clear();
    }

    /**
     * Value compared, squared, with method_10268 from the camera's rest point to decide far when
     * placing entities.
     */
    private static final double TURNING_SEEN = 48;

}
