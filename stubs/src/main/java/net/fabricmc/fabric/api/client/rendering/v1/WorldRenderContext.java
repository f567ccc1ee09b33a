// Stand-in for Fabric API's WorldRenderContext: what a world-render listener is handed (matrices, camera, frame timing).
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** The state of the world frame being drawn. */
public interface WorldRenderContext {
    /** The pose stack, when the stage has one. */
    @Nullable PoseStack matrixStack();

    Matrix4f positionMatrix();

    Matrix4f projectionMatrix();

    Camera camera();

    DeltaTracker tickCounter();
}
