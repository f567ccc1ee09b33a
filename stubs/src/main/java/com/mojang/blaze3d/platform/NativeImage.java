// Stand-in for Minecraft's NativeImage: an RGBA image whose pixels are held in an int array, one int a
// pixel in Minecraft's ABGR order (red in the low byte). PNGs are read through javax.imageio; upload
// copies the pixels into the bound texture that TextureUtil keeps (no GPU here).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /** A blank (fully transparent) image; {@code useCalloc} only chose how the real one zeroes memory. */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a readable image");
        int w = img.getWidth(), h = img.getHeight();
        NativeImage out = new NativeImage(w, h, false);
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // ARGB to ABGR: red and blue trade places.
            out.pixels[i] = (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16;
        }
        return out;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as ABGR. */
    public int getPixelRGBA(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    /** Sends the image's pixels to level 0 of the bound texture; filtering and mipmaps are not kept. */
    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows,
                       int width, int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        // Only level 0 is stored, while the real upload writes any mipmap level.
        if (level == 0) {
            TextureUtil.upload(GlStateManager.getActiveTextureName(), xOffset, yOffset, this, unpackSkipPixels,
                    unpackSkipRows, width, height);
        }
        if (autoClose) close();
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException(String.format(
                    "(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return x + y * width;
    }

    /** Fills a rectangle with one colour (ABGR). */
    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int yy = y; yy < y + height; yy++) {
            for (int xx = x; xx < x + width; xx++) {
                setPixelRGBA(xx, yy, abgr);
            }
        }
    }

    /** Reads the bound texture's pixels (as uploaded) into this image; nothing is read where none were uploaded. */
    public void downloadTexture(int level, boolean opaque) {
        int id = GlStateManager.getActiveTextureName();
        int[] size = TextureUtil.size(id);
        int[] texels = TextureUtil.pixels(id);
        // Any other level leaves this image as it was, while the real one reads that mipmap level.
        if (level != 0 || size == null || texels == null) return;
        for (int y = 0; y < Math.min(height, size[1]); y++) {
            for (int x = 0; x < Math.min(width, size[0]); x++) {
                int c = texels[y * size[0] + x];
                setPixelRGBA(x, y, opaque ? c | 0xFF000000 : c);
            }
        }
    }

    /** Sends the whole image to the bound texture at its corner. */
    public void upload(int level, int xOffset, int yOffset, boolean autoClose) {
        this.upload(level, xOffset, yOffset, 0, 0, this.getWidth(), this.getHeight(), false, false, false, autoClose);
    }
}
