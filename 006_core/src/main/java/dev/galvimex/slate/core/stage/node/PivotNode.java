package dev.galvimex.slate.core.stage.node;

import dev.galvimex.slate.core.stage.StageRenderContext;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * A node with nothing to draw: a point other nodes hang on ({@link #attachTo}) to move, turn and grow
 * together, and a place to run code each frame ({@link #onFrame}) or each game tick ({@link #tick}).
 */
public class PivotNode extends StageNode {
    /** Milliseconds of one game tick. */
    private static final float TICK_MS = 50.0F;

    @Nullable private Consumer<StageRenderContext> onFrame;
    private float tickDebt;

    public PivotNode() {
        pickable(false);
        hoverFeel(0.0F, 1.0F);
    }

    /** Runs once each frame, before anything is drawn. */
    public PivotNode onFrame(Consumer<StageRenderContext> onFrame) {
        this.onFrame = onFrame;
        return this;
    }

    /** Called twenty times a second of stage time, however fast frames come; does nothing unless a subclass adds it. */
    public void tick(StageRenderContext ctx) {
    }

    /** Degrees a second the pivot turns about its vertical axis. */
    private float spin;

    /** Keeps the pivot, and what hangs from it, turning about its vertical axis; 0 stops it. */
    public PivotNode spin(float degreesPerSecond) {
        this.spin = degreesPerSecond;
        return this;
    }

    @Override
    public void update(StageRenderContext ctx) {
        if (spin != 0) yaw((yaw() + spin * ctx.deltaMs / 1000.0F) % 360.0F);
        if (onFrame != null) onFrame.accept(ctx);
        // A long stall runs at most a second of ticks.
        tickDebt = Math.min(tickDebt + ctx.deltaMs, 20 * TICK_MS);
        while (tickDebt >= TICK_MS) {
            tickDebt -= TICK_MS;
            tick(ctx);
        }
    }

    @Override
    public PivotNode at(float x, float y, float z) {
        super.at(x, y, z);
        return this;
    }

    @Override
    public PivotNode rotate(float yaw, float pitch, float roll) {
        super.rotate(yaw, pitch, roll);
        return this;
    }

    @Override
    public PivotNode scale(float scale) {
        super.scale(scale);
        return this;
    }

    @Override
    public PivotNode scale(float x, float y, float z) {
        super.scale(x, y, z);
        return this;
    }

    @Override
    public PivotNode visible(boolean visible) {
        super.visible(visible);
        return this;
    }

    @Override
    protected void draw(StageRenderContext ctx) {
    }
}
