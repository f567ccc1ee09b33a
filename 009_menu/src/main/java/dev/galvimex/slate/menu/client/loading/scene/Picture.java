package dev.galvimex.slate.menu.client.loading.scene;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL32C;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** A decoded picture as ARGB pixels. */
record Picture(int w, int h, int[] argb) {

    /** A picture from a file's bytes, decoded by STB, or null where the bytes are empty or cannot be decoded. */
    static Picture read(byte[] file) {
        if (file == null || file.length == 0) return null;

        // STB reads from memory off the heap.
        ByteBuffer in = MemoryUtil.memAlloc(file.length).put(file).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer pw = stack.mallocInt(1), ph = stack.mallocInt(1), pc = stack.mallocInt(1);
            // Asking for 4 channels makes STB give RGBA for every source, whatever pc reports.
            ByteBuffer rgba = STBImage.stbi_load_from_memory(in, pw, ph, pc, 4);
            if (rgba == null) return null;
            try {
                int w = pw.get(0), h = ph.get(0);

                // STB's RGBA bytes into ARGB ints.
                int[] argb = new int[w * h];
                for (int i = 0; i < argb.length; i++) {
                    int r = rgba.get(i * 4) & 0xFF, g = rgba.get(i * 4 + 1) & 0xFF;
                    int b = rgba.get(i * 4 + 2) & 0xFF, a = rgba.get(i * 4 + 3) & 0xFF;
                    argb[i] = a << 24 | r << 16 | g << 8 | b;
                }
                return new Picture(w, h, argb);
            } finally {
                // STB's buffer is native memory and is freed here on every path, including an
                // exception while converting.
                STBImage.stbi_image_free(rgba);
            }
        } finally {
            MemoryUtil.memFree(in);
        }
    }

    /** This picture as a smoothly filtered RGBA texture. */
    int texture() {
        return texture(false);
    }

    /** This picture as an RGBA texture, clamped at the edges; crisp filters with nearest pixels instead of linear. */
    int texture(boolean crisp) {
        ByteBuffer bytes = MemoryUtil.memAlloc(argb.length * 4);
        try {
            for (int c : argb) {
                // ARGB ints are written back as RGBA bytes, the layout GL_RGBA with
                // GL_UNSIGNED_BYTE expects.
                bytes.put((byte) (c >>> 16)).put((byte) (c >>> 8)).put((byte) c).put((byte) (c >>> 24));
            }
            bytes.flip();

            int texture = GL32C.glGenTextures();
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture);
            // The unpack state is reset so that rows read tightly packed, whatever alignment other
            // code left set.
            GlSave.plainUnpack();
            GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_RGBA8, w, h, 0, GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, bytes);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER, crisp ? GL32C.GL_NEAREST : GL32C.GL_LINEAR);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER, crisp ? GL32C.GL_NEAREST : GL32C.GL_LINEAR);
            // Clamping keeps linear filtering from blending in the opposite edge at the borders.
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_S, GL32C.GL_CLAMP_TO_EDGE);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_T, GL32C.GL_CLAMP_TO_EDGE);
            return texture;
        } finally {
            MemoryUtil.memFree(bytes);
        }
    }
}
