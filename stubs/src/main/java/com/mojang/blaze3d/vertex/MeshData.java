// Stand-in for Minecraft's MeshData: a built mesh, described by its draw state (no vertex bytes are kept).
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(DrawState drawState) {
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return drawState;
    }

    /** Orders the quads for drawing back to front; no vertex data is kept, so there is nothing to reorder. */
    public void sortQuads(ByteBufferBuilder indices, VertexSorting sorting) {
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode) {
    }
}
