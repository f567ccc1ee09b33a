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
    /** Milliseconds since the last frame (0 on the first). */
    public final float deltaMs;
    /** Whether the pointer is over the stage this frame. */
    public final boolean hasMouse;
    /** The ray from the camera through the pointer, in the stage's space (meaningful when {@link #hasMouse}). */
    public final org.joml.Vector3f rayOrigin;
    public final org.joml.Vector3f rayDir;
    /** The stage's level, which items and blocks drawn on it are drawn in; null when the stage made none. */
    @org.jetbrains.annotations.Nullable public final StageLevel level;

    /**
     * For a frame without pointer or level: delta 0, no mouse, zeroed rays, no level.
     */
    StageRenderContext(PoseStack pose, StageCamera camera, MultiBufferSource.BufferSource buffers,
                       int light, boolean soft, float partial, long nowMs) {
        this(pose, camera, buffers, light, soft, partial, nowMs, 0.0F, false, new org.joml.Vector3f(), new org.joml.Vector3f(), null);
    }

    StageRenderContext(PoseStack pose, StageCamera camera, MultiBufferSource.BufferSource buffers,
                       int light, boolean soft, float partial, long nowMs, float deltaMs, boolean hasMouse,
                       org.joml.Vector3f rayOrigin, org.joml.Vector3f rayDir,
                       @org.jetbrains.annotations.Nullable StageLevel level) {
        this.level = level;
        this.deltaMs = deltaMs;
        this.hasMouse = hasMouse;
        this.rayOrigin = rayOrigin;
        this.rayDir = rayDir;
        this.pose = pose;
        this.camera = camera;
        this.buffers = buffers;
        this.light = light;
        this.soft = soft;
        this.partial = partial;
        this.nowMs = nowMs;
        // Always set from nowMs, so the two fields never differ.
        this.timeMs = nowMs;
    }

    /** The same as {@link #nowMs}: milliseconds since the stage was made. */
    public final long timeMs;

    /** {@link #nowMs} in seconds. */
    public float seconds() {
        // For example, nowMs 1500 gives 1.5. A float stops resolving single milliseconds past
        // 16,777,216 ms (about 4.7 hours), so long-lived stages lose precision here.
        return nowMs / 1000.0F;
    }
}
