// Stand-in for Minecraft's LayerLightEventListener: one light layer's levels by position.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);

    /** A layer with no light anywhere. */
    enum DummyLightLayerEventListener implements LayerLightEventListener {
        INSTANCE;

        @Override
        public int getLightValue(BlockPos pos) {
            return 0;
        }
    }
}
