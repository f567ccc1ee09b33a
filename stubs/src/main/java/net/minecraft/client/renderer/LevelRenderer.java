// Stand-in for Minecraft's LevelRenderer: draws the world, which the stand-in game does not. It holds
// the culling frustum that block-entity renderers test against (none until a world is drawn).
package net.minecraft.client.renderer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.renderer.culling.Frustum;

public class LevelRenderer {
    @Nullable private Frustum cullingFrustum;
}
