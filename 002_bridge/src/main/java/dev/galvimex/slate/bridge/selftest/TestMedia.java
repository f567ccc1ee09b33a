/*
 * Generates synthetic media bytes for a self-test: a PNG landscape, pulsing-heart GIFs, seeded
 * avatar PNGs, and fake voice packets framed into a clip body. Images are drawn pixel by pixel at
 * a small size, then upscaled by integer-dividing target coordinates (nearest-neighbour). png, gif
 * and bigGif are built lazily inside synchronized static methods, so the first caller pays the
 * cost and later callers get the same array instance. avatar and the voice methods build new
 * output on every call. voicePackets output is meant to feed voiceClip, which writes a varint
 * count and then length-prefixed packets.
 */
package dev.galvimex.slate.bridge.selftest;

import dev.galvimex.slate.core.media.GifEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Synthetic media for the self-test: generated images (a PNG and
 * nearest-neighbour pixel art for the GIFs and avatars) and a generated voice
 * clip. The PNG and the GIFs are generated once and cached.
 */
public final class TestMedia {

    private TestMedia() {}

    private static byte[] png;
    private static byte[] gif;

    /** An 80x45 px scene — hills, a sun and a cottage — scaled 4x. */
    public static synchronized byte[] png() {
        // The cache also holds the empty array written on an IOException, so a failed encode is
        // never retried.
        if (png != null) return png;
        int w = 80, h = 45, s = 4;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Sky gradient.
        for (int y = 0; y < h; y++) {
            // t runs from 0 at the top row to 44/45 at the bottom, so the sky never fully reaches
            // the second colour.
            int c = lerp(0x4F86D6, 0xBFD9F5, y / (float) h);
            for (int x = 0; x < w; x++) img.setRGB(x, y, c);
        }
        // Sun.
        disc(img, 60, 11, 6, 0xFFD55A);
        // Hills: two layers of sine ridges.
        for (int x = 0; x < w; x++) {
            // The far ridge stays within about 20 to 32. The near hill is painted after it and
            // overdraws it, and its top pixel gets a lighter edge colour.
            int ridge = (int) (26 + 4 * Math.sin(x / 7.0) + 2 * Math.sin(x / 3.1));
            for (int y = ridge; y < h; y++) img.setRGB(x, y, 0x5E9E5A);
            int low = (int) (33 + 3 * Math.sin(x / 9.0 + 2));
            for (int y = low; y < h; y++) img.setRGB(x, y, y == low ? 0x6DBE4F : 0x3F7D3A);
        }
        // Cottage on the far hill.
        for (int y = 26; y < 34; y++)
            for (int x = 18; x < 30; x++) img.setRGB(x, y, 0xA87A4A);
        // Roof row 25-i spans x from 17+i to 30-i. i=0 gives 14 px on row 25, i=6 gives 2 px on
        // row 19, and i=7 draws nothing, which forms the triangle.
        for (int i = 0; i < 8; i++)
            for (int x = 17 + i; x < 31 - i; x++) img.setRGB(x, 25 - i, 0x8E3B2E);
        // Door, then a window beside it.
        for (int y = 29; y < 34; y++)
            for (int x = 22; x < 25; x++) img.setRGB(x, y, 0x5A3A1E);
        for (int y = 28; y < 31; y++)
            for (int x = 26; x < 29; x++) img.setRGB(x, y, 0xCFE8F7);
        // Scale up 4x, nearest-neighbour.
        BufferedImage big = new BufferedImage(w * s, h * s, BufferedImage.TYPE_INT_RGB);
        // Each target pixel reads its source pixel at (x/s, y/s). For example, (7,13) maps to
        // (1,3).
        for (int y = 0; y < h * s; y++)
            for (int x = 0; x < w * s; x++) big.setRGB(x, y, img.getRGB(x / s, y / s));
        // On failure png is set to an empty array rather than throwing.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(big, "png", out);
            png = out.toByteArray();
        } catch (IOException e) { png = new byte[0]; }
        return png;
    }

    /** A pulsing heart, 192x128, twelve frames. */
    public static synchronized byte[] gif() {
        if (gif == null) gif = heart(192, 128, 6);
        return gif;
    }

    /** A pulsing heart, 480x320, twelve frames. */
    public static synchronized byte[] bigGif() {
        // Same heart at a larger unit. bigGif is declared below but is still a static field with
        // the same lazy caching.
        if (bigGif == null) bigGif = heart(480, 320, 15);
        return bigGif;
    }

    private static byte[] bigGif;

    private static byte[] heart(int w, int h, int unit) {
        String[] shape = {
            ".XX...XX.",
            "XXXX.XXXX",
            "XXXXXXXXX",
            "XXXXXXXXX",
            ".XXXXXXX.",
            "..XXXXX..",
            "...XXX...",
            "....X....",
        };
        int background = 0xFF2B2D31, fill = 0xFFE5484D, glint = 0xFFFF8A8E;
        List<int[]> frames = new ArrayList<>();
        int frameCount = 12;
        int[] delays = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            int[] px = new int[w * h];
            java.util.Arrays.fill(px, background);
            // The sine is positive only for frames 1 to 5, so only those frames grow. The peak is
            // at f=3, where beat is 1.25, and the other frames stay at 1.0.
            double beat = 1.0 + 0.25 * Math.max(0,
                Math.sin(f / (double) frameCount * Math.PI * 2) // pulse on the first half
            );
            // For example, with unit 6 at f=3, round(7.5) gives cell 8. The heart is then 72 px
            // wide and ox is (192-72)/2 = 60.
            int cell = (int) Math.round(unit * beat);
            int ox = (w - 9 * cell) / 2, oy = (h - 8 * cell) / 2;
            for (int r = 0; r < shape.length; r++)
                for (int c = 0; c < 9; c++) {
                    if (shape[r].charAt(c) != 'X') continue;
                    // In the top two rows, only columns 1 and 5 can match c%4==1. Because row 0
                    // column 5 is '.', the glint lands on cells (0,1), (1,1) and (1,5).
                    int colour = (r < 2 && (c % 4) == 1) ? glint : fill;
                    for (int y = 0; y < cell; y++)
                        for (int x = 0; x < cell; x++) {
                            int px0 = ox + c * cell + x, py0 = oy + r * cell + y;
                            // The bounds check clips any cell that would fall outside the canvas
                            // when the heart grows.
                            if (px0 >= 0 && px0 < w && py0 >= 0 && py0 < h) px[py0 * w + px0] = colour;
                        }
                }
            frames.add(px);
            // Every frame gets the same delay value.
            delays[f] = 80;
        }
        // Frames are packed ARGB ints with full alpha, one array of w*h per frame, in row-major
        // order.
        return dev.galvimex.slate.core.media.GifEncoder.encode(frames, delays, w, h);
    }

    /**
     * A 16x16 face on a flat-colour square, scaled up 4x to 64x64.
     */
    public static byte[] avatar(int seed) {
        int[] colours = {0x5865F2, 0x3BA55C, 0xE67E22, 0xED4245, 0xEB459E, 0x747F8D};
        // floorMod keeps negative seeds in range. For example, seed -1 picks index 5.
        int colour = colours[Math.floorMod(seed, colours.length)];
        int s = 4; // 16 -> 64
        BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) small.setRGB(x, y, 0xFF000000 | colour);
        // Eyes and a smile.
        String[] face = {
            "................", "................", "................", "....XX....XX....",
            "....XX....XX....", "....XX....XX....", "................", "................",
            "................", "...X........X...", "....X......X....", ".....XXXXXX.....",
            "................", "................", "................", "................",
        };
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                if (face[y].charAt(x) == 'X') small.setRGB(x, y, 0xFFFFFFFF);
        BufferedImage big = new BufferedImage(16 * s, 16 * s, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16 * s; y++)
            for (int x = 0; x < 16 * s; x++) big.setRGB(x, y, small.getRGB(x / s, y / s));
        // Unlike png(), a failure here returns a fresh empty array and nothing is cached.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(big, "png", out);
            return out.toByteArray();
        } catch (IOException e) { return new byte[0]; }
    }

    /**
     * Voice packets of varying sizes (40 to 62 bytes) with deterministic
     * contents.
     */
    public static List<byte[]> voicePackets(int count) {
        List<byte[]> packets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Lengths cycle from 40 to 62. For example, i=25 gives 42 bytes.
            byte[] p = new byte[40 + (i % 23)];
            // The byte cast wraps modulo 256. For example, i=1 and b=2 give 45.
            for (int b = 0; b < p.length; b++) p[b] = (byte) (i * 31 + b * 7);
            p[0] = 120; // fixed first byte
            packets.add(p);
        }
        return packets;
    }

    /** Frame packets into one clip body: <code>[varint count] ([u16 len][bytes])*</code>. */
    public static byte[] voiceClip(List<byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = packets.size();
        // A little-endian base-128 varint puts the low 7 bits first and sets the high bit while
        // more bytes follow. For example, 300 becomes 0xAC then 0x02, and 0 becomes the single
        // byte 0x00.
        do { int b = n & 0x7F; n >>>= 7; if (n != 0) b |= 0x80; out.write(b); } while (n != 0);
        for (byte[] p : packets) {
            // The length is written big-endian, high byte first. write(int) keeps only the low 8
            // bits of each value.
            out.write(p.length >>> 8); out.write(p.length);
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    /**
     * Fills every pixel within distance r, boundary included, and skips pixels outside the image.
     */
    private static void disc(BufferedImage img, int cx, int cy, int r, int colour) {
        for (int y = -r; y <= r; y++)
            for (int x = -r; x <= r; x++)
                if (x * x + y * y <= r * r && cx + x >= 0 && cy + y >= 0
                    && cx + x < img.getWidth() && cy + y < img.getHeight())
                    img.setRGB(cx + x, cy + y, colour);
    }

    /**
     * Interpolates each 8-bit channel linearly and truncates toward zero. t=0 returns a, and t=1
     * returns b.
     */
    private static int lerp(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
