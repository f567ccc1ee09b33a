package dev.galvimex.slate.core.port.vertex;

import com.mojang.blaze3d.vertex.MeshData;

/** Draws a finished mesh; see {@link Tesselator}. */
public final class BufferUploader {

    private BufferUploader() {}

    /** Draws the mesh with the current shader, then releases it. */
    public static void drawWithShader(MeshData mesh) {
        // Forwards to the game's uploader with the same call on 1.21.
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(mesh);
    }
}
