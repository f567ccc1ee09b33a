package dev.galvimex.slate.core.stage.node;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.slate.core.stage.StageBlend;
import dev.galvimex.slate.core.stage.StageRenderContext;

import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Light effects drawn see-through over the scene: a glow pooled on the ground, a cone of light (a beam),
 * a bank of clouds, or a cluster of sparkles. Each has a colour (ARGB, its alpha the strength) and an
 * opacity; a glow's {@link #fade} sets how softly it thins toward its edge.
 */
public class FxNode extends StageNode {
    private enum Kind { GLOW, CONE, CLOUDS, SPARKLES }

    private static final int SIDES = 24;

    private final Kind kind;
    private int color;
    private float opacity = 1.0F;
    /** Glow: how fast it thins to the edge (1 even, more for a brighter middle). */
    private float fade = 1.0F;
    // Sizes: glow radius; cone bottom and top radius and height; clouds and sparkles extent.
    private final float a;
    private final float b;
    private final float c;
    /**
     * Four floats per puff: x, y, z, then size for clouds or twinkle phase for sparkles. For
     * clouds a is the strength, and for sparkles a is the size.
     */
    private final float[] puffs;

    private FxNode(Kind kind, int color, float a, float b, float c, float[] puffs) {
        this.kind = kind;
        this.color = color;
        this.a = a;
        this.b = b;
        this.c = c;
        this.puffs = puffs;
        pickable(false);
        hoverFeel(0.0F, 1.0F);
    }

    /** A round glow lying flat, {@code radius} blocks across from its middle. */
    public static FxNode glow(float radius, int argb) {
        return new FxNode(Kind.GLOW, argb, radius, 0, 0, new float[0]);
    }

    /** A cone of light standing up from the node: {@code bottom} and {@code top} radii, {@code height} tall. */
    public static FxNode cone(float bottom, float top, float height, int argb) {
        return new FxNode(Kind.CONE, argb, bottom, top, height, new float[0]);
    }

    /**
     * {@code count} puffs spread over {@code width} by {@code depth} blocks (and {@code rise} up), each
     * {@code size} across, built from {@code seed}, with {@code density} as their strength.
     */
    public static FxNode clouds(int count, float width, float depth, float rise, float size, int seed, float density) {
        Random random = new Random(seed);
        // A negative count gives an empty array, and the loop does not run.
        float[] p = new float[Math.max(0, count) * 4];
        for (int i = 0; i < count; i++) {
            p[i * 4] = (random.nextFloat() - 0.5F) * width;
            p[i * 4 + 1] = random.nextFloat() * rise;
            p[i * 4 + 2] = (random.nextFloat() - 0.5F) * depth;
            // Each puff's size is 0.6 to 1.4 times size.
            p[i * 4 + 3] = size * (0.6F + 0.8F * random.nextFloat());
        }
        // Clouds are always white, and density travels in a, where it multiplies the strength.
        return new FxNode(Kind.CLOUDS, 0xFFFFFFFF, density, 0, 0, p);
    }

    /**
     * {@code count} puffs, each {@code size} across, evenly round a ring of {@code radius} blocks, raised up
     * to {@code rise}; each puff is moved off its place by up to {@code jitter} blocks, placed from {@code seed}.
     */
    public static FxNode cloudRing(int count, float radius, float size, float rise, float jitter, int seed) {
        Random random = new Random(seed);
        float[] p = new float[Math.max(0, count) * 4];
        for (int i = 0; i < count; i++) {
            // Puffs sit evenly round the ring: 8 puffs are 45 degrees apart. max(1, count) keeps
            // the division away from zero.
            double t = Math.PI * 2 * i / Math.max(1, count);
            // Jitter moves each puff by up to plus or minus jitter on x, and likewise on z.
            p[i * 4] = (float) Math.cos(t) * radius + (random.nextFloat() - 0.5F) * 2.0F * jitter;
            p[i * 4 + 1] = random.nextFloat() * rise;
            p[i * 4 + 2] = (float) Math.sin(t) * radius + (random.nextFloat() - 0.5F) * 2.0F * jitter;
            // Each ring puff's size is 0.8 to 1.2 times size.
            p[i * 4 + 3] = size * (0.8F + 0.4F * random.nextFloat());
        }
        return new FxNode(Kind.CLOUDS, 0xFFFFFFFF, 1.0F, 0, 0, p);
    }

