// Stand-in for Minecraft's NativeImage: an RGBA image whose pixels are held in an int array, one int a
// pixel in Minecraft's ABGR order (red in the low byte). PNGs are read through javax.imageio; upload
// puts nothing on a GPU.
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

    /** Sends the image to the bound texture; no GPU here, so only {@code autoClose} has an effect. */
    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows,
                       int width, int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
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

    /** Sends the whole image to the bound texture at its corner; no GPU here, so only {@code autoClose} counts. */
    public void upload(int level, int xOffset, int yOffset, boolean autoClose) {
        this.upload(level, xOffset, yOffset, 0, 0, this.getWidth(), this.getHeight(), false, false, false, autoClose);
    }
}
