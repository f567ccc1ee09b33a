/*
 * Draws a sky dome centred on the camera in three batches: a gradient dome, additive glow and
 * sun-disc rings, and star quads. All three take their colour from skyAt. The dome is coloured per
 * vertex from elevation and sun direction. skyAt also dims stars that sit in bright sky. The sun
 * direction, the camera right/up vectors and a scratch vector are fields shared between draw, fan
 * and skyAt. draw fills right and up before any fan call, and it restores the depth, cull and
 * blend state and pops the pose at the end.
 */
package dev.galvimex.slate.core.stage.node;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageBlend;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import java.util.Random;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A sky dome around the viewer: a vertical colour gradient, a sun with a warm glow around it,
 * and an optional fixed star field that shows where the sky is dark and twinkles.
 */
public class SkyNode extends StageNode {

    /**
     * Horizontal slices of the dome; with 14 ring elevations this gives 13 bands × 48 = 624 quads
     * per frame.
     */
    private static final int SEGMENTS = 48;
    /**
     * Elevations in degrees, dense near 0 because the horizon-to-low blend happens within 8
     * degrees and needs vertices there to show the gradient.
     */
    private static final float[] RINGS = {-30, -6, -1.5f, 0, 2, 5, 9, 14, 21, 30, 42, 56, 72, 90};

    private int below = 0xFF101820, horizon = 0xFFE0906A, low = 0xFFB06A80, high = 0xFF3A3F78, zenith = 0xFF0C1030;
    /**
     * Unit vector toward the sun; x points east, y up and −z north, matching the formula in sun().
     */
    private final Vector3f sun = new Vector3f(0, 0.05f, -1).normalize();
    private int sunColor = 0xFFFFC890;
    private float sunGlow = 0.6f;
    private float sunSize = 4f;       // disc diameter, degrees
    private float sunReach = 40f;     // glow radius, degrees
    private float starBrightness;

    /**
     * Star unit directions plus per-star size (fraction of the dome radius) and twinkle phase,
     * fixed at construction.
     */
    private final float[] starX, starY, starZ, starSize, starPhase;

    /**
     * Shared working vectors: right/up hold the camera axes for billboarding in draw and fan;
     * scratch is reused by skyAt.
     */
    private final Vector3f scratch = new Vector3f(), right = new Vector3f(), up = new Vector3f();

    public SkyNode(int starCount, long seed) {
        Random rnd = new Random(seed);
        starX = new float[starCount];
        starY = new float[starCount];
        starZ = new float[starCount];
        starSize = new float[starCount];
        starPhase = new float[starCount];
        for (int i = 0; i < starCount; i++) {
            float a = rnd.nextFloat() * (float) (Math.PI * 2);
            // Elevation is at least asin(0.04), about 2.3 degrees, so no star sits on or below the
            // horizon; the square root skews stars toward the zenith.
            float el = (float) Math.asin(0.04f + 0.96f * (float) Math.sqrt(rnd.nextFloat()));
            starX[i] = (float) (class_3532.method_15374(a) * class_3532.method_15362(el));
            starY[i] = (float) class_3532.method_15374(el);
            starZ[i] = (float) -(class_3532.method_15362(a) * class_3532.method_15362(el));
            // Product of two uniforms makes small stars common; sizes range from 0.0016 to 0.0058
            // of the radius.
            starSize[i] = 0.0016f + rnd.nextFloat() * rnd.nextFloat() * 0.0042f;
            starPhase[i] = rnd.nextFloat() * (float) (Math.PI * 2);
        }
        pickable(false);
        hoverFeel(0, 1);
        named("sky");
        bounds(0, 0, 0, 0, 0, 0);
    }

    /** Vertical gradient: below the rim / horizon / low band / high band / zenith. */
    public SkyNode colors(int below, int horizon, int low, int high, int zenith) {
        this.below = below; this.horizon = horizon; this.low = low; this.high = high; this.zenith = zenith;
        return this;
    }

