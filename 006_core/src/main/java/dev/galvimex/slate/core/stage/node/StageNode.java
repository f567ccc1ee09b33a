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
    protected final Matrix4f model = new Matrix4f();
    /** World space to node space, as of this frame. */
    protected final Matrix4f modelInverse = new Matrix4f();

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

    public StageNode at(float x, float y, float z) {
        at.set(x, y, z);
        return this;
    }

    /** Turn about the vertical axis, in degrees. */
    public StageNode yaw(float degrees) {
        this.yaw = degrees;
        return this;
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
        return pickable && alpha > 0.0F;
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
        model.translation(at.x, at.y + hoverLift * hover, at.z)
                .rotateY((float) Math.toRadians(yaw))
                .scale(s);
        model.invert(modelInverse);
    }

    public final void drawOpaque(StageRenderContext ctx) {
        draw(ctx);
    }

    public final void drawTranslucentPass(StageRenderContext ctx) {
        drawTranslucent(ctx);
    }
}
