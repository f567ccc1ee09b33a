/*
 * Renders a rising column of camera-facing smoke puffs as translucent quads for a stage scene. The
 * constructor fixes each puff's offset, phase, wobble, lifetime scale, spin and fixed frame from a
 * seed, so one seed always yields the same column, and fluent setters tune life, rise, spread,
 * wind, size, colours and strength. Each translucent draw turns the clock into a per-puff age in
 * 0..1, sorts puffs oldest first, and emits one quad per visible puff whose height, scatter,
 * drift, fade, size, rotation and frame all follow that age. Sprite regions are cached and
 * refetched only when the stage resource generation changes.
 */
package dev.galvimex.slate.core.stage.node;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageBlend;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.StageResources;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import java.util.Random;

import net.minecraft.class_1044;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SmokeNode extends StageNode {
    /**
     * Each kind picks the sprite name prefix, how many numbered frames exist under it, and whether
     * the frame follows the puff's age or stays at its random pick.
     */
    public enum Kind {
        /** the game's big_smoke particle sheet: dense, soft, fluffy. */
        COSY("big_smoke", 12, false),
        /** big_smoke driven by the puff's age rather than a random frame - burst puffs grow like the real particle. */
        BIG("big_smoke", 12, true),
        /** the simpler 8-frame smoke for thinner, wispier columns. */
        WISP("generic", 8, true);

        final String sprite;
        final int frames;
        final boolean byAge;

        Kind(String sprite, int frames, boolean byAge) {
            this.sprite = sprite;
            this.frames = frames;
            this.byAge = byAge;
        }
    }

    private final Kind kind;
    private final int count;

    // per-puff stable randomness, fixed at construction
    private final float[] phase, jx, jz, wobble, wobbleSpeed, lifeScale, spin;
    private final int[] frame;
    /**
     * Scratch buffers overwritten on every translucent draw: age holds each puff's current age in
     * 0..1 and order the puff indices sorted by that age.
     */
    private final float[] age;
    private final int[] order;

    private float life = 6f;       // seconds for a puff to run its course (before per-puff jitter)
    private float rise = 0.55f;    // average rise in blocks per second
    private float spread = 0.5f;   // horizontal source scatter radius
    private float windX = 0.12f, windZ = 0f;
    private float sizeFrom = 0.35f, sizeTo = 1.4f;
    private int colorFrom = 0xB0706A66, colorTo = 0x00302E2E; // grey at birth, fully transparent grey at the end
    private float strength = 1f;

    @Nullable private class_1058[] sprites;
    /**
     * Resource generation the cached sprites belong to; -1 makes the first call fetch unless the
     * generation itself is -1.
     */
    private int spritesFor = -1;
    /**
     * Scratch camera axes in model space, reset each draw.
     */
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();

    public SmokeNode(Kind kind, int count, long seed) {
        this.kind = kind;
        // Count is clamped to at least 1, so a zero or negative request still makes one puff.
        this.count = Math.max(1, count);
        Random rng = new Random(seed);
        phase = new float[this.count]; jx = new float[this.count]; jz = new float[this.count];
        wobble = new float[this.count]; wobbleSpeed = new float[this.count]; lifeScale = new float[this.count];
        spin = new float[this.count]; frame = new int[this.count];
        age = new float[this.count]; order = new int[this.count];
        for (int i = 0; i < this.count; i++) {
            // quasi-uniform initial ages
            phase[i] = (i + rng.nextFloat() * 0.6f) / this.count;
            // A random angle plus a square-rooted radius in 0..1 give the puff's source offset,
            // later scaled by spread.
            float a = rng.nextFloat() * (float) (Math.PI * 2), rr = (float) Math.sqrt(rng.nextFloat());
            jx[i] = class_3532.method_15362(a) * rr; jz[i] = class_3532.method_15374(a) * rr;
            wobble[i] = rng.nextFloat() * 6.2831855f;
            wobbleSpeed[i] = 0.6f + rng.nextFloat() * 0.9f;
            lifeScale[i] = 0.8f + rng.nextFloat() * 0.4f;
            spin[i] = rng.nextBoolean() ? 1f : -1f;
            // Used only by kinds whose frame does not follow age.
            frame[i] = rng.nextInt(Math.max(1, kind.frames));
        }
        pickable(false);
        hoverFeel(0f, 1f);
        named("smoke");
        // a column standing from ground; actual extent is whatever the life/rise tune to
        bounds(-1f, 0f, -1f, 1f, 4f, 1f);
    }

    /** seconds, and average rise speed in blocks/sec. */
    public SmokeNode rise(float seconds, float blocksPerSec) { this.life = Math.max(0.2f, seconds); this.rise = blocksPerSec; return this; }
    public SmokeNode spread(float blocks) { this.spread = Math.max(0, blocks); return this; }
    public SmokeNode wind(float x, float z) { this.windX = x; this.windZ = z; return this; }
    public SmokeNode size(float from, float to) { this.sizeFrom = from; this.sizeTo = to; return this; }
    public SmokeNode colors(int from, int to) { this.colorFrom = from; this.colorTo = to; return this; }
    /** opacity / density, 0..1. */
    public SmokeNode strength(float s) { this.strength = class_3532.method_15363(s, 0f, 1f); return this; }

    /**
     * Left empty because all smoke drawing happens in the translucent pass.
     */
    @Override protected void draw(StageRenderContext ctx) {}

    @Override public boolean hasTranslucentPass() { return true; }

    @Override
    protected void drawTranslucent(StageRenderContext ctx) {
        float master = strength * alpha();
        // Skips all work, including the sprite lookup, once combined strength and node alpha are
        // effectively zero.
        if (master <= 0.004f) return;
        class_1058[] spr = sprites();
        // age advances only while motion is on - slate is immovable when told to be
        boolean moving = Theme.current().motion() > 0f;
        // With motion off the clock is pinned to a fixed time, so every puff holds one age and the
        // sideways wobble is dropped.
        float now = moving ? ctx.seconds() : 7.3f;
        // ages -> depth order (oldest first, so fresh puffs blend over their elders)
        for (int i = 0; i < count; i++) {
            float lifeI = life * lifeScale[i];
            // Age wraps into 0..1, so each puff restarts when its own life ends: with life 6,
            // lifeScale 1 and now 3, phase 0.2 gives age 0.7.
            float a = now / lifeI + phase[i];
            age[i] = a - (float) Math.floor(a);
            order[i] = i;
        }
        // Descending insertion sort on age; with small puff counts this stays cheap and reuses the
        // order buffer.
        for (int i = 1; i < count; i++) { // insertion: oldest (largest age) first
            int o = order[i], k = i - 1;
            while (k >= 0 && age[order[k]] < age[o]) { order[k + 1] = order[k]; k--; }
            order[k + 1] = o;
        }
        // camera right/up in model space - sprites always face the camera, tilted branches notwithstanding
        Matrix4f pose = ctx.pose.method_23760().method_23761();
        Matrix4f view = ctx.camera.view();
        // Rows of the view rotation give the camera's right and up; moving them through the model
        // inverse keeps quads facing the camera even under rotated parents.
        right.set(view.m00(), view.m10(), view.m20());
        up.set(view.m01(), view.m11(), view.m21());
        modelInverse.transformDirection(right).normalize();
        modelInverse.transformDirection(up).normalize();

        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, class_1059.field_17898);
        RenderSystem.enableBlend();
        StageBlend.over();
        RenderSystem.enableDepthTest();
        // Depth writes stay off so overlapping translucent puffs do not hide one another, and
        // culling is off so either winding shows.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        class_287 b = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        int drawn = 0;
        for (int n = 0; n < count; n++) {
            int i = order[n];
            float a = age[i];
            float lifeI = life * lifeScale[i];
            // decelerating rise (real smoke slows as it thins)
            float t = 1f - a, h = rise * lifeI * (1f - 0.35f * t * t - 0.65f * t);
            float scatter = spread * (float) Math.sqrt(a);
            // Wind drift grows with the square of age, so puffs lean more the older they get.
            float drift = lifeI * a * a, wx = windX * drift, wz = windZ * drift;
            float px = jx[i] * scatter + wx + (moving ? class_3532.method_15374(now * wobbleSpeed[i] + wobble[i]) * 0.08f * a : 0f);
            float pz = jz[i] * scatter + wz;
            // fade in fast, fade out slow - eased, so puffs dissolve instead of popping
            float fade = Math.min(1f, a / 0.12f) * t * t;
            int col = Colors.lerp(colorFrom, colorTo, a);
            // Alpha combines the lerped colour's alpha byte with strength, node alpha and fade.
            int alphaAdd = Math.round(((col >>> 24) & 0xff) * master * fade);
            if (alphaAdd <= 1) continue; // skip nearly invisible puffs
            // Halved because the corners sit at plus and minus each scaled axis, making the quad
            // side twice this value.
            float size = class_3532.method_16439((float) Math.pow(a, 0.8), sizeFrom, sizeTo) * 0.5f;
            int r = (col >> 16) & 0xff, g = (col >> 8) & 0xff, bc = col & 0xff;
            // The rotation angle grows with age to 0.9 at end of life, its sign taken from spin.
            float ra = spin[i] * a * 0.9f, cs = class_3532.method_15362(ra), sn = class_3532.method_15374(ra);
            // rotated billboard axes
            float rx = right.x * cs + up.x * sn, ry = right.y * cs + up.y * sn, rz = right.z * cs + up.z * sn;
            float ux2 = up.x * cs - right.x * sn, uy2 = up.y * cs - right.y * sn, uz2 = up.z * cs - right.z * sn;
            rx *= size; ry *= size; rz *= size; ux2 *= size; uy2 *= size; uz2 *= size;

            // Without an atlas the whole bound texture 0..1 is used.
            float u0 = 0f, u1 = 1f, v0 = 0f, v1 = 1f;
            if (spr != null) {
                // Age-driven frames step through the sheet: age 0.5 with 12 frames gives frame 6,
                // clamped to the last frame.
                int f = kind.byAge ? Math.min(kind.frames - 1, (int) (a * kind.frames)) : frame[i];
                class_1058 s = spr[Math.min(spr.length - 1, f)];
                u0 = s.method_4594(); u1 = s.method_4577(); v0 = s.method_4593(); v1 = s.method_4575();
            }
            // Four corners in counter-clockwise order with V flipped so the sprite stands upright.
            b.method_22918(pose, px - rx - ux2, h - ry - uy2, pz - rz - uz2).method_22913(u0, v1).method_1336(r, g, bc, alphaAdd);
            b.method_22918(pose, px + rx - ux2, h + ry - uy2, pz + rz - uz2).method_22913(u1, v1).method_1336(r, g, bc, alphaAdd);
            b.method_22918(pose, px + rx + ux2, h + ry + uy2, pz + rz + uz2).method_22913(u1, v0).method_1336(r, g, bc, alphaAdd);
            b.method_22918(pose, px - rx + ux2, h - ry + uy2, pz - rz + uz2).method_22913(u0, v0).method_1336(r, g, bc, alphaAdd);
            drawn++;
        }
        class_9801 mesh = b.method_60794();
        // A built mesh is drawn only if some puff survived the alpha skip; otherwise it is closed
        // so its buffer is released.
        if (mesh != null && drawn > 0) class_286.method_43433(mesh);
        else if (mesh != null) mesh.close();
        // Restores cull and depth-write state for later nodes; blend and depth test are left as
        // set.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /** re-fetch the sprites only when resources reload. */
    @Nullable
    private class_1058[] sprites() {
        int epoch = StageResources.generation();
        if (spritesFor == epoch) return sprites;
        spritesFor = epoch;
        sprites = null;
        class_1044 tex = class_310.method_1551().method_1531().method_4619(class_1059.field_17898);
        // If the texture is not an atlas the cache stays null for this generation and quads fall
        // back to full UVs.
        if (tex instanceof class_1059 atlas) {
            class_1058[] arr = new class_1058[kind.frames];
            for (int i = 0; i < kind.frames; i++)
                arr[i] = atlas.method_4608(class_2960.method_60656(kind.sprite + "_" + i));
            sprites = arr;
        }
        return sprites;
    }
}
