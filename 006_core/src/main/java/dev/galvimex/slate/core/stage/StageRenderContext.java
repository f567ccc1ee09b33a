package dev.galvimex.slate.core.stage;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * What a node gets to draw one frame with. The pose stack starts at the camera view times the
 * node's model matrix.
 */
public final class StageRenderContext {
    public final PoseStack pose;
    public final StageCamera camera;
    public final MultiBufferSource.BufferSource buffers;
    /** Packed light for drawing through {@link #buffers}, from the stage's lighting. */
    public final int light;
    /** Whether blocks are drawn through {@link StageSoft} rather than the game's block shaders. */
    public final boolean soft;
    public final float partial;
    /** Milliseconds since the stage was made. */
    public final long nowMs;

    StageRenderContext(PoseStack pose, StageCamera camera, MultiBufferSource.BufferSource buffers,
                       int light, boolean soft, float partial, long nowMs) {
        this.pose = pose;
        this.camera = camera;
        this.buffers = buffers;
        this.light = light;
        this.soft = soft;
        this.partial = partial;
        this.nowMs = nowMs;
    }

    /** {@link #nowMs} in seconds. */
    public float seconds() {
        return nowMs / 1000.0F;
    }
}
