// Stand-in for Minecraft's ItemRenderer: picks an item's model and draws it. 3D drawing does nothing;
// no item models are baked here, so every item has the missing model.
package net.minecraft.client.renderer.entity;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final ModelManager modelManager;

    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        return modelManager.getMissingModel();
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay, BakedModel model) {
    }

    /** Draws the stack with its own model, as held by no one. */
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack pose,
                             MultiBufferSource buffers, @Nullable Level level, int seed) {
        if (stack == null || stack.isEmpty()) return;
        render(stack, context, false, pose, buffers, packedLight, packedOverlay, getModel(stack, level, null, seed));
    }
}
