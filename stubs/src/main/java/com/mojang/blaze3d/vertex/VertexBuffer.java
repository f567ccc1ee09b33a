// Stand-in for Minecraft's VertexBuffer: a mesh uploaded once and drawn many times. No GL here: it
// keeps the draw state of what was uploaded and draws nothing.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

public class VertexBuffer implements AutoCloseable {
    @Nullable private static VertexBuffer bound;

    private final Usage usage;
    @Nullable private MeshData.DrawState uploaded;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    /** Takes the mesh's draw state and releases the mesh, as the real upload does. */
    public void upload(MeshData mesh) {
        uploaded = mesh.drawState();
        mesh.close();
    }

    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, @Nullable ShaderInstance shader) {
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    /** Whether the buffer was closed; a closed buffer cannot be used again. */
    public boolean isInvalid() {
        return closed;
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
