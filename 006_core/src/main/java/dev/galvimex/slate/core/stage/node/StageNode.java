package dev.galvimex.slate.core.stage.node;

import dev.galvimex.slate.core.stage.StageRenderContext;

import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One thing on a {@link dev.galvimex.slate.core.stage.Stage}: placed by a position and a turn about
 * the vertical axis, with a box in its own space that the pointer can pick.
 *
 * <p>Each frame the stage calls {@link #update}, then {@link #draw} with the pose stack set to the
 * camera view times {@link #model}, then {@link #drawTranslucent} for nodes that have that pass.
 */
public abstract class StageNode {
    /** Node space to world space, as of this frame. */
    public final Matrix4f model = new Matrix4f();
    /** World space to node space, as of this frame. */
    public final Matrix4f modelInverse = new Matrix4f();

    private final Vector3f at = new Vector3f();
    private float yaw;
    private float alpha = 1.0F;
    private String name = "";
    private boolean pickable = true;
    /** How far the node rises, in blocks, and how much it grows, as a factor, while hovered. */
    private float hoverLift = 0.06F;
    private float hoverScale = 1.04F;
    /** 0..1, eased toward 1 while hovered and back to 0 after. */
    private float hover;
    private final float[] bounds = new float[6];
    /** Tilt about the x axis and roll about the z axis, in degrees, after the turn. */
    private float pitch;
    private float roll;
    private final Vector3f scale = new Vector3f(1.0F, 1.0F, 1.0F);
    private boolean visible = true;
    /** The node this one moves with: its place is in the parent's space. */
    @org.jetbrains.annotations.Nullable private StageNode parent;

    public StageNode at(float x, float y, float z) {
        at.set(x, y, z);
        return this;
    }

    /** Turn about the vertical axis, in degrees. */
    public StageNode yaw(float degrees) {
        this.yaw = degrees;
        return this;
    }

    /** Turn about the vertical axis, then tilt and roll, in degrees. */
    public StageNode rotate(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        return this;
    }

    /** The turn about the vertical axis, in degrees. */
    public float yaw() {
        return yaw;
    }

    /** The node's own scale on each axis (a copy). */
    public Vector3f scale() {
        return new Vector3f(scale);
    }

    /** Grows or shrinks the node (and what hangs on it) evenly. */
    public StageNode scale(float scale) {
        this.scale.set(scale);
        return this;
    }

    /** Stretches the node along each axis (its own, after the turn). */
    public StageNode scale(float x, float y, float z) {
        this.scale.set(x, y, z);
        return this;
    }

    /** Whether the node is drawn and can be picked. */
    public StageNode visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible && (parent == null || parent.isVisible());
    }

    /** Places this node in another's space, so it moves, turns and grows with it; null for the stage's own space. */
    public StageNode attachTo(@org.jetbrains.annotations.Nullable StageNode parent) {
        this.parent = parent;
        return this;
    }

    /** Where the node is in the stage's space, as of this frame. */
    public Vector3f position() {
        return model.getTranslation(new Vector3f());
    }

    /** Opacity, 0..1; draws multiply their colours by {@link #alpha()}. */
    public StageNode alpha(float alpha) {
        this.alpha = Math.max(0.0F, Math.min(1.0F, alpha));
        return this;
    }

    public float alpha() {
        return alpha;
    }

    /** The name narration and the focus ring speak of. */
    public StageNode named(String name) {
        this.name = name;
        return this;
    }

    public Component name() {
        return Component.literal(name);
    }

    /** Whether the pointer and the focus keys can pick this node. */
    public StageNode pickable(boolean pickable) {
        this.pickable = pickable;
        return this;
    }

    public boolean isPickable() {
        return pickable && alpha > 0.0F && isVisible();
    }

    /** How the node answers the pointer: rise in blocks and growth factor while hovered; (0, 1) for none. */
    public StageNode hoverFeel(float lift, float grow) {
        this.hoverLift = lift;
        this.hoverScale = grow;
        return this;
    }

    /** The pick box in node space, from its min to its max corner. */
    public StageNode bounds(float x0, float y0, float z0, float x1, float y1, float z1) {
        bounds[0] = Math.min(x0, x1);
        bounds[1] = Math.min(y0, y1);
        bounds[2] = Math.min(z0, z1);
        bounds[3] = Math.max(x0, x1);
        bounds[4] = Math.max(y0, y1);
        bounds[5] = Math.max(z0, z1);
        return this;
    }

    /** The pick box: min x, y, z, then max x, y, z. */
    public float[] bounds() {
        return bounds;
    }

    /** 0..1: how far the pointer's hover has eased in. */
    public float hover() {
        return hover;
    }

    private float focusAmount;
    private boolean focusedNow;
    @org.jetbrains.annotations.Nullable private Runnable onClick;

    /** 0..1: how far the keyboard focus mark has eased in. */
    public float focus() {
        return focusAmount;
    }

    /** Whether the node has the stage's keyboard focus and the mark shows. */
    public boolean focused() {
        return focusedNow;
    }

    /** What a click on the node (or Enter while it has focus) does. */
    public StageNode onClick(Runnable action) {
        this.onClick = action;
        return this;
    }

    /** Runs the click action; false when the node has none. */
    public final boolean click() {
        if (onClick == null) return false;
        onClick.run();
        return true;
    }

    /** Eases the focus mark toward shown or hidden; called by the stage each frame. */
    public final void markFocused(boolean focused, float dtSeconds) {
        this.focusedNow = focused;
        focusAmount += ((focused ? 1.0F : 0.0F) - focusAmount) * (1.0F - (float) Math.exp(-dtSeconds * 24.0F));
    }

    /** Called by the stage once a frame, before anything is drawn. */
    public void update(StageRenderContext ctx) {
    }

    protected abstract void draw(StageRenderContext ctx);

    protected void drawTranslucent(StageRenderContext ctx) {
    }

    public boolean hasTranslucentPass() {
        return false;
    }

    /** Lets go of what the node holds; called once, when the node leaves its stage. */
    public void dispose() {
    }

    // --- called by the stage -------------------------------------------------------------------

    /** {@link #model} as of this frame; not to be changed. */
    public final Matrix4f model() {
        return model;
    }

    /** {@link #modelInverse} as of this frame; not to be changed. */
    public final Matrix4f modelInverse() {
        return modelInverse;
    }

    /** Eases the hover amount and works out {@link #model} for this frame. */
    public final void place(boolean hovered, float dtSeconds) {
        float target = hovered ? 1.0F : 0.0F;
        // About 90% of the way in a tenth of a second, whatever the frame rate.
        hover += (target - hover) * (1.0F - (float) Math.exp(-dtSeconds * 24.0F));
        float s = 1.0F + (hoverScale - 1.0F) * hover;
        model.identity();
        if (parent != null) model.set(parent.model);
        model.translate(at.x, at.y + hoverLift * hover, at.z)
                .rotateY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(pitch))
                .rotateZ((float) Math.toRadians(roll))
                .scale(s * scale.x, s * scale.y, s * scale.z);
        model.invert(modelInverse);
    }

    public final void drawOpaque(StageRenderContext ctx) {
        draw(ctx);
    }

    public final void drawTranslucentPass(StageRenderContext ctx) {
        drawTranslucent(ctx);
    }

    /** A colour (ARGB) the node's drawing is multiplied by; white leaves it as it is. */
    private int tint = 0xFFFFFFFF;

    public StageNode tint(int argb) {
        this.tint = argb;
        return this;
    }

    public int tint() {
        return tint;
    }
}
