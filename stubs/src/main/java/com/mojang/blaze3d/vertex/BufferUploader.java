// Stand-in for Minecraft's BufferUploader: draws a mesh with the current shader. No GL here, so the
// mesh is only released, as the real upload does after drawing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
