// Stand-in for Minecraft's MeshData: a built mesh, described by its draw state, with the positions, texture
// coordinates and colours its vertices were given.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;
    /** Per vertex: x, y, z, u, v. */
    final float[] points;
    /** Per vertex: ARGB. */
    final int[] colors;

    MeshData(DrawState drawState, float[] points, int[] colors) {
        this.drawState = drawState;
        this.points = points;
        this.colors = colors;
    }

    public DrawState drawState() {
        return drawState;
    }

    /** Orders the quads for drawing back to front; the stand-in draws no depth, so the order is left as built. */
    public void sortQuads(ByteBufferBuilder indices, VertexSorting sorting) {
    }

    /**
     * Frees nothing, while Minecraft releases the mesh's buffer.
     */
    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode) {
    }
}
