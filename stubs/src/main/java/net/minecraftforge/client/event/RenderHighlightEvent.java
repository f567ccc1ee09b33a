// Stand-in for Forge's RenderHighlightEvent: posted before the outline of what the crosshair points at is drawn;
// cancelling it skips the outline.
package net.minecraftforge.client.event;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge's also carries the renderer, camera, pose stack and buffers.
 */
public abstract class RenderHighlightEvent extends Event {
    private final HitResult target;

    protected RenderHighlightEvent(HitResult target) {
        this.target = target;
    }

    public HitResult getTarget() {
        return this.target;
    }

    /** The outline of a block. */
    public static class Block extends RenderHighlightEvent {
        public Block(BlockHitResult target) {
            super(target);
        }

        @Override
        public BlockHitResult getTarget() {
            return (BlockHitResult) super.getTarget();
        }
    }
}
