// Stand-in for Minecraft's BufferBuilder: accepts vertices for one mesh. The attribute values are
// discarded; the vertex count is kept, so build() gives a mesh exactly when vertices were written.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    /** The mesh of what was written, or null when nothing was; the builder starts empty again. */
    @Nullable
    public MeshData build() {
        if (vertices == 0) return null;
        MeshData mesh = new MeshData(new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode));
        vertices = 0;
        return mesh;
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
