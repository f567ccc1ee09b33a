package dev.galvimex.slate.core.stage.node;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.mesh.BlockMesh;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One block on the stage, with its block entity when it has one (a banner, a chest). The block sits in
 * its own place in the stage's level; in node space it fills (0, 0, 0) to (1, 1, 1). A tint multiplies
 * its colours.
 */
public class BlockNode extends StageNode {
    private final StageLevel level;
    private final BlockPos pos;
    @Nullable private BlockMesh mesh;
    private int tint = 0xFFFFFFFF;

    public BlockNode(StageLevel level, BlockState state) {
        this.level = level;
        // Each node gets its own region of the stage level, so its block and entity do not mix
        // with other nodes'; dispose() clears it.
        this.pos = level.allocateRegion();
        level.place(pos, state, null);
        bounds(0, 0, 0, 1, 1, 1);
    }

    /** The block's entity in the stage level, or null when the block has none. */
    @Nullable
    public BlockEntity blockEntity() {
        return level.getBlockEntity(pos);
    }

    public BlockState state() {
        return level.getBlockState(pos);
    }

    /** A colour (ARGB) the block's colours are multiplied by; white for none. */
    public BlockNode tint(int argb) {
        this.tint = argb;
        return this;
    }

    public int tint() {
        return tint;
    }

    @Override
    public BlockNode at(float x, float y, float z) {
        super.at(x, y, z);
        return this;
    }

    @Override
    public BlockNode scale(float scale) {
        super.scale(scale);
        return this;
    }

    @Override
    public BlockNode attachTo(@Nullable StageNode parent) {
        super.attachTo(parent);
        return this;
    }

    @Override
    public BlockNode pickable(boolean pickable) {
        super.pickable(pickable);
        return this;
    }

    @Override
    public BlockNode hoverFeel(float lift, float grow) {
        super.hoverFeel(lift, grow);
        return this;
    }

    private BlockMesh mesh(boolean soft) {
        // Built on the first draw and kept; ctx.soft at that draw decides how it is meshed.
        if (mesh == null) mesh = BlockMesh.build(level, pos, pos, pos, soft);
        return mesh;
    }

    private void drawPass(StageRenderContext ctx, boolean translucent) {
        BlockMesh m = mesh(ctx.soft);
        if (m.isEmpty()) return;
        // Cloned because getShaderColor returns the live array; the saved colour is restored in
        // finally.
        float[] was = RenderSystem.getShaderColor().clone();
        // Only the tint's red, green and blue multiply the current colour; its alpha is not
        // applied. Example: 0xFF808080 on white gives about 0.5 per channel.
        RenderSystem.setShaderColor(was[0] * ((tint >> 16) & 0xFF) / 255.0F, was[1] * ((tint >> 8) & 0xFF) / 255.0F,
                was[2] * (tint & 0xFF) / 255.0F, was[3]);
        try {
            if (ctx.soft) m.drawSoft(translucent, ctx.pose.last().pose(), ctx.camera.projection(), alpha());
            else if (translucent) m.drawTranslucent(ctx.pose.last().pose(), ctx.camera.projection());
            else m.drawOpaque(ctx.pose.last().pose(), ctx.camera.projection());
        } finally {
            RenderSystem.setShaderColor(was[0], was[1], was[2], was[3]);
        }
    }

    @Override
    protected void draw(StageRenderContext ctx) {
        drawPass(ctx, false);
    }

    @Override
    public boolean hasTranslucentPass() {
        // Always true: both passes run for every block node, and the mesh decides what each pass
        // has.
        return true;
    }

    @Override
    protected void drawTranslucent(StageRenderContext ctx) {
        drawPass(ctx, true);
    }

    @Override
    public void dispose() {
        if (mesh != null) mesh.close();
        mesh = null;
        // Removes the block and any entity from the stage level, freeing the region.
        level.clear(pos, pos);
    }
}
