// Stand-in for Minecraft's RenderBuffers: the game's shared buffer source for batched drawing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786_432));

    /** {@code sectionBufferCount} sized the real game's chunk buffer pool; there are no chunk buffers here. */
    public RenderBuffers(int sectionBufferCount) {
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
