// Stand-in for Minecraft's BlockModelShaper: the baked model of each block state; a state without one
// gets the missing model.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final Map<BlockState, BakedModel> modelByStateCache = new HashMap<>();
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getBlockModel(BlockState state) {
        BakedModel model = modelByStateCache.get(state);
        // Nothing fills the cache here, so always the missing model.
        return model != null ? model : modelManager.getMissingModel();
    }
}