    /**
     * Position the sun. {@code yawDeg} is the compass bearing (0 = north, 90 = east) and
     * {@code elevationDeg} the altitude above the horizon. {@code discDeg} is the disc diameter
     * in degrees; {@code glowDeg} is how far out its warm glow extends.
     */
    public SkyNode sun(float yawDeg, float elevationDeg, int argb, float glow, float discDeg, float glowDeg) {
        float yaw = (float) Math.toRadians(yawDeg);
        float el = (float) Math.toRadians(elevationDeg);
        sun.set((float) (class_3532.method_15374(yaw) * class_3532.method_15362(el)),
                (float) class_3532.method_15374(el),
                (float) -(class_3532.method_15362(yaw) * class_3532.method_15362(el))).normalize();
        this.sunColor = argb;
        // Glow strength is clamped to 0..2. The glow-ring and sky-warming formulas scale by it,
        // and the disc's opacity scales by 1.4 times it, capped at 1.
        this.sunGlow = class_3532.method_15363(glow, 0, 2);
        this.sunSize = Math.max(0, discDeg);
        // Glow reach stays at least 1 degree so the ring radii are never zero; a disc of 0 degrees
        // skips the disc in draw.
        this.sunReach = Math.max(1, glowDeg);
        return this;
    }

    /** Star field brightness, clamped to 0..1; 0 hides the stars. */
    public SkyNode stars(float brightness) {
        this.starBrightness = class_3532.method_15363(brightness, 0, 1);
        return this;
    }