    /** Degrees a second the puffs turn round the node's upright axis; 0 for still. */
    private float spin;

    public FxNode spin(float degreesPerSecond) {
        this.spin = degreesPerSecond;
        return this;
    }

    /**
     * {@code count} sparkles in a {@code w} by {@code h} by {@code d} box around the node, each {@code size}
     * across, twinkling; placed from {@code seed}.
     */
    public static FxNode sparkles(int count, float w, float h, float d, float size, int argb, long seed) {
        Random random = new Random(seed);
        float[] p = new float[Math.max(0, count) * 4];
        for (int i = 0; i < count; i++) {
            p[i * 4] = (random.nextFloat() - 0.5F) * w;
            p[i * 4 + 1] = random.nextFloat() * h;
            p[i * 4 + 2] = (random.nextFloat() - 0.5F) * d;
            // A random phase over a full turn keeps the sparkles from twinkling in step.
            p[i * 4 + 3] = random.nextFloat() * 6.2831855F;
        }
        return new FxNode(Kind.SPARKLES, argb, size, 0, 0, p);
    }

    /** How softly a glow thins toward its edge. */
    public FxNode fade(float fade) {
        // The floor of 0.05 keeps the power used in drawing positive, so the rings still thin
        // outward.
        this.fade = Math.max(0.05F, fade);
        return this;
    }

    public FxNode color(int argb) {
        this.color = argb;
        return this;
    }

    public int color() {
        return color;
    }

    public FxNode opacity(float opacity) {
        // Clamped to 0..1 because it multiplies into the vertex alpha.
        this.opacity = Math.max(0.0F, Math.min(1.0F, opacity));
        return this;
    }

    @Override
    public FxNode at(float x, float y, float z) {
        super.at(x, y, z);
        return this;
    }

    @Override
    public FxNode alpha(float alpha) {
        super.alpha(alpha);
        return this;
    }

    @Override
    public FxNode attachTo(@org.jetbrains.annotations.Nullable StageNode parent) {
        super.attachTo(parent);
        return this;
    }

    @Override
    public FxNode visible(boolean visible) {
        super.visible(visible);
        return this;
    }

    @Override
    protected void draw(StageRenderContext ctx) {
    }

    @Override
    public boolean hasTranslucentPass() {
        return true;
    }

    @Override
    protected void drawTranslucent(StageRenderContext ctx) {
        float strength = (color >>> 24) / 255.0F * opacity * alpha();
        // At or below this the alpha rounds to about one 8-bit step, so nothing visible would be
        // drawn.
        if (strength <= 0.004F) return;
        Matrix4f pose = ctx.pose.last().pose();
        BufferBuilder q = begin();
        int rgb = color & 0xFFFFFF;
        switch (kind) {
            case GLOW -> {
                // Rings from the middle out, each a little fainter.
                int rings = 8;
                for (int r = 0; r < rings; r++) {
                    // Eight equal bands. With fade 1 their inner alphas step 1, 7/8 and so on,
                    // reaching 0 at the rim.
                    float r0 = a * r / rings;
                    float r1 = a * (r + 1) / rings;
                    float in = strength * (float) Math.pow(1.0F - (float) r / rings, fade);
                    float out = strength * (float) Math.pow(1.0F - (float) (r + 1) / rings, fade);
                    ring(q, pose, r0, r1, 0.0F, 0.0F, rgb, in, out);
                }
            }
            // The band runs from radius a on the ground to radius b at height c, full strength at
            // the bottom fading to none at the top.
            case CONE -> ring(q, pose, a, b, 0.0F, c, rgb, strength, 0.0F);
            case CLOUDS, SPARKLES -> {
                Vector3f right = new Vector3f();
                Vector3f up = new Vector3f();
                Matrix4f view = ctx.camera.view();
                right.set(view.m00(), view.m10(), view.m20());
                up.set(view.m01(), view.m11(), view.m21());
                modelInverse.transformDirection(right).normalize();
                modelInverse.transformDirection(up).normalize();
                // The turn comes from stage seconds and rotates x and z only, about the upright
                // axis.
                float turn = (float) Math.toRadians(spin * ctx.seconds());
                float cos = (float) Math.cos(turn), sin = (float) Math.sin(turn);
                for (int i = 0; i < puffs.length / 4; i++) {
                    float size = kind == Kind.CLOUDS ? puffs[i * 4 + 3] : a;
                    float px = puffs[i * 4] * cos - puffs[i * 4 + 2] * sin;
                    float pz = puffs[i * 4] * sin + puffs[i * 4 + 2] * cos;
                    float twinkle = kind == Kind.SPARKLES
                            ? 0.5F + 0.5F * (float) Math.sin(ctx.seconds() * 3.0F + puffs[i * 4 + 3]) : a;
                    float s = kind == Kind.CLOUDS ? strength * a : strength * twinkle;
                    billboard(q, pose, px, puffs[i * 4 + 1], pz, size, right, up, rgb, s);
                }
            }
        }
        end(q);
    }

