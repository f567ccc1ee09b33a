/*
 * Reads a build file as NBT, gunzipping only when its first two bytes are the gzip magic number,
 * and picks a parser by extension: "nbt" and "litematic" have their own, and anything else is read
 * as Sponge. Each parser turns its format's palette into a list of names and a parallel array of
 * cell counts per palette index. signature then merges the two, dropping unused entries, ids
 * ending in "air" and the names in NOT_BLOCKS, and totals the rest. No block states are built and
 * no state is kept between calls.
 */
package dev.galvimex.slate.core.stage.builds;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * A quick look into a build file (.nbt structure, .litematic, Sponge .schem): its size, how many
 * blocks it holds and of which kinds, without making block states of it. Used to recognise a
 * build by what is in it ({@link BuildSpec.Match}).
 */
public final class BuildPeek {
    /** Names that hold no block: air of every kind, and the three the builder places as air. */
    private static final Set<String> NOT_BLOCKS = Set.of("minecraft:structure_void", "minecraft:structure_block",
            "minecraft:jigsaw");

    /**
     * What a file holds.
     *
     * @param blocks how many cells hold a block
     * @param kinds  the block ids among them (see {@link #id})
     */
    public record Signature(int sizeX, int sizeY, int sizeZ, int blocks, Set<String> kinds) {
        @Override
        public String toString() {
            return sizeX + "x" + sizeY + "x" + sizeZ + ", " + blocks + " blocks of " + kinds.size() + " kinds";
        }
    }

    /** A block name as ids are compared: namespaced, lower case, without properties. */
    public static String id(String name) {
        // Lower-casing with Locale.ROOT makes the ids compare the same whatever the default locale
        // is.
        return BuildStates.toTag(name).getString("Name").toLowerCase(Locale.ROOT);
    }

    /** Reads the file's signature. */
    public static Signature read(Path file) throws IOException {
        CompoundTag root;
        try (InputStream in = Files.newInputStream(file)) {
            // unlimitedHeap puts no cap on what the read may allocate, so a large build is not
            // refused for its size.
            root = NbtIo.read(new DataInputStream(gunzip(in)), NbtAccounter.unlimitedHeap());
        }
        // A file that is neither "nbt" nor "litematic" goes to sponge, which throws IOException
        // when the root does not look like a Sponge schematic.
        return switch (BuildFinder.extension(file)) {
            case "nbt" -> structure(root);
            case "litematic" -> litematic(root);
            default -> sponge(root);
        };
    }

    // Structure files may be gzipped or plain; the others are always gzipped.
    private static InputStream gunzip(InputStream raw) throws IOException {
        BufferedInputStream in = new BufferedInputStream(raw, 64 * 1024);
        // The mark and reset give the two bytes back, so the NBT reader still sees the whole
        // stream; 0x1f 0x8b is the gzip header.
        in.mark(2);
        int first = in.read();
        int second = in.read();
        in.reset();
        return first == 0x1f && second == 0x8b ? new GZIPInputStream(in, 64 * 1024) : in;
    }

