package dev.galvimex.slate.core.stage;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

/**
 * A stage's light rig: a key light (direction and colour), a fill light, a rim light, the
 * ambient colour, how far the key wraps round a face, and up to {@value #LAMPS} point lamps.
 *
 * <p>Block faces are shaded from the key and fill lights ({@link #shade}); the light levels a
 * stage reports are fixed, full sky and no block light.
 */
public final class StageLighting {
    public static final int LAMPS = 8;

    private final Vector3f key = new Vector3f(0.4F, 1.0F, 0.3F).normalize();
    private final Vector3f keyColor = new Vector3f(1.0F, 0.96F, 0.9F);
    private final Vector3f ambient = new Vector3f(0.36F, 0.38F, 0.44F);
    private final Vector3f fill = new Vector3f(-1.0F, 0.25F, 0.2F).normalize();
    private final Vector3f fillColor = new Vector3f(0.11F, 0.14F, 0.20F);
    private final Vector3f rimColor = new Vector3f(1.0F, 0.9F, 0.76F);
    private float rim = 0.20F;
    private float wrap = 0.45F;

    private final float[] lampAt = new float[LAMPS * 3];
    private final float[] lampColor = new float[LAMPS * 3];
    private final float[] lampReach = new float[LAMPS];
    private final float[] lampFlicker = new float[LAMPS];
    private int lamps;

    /** Direction the key light comes from (towards the light). */
    public StageLighting key(float x, float y, float z) {
        set(key, x, y, z);
        return this;
    }

    public StageLighting keyColor(float r, float g, float b) {
        keyColor.set(r, g, b);
        return this;
    }

    public StageLighting ambientColor(float r, float g, float b) {
        ambient.set(r, g, b);
        return this;
    }

    /** Direction (towards the light) and colour of the fill light. */
    public StageLighting fill(float x, float y, float z, float r, float g, float b) {
        set(fill, x, y, z);
        fillColor.set(r, g, b);
        return this;
    }

    public StageLighting rim(float r, float g, float b, float strength) {
        rimColor.set(r, g, b);
        rim = Math.max(0.0F, strength);
        return this;
    }

    /** How far past the edge of a face the key light still reaches: 0 none, 1 all round. */
    public StageLighting wrap(float wrap) {
        this.wrap = Math.max(0.0F, Math.min(1.0F, wrap));
        return this;
    }

    /** Direction the sun (the key light) comes from, towards the light. */
    public StageLighting sun(float x, float y, float z) {
        return key(x, y, z);
    }

    /** The ambient level, as a grey of that brightness. */
    public StageLighting ambient(float level) {
        return ambientColor(level, level, level);
    }

    private final float[] lampStrength = new float[LAMPS];

    {
        // Lamps start at full strength; a slot filled by lamp() is set to 1 again.
        java.util.Arrays.fill(lampStrength, 1.0F);
    }

    /** How bright a lamp shines, 0 for off and 1 for full. */
    public StageLighting lampStrength(int slot, float strength) {
        // Only slots already in use (below lamps) take a strength.
        if (slot >= 0 && slot < lamps) lampStrength[slot] = Math.max(0.0F, strength);
        return this;
    }

    /** Adds a lamp; returns its slot, or -1 when all {@value #LAMPS} are taken. */
    public int lamp(float x, float y, float z, float r, float g, float b, float reach) {
        if (lamps >= LAMPS) return -1;
        int i = lamps++;
        lampAt[i * 3] = x;
        lampAt[i * 3 + 1] = y;
        lampAt[i * 3 + 2] = z;
        lampColor[i * 3] = r;
        lampColor[i * 3 + 1] = g;
        lampColor[i * 3 + 2] = b;
        lampReach[i] = Math.max(0.01F, reach);
        lampFlicker[i] = 0.0F;
        lampStrength[i] = 1.0F;
        return i;
    }

    /**
     * Sets the lamp in {@code slot} (0 to {@value #LAMPS} - 1); slots below it that were not set yet
     * stay dark. A slot out of range is ignored.
     */
    public StageLighting lamp(int slot, float x, float y, float z, float r, float g, float b, float reach) {
        if (slot < 0 || slot >= LAMPS) return this;
        // Slots skipped over are made dark. For example, with 1 lamp, setting slot 3 darkens slots
        // 1 and 2 and makes the count 4. Their position and colour keep whatever they held before.
        for (int i = lamps; i < slot; i++) {
            lampReach[i] = 0.01F;
            lampStrength[i] = 0.0F;
        }
        lamps = Math.max(lamps, slot + 1);
        lampAt[slot * 3] = x;
        lampAt[slot * 3 + 1] = y;
        lampAt[slot * 3 + 2] = z;
        lampColor[slot * 3] = r;
        lampColor[slot * 3 + 1] = g;
        lampColor[slot * 3 + 2] = b;
        lampReach[slot] = Math.max(0.01F, reach);
        lampFlicker[slot] = 0.0F;
        lampStrength[slot] = 1.0F;
        return this;
    }

    /** The whole rig's brightness: faces are shaded this much brighter or darker; 1 as lit. */
    private float brightness = 1.0F;

    public StageLighting brightness(float brightness) {
        this.brightness = Math.max(0.0F, brightness);
        return this;
    }

    /** How much a lamp's strength wavers, 0..1. */
    public StageLighting lampFlicker(int slot, float amount) {
        if (slot >= 0 && slot < lamps) lampFlicker[slot] = Math.max(0.0F, Math.min(1.0F, amount));
        return this;
    }

    public StageLighting clearLamps() {
        // Only the count is reset; slots are overwritten as they are used again.
        lamps = 0;
        return this;
    }

    /**
     * The brightness of a face turned towards {@code direction}: the ambient level, plus the key
     * light wrapped round by {@link #wrap}, plus the fill light. Unshaded faces are full.
     */
    public float shade(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        float nx = direction.getStepX();
        float ny = direction.getStepY();
        float nz = direction.getStepZ();
        // Wrap lets light reach past the edge of a face. With wrap 0.45, a face side-on to the key
        // (dot 0) gets 0.45 / 1.45 ≈ 0.31, and one facing away (dot -1) gets 0.
        float k = Math.max(0.0F, (nx * key.x + ny * key.y + nz * key.z + wrap) / (1.0F + wrap));
        float f = Math.max(0.0F, nx * fill.x + ny * fill.y + nz * fill.z);
        // The key only lights what ambient leaves. With the default ambient luma of about 0.38, a
        // full key adds at most 0.62; fill and brightness can push past 1, which the clamp holds.
        float light = (luma(ambient) + luma(keyColor) * k * (1.0F - luma(ambient)) + luma(fillColor) * f) * brightness;
        return Math.max(0.0F, Math.min(1.0F, light));
    }

    /** Sky light level everywhere on a stage. */
    public int skyLight() {
        // The light levels are fixed: lamps and the key light change shading, not these levels.
        return 15;
    }

    /** Block light level everywhere on a stage. */
    public int blockLight() {
        return 0;
    }

    private static float luma(Vector3f c) {
        // Rec. 709 luma weights: green counts most, blue least.
        return 0.2126F * c.x + 0.7152F * c.y + 0.0722F * c.z;
    }

    private static void set(Vector3f v, float x, float y, float z) {
        v.set(x, y, z);
        // A zero direction points straight up rather than making NaNs.
        if (v.lengthSquared() > 1.0E-8F) v.normalize();
        else v.set(0, 1, 0);
    }
}
