/*
 * Draws the in-world vein preview: edge lines and translucent faces for up to maxPreview vein
 * blocks, with vertices relative to the vein origin. init registers two render hooks and a
 * disconnect hook. drawInLevel draws inside the level pass, and drawAfterLevel draws onto the main
 * target only when a shader pack is in use, so each frame only one of them reaches draw. draw
 * rebuilds the two cached vertex buffers only when the preview's position version, its
 * colour/style/limit key or its origin changes, then draws them with a view shifted from the
 * camera to the origin. release hops to the render thread, closes both buffers and clears the
 * cache state so the next draw rebuilds.
 */
package dev.galvimex.slate.veinminer.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.slate.core.client.render.SlateRenderEvents;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.config.VeinClientConfig;
import dev.galvimex.slate.veinminer.vein.VeinFinder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/**
 * In-world preview of the vein. Geometry is cached in VBOs and rebuilt only when the preview
 * changes, never per frame.
 */
final class OutlineRenderer {

    /** Inflation of fill faces beyond the block bounds. */
    private static final float INFLATE = 0.003F;

    /** Offset of grid lines off the block edges. */
    private static final float LIFT = 0.004F;

    /** Lift for the "this is the block breaking" cage so it clears the preview grid it sits inside. */
    private static final float TARGET_LIFT = 0.008F;

    /**
     * Backing memory shared by both BufferBuilders in build. It is allocated lazily with 64 KiB on
     * the first build and then reused.
     */
    @Nullable private static ByteBufferBuilder bytes;
    @Nullable private static VertexBuffer lines;
    @Nullable private static VertexBuffer fills;
    /**
     * These flags say whether the last upload produced a mesh. draw skips a buffer whose flag is
     * false and returns early when both are false.
     */
    private static boolean hasLines;
    private static boolean hasFills;

    /** What's currently baked, so the cache rebuilds exactly when the preview changes. */
    private static int builtVersion = Integer.MIN_VALUE;
    /**
     * builtKey is the colour/style/limit hash of the last build. builtOrigin is the origin the
     * vertices were made relative to, so a new origin alone forces a rebuild.
     */
    private static int builtKey;
    @Nullable private static BlockPos builtOrigin;

    /**
     * VIEW is overwritten on every draw with model-view times the origin-minus-camera translation.
     * SET holds the packed positions of the shown blocks during build, for neighbour lookups in
     * edges, filled and faces.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final LongOpenHashSet SET = new LongOpenHashSet();

    /**
     * Set by the first RuntimeException caught in draw and never cleared, so any later failures
     * are not logged.
     */
    private static boolean failedOnce;

    private OutlineRenderer() {}

    /**
     * Both draw hooks check shaderPackInUse, so at most one of them draws per frame. Leaving a
     * server frees the GPU buffers.
     */
    static void init() {
        SlateRenderEvents.AFTER_TRANSLUCENT.register(OutlineRenderer::drawInLevel);
        SlateRenderEvents.AFTER_LEVEL.register(OutlineRenderer::drawAfterLevel);
        SlateEvents.CLIENT_LEFT_SERVER.register(OutlineRenderer::release);
    }

    /** Draws inside the level pass unless a shader pack is in use. */
    private static void drawInLevel(SlateRenderEvents.WorldRenderContext ctx) {
        if (IrisCompat.shaderPackInUse()) return;
        draw(ctx);
    }

