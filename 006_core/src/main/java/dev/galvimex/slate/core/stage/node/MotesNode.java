package dev.galvimex.slate.core.stage.node;

import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.theme.Theme;

import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Specks drifting in the air (embers, dust, fireflies): {@code count} of them in a {@code w} by
 * {@code h} by {@code d} box over the node, each {@code size} across. They climb at {@link #rise} blocks
 * a second (wrapping round to the bottom), wander sideways by {@link #sway} and twinkle; with motion
 * turned off they hold still.
 */
public class MotesNode extends StageNode {
    private final int count;
    private final float w;
    private final float h;
    private final float d;
    private final float size;
    private int color;
    private final float[] seeds;
    private float rise;
    private float sway;
    private float strength = 1.0F;

    public MotesNode(int count, float w, float h, float d, float size, int argb, long seed) {
        this.count = Math.max(0, count);
        this.w = w;
        this.h = Math.max(0.01F, h);
        this.d = d;
        this.size = size;
        this.color = argb;
        Random random = new Random(seed);
        this.seeds = new float[this.count * 4];
        for (int i = 0; i < seeds.length; i++) seeds[i] = random.nextFloat();
        pickable(false);
        hoverFeel(0.0F, 1.0F);
    }

    /** The motes' colour and strength (ARGB). */
    public MotesNode color(int argb) {
        this.color = argb;
        return this;
    }

    /** How much bigger than their set size the specks are drawn; 1 as set. */
    private float grow = 1.0F;

    public MotesNode grow(float factor) {
        this.grow = Math.max(0.0F, factor);
        return this;
    }

    /** How much of the twinkle is held still, 0..1: 1 keeps every speck at full strength. */
    private float steady;
    /** Whether the specks add their light to what is behind them instead of covering it. */
    private boolean additive;

    public MotesNode steady(float steady) {
        this.steady = Math.max(0.0F, Math.min(1.0F, steady));
        return this;
    }

    public MotesNode additive(boolean additive) {
        this.additive = additive;
        return this;
    }

    /** How fast the specks climb, in blocks a second. */
    public MotesNode rise(float rise) {
        this.rise = rise;
        return this;
    }

    /** How far the specks wander sideways, in blocks. */
    public MotesNode sway(float sway) {
        this.sway = sway;
        return this;
    }

    /** How strongly they show, 0..1. */
    public MotesNode strength(float strength) {
        this.strength = Math.max(0.0F, strength);
        return this;
    }

    public float strength() {
        return strength;
    }

    @Override
    public MotesNode at(float x, float y, float z) {
        super.at(x, y, z);
        return this;
    }

    @Override
    public MotesNode visible(boolean visible) {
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
        float master = (color >>> 24) / 255.0F * strength * alpha();
        if (master <= 0.004F || count == 0) return;
        float t = Theme.current().motion() > 0.0F ? ctx.seconds() : 3.7F;
        Matrix4f view = ctx.camera.view();
        Vector3f right = new Vector3f(view.m00(), view.m10(), view.m20());
        Vector3f up = new Vector3f(view.m01(), view.m11(), view.m21());
        modelInverse.transformDirection(right).normalize();
        modelInverse.transformDirection(up).normalize();
        Matrix4f pose = ctx.pose.last().pose();
        BufferBuilder q = FxNode.begin();
        for (int i = 0; i < count; i++) {
            float sx = seeds[i * 4];
            float sy = seeds[i * 4 + 1];
            float sz = seeds[i * 4 + 2];
            float phase = seeds[i * 4 + 3] * 6.2831855F;
            float y = (sy * h + rise * t) % h;
            float x = (sx - 0.5F) * w + sway * (float) Math.sin(t * 0.7F + phase);
            float z = (sz - 0.5F) * d + sway * (float) Math.cos(t * 0.5F + phase);
            float twinkle = steady + (1.0F - steady) * (0.55F + 0.45F * (float) Math.sin(t * 2.3F + phase));
            // Faded in at the bottom and out at the top of the box.
            float edge = Math.min(1.0F, Math.min(y, h - y) / (h * 0.15F));
            FxNode.billboard(q, pose, x, y, z, size * grow, right, up, color & 0xFFFFFF, master * twinkle * edge);
        }
        FxNode.end(q);
    }
}