    @Override
    protected void draw(StageRenderContext ctx) {
        // Dome sits at 80% of the far plane so it is not clipped; sun and stars are placed at 95%
        // and 97% of this radius, inside the dome.
        float radius = ctx.camera.far() * 0.8f;
        Vector3f eye = ctx.camera.rendered().position;

        ctx.pose.method_22903();
        // Replaces the pose with the view matrix translated to the eye, so dome coordinates are
        // offsets around the camera and the sky never moves with position.
        ctx.pose.method_23760().method_23761().set(ctx.camera.view()).translate(eye.x, eye.y, eye.z);
        Matrix4f m = ctx.pose.method_23760().method_23761();

        RenderSystem.setShader(class_757::method_34540);
        // Depth is off and unwritten, so draw order alone decides layering: dome, then glow, then
        // stars, and later scene geometry paints over the sky.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Culling is off so the quads show whatever their winding is relative to the viewer inside
        // the dome.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        StageBlend.over();

        float a = alpha();
        class_287 bb = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        for (int r = 0; r < RINGS.length - 1; r++) {
            float e0 = (float) Math.toRadians(RINGS[r]);
            float e1 = (float) Math.toRadians(RINGS[r + 1]);
            for (int s = 0; s < SEGMENTS; s++) {
                float y0 = s / (float) SEGMENTS * (float) (Math.PI * 2);
                float y1 = (s + 1) / (float) SEGMENTS * (float) (Math.PI * 2);
                vertex(bb, m, radius, y0, e0, a);
                vertex(bb, m, radius, y0, e1, a);
                vertex(bb, m, radius, y1, e1, a);
                vertex(bb, m, radius, y1, e0, a);
            }
        }
        // The dome batch always has vertices, so it is built without a null check.
        class_286.method_43433(bb.method_60800());

        // Sun glow and disc, drawn additively as camera-facing rings around the sun direction.
        StageBlend.add();
        Matrix4f view = ctx.camera.view();
        // Rows of the view rotation give the camera's right and up axes in world space, used to
        // build camera-facing quads and rings.
        right.set(view.m00(), view.m10(), view.m20());
        up.set(view.m01(), view.m11(), view.m21());
        bb = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        float cx = sun.x * radius * 0.95f, cy = sun.y * radius * 0.95f, cz = sun.z * radius * 0.95f;
        // Tangent turns an angular radius into a distance at the sun's depth; with a 40 degree
        // reach, tan gives about 0.84 × 0.95 × radius.
        float reach = (float) Math.tan(Math.toRadians(sunReach)) * radius * 0.95f;
        float disc = (float) Math.tan(Math.toRadians(sunSize * 0.5f)) * radius * 0.95f;
        int sr = (sunColor >> 16) & 0xFF, sg = (sunColor >> 8) & 0xFF, sb = sunColor & 0xFF;
        int rings = 10;
        for (int ring = 0; ring < rings; ring++) {
            float t0 = ring / (float) rings, t1 = (ring + 1) / (float) rings;
            float r0 = reach * t0, r1 = reach * t1;
            // Alpha falls off cubically from the centre. With full alpha and glow 0.6 the inner
            // edge is round(84.15) = 84, halfway out it is 11, and the outer edge of ring 9 is 0.
            int a0 = Math.round(255 * a * sunGlow * 0.55f * (float) Math.pow(1 - t0, 3));
            int a1 = Math.round(255 * a * sunGlow * 0.55f * (float) Math.pow(1 - t1, 3));
            fan(bb, m, cx, cy, cz, r0, r1, sr, sg, sb, a0, a1);
        }
        if (disc > 0) { // solid disc with a short soft edge
            // With glow 0.6 the disc alpha is 255 × 0.84 = 214, then a ring out to 1.25 × disc
            // fades it to 0.
            int da = Math.round(255 * a * Math.min(1f, sunGlow * 1.4f));
            fan(bb, m, cx, cy, cz, 0, disc, sr, sg, sb, da, da);
            fan(bb, m, cx, cy, cz, disc, disc * 1.25f, sr, sg, sb, da, 0);
        }
        class_9801 glowMesh = bb.method_60794();
        if (glowMesh != null) class_286.method_43433(glowMesh);

        if (starBrightness > 0 && starX.length > 0) {
            // With motion disabled in the theme, stars hold a steady 0.85 instead of oscillating.
            boolean twinkle = Theme.current().motion() > 0f;
            float t = ctx.seconds();
            bb = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
            for (int i = 0; i < starX.length; i++) {
                float el = (float) Math.toDegrees(Math.asin(starY[i]));
                // Stars fade where the sky behind them is bright.
                int under = skyAt(el, starX[i], starY[i], starZ[i]);
                // Once sky luminance times 2.2 reaches 1 the star is fully hidden, so stars only
                // appear over dark parts of the gradient.
                float dark = 1f - class_3532.method_15363(Colors.luminance(under) * 2.2f, 0, 1);
                // The seven speeds from i % 7 run from 1.1 to 3.32 radians per second, and the
                // factor swings between 0.3 and 1.0, so neighbouring stars drift out of step.
                float tw = twinkle ? 0.65f + 0.35f * class_3532.method_15374(t * (1.1f + i % 7 * 0.37f) + starPhase[i]) : 0.85f;
                int sa = Math.round(255 * a * starBrightness * dark * tw);
                // Nearly invisible stars are skipped, so the batch can end up empty.
                if (sa <= 2) continue;
                float s = starSize[i] * radius;
                float px = starX[i] * radius * 0.97f, py = starY[i] * radius * 0.97f, pz = starZ[i] * radius * 0.97f;
                // Still in additive blending here, so star quads brighten the sky behind them
                // rather than covering it.
                float rx = right.x * s, ry = right.y * s, rz = right.z * s;
                float ux = up.x * s, uy = up.y * s, uz = up.z * s;
                bb.method_22918(m, px - rx - ux, py - ry - uy, pz - rz - uz).method_1336(255, 250, 235, sa);
                bb.method_22918(m, px + rx - ux, py + ry - uy, pz + rz - uz).method_1336(255, 250, 235, sa);
                bb.method_22918(m, px + rx + ux, py + ry + uy, pz + rz + uz).method_1336(255, 250, 235, sa);
                bb.method_22918(m, px - rx + ux, py - ry + uy, pz - rz + uz).method_1336(255, 250, 235, sa);
            }
            class_9801 mesh = bb.method_60794();
            // The null check covers a star batch that built no mesh, such as when every star was
            // skipped.
            if (mesh != null) class_286.method_43433(mesh);
        }

        // Restores the state changed at the start of draw, then pops the pose pushed there.
        StageBlend.over();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        ctx.pose.method_22909();
    }

