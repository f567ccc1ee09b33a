package dev.galvimex.slate.core.stage;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

/**
 * The two blend modes stage nodes draw with.
 */
public final class StageBlend {

    /** Additive: glows and light add to what is behind them. */
    public static void add() {
        // The source is weighted by its alpha and added to the destination at full weight, so it
        // can only brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }

    /** Ordinary alpha blending. */
    public static void over() {
        RenderSystem.defaultBlendFunc();
    }

    private StageBlend() {
    }
}
