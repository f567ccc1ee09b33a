package dev.galvimex.slate.core.stage.node;

import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.galvimex.slate.core.stage.StageRenderContext;

import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A burst of sparks: nothing until {@link #fire}, then {@code count} specks fly out from the node's
 * place up to {@code reach} blocks, falling a little and fading out over {@link #LIFE_MS}.
 */
public class BurstNode extends StageNode {
    /** How long one burst lasts. */
    public static final float LIFE_MS = 650.0F;

    private final int count;
    private final float reach;
    private final float size;
    private final int color;
    /** Per spark: a direction (x, y, z, normalised) and a speed share. */
    private final float[] sparks;
    /** Stage time the last burst started at; negative before the first. */
    private long firedAt = -1;
    private boolean pending;

    public BurstNode(int count, float reach, float size, int argb, long seed) {
        // A negative count becomes 0, so the spark array is empty and nothing is drawn.
        this.count = Math.max(0, count);
        this.reach = reach;
        this.size = size;
        this.color = argb;
        Random random = new Random(seed);
        this.sparks = new float[this.count * 4];
        for (int i = 0; i < this.count; i++) {
            // Height runs from -0.2 to 1.2 before normalising, so most sparks head upward and only
            // a few dip below.
            Vector3f d = new Vector3f(random.nextFloat() * 2 - 1, random.nextFloat() * 1.4F - 0.2F, random.nextFloat() * 2 - 1);
            // A near-zero direction cannot be normalised, so it falls back to straight up.
            if (d.lengthSquared() < 1.0E-4F) d.set(0, 1, 0);
            d.normalize();
            sparks[i * 4] = d.x;
            sparks[i * 4 + 1] = d.y;
            sparks[i * 4 + 2] = d.z;
            // Each spark's share of reach runs from 0.45 to 1.0.
            sparks[i * 4 + 3] = 0.45F + random.nextFloat() * 0.55F;
        }
        pickable(false);
        hoverFeel(0.0F, 1.0F);
    }

    /** Starts a burst at the next frame; one still going starts again. */
    public BurstNode fire() {
        pending = true;
        return this;
    }

    /** Whether a burst is showing as of the last frame. */
    public boolean burning(long nowMs) {
        return firedAt >= 0 && nowMs - firedAt < LIFE_MS;
    }

    @Override
    public BurstNode at(float x, float y, float z) {
        super.at(x, y, z);
        return this;
    }

    @Override
    public void update(StageRenderContext ctx) {
        if (pending) {
            pending = false;
            // The start time comes from the frame clock here, so fire() needs no time of its own.
            firedAt = ctx.nowMs;
        }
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
        if (!burning(ctx.nowMs) || count == 0) return;
        // t runs 0..1 over LIFE_MS. With out = 1 - (1 - t)^2, at t = 0.5 a spark has covered 0.75
        // of its way.
        float t = (ctx.nowMs - firedAt) / LIFE_MS;
        // Fast out, slowing: the spark covers most of its way early.
        float out = 1.0F - (1.0F - t) * (1.0F - t);
        // The colour's top byte times the remaining life: alpha 0x80 at t = 0.5 gives about 0.25,
        // before the node's alpha.
        float fade = (1.0F - t) * (color >>> 24) / 255.0F * alpha();
        Matrix4f view = ctx.camera.view();
        Vector3f right = new Vector3f(view.m00(), view.m10(), view.m20());
        Vector3f up = new Vector3f(view.m01(), view.m11(), view.m21());
        // The camera's axes are brought into node space, so the squares face the camera once the
        // node's own transform is applied.
        modelInverse.transformDirection(right).normalize();
        modelInverse.transformDirection(up).normalize();
        Matrix4f pose = ctx.pose.last().pose();
        BufferBuilder q = FxNode.begin();
        for (int i = 0; i < count; i++) {
            float r = reach * sparks[i * 4 + 3] * out;
            // Gravity pulls the sparks down as the burst goes on.
            float fall = 0.6F * reach * t * t;
            FxNode.billboard(q, pose, sparks[i * 4] * r, sparks[i * 4 + 1] * r - fall, sparks[i * 4 + 2] * r,
                    size * (1.0F - 0.5F * t), right, up, color & 0xFFFFFF, fade);
        }
        FxNode.end(q);
    }
}