    static BufferBuilder begin() {
        // BurstNode shares this. The position-and-colour format matches the shader set in end.
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    static void end(BufferBuilder q) {
        MeshData mesh = q.build();
        // A builder given no quads yields nothing to draw.
        if (mesh == null) return;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        StageBlend.over();
        // Depth writes are off so these see-through quads do not hide what is drawn after them.
        // Culling is off so rings and squares show from either side.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            BufferUploader.drawWithShader(mesh);
        } finally {
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /** A band between two circles (radii r0 at height y0, r1 at y1), from one alpha to another. */
    private static void ring(BufferBuilder q, Matrix4f pose, float r0, float r1, float y0, float y1, int rgb,
                             float a0, float a1) {
        for (int i = 0; i < SIDES; i++) {
            double t0 = Math.PI * 2 * i / SIDES;
            double t1 = Math.PI * 2 * (i + 1) / SIDES;
            vertex(q, pose, (float) Math.cos(t0) * r0, y0, (float) Math.sin(t0) * r0, rgb, a0);
            vertex(q, pose, (float) Math.cos(t0) * r1, y1, (float) Math.sin(t0) * r1, rgb, a1);
            vertex(q, pose, (float) Math.cos(t1) * r1, y1, (float) Math.sin(t1) * r1, rgb, a1);
            vertex(q, pose, (float) Math.cos(t1) * r0, y0, (float) Math.sin(t1) * r0, rgb, a0);
        }
    }

    /** A square facing the camera, {@code size} across, centred on (x, y, z). */
    static void billboard(BufferBuilder q, Matrix4f pose, float x, float y, float z, float size, Vector3f right,
                          Vector3f up, int rgb, float alpha) {
        float h = size / 2.0F;
        vertex(q, pose, x - right.x * h - up.x * h, y - right.y * h - up.y * h, z - right.z * h - up.z * h, rgb, alpha);
        vertex(q, pose, x + right.x * h - up.x * h, y + right.y * h - up.y * h, z + right.z * h - up.z * h, rgb, alpha);
        vertex(q, pose, x + right.x * h + up.x * h, y + right.y * h + up.y * h, z + right.z * h + up.z * h, rgb, alpha);
        vertex(q, pose, x - right.x * h + up.x * h, y - right.y * h + up.y * h, z - right.z * h + up.z * h, rgb, alpha);
    }

    private static void vertex(BufferBuilder q, Matrix4f pose, float x, float y, float z, int rgb, float alpha) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        // Alpha is clamped to 0..1 before scaling to 0..255, so fades and stacked strengths cannot
        // wrap.
        q.addVertex(p.x, p.y, p.z).setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF,
                Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F));
    }
}
