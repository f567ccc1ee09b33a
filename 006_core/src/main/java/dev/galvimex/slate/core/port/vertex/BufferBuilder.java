package dev.galvimex.slate.core.port.vertex;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/** One mesh being written, begun by {@link Tesselator#begin}; see {@link Tesselator}. */
public final class BufferBuilder {

    /**
     * The game's builder, named in full because this class shares its simple name.
     */
    private final com.mojang.blaze3d.vertex.BufferBuilder builder;

    /**
     * Package-private: only Tesselator.begin makes one.
     */
    BufferBuilder(com.mojang.blaze3d.vertex.BufferBuilder builder) {
        this.builder = builder;
    }

    /** Adds a vertex at (x, y, z) under {@code pose}; its other elements are set on what this returns. */
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        // Returns the game's consumer, so the element setters chained on it write straight into
        // the game's builder.
        return builder.addVertex(pose, x, y, z);
    }

    /** The finished mesh, for {@link BufferUploader#drawWithShader}; throws when no vertex was written. */
    public MeshData buildOrThrow() {
        return builder.buildOrThrow();
    }
}
