// Stand-in for Minecraft's LevelLightEngine: a level's block and sky light. The stand-in game
// computes no light, so every layer answers the dark dummy layer.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    private final LightChunkGetter chunks;

    /**
     * Both flags are ignored; Minecraft creates only the requested engines.
     */
    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.chunks = chunks;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return LayerLightEventListener.DummyLightLayerEventListener.INSTANCE;
    }

    public int getRawBrightness(BlockPos pos, int amount) {
        int sky = this.getLayerListener(LightLayer.SKY).getLightValue(pos) - amount;
        int block = this.getLayerListener(LightLayer.BLOCK).getLightValue(pos);
        return Math.max(block, sky);
    }
}
