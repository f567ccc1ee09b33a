// Stand-in for Minecraft's BufferUploader: draws a mesh with the current shader. No GL here: quads drawn
// with the position-colour, position-texture or position-texture-colour shader under a flat (orthographic)
// projection, as the GUI draws them, are painted into the frame being drawn (GuiGraphics.frame()), through
// the viewport, the scissor, the shader colour and, where a texture is sampled, the pixels uploaded to it,
// blended as the GUI blends. 3D (a perspective projection), lines, other shaders or blends and textures
// with no pixels here draw nothing. The mesh is released after, as the real upload does.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        try {
            draw(mesh);
        } finally {
            mesh.close();
        }
    }

    private static void draw(MeshData mesh) {
        GuiGraphics frame = GuiGraphics.frame();
        Boolean over = RenderSystem.blendsOver();
        ShaderInstance shader = RenderSystem.getShader();
        boolean textured = shader == GameRenderer.getPositionTexShader() || shader == GameRenderer.getPositionTexColorShader();
        if (frame == null || over == null || mesh.drawState().mode() != VertexFormat.Mode.QUADS
                || !textured && shader != GameRenderer.getPositionColorShader()) return;
        Matrix4f m = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        if (m.m03() != 0f || m.m13() != 0f || m.m23() != 0f || m.m33() != 1f) return;
        int[] texture = null;
        int[] size = null;
        if (textured) {
            int id = RenderSystem.getShaderTexture(0);
            texture = TextureUtil.pixels(id);
            size = TextureUtil.size(id);
            if (texture == null || size == null) return;
        }
        // Depth test, cull and colour mask are not applied here, unlike a real draw.
        BufferedImage image = frame.image();
        // A frame image of another type gets nothing, though a real draw fills the bound
        // framebuffer whatever its format.
        if (image.getType() != BufferedImage.TYPE_INT_ARGB) return;
        Target t = new Target(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), image.getWidth(),
                image.getHeight(), frame.scissorPixels(), texture, size, RenderSystem.getShaderColor(), over);
        int[] view = RenderSystem.viewport();
        int n = mesh.colors.length;
        t.x = new float[n];
        t.y = new float[n];
        Vector3f v = new Vector3f();
        for (int i = 0; i < n; i++) {
            m.transformPosition(mesh.points[5 * i], mesh.points[5 * i + 1], mesh.points[5 * i + 2], v);
            t.x[i] = view[0] + (v.x + 1f) / 2f * view[2];
            t.y[i] = t.height - (view[1] + (v.y + 1f) / 2f * view[3]);
        }
        for (int q = 0; q + 3 < n; q += 4) {
            // Two triangles; the second leaves out the diagonal the first drew.
            t.triangle(mesh, q, q + 1, q + 2, false);
            t.triangle(mesh, q, q + 2, q + 3, true);
        }
    }

    /** Where one mesh is painted: the image's pixels, the clip, the texture and the tint. */
    private static final class Target {
        final int[] pixels;
        final int width, height;
        final int x0, y0, x1, y1;
        final int[] texture, size;
        final float[] tint;
        final boolean over;
        float[] x, y;

        Target(int[] pixels, int width, int height, int[] clip, int[] texture, int[] size, float[] tint, boolean over) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.x0 = clip == null ? 0 : Math.max(0, clip[0]);
            this.y0 = clip == null ? 0 : Math.max(0, clip[1]);
            this.x1 = clip == null ? width : Math.min(width, clip[2]);
            this.y1 = clip == null ? height : Math.min(height, clip[3]);
            this.texture = texture;
            this.size = size;
            this.tint = tint;
            this.over = over;
        }

        /** Paints the pixels whose centres lie in triangle a, b, c; {@code openAB} leaves out those on edge a-b. */
        void triangle(MeshData mesh, int a, int b, int c, boolean openAB) {
            float area = edge(a, b, x[c], y[c]);
            if (area == 0f) return;
            int minX = Math.max(x0, (int) Math.floor(Math.min(x[a], Math.min(x[b], x[c]))));
            int maxX = Math.min(x1 - 1, (int) Math.ceil(Math.max(x[a], Math.max(x[b], x[c]))));
            int minY = Math.max(y0, (int) Math.floor(Math.min(y[a], Math.min(y[b], y[c]))));
            int maxY = Math.min(y1 - 1, (int) Math.ceil(Math.max(y[a], Math.max(y[b], y[c]))));
            for (int py = minY; py <= maxY; py++) {
                for (int px = minX; px <= maxX; px++) {
                    float cx = px + 0.5f, cy = py + 0.5f;
                    float la = edge(b, c, cx, cy) / area, lb = edge(c, a, cx, cy) / area, lc = edge(a, b, cx, cy) / area;
                    // Pixel centres on a quad's outer edge are painted by every quad sharing that
                    // edge, while GL gives each such pixel to one triangle, so abutting
                    // translucent quads blend twice here.
                    if (la < 0f || lb < 0f || lc < 0f || openAB && lc == 0f) continue;
                    paint(px, py, shade(mesh, a, b, c, la, lb, lc));
                }
            }
        }

        private float edge(int p, int q, float cx, float cy) {
            return (x[q] - x[p]) * (cy - y[p]) - (y[q] - y[p]) * (cx - x[p]);
        }

        /** The fragment's ARGB: the vertex colours and texture coordinates weighed, the texel and the tint. */
        private int shade(MeshData mesh, int a, int b, int c, float la, float lb, float lc) {
            float[] out = new float[4];
            for (int ch = 0; ch < 4; ch++) {
                int shift = 24 - 8 * ch;
                out[ch] = ((mesh.colors[a] >>> shift & 0xFF) * la + (mesh.colors[b] >>> shift & 0xFF) * lb
                        + (mesh.colors[c] >>> shift & 0xFF) * lc) / 255f;
            }
            if (texture != null) {
                float u = mesh.points[5 * a + 3] * la + mesh.points[5 * b + 3] * lb + mesh.points[5 * c + 3] * lc;
                float v = mesh.points[5 * a + 4] * la + mesh.points[5 * b + 4] * lb + mesh.points[5 * c + 4] * lc;
                // This takes the nearest texel, clamped to the edge, while the real sampler
                // follows the texture's filter and wrap settings.
                int tx = Math.max(0, Math.min(size[0] - 1, (int) Math.floor(u * size[0])));
                int ty = Math.max(0, Math.min(size[1] - 1, (int) Math.floor(v * size[1])));
                int abgr = texture[ty * size[0] + tx];
                out[0] *= (abgr >>> 24) / 255f;
                out[1] *= (abgr & 0xFF) / 255f;
                out[2] *= (abgr >> 8 & 0xFF) / 255f;
                out[3] *= (abgr >> 16 & 0xFF) / 255f;
            }
            int argb = 0;
            float[] mul = {tint[3], tint[0], tint[1], tint[2]};
            for (int ch = 0; ch < 4; ch++) {
                argb |= Math.round(Math.max(0f, Math.min(1f, out[ch] * mul[ch])) * 255f) << 24 - 8 * ch;
            }
            return argb;
        }

        /** Puts the colour over the pixel by its alpha, or in its place with blending off. */
        private void paint(int px, int py, int src) {
            int i = py * width + px;
            if (!over) {
                pixels[i] = src;
                return;
            }
            float sa = (src >>> 24) / 255f;
            if (sa <= 0f) return;
            int dst = pixels[i];
            float da = (dst >>> 24) / 255f * (1f - sa);
            float oa = sa + da;
            int argb = Math.round(oa * 255f) << 24;
            for (int shift = 16; shift >= 0; shift -= 8) {
                // This weighs the destination by its own alpha and divides by the result's, while
                // GL's blend gives src*sa + dst*(1-sa), so the two differ over a pixel that is not
                // fully opaque.
                float c = ((src >> shift & 0xFF) * sa + (dst >> shift & 0xFF) * da) / oa;
                argb |= Math.round(c) << shift;
            }
            pixels[i] = argb;
        }
    }
}
