// Stand-in for Minecraft's BufferBuilder: accepts vertices for one mesh. Each vertex's position, colour
// and texture coordinate are kept (normals and light are discarded), so build() gives a mesh exactly when
// vertices were written, and BufferUploader can draw it.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    /** Per vertex: x, y, z, u, v. */
    private float[] points = new float[5 * 16];
    /** Per vertex: its ARGB colour, white until set. */
    private int[] colors = new int[16];

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    /** The mesh of what was written, or null when nothing was; the builder starts empty again. */
    @Nullable
    public MeshData build() {
        if (vertices == 0) return null;
        MeshData mesh = new MeshData(new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode),
                java.util.Arrays.copyOf(points, 5 * vertices), java.util.Arrays.copyOf(colors, vertices));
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
        if (vertices == colors.length) {
            colors = java.util.Arrays.copyOf(colors, vertices * 2);
            points = java.util.Arrays.copyOf(points, 5 * vertices * 2);
        }
        points[5 * vertices] = x;
        points[5 * vertices + 1] = y;
        points[5 * vertices + 2] = z;
        // Colour defaults to white here, while the real builder throws on a vertex missing an
        // element of its format.
        colors[vertices] = 0xFFFFFFFF;
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (vertices > 0) colors[vertices - 1] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (vertices > 0) {
            points[5 * vertices - 2] = u;
            points[5 * vertices - 1] = v;
        }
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