    private static Signature structure(CompoundTag root) throws IOException {
        // The size is taken as an int array, or else as a list of three ints; any other shape
        // leaves it null, and the method throws.
        int[] size = root.getIntArray("size");
        if (size.length != 3) {
            ListTag list = root.getList("size", Tag.TAG_INT);
            size = list.size() == 3 ? new int[]{list.getInt(0), list.getInt(1), list.getInt(2)} : null;
        }
        ListTag palette = root.getList("palette", Tag.TAG_COMPOUND);
        // Only the first palette of a multi-palette file counts, as when the build is read.
        if (palette.isEmpty() && root.getList("palettes", Tag.TAG_LIST).size() > 0) {
            palette = root.getList("palettes", Tag.TAG_LIST).getList(0);
        }
        if (size == null || palette.isEmpty()) throw new IOException("not a structure file");
        List<String> names = new ArrayList<>(palette.size());
        for (int i = 0; i < palette.size(); i++) names.add(palette.getCompound(i).getString("Name"));
        int[] counts = new int[names.size()];
        ListTag blocks = root.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            // Entries with no numeric state are skipped, and states outside the palette are
            // ignored rather than indexed.
            if (!block.contains("state", Tag.TAG_ANY_NUMERIC)) continue;
            int state = block.getInt("state");
            if (state >= 0 && state < counts.length) counts[state]++;
        }
        return signature(size[0], size[1], size[2], names, counts);
    }

    private static Signature sponge(CompoundTag file) throws IOException {
        CompoundTag root = file.contains("Schematic", Tag.TAG_COMPOUND) ? file.getCompound("Schematic") : file;
        // && binds tighter than ||, so this throws when Width is missing, or when Blocks is a byte
        // array and there is no Palette.
        if (!root.contains("Width") || root.contains("Blocks", Tag.TAG_BYTE_ARRAY) && !root.contains("Palette")) {
            throw new IOException("not a Sponge schematic");
        }
        // Masking reads the shorts as unsigned: a stored -25536 gives 40000.
        int w = root.getShort("Width") & 0xFFFF;
        int h = root.getShort("Height") & 0xFFFF;
        int length = root.getShort("Length") & 0xFFFF;
        CompoundTag blocks = root.contains("Blocks", Tag.TAG_COMPOUND) ? root.getCompound("Blocks") : root;
        CompoundTag paletteTag = blocks.getCompound("Palette");
        byte[] data = blocks.contains("Data", Tag.TAG_BYTE_ARRAY) ? blocks.getByteArray("Data") : root.getByteArray("BlockData");
        int max = -1;
        // The names list is sized to the highest palette index plus one; indices no key maps to
        // stay "minecraft:air", so signature drops them.
        for (String k : paletteTag.getAllKeys()) max = Math.max(max, paletteTag.getInt(k));
        List<String> names = new ArrayList<>();
        for (int i = 0; i <= max; i++) names.add("minecraft:air");
        for (String k : paletteTag.getAllKeys()) {
            int i = paletteTag.getInt(k);
            if (i >= 0) names.set(i, k);
        }
        int[] counts = new int[names.size()];
        int i = 0;
        // One varint palette index per cell.
        for (int cell = 0; i < data.length && cell < w * h * length; cell++) {
            int value = 0;
            int shift = 0;
            byte b;
            do {
                b = data[i++];
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0 && i < data.length && shift < 35);
            if (value >= 0 && value < counts.length) counts[value]++;
        }
        return signature(w, h, length, names, counts);
    }

    private static Signature litematic(CompoundTag root) {
        CompoundTag regions = root.getCompound("Regions");
        List<String> names = new ArrayList<>();
        List<Integer> countList = new ArrayList<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (String name : regions.getAllKeys()) {
            CompoundTag region = regions.getCompound(name);
            CompoundTag pos = region.getCompound("Position");
            CompoundTag size = region.getCompound("Size");
            int sx = size.getInt("x");
            int sy = size.getInt("y");
            int sz = size.getInt("z");
            int ax = Math.abs(sx);
            int ay = Math.abs(sy);
            int az = Math.abs(sz);
            // A region with a zero side adds neither bounds nor palette names, so names and counts
            // stay aligned, since both grow only for regions that are kept.
            if (ax == 0 || ay == 0 || az == 0) continue;
            // A negative size means the region extends backwards from its position.
            int x0 = sx < 0 ? pos.getInt("x") + sx + 1 : pos.getInt("x");
            int y0 = sy < 0 ? pos.getInt("y") + sy + 1 : pos.getInt("y");
            int z0 = sz < 0 ? pos.getInt("z") + sz + 1 : pos.getInt("z");
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            minZ = Math.min(minZ, z0);
            maxX = Math.max(maxX, x0 + ax - 1);
            maxY = Math.max(maxY, y0 + ay - 1);
            maxZ = Math.max(maxZ, z0 + az - 1);

            ListTag palette = region.getList("BlockStatePalette", Tag.TAG_COMPOUND);
            int[] counts = new int[palette.size()];
            for (int i = 0; i < palette.size(); i++) names.add(palette.getCompound(i).getString("Name"));
            // Bits per cell are enough for the largest index, never fewer than 2: a palette of 5
            // has largest index 4, which gives 3 bits, and a palette of 1 gives 2 bits.
            int width = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.size() - 1)));
            long[] bits = region.getLongArray("BlockStates");
            for (int i = 0, cells = ax * ay * az; i < cells; i++) {
                int value = packed(bits, width, i);
                // packed returns -1 once the array runs out, which ends this region's count early.
                if (value < 0) break;
                // Index 0 is the region's air.
                if (value > 0 && value < counts.length) counts[value]++;
            }
            for (int count : counts) countList.add(count);
        }
        int[] counts = countList.stream().mapToInt(Integer::intValue).toArray();
        // With no kept region, the min and max are still at their extremes, so a 1x1x1 size is
        // reported instead.
        if (names.isEmpty()) return signature(1, 1, 1, names, counts);
        return signature(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1, names, counts);
    }

    private static Signature signature(int sx, int sy, int sz, List<String> names, int[] counts) {
        int blocks = 0;
        Set<String> kinds = new TreeSet<>();
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 0) continue;
            String id = id(names.get(i));
            if (id.endsWith("air") || NOT_BLOCKS.contains(id)) continue;
            blocks += counts[i];
            kinds.add(id);
        }
        return new Signature(sx, sy, sz, blocks, Collections.unmodifiableSet(kinds));
    }

    // The i-th value of the given bit width in a tightly packed long array; -1 past its end.
    private static int packed(long[] bits, int width, int i) {
        // For width 5 and i = 12, start is 60, so the value spans words 0 and 1: 4 bits come from
        // the top of word 0 and 1 bit from the bottom of word 1, shifted up by 4, then the value
        // is masked to 31.
        long start = (long) i * width;
        int firstWord = (int) (start >> 6);
        int lastWord = (int) (((long) (i + 1) * width - 1) >> 6);
        // lastWord is the word holding the value's last bit, so the value is read only when all of
        // it lies inside the array.
        if (lastWord >= bits.length) return -1;
        long mask = (1L << width) - 1;
        int shift = (int) (start & 63);
        return (int) ((firstWord == lastWord
                ? bits[firstWord] >>> shift
                : (bits[firstWord] >>> shift) | (bits[lastWord] << (64 - shift)))
                & mask);
    }

    private BuildPeek() {
    }
}