    /** With a shader pack in use, draws after the level onto the main target instead. */
    private static void drawAfterLevel(SlateRenderEvents.WorldRenderContext ctx) {
        // visible is checked here as well as in draw, so the render target and model-view stack
        // are not touched when nothing would be drawn.
        if (!IrisCompat.shaderPackInUse() || !visible()) return;
        var target = Minecraft.getInstance().getMainRenderTarget();
        target.bindWrite(false);
        // draw builds VIEW from RenderSystem's model-view matrix, so the level's model-view is
        // pushed in for the call. The finally block pops it and re-applies the matrix even if draw
        // throws.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.set(ctx.modelView());
        RenderSystem.applyModelViewMatrix();
        try {
            draw(ctx);
        } finally {
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static boolean visible() {
        Minecraft mc = Minecraft.getInstance();
        // Every condition must hold: preview enabled, a target, a non-empty vein, an origin, a
        // loaded level, GUI not hidden, and not a shader-pack shadow pass. The origin check is
        // what lets draw use the origin without a null test.
        return VeinClientConfig.get().preview
                && VeinPreview.hasTarget()
                && VeinPreview.count() > 0
                && VeinPreview.origin() != null
                && mc.level != null
                && !mc.options.hideGui
                && !IrisCompat.shadowPass();
    }

    /** Whether the preview draws the outline of the given block. */
    static boolean drawsOutlineOf(BlockPos pos) {
        // True only for the origin block, under the same preview, target, count and level
        // conditions as visible. Unlike visible, it ignores hideGui and the shadow pass.
        BlockPos origin = VeinPreview.origin();
        Minecraft mc = Minecraft.getInstance();
        return origin != null && origin.equals(pos)
                && VeinClientConfig.get().preview
                && VeinPreview.hasTarget()
                && VeinPreview.count() > 0
                && mc.level != null;
    }

    /**
     * The geometry is origin-relative and the view shifted to the origin is composed here before
     * the VBOs are drawn.
     */
    private static void draw(SlateRenderEvents.WorldRenderContext ctx) {
        if (!visible()) return;
        VeinClientConfig cfg = VeinClientConfig.get();
        BlockPos origin = VeinPreview.origin();
        try {
            Palette p = Theme.current().palette();
            // In CUSTOM mode the same ARGB is used for lines and fills. Otherwise lines take the
            // palette's accentInk and fills take its accent.
            boolean custom = cfg.colorMode() == VeinClientConfig.ColorMode.CUSTOM;
            int ink = custom ? cfg.customArgb() : p.accentInk();
            int fill = custom ? cfg.customArgb() : p.accent();
            VeinClientConfig.Style style = cfg.style();

            // Equality-only hash, so int overflow is harmless. Example: ink 1, fill 2, ordinal 0,
            // maxPreview 64 gives ((1*31+2)*31+0)*31+64 = 31777.
            int key = ((ink * 31 + fill) * 31 + style.ordinal()) * 31 + cfg.maxPreview;
            if (builtVersion != VeinPreview.positionsVersion()
                    || builtKey != key
                    || builtOrigin == null
                    || !builtOrigin.equals(origin)) {
                // Colours are baked fully opaque. Visible opacity comes only from the
                // setShaderColor alpha set in drawLines and drawFills.
                build(VeinPreview.result(), origin, style, ink | 0xFF000000, fill | 0xFF000000, cfg.maxPreview);
                builtVersion = VeinPreview.positionsVersion();
                builtKey = key;
                builtOrigin = origin;
            }
            // If this returns, the finally block still runs restore, which resets GL state to
            // defaults.
            if (!hasLines && !hasFills) return;

            Vec3 cam = ctx.camera().getPosition();
            // The subtraction is done in double before the cast, so the vertices and the
            // translation stay small far from the world origin. Example: origin x 1000 with camera
            // x 998.5 gives a translation of 1.5.
            VIEW.set(RenderSystem.getModelViewMatrix())
                    .translate((float) (origin.getX() - cam.x),
                            (float) (origin.getY() - cam.y),
                            (float) (origin.getZ() - cam.z));
            Matrix4f projection = RenderSystem.getProjectionMatrix();

            float breathe = breathe();
            state();
            // A negative offset pulls drawn polygons toward the camera, so faces lying on block
            // surfaces win depth ties.
            RenderSystem.enablePolygonOffset();
            RenderSystem.polygonOffset(-1.0F, -10.0F);

            // Fills first, then lines on top. With "through walls" each also gets a dim
            // always-pass layer before the depth-tested one.
            boolean xray = cfg.throughWalls;
            if (hasFills && fills != null) {
                // FILL style uses a base alpha of 0.34 and mixed styles use 0.20. With xray and
                // breathe 1, FILL draws 0.119 always-pass, then 0.34 depth-tested.
                float base = style == VeinClientConfig.Style.FILL ? 0.34F : 0.20F;
                if (xray) drawFills(fills, projection, base * 0.35F * breathe, false);
                drawFills(fills, projection, base * breathe, true);
            }
            if (hasLines && lines != null) {
                // The weight comes from overdraw: a wide dim underlay, a tight bright core. It
                // scales with the window because the widths are authored against a 1080-tall one.
                if (xray) drawLines(lines, projection, px(2.0F), 0.42F * breathe, false);
                // The depth-tested pair is a 7 px underlay at alpha 0.16 and a 3 px core at full
                // breathe alpha. At a 2160-tall window px(7) is 14.
                drawLines(lines, projection, px(7.0F), 0.16F * breathe, true);
                drawLines(lines, projection, px(3.0F), breathe, true);
            }
        } catch (RuntimeException e) {
            if (!failedOnce) {
                failedOnce = true;
                SlateVeinminer.LOGGER.error("[Slate Veinminer] preview rendering failed (logged once)", e);
            }
        } finally {
            restore();
        }
    }

    private static void build(VeinFinder.Result vein, BlockPos origin, VeinClientConfig.Style style,
            int ink, int fill, int maxShown) {
        if (bytes == null) bytes = new ByteBufferBuilder(64 * 1024);
        // At least one block is shown even when maxPreview is 0 or negative. Example: a 200-block
        // vein with maxPreview 64 shows the first 64 entries; with maxPreview 0 it shows 1.
        int n = Math.min(vein.size(), Math.max(1, maxShown));

        SET.clear();
        // SET holds only the shown blocks, so the edge of a truncated preview is outlined as if it
        // were the vein's surface.
        for (int i = 0; i < n; i++) SET.add(vein.get(i));

        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();

        // Each line passes its axis direction as the normal in POSITION_COLOR_NORMAL.
        BufferBuilder lineBuf = new BufferBuilder(bytes, VertexFormat.Mode.LINES, DefaultVertexFormat.POSITION_COLOR_NORMAL);
        // FILL skips the grid edges, but targetEdges still adds the cage, so the line buffer gets
        // 24 vertices even then.
        if (style != VeinClientConfig.Style.FILL) {
            for (int i = 0; i < n; i++) {
                long pos = vein.get(i);
                edges(lineBuf, BlockPos.getX(pos), BlockPos.getY(pos), BlockPos.getZ(pos), ox, oy, oz, ink);
            }
        }
        // The mined block gets a lighter ink and its own lifted cage.
        targetEdges(lineBuf, Colors.mix(ink, 0xFFFFFFFF, 0.5F) | 0xFF000000);
        // The line mesh is uploaded before the fill builder starts writing into the same bytes
        // buffer.
        hasLines = upload(lineBuf, lines());

        // In OUTLINE the old fill buffer is left as it is. Clearing hasFills is what keeps it from
        // being drawn.
        if (style != VeinClientConfig.Style.OUTLINE) {
            var buf = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i < n; i++) {
                long pos = vein.get(i);
                faces(buf, BlockPos.getX(pos), BlockPos.getY(pos), BlockPos.getZ(pos), ox, oy, oz, fill);
            }
            hasFills = upload(buf, fills());
        } else {
            hasFills = false;
        }
    }

    /**
     * Emits the block's edges where the surface of the vein bends, judged from the four blocks
     * around each edge.
     */
    private static void edges(BufferBuilder b, int x, int y, int z, int ox, int oy, int oz, int argb) {
        // For each axis, du and dv pick one of the block's four edges parallel to it. Its four
        // neighbours in the plane across the axis have offsets (du-1, dv-1), (du, dv-1), (du-1,
        // dv) and (du, dv), and the block itself is one of them.
        for (int axis = 0; axis < 3; axis++)
            for (int du = 0; du <= 1; du++)
                for (int dv = 0; dv <= 1; dv++) {
                    boolean f00 = filled(x, y, z, axis, du - 1, dv - 1);
                    boolean f10 = filled(x, y, z, axis, du, dv - 1);
                    boolean f01 = filled(x, y, z, axis, du - 1, dv);
                    boolean f11 = filled(x, y, z, axis, du, dv);
                    int count = (f00 ? 1 : 0) + (f10 ? 1 : 0) + (f01 ? 1 : 0) + (f11 ? 1 : 0);
                    // One filled block is a convex corner, three are a concave corner, and two
                    // count only when diagonal (f00 == f11). Two side by side form a flat face,
                    // and four are interior. Zero cannot occur, since the block itself is filled.
                    boolean bends = count == 1 || count == 3 || (count == 2 && f00 == f11);
                    if (!bends) continue;
                    // Each edge is owned by exactly one of the filled blocks around it, so it is
                    // drawn only once.
                    int owner = f00 ? 0 : f10 ? 1 : f01 ? 2 : 3;
                    int self = (1 - du) + 2 * (1 - dv);
                    if (owner != self) continue;
                    // Nudge the line towards the filled side of the edge.
                    float lu = LIFT * Integer.signum((f00 ? 1 : 0) + (f01 ? 1 : 0) - (f10 ? 1 : 0) - (f11 ? 1 : 0));
                    float lv = LIFT * Integer.signum((f00 ? 1 : 0) + (f10 ? 1 : 0) - (f01 ? 1 : 0) - (f11 ? 1 : 0));
                    // Each segment spans the block along the axis, extended by LIFT past both
                    // ends.
                    float rx = x - ox, ry = y - oy, rz = z - oz;
                    switch (axis) {
                        case 0 -> line(b, rx - LIFT, ry + du + lu, rz + dv + lv,
                                rx + 1 + LIFT, ry + du + lu, rz + dv + lv, argb, 1, 0, 0);
                        case 1 -> line(b, rx + du + lu, ry - LIFT, rz + dv + lv,
                                rx + du + lu, ry + 1 + LIFT, rz + dv + lv, argb, 0, 1, 0);
                        default -> line(b, rx + du + lu, ry + dv + lv, rz - LIFT,
                                rx + du + lu, ry + dv + lv, rz + 1 + LIFT, argb, 0, 0, 1);
                    }
                }
    }

    /** Whether the block offset by (ou, ov) in the plane across the given axis is in the vein. */
    private static boolean filled(int x, int y, int z, int axis, int ou, int ov) {
        // The plane mapping matches the switch in edges: axis 0 offsets (y, z), axis 1 offsets (x,
        // z), axis 2 offsets (x, y).
        return switch (axis) {
            case 0 -> SET.contains(BlockPos.asLong(x, y + ou, z + ov));
            case 1 -> SET.contains(BlockPos.asLong(x + ou, y, z + ov));
            default -> SET.contains(BlockPos.asLong(x + ou, y + ov, z));
        };
    }

    private static void line(BufferBuilder b, float x0, float y0, float z0, float x1, float y1, float z1,
            int argb, float nx, float ny, float nz) {
        b.addVertex(x0, y0, z0).setColor(argb).setNormal(nx, ny, nz);
        b.addVertex(x1, y1, z1).setColor(argb).setNormal(nx, ny, nz);
    }

    /** Cage of the mined block, lifted so the preview grid does not shadow it. */
    private static void targetEdges(BufferBuilder b, int argb) {
        // Builds the 12 edges of a cube from -0.008 to 1.008 in origin-relative space, which is
        // the origin block. The two low bits of i choose the other two coordinates.
        float lo = -TARGET_LIFT;
        float hi = 1 + TARGET_LIFT;
        for (int i = 0; i < 4; i++) {
            float p = (i & 1) == 0 ? lo : hi;
            float q = (i & 2) == 0 ? lo : hi;
            line(b, lo, p, q, hi, p, q, argb, 1, 0, 0);
            line(b, p, lo, q, p, hi, q, argb, 0, 1, 0);
            line(b, p, q, lo, p, q, hi, argb, 0, 0, 1);
        }
    }

    /**
     * The inflated box emits a face only where the neighbour is not in SET, so faces shared by two
     * shown blocks are dropped.
     */
    private static void faces(BufferBuilder b, int x, int y, int z, int ox, int oy, int oz, int argb) {
        float x0 = x - ox - INFLATE, y0 = y - oy - INFLATE, z0 = z - oz - INFLATE;
        float x1 = x - ox + 1 + INFLATE, y1 = y - oy + 1 + INFLATE, z1 = z - oz + 1 + INFLATE;
        if (!SET.contains(BlockPos.asLong(x, y - 1, z))) quad(b, argb, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        if (!SET.contains(BlockPos.asLong(x, y + 1, z))) quad(b, argb, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        if (!SET.contains(BlockPos.asLong(x, y, z - 1))) quad(b, argb, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        if (!SET.contains(BlockPos.asLong(x, y, z + 1))) quad(b, argb, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        if (!SET.contains(BlockPos.asLong(x - 1, y, z))) quad(b, argb, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        if (!SET.contains(BlockPos.asLong(x + 1, y, z))) quad(b, argb, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    private static void quad(BufferBuilder b, int argb, float ax, float ay, float az,
            float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        b.addVertex(ax, ay, az).setColor(argb);
        b.addVertex(bx, by, bz).setColor(argb);
        b.addVertex(cx, cy, cz).setColor(argb);
        b.addVertex(dx, dy, dz).setColor(argb);
    }

    private static boolean upload(BufferBuilder b, VertexBuffer vb) {
        MeshData mesh = b.build();
        // A null mesh, when nothing was written, leaves the GPU buffer untouched and reports
        // false.
        if (mesh == null) return false;
        vb.bind();
        vb.upload(mesh);
        VertexBuffer.unbind();
        return true;
    }

    private static VertexBuffer lines() {
        // Created lazily, and recreated after the buffer has been closed and has become invalid.
        // STATIC suits data rebuilt only on change.
        if (lines == null || lines.isInvalid()) lines = new VertexBuffer(VertexBuffer.Usage.STATIC);
        return lines;
    }

    private static VertexBuffer fills() {
        if (fills == null || fills.isInvalid()) fills = new VertexBuffer(VertexBuffer.Usage.STATIC);
        return fills;
    }

    private static void drawLines(VertexBuffer vb, Matrix4f projection, float width, float alpha, boolean depthTest) {
        ShaderInstance shader = GameRenderer.getRendertypeLinesShader();
        // Passes are skipped when the shader is not loaded or when alpha is at most 0.004, where
        // they would barely show. The shader colour alpha multiplies the opaque vertex colours.
        if (shader == null || alpha <= 0.004F) return;
        RenderSystem.depthFunc(depthTest ? GL11.GL_LEQUAL : GL11.GL_ALWAYS);
        RenderSystem.lineWidth(width);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        vb.bind();
        vb.drawWithShader(VIEW, projection, shader);
        VertexBuffer.unbind();
    }

    private static void drawFills(VertexBuffer vb, Matrix4f projection, float alpha, boolean depthTest) {
        ShaderInstance shader = GameRenderer.getPositionColorShader();
        if (shader == null || alpha <= 0.004F) return;
        RenderSystem.depthFunc(depthTest ? GL11.GL_LEQUAL : GL11.GL_ALWAYS);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        vb.bind();
        vb.drawWithShader(VIEW, projection, shader);
        VertexBuffer.unbind();
    }

    /** A calm inhale/exhale of the preview's opacity, scaled by the theme's motion setting. */
    private static float breathe() {
        float motion = Theme.current().motion();
        // A motion of 0 or below turns the pulse off at a constant 1. The result ranges from 0.72
        // to 1.0.
        if (motion <= 0.0F) return 1.0F;
        // Taking the clock modulo one hour keeps t bounded. At motion 1 the period is 2.4 s, so an
        // hour is exactly 1500 cycles. Motion 2 doubles the period to 4.8 s.
        double t = (Clock.nowMs() % 3_600_000L) / 1000.0 / motion;
        return 0.86F + 0.14F * (float) Math.sin(t * Math.PI * 2.0 / 2.4);
    }

    /** Scales a line width authored for a 1080-tall window up to the current window height. */
    private static float px(float base1080) {
        // Windows shorter than 1080 keep the authored width. Example: a 1440-tall window gives
        // px(7) = 9.33.
        float scale = Minecraft.getInstance().getWindow().getHeight() / 1080.0F;
        return base1080 * Math.max(1.0F, scale);
    }

    private static void state() {
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Depth writes are off, so the translucent layers do not hide each other or later
        // geometry. Culling is off, so faces show from either side.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
    }

    private static void restore() {
        // Resets to fixed defaults rather than to earlier values, including depthMask, cull,
        // blend, line width and shader colour.
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.lineWidth(1.0F);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void release() {
        // GPU buffers must be closed on the render thread, so calls from other threads are
        // re-queued through Minecraft.execute.
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.getInstance().execute(OutlineRenderer::release);
            return;
        }
        if (lines != null) lines.close();
        if (fills != null) fills.close();
        lines = null;
        fills = null;
        hasLines = false;
        hasFills = false;
        // These resets force the next draw to rebuild. The bytes buffer and SET are kept for
        // reuse.
        builtVersion = Integer.MIN_VALUE;
        builtOrigin = null;
    }
}
