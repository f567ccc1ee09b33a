package dev.galvimex.slate.core.media;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes frames as an animated GIF that loops forever. Frames are ARGB pixels, row by row; a
 * pixel with alpha under half is transparent. Up to 255 colours are kept exactly; frames with
 * more are mapped to the nearest colour of a 6x7x6 cube.
 */
public final class GifEncoder {

    private GifEncoder() {}

    /**
     * @param frames ARGB pixels of each frame, {@code width * height} each
     * @param delays how long each frame shows, in milliseconds (GIF keeps hundredths)
     */
    public static byte[] encode(List<int[]> frames, int[] delays, int width, int height) {
        // Extra delays are ignored. Fewer delays than frames, an empty list or a frame of the
        // wrong size is refused before anything is written.
        if (frames.isEmpty() || delays.length < frames.size()) {
            throw new IllegalArgumentException("one delay per frame, and at least one frame");
        }
        for (int[] frame : frames) {
            if (frame.length != width * height) throw new IllegalArgumentException("frame size");
        }

        // The palette: index 0 is transparent when any pixel is, the colours follow.
        boolean transparent = false;
        Map<Integer, Integer> exact = new HashMap<>();
        for (int[] frame : frames) {
            for (int argb : frame) {
                // Colours stop being collected once 257 are known. That is enough to tell that the
                // cube is needed, without storing every colour.
                if ((argb >>> 24) < 0x80) transparent = true;
                else if (exact.size() <= 256) exact.putIfAbsent(argb & 0xFFFFFF, 0);
            }
        }
        int first = transparent ? 1 : 0;
        int[] palette;
        // The transparent slot takes one of the 256 indexes, so with transparency only 255 exact
        // colours fit.
        boolean cube = exact.size() > 256 - first;
        if (cube) {
            // 6 * 7 * 6 = 252 colours, or 253 with the transparent slot, which still fits in 256.
            palette = new int[first + 6 * 7 * 6];
            int i = first;
            for (int r = 0; r < 6; r++)
                for (int g = 0; g < 7; g++)
                    for (int b = 0; b < 6; b++)
                        palette[i++] = (r * 255 / 5) << 16 | (g * 255 / 6) << 8 | (b * 255 / 5);
        } else {
            palette = new int[first + exact.size()];
            int i = first;
            for (Integer rgb : exact.keySet()) {
                // Indexes follow the map's iteration order. Updating existing keys while iterating
                // the key set is not a structural change.
                exact.put(rgb, i);
                palette[i++] = rgb;
            }
        }
        // The smallest bits with 2^bits >= palette size: 253 entries need 8, and a single colour
        // needs 1.
        int bits = 1;
        while ((1 << bits) < palette.length) bits++;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ascii(out, "GIF89a");
        short16(out, width);
        short16(out, height);
        // Flag 0x80 says a global table follows. A size field of bits - 1 means 2^bits entries,
        // and unused entries are written as black.
        out.write(0x80 | (bits - 1) << 4 | (bits - 1)); // a global table of 2^bits colours
        // Background colour index 0, then pixel aspect ratio 0 (none given).
        out.write(0);
        out.write(0);
        for (int i = 0; i < 1 << bits; i++) {
            int rgb = i < palette.length ? palette[i] : 0;
            out.write(rgb >> 16 & 0xFF);
            out.write(rgb >> 8 & 0xFF);
            out.write(rgb & 0xFF);
        }
        // Loop forever.
        out.write(0x21);
        out.write(0xFF);
        out.write(11);
        ascii(out, "NETSCAPE2.0");
        // A 3-byte sub-block: id 1, then a 16-bit loop count where 0 means forever, then the
        // terminator.
        out.write(3);
        out.write(1);
        short16(out, 0);
        out.write(0);

        for (int f = 0; f < frames.size(); f++) {
            int[] frame = frames.get(f);
            // The frame's delay and, with transparency, each frame cleared before the next.
            out.write(0x21);
            out.write(0xF9);
            out.write(4);
            // With transparency, disposal 2 (restore to background) keeps a frame's clear pixels
            // from showing the frame before it. Otherwise disposal 1 leaves the frame in place.
            // Bit 0 marks index 0 as transparent.
            out.write((transparent ? 2 << 2 : 1 << 2) | (transparent ? 1 : 0));
            // Milliseconds are rounded to hundredths: 55 ms gives 6.
            short16(out, Math.max(0, Math.round(delays[f] / 10f)));
            out.write(0);
            out.write(0);

            // Each frame covers the whole image at (0, 0) and uses the global table (flags 0).
            out.write(0x2C);
            short16(out, 0);
            short16(out, 0);
            short16(out, width);
            short16(out, height);
            out.write(0);

            byte[] indexes = new byte[frame.length];
            for (int p = 0; p < frame.length; p++) {
                int argb = frame[p];
                int index;
                if ((argb >>> 24) < 0x80) index = 0;
                else if (cube) index = first + nearestInCube(argb);
                else index = exact.get(argb & 0xFFFFFF);
                indexes[p] = (byte) index;
            }
            // The GIF LZW minimum code size is at least 2, so a 1-bit palette still uses 2.
            lzw(out, indexes, Math.max(2, bits));
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    private static int nearestInCube(int rgb) {
        int r = Math.round((rgb >> 16 & 0xFF) * 5 / 255f);
        int g = Math.round((rgb >> 8 & 0xFF) * 6 / 255f);
        int b = Math.round((rgb & 0xFF) * 5 / 255f);
        // Same order as the palette loops (r outer, b inner). White maps to (5 * 7 + 6) * 6 + 5 =
        // 251, the cube's last entry.
        return (r * 7 + g) * 6 + b;
    }

    /** The image data: the minimum code size, then LZW codes packed low bit first in blocks of at most 255 bytes. */
    private static void lzw(ByteArrayOutputStream out, byte[] indexes, int minCodeSize) {
        out.write(minCodeSize);
        // Codes below clear are palette indexes. Clear and end follow, and new strings start at
        // end + 1.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        Blocks blocks = new Blocks(out);

        Map<Integer, Integer> table = new HashMap<>();
        int next = end + 1;
        int size = minCodeSize + 1;
        blocks.code(clear, size);
        int prefix = indexes[0] & 0xFF;
        for (int i = 1; i < indexes.length; i++) {
            int k = indexes[i] & 0xFF;
            // A prefix is at most 4095, so the prefix and the next index fit in one int key.
            int key = prefix << 8 | k;
            Integer known = table.get(key);
            if (known != null) {
                prefix = known;
                continue;
            }
            blocks.code(prefix, size);
            // Codes are at most 12 bits, which caps the table at 4096 entries.
            if (next < 4096) {
                table.put(key, next++);
                if (next > 1 << size && size < 12) size++;
            } else {
                // The table is full: start a new one.
                blocks.code(clear, size);
                table.clear();
                next = end + 1;
                size = minCodeSize + 1;
            }
            prefix = k;
        }
        blocks.code(prefix, size);
        blocks.code(end, size);
        blocks.finish();
    }

    /** Packs codes into bytes and the bytes into sub-blocks. */
    private static final class Blocks {
        private final ByteArrayOutputStream out;
        private final byte[] block = new byte[255];
        private int used;
        private int bits;
        private int held;

        Blocks(ByteArrayOutputStream out) {
            this.out = out;
        }

        void code(int code, int size) {
            // A code has at most 12 bits, and bits is below 8 before each call, so held never
            // overflows an int.
            held |= code << bits;
            bits += size;
            while (bits >= 8) {
                add(held & 0xFF);
                held >>>= 8;
                bits -= 8;
            }
        }

        private void add(int b) {
            block[used++] = (byte) b;
            // A sub-block's length is one byte, so a full 255-byte block is written out at once.
            if (used == 255) flush();
        }

        private void flush() {
            if (used == 0) return;
            out.write(used);
            out.write(block, 0, used);
            used = 0;
        }

        void finish() {
            // The last partial byte is padded with zero bits. The empty block that follows ends
            // the image data.
            if (bits > 0) add(held & 0xFF);
            flush();
            out.write(0);
        }
    }

    private static void ascii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
    }

    /**
     * GIF stores 16-bit numbers little-endian.
     */
    private static void short16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }
}
