/*
 * Wraps a baked item model and delegates everything to it except item overrides. Those go to a
 * shared Overrides object, which picks the model for each stack through ShapeItemModels.resolve.
 */
package dev.galvimex.slate.building.forge.render;

import dev.galvimex.slate.building.client.model.ShapeItemModels;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.model.BakedModelWrapper;

import org.jetbrains.annotations.Nullable;

final class NeoShapeItemModel extends BakedModelWrapper<BakedModel> {

    /**
     * One shared instance serves every wrapper, since Overrides holds no per-model state.
     */
    private static final ItemOverrides OVERRIDES = new Overrides();

    NeoShapeItemModel(BakedModel json) {
        super(json);
    }

    @Override
    public ItemOverrides m_7343_() {
        return OVERRIDES;
    }

    private static final class Overrides extends ItemOverrides {

        @Override
        public @Nullable BakedModel m_173464_(BakedModel fallback, ItemStack stack, @Nullable ClientLevel level,
                                              @Nullable LivingEntity holder, int seed) {
            // Level, holder and seed are ignored, so the chosen model depends only on the fallback
            // and the stack.
            return ShapeItemModels.resolve(fallback, stack);
        }
    }
}
