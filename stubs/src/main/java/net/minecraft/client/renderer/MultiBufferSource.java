// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer for each render type.
// BufferSource batches them and ends (here: drops) the batch on endBatch, as nothing reaches GL.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer, new LinkedHashMap<>());
    }

    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        /** The open builder of each render type drawn into since the last endBatch. */
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, Map<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Several types can hold builders on the shared buffer at once here; the game ends the
            // previous shared batch first.
            return startedBuilders.computeIfAbsent(type, t ->
                    new BufferBuilder(fixedBuffers.getOrDefault(t, sharedBuffer), t.mode(), t.format()));
        }

        /** Draws every started batch with its render type and starts afresh. */
        public void endBatch() {
            for (Map.Entry<RenderType, BufferBuilder> e : startedBuilders.entrySet()) {
                MeshData mesh = e.getValue().build();
                if (mesh == null) continue;
                e.getKey().setupRenderState();
                BufferUploader.drawWithShader(mesh);
                e.getKey().clearRenderState();
            }
            startedBuilders.clear();
        }
    }
}