    private void vertex(class_287 bb, Matrix4f m, float radius, float yaw, float el, float a) {
        float x = (float) (class_3532.method_15374(yaw) * class_3532.method_15362(el));
        float y = (float) class_3532.method_15374(el);
        float z = (float) -(class_3532.method_15362(yaw) * class_3532.method_15362(el));
        // Each vertex is coloured at its own direction, and bands blend linearly between ring
        // elevations.
        int c = skyAt((float) Math.toDegrees(el), x, y, z);
        bb.method_22918(m, x * radius, y * radius, z * radius).method_1336((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, Math.round(255 * a));
    }

    /**
     * Elevation picks the band: below 0 blends horizon to below over 8 degrees, with −4 giving a
     * 50% mix. From 0 to 8 it eases horizon to low, from 8 to 40 low to high, where 24 gives
     * smooth(0.5) = 0.5, and 40 to 90 high to zenith.
     */
    private int skyAt(float el, float x, float y, float z) {
        int c;
        if (el < 0) {
            c = Colors.lerp(horizon, below, class_3532.method_15363(-el / 8f, 0, 1));
        } else if (el < 8) {
            c = Colors.lerp(horizon, low, smooth(el / 8f));
        } else if (el < 40) {
            c = Colors.lerp(low, high, smooth((el - 8) / 32f));
        } else {
            c = Colors.lerp(high, zenith, smooth((el - 40) / 50f));
        }
        // Warm the sky toward the sun, more strongly near the horizon.
        scratch.set(x, y, z);
        float toward = Math.max(0, scratch.dot(sun));
        // Sixth power keeps the warming tight. At 60 degrees from the sun the dot is 0.5, giving
        // 0.0156 × 0.6 × 1.0 = 0.0094 at the horizon. Above 30 degrees the factor drops to 0.45.
        float warm = (float) Math.pow(toward, 6) * sunGlow * (0.45f + 0.55f * (1f - class_3532.method_15363(el / 30f, 0, 1)));
        if (warm > 0.003f) {
            // Warming is capped at 85% so the base gradient always shows through.
            c = Colors.lerp(c, sunColor, class_3532.method_15363(warm, 0, 0.85f));
        }
        return c;
    }

    /**
     * Smoothstep with the input clamped to 0..1, so band blends ease in and out and stay in range
     * past the band edges.
     */
    private static float smooth(float t) {
        t = class_3532.method_15363(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** One additive ring around the sun, from radius {@code r0} (alpha {@code a0}) out to
     *  {@code r1} (alpha {@code a1}), facing the camera. */
    private void fan(class_287 bb, Matrix4f m, float cx, float cy, float cz,
                     float r0, float r1, int r, int g, int b, int a0, int a1) {
        // Each ring is 24 quads spanned by right and up around the centre; r0 of 0 makes the inner
        // edge collapse to the centre point, filling a disc.
        int segments = 24;
        for (int i = 0; i < segments; i++) {
            float t0 = i / (float) segments * (float) (Math.PI * 2);
            float t1 = (i + 1) / (float) segments * (float) (Math.PI * 2);
            float c0 = class_3532.method_15362(t0), s0 = class_3532.method_15374(t0);
            float c1 = class_3532.method_15362(t1), s1 = class_3532.method_15374(t1);
            bb.method_22918(m, cx + (right.x * c0 + up.x * s0) * r0, cy + (right.y * c0 + up.y * s0) * r0, cz + (right.z * c0 + up.z * s0) * r0).method_1336(r, g, b, a0);
            bb.method_22918(m, cx + (right.x * c0 + up.x * s0) * r1, cy + (right.y * c0 + up.y * s0) * r1, cz + (right.z * c0 + up.z * s0) * r1).method_1336(r, g, b, a1);
            bb.method_22918(m, cx + (right.x * c1 + up.x * s1) * r1, cy + (right.y * c1 + up.y * s1) * r1, cz + (right.z * c1 + up.z * s1) * r1).method_1336(r, g, b, a1);
            bb.method_22918(m, cx + (right.x * c1 + up.x * s1) * r0, cy + (right.y * c1 + up.y * s1) * r0, cz + (right.z * c1 + up.z * s1) * r0).method_1336(r, g, b, a0);
        }
    }
}
