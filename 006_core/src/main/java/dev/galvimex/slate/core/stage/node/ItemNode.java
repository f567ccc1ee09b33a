package dev.galvimex.slate.core.stage.node;

import dev.galvimex.slate.core.stage.StageRenderContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * An item on the stage, drawn as the game draws a dropped or framed item: {@link #size} blocks
 * across, centred on the node's place, bobbing up and down by {@link #bob} blocks when asked.
 */
public class ItemNode extends StageNode {
    private ItemStack stack;
    private float size = 0.5F;
    private float bob;

    public ItemNode(ItemStack stack) {
        this.stack = stack;
        // These match the default size of 0.5.
        bounds(-0.25F, -0.25F, -0.25F, 0.25F, 0.25F, 0.25F);
    }

    public ItemStack stack() {
        return stack;
    }

    public ItemNode stack(ItemStack stack) {
        this.stack = stack;
        return this;
    }

    /** How many blocks across the item is drawn. */
    public ItemNode size(float size) {
        // A negative size becomes 0, and draw then skips the item.
        this.size = Math.max(0.0F, size);
        float h = this.size / 2.0F;
        bounds(-h, -h, -h, h, h, h);
        return this;
    }

    public float size() {
        return size;
    }

    /** How far the item rises and sinks, in blocks; 0 holds it still. */
    public ItemNode bob(float blocks) {
        this.bob = blocks;
        return this;
    }

    @Override
    public ItemNode pickable(boolean pickable) {
        super.pickable(pickable);
        return this;
    }

    @Override
    protected void draw(StageRenderContext ctx) {
        if (stack == null || stack.isEmpty() || size <= 0.0F) return;
        // Push and pop in try/finally leave the parent's pose as it was.
        ctx.pose.pushPose();
        try {
            // sin(2t) repeats every pi seconds, about 3.1 s, swinging bob blocks above and below.
            if (bob != 0.0F) ctx.pose.translate(0.0F, bob * (float) Math.sin(ctx.seconds() * 2.0F), 0.0F);
            // The scale comes after the bob move, so the bob distance is in blocks and not scaled
            // by size.
            ctx.pose.scale(size, size, size);
            Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, ctx.light,
                    OverlayTexture.NO_OVERLAY, ctx.pose, ctx.buffers, ctx.level, 0);
        } finally {
            ctx.pose.popPose();
        }
    }
}
