/*
 * Loads a saved build from one of three file layouts into a BuildVolume, then rotates, crops,
 * places and edits it as a BuildSpec asks. read picks a reader by file extension: readStructure
 * streams the .nbt layout tag by tag, while readSponge and readLitematic walk a tag tree that has
 * already been parsed. Each reader returns a Grid that gives the size, the cells it keeps with
 * their palette indices, the palette states and the block-entity tags per cell. Palettes pass
 * through resolve and block-entity tags through fixEntities, which upgrade data older than
 * current() and replace or drop entries this game lacks. place then consumes the Grid once,
 * applying the spec's window, turn, fit, clears and edits before building the volume.
 */
package dev.galvimex.slate.core.stage.builds;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

import dev.galvimex.slate.core.Slate;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import net.minecraft.class_1208;
import net.minecraft.class_155;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2470;
import net.minecraft.class_2479;
import net.minecraft.class_2481;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2491;
import net.minecraft.class_2494;
import net.minecraft.class_2495;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2501;
import net.minecraft.class_2503;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2512;
import net.minecraft.class_2514;
import net.minecraft.class_2516;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7871;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class BuildFiles {
    /**
     * Tag type ids as they appear in the byte stream; readStructure, readPayload and skip switch
     * on them, and the tag-tree readers pass them to method_10573 and method_10554 as the expected
     * type.
     */
    private static final int END = 0;
    private static final int BYTE = 1;
    private static final int SHORT = 2;
    private static final int INT = 3;
    private static final int LONG = 4;
    private static final int FLOAT = 5;
    private static final int DOUBLE = 6;
    private static final int BYTE_ARRAY = 7;
    private static final int STRING = 8;
    private static final int LIST = 9;
    private static final int COMPOUND = 10;
    private static final int INT_ARRAY = 11;
    private static final int LONG_ARRAY = 12;

    private BuildFiles() {
    }

    /**
     * Only the "nbt" extension is streamed; "litematic" and every other extension, including
     * unknown ones, are parsed whole and handed to readLitematic or readSponge. The input stream
     * is closed before place runs, so the Grid must not read from it lazily.
     */
    public static BuildVolume read(BuildSpec spec, BuildSpec.Found found) throws IOException {
        Grid grid;
        try (InputStream raw = found.open()) {
            grid = switch (found.extension()) {
                case "nbt" -> readStructure(new DataInputStream(new BufferedInputStream(gunzip(raw), 64 * 1024)), spec);
                case "litematic" -> readLitematic(class_2507.method_10629(raw, class_2505.method_53898()), spec);
                default -> readSponge(class_2507.method_10629(raw, class_2505.method_53898()), spec);
            };
        }
        return place(spec, grid);
    }

    // Structure files may be stored gzipped or plain; peek at the gzip magic to tell them apart.
    private static InputStream gunzip(InputStream raw) throws IOException {
        // The buffer is what makes mark and reset possible; the two peeked bytes are pushed back
        // so the plain path and the gzip path both see the file from its first byte.
        BufferedInputStream in = new BufferedInputStream(raw, 64 * 1024);
        in.mark(2);
        int first = in.read();
        int second = in.read();
        in.reset();
        if (first == 0x1f && second == 0x8b) {
            return new GZIPInputStream(in, 64 * 1024);
        }
        return in;
    }

    // Packs a position into one long, 21 bits per axis.
    private static long key(int x, int y, int z) {
        // Negative coordinates keep their low 21 bits, so -1 and 2097151 map to the same key; all
        // readers call this with file-local coordinates, and every lookup must use the same
        // packing.
        return (long) (x & 0x1FFFFF) << 42 | (long) (y & 0x1FFFFF) << 21 | (z & 0x1FFFFF);
    }

    /**
     * Builds the final volume in five steps: cut the requested window from the Grid, turn it,
     * optionally crop it to its filled bounds and align it to the fit point, remap controller
     * links, then apply clears and edits in world coordinates.
     */
    private static BuildVolume place(BuildSpec spec, Grid grid) {
        int[] from = spec.from();
        int[] to = spec.to();
        // The window corners are ordered and clamped to the grid. For example, with from [2,0,5],
        // to [0,3,1] and a 4x4x4 grid, x runs 0..2 and z runs 1..3. A missing from starts at 0 and
        // a missing to ends at the grid's last cell.
        int x0 = from == null ? 0 : Math.max(0, Math.min(from[0], to == null ? from[0] : to[0]));
        int y0 = from == null ? 0 : Math.max(0, Math.min(from[1], to == null ? from[1] : to[1]));
        int z0 = from == null ? 0 : Math.max(0, Math.min(from[2], to == null ? from[2] : to[2]));
        int x1 = to == null ? grid.sizeX() - 1 : Math.min(grid.sizeX() - 1, Math.max(from == null ? to[0] : from[0], to[0]));
        int y1 = to == null ? grid.sizeY() - 1 : Math.min(grid.sizeY() - 1, Math.max(from == null ? to[1] : from[1], to[1]));
        int z1 = to == null ? grid.sizeZ() - 1 : Math.min(grid.sizeZ() - 1, Math.max(from == null ? to[2] : from[2], to[2]));
        int w = x1 - x0 + 1;
        int h = y1 - y0 + 1;
        int d = z1 - z0 + 1;
        // An inverted or fully clamped window, such as a from that lies beyond the grid, ends here
        // before any work is done.
        if (w <= 0 || h <= 0 || d <= 0) {
            throw new IllegalArgumentException("the part of the build shown is empty");
        }
        int rotate = spec.rotate();
        // A quarter turn swaps width and depth, so a 3-wide, 2-deep window becomes a 2-wide,
        // 3-deep volume; any rotate value other than 90, 180 or 270 is treated as no turn.
        boolean quarter = rotate == 90 || rotate == 270;
        BuildVolume.Builder out = new BuildVolume.Builder(quarter ? d : w, h, quarter ? w : d);
        class_2470 turn = switch (rotate) {
            case 90 -> class_2470.field_11463;
            case 180 -> class_2470.field_11464;
            case 270 -> class_2470.field_11465;
            default -> class_2470.field_11467;
        };
        // Caches the turned state per palette index, so method_26186 runs once per palette entry
        // rather than once per block.
        Map<Integer, class_2680> turned = new HashMap<>();
        // Offset between the file's coordinates and the world the build was saved from:
        // dx, dy, dz and a flag telling whether it has been found yet.
        int[] frame = {0, 0, 0, 0};
        // Tags that carry a Controller key are kept here and remapped after the loop, because the
        // world offset in frame may only be found by a later block.
        List<class_2487> placedAt = new ArrayList<>();
        grid.blocks((bx, by, bz, index) -> {
            // Cells outside the window are skipped here, and states for which method_26215 holds
            // are skipped further down, so neither ever reaches the builder.
            if (bx < x0 || bx > x1 || by < y0 || by > y1 || bz < z0 || bz > z1) return;
            class_2680 state = turned.computeIfAbsent(index, paletteIndex -> {
                class_2680 raw = grid.state(paletteIndex);
                return turn == class_2470.field_11467 ? raw : raw.method_26186(turn);
            });
            if (state.method_26215()) return;
            int cx = bx - x0;
            int cz = bz - z0;
            int lx;
            int lz;
            // Maps window coordinates to turned ones. For a 90-degree turn with d = 2, the cell
            // (0, 0) lands at (1, 0) and (1, 1) lands at (0, 1). The same table must match the one
            // used for controllers below.
            switch (rotate) {
                case 90 -> {
                    lx = d - 1 - cz;
                    lz = cx;
                }
                case 180 -> {
                    lx = w - 1 - cx;
                    lz = d - 1 - cz;
                }
                case 270 -> {
                    lx = cz;
                    lz = w - 1 - cx;
                }
                default -> {
                    lx = cx;
                    lz = cz;
                }
            }
            class_2487 blockEntity = state.method_31709() ? grid.entity(bx, by, bz) : null;
            if (blockEntity != null) {
                int[] last = blockPos(blockEntity, "LastKnownPos");
                // Only the first LastKnownPos found fixes the offset; later ones are ignored even
                // if they disagree.
                if (last != null && frame[3] == 0) {
                    frame[0] = last[0] - bx;
                    frame[1] = last[1] - by;
                    frame[2] = last[2] - bz;
                    frame[3] = 1;
                }
                if (blockEntity.method_10545("Controller")) placedAt.add(blockEntity);
            }
            out.set(lx, by - y0, lz, state, blockEntity);
        });
        BuildVolume.Builder placed = out;
        int ax = Math.round(spec.at().x);
        int ay = Math.round(spec.at().y);
        int az = Math.round(spec.at().z);
        int cropX = 0;
        int cropY = 0;
        int cropZ = 0;
        BuildSpec.Fit fit = spec.fit();
        // With a fit, the volume is cropped to its filled bounds and placed with its x centred on
        // fit.x(), its bottom on fit.ground() and its last z row on fit.front(). For example, a
        // 5-wide crop gets ax = fit.x() - 2. Without a fit, or when bounds returns null, the
        // spec's rounded position is used.
        if (fit != null) {
            int[] box = out.bounds();
            if (box != null) {
                placed = out.crop(box[0], box[1], box[2], box[3], box[4], box[5]);
                cropX = box[0];
                cropY = box[1];
                cropZ = box[2];
                ax = fit.x() - (placed.sizeX() - 1) / 2;
                ay = fit.ground();
                az = fit.front() - (placed.sizeZ() - 1);
            }
        }
        // Controller positions point at world coordinates; move them into the placed volume.
        for (class_2487 nbt : placedAt) {
            int[] c = blockPos(nbt, "Controller");
            if (c == null) continue;
            int fx = c[0] - frame[0] - x0;
            int fy = c[1] - frame[1] - y0;
            int fz = c[2] - frame[2] - z0;
            int vx;
            int vz;
            switch (rotate) {
                case 90 -> {
                    vx = d - 1 - fz;
                    vz = fx;
                }
                case 180 -> {
                    vx = w - 1 - fx;
                    vz = d - 1 - fz;
                }
                case 270 -> {
                    vx = fz;
                    vz = w - 1 - fx;
                }
                default -> {
                    vx = fx;
                    vz = fz;
                }
            }
            putBlockPos(nbt, "Controller", vx - cropX, fy - cropY, vz - cropZ);
        }
        // Clear boxes are given in world coordinates with corners in any order; each cell, shifted
        // by the placement origin, is overwritten with the state from class_2246.field_10124 and
        // no block entity. Clears run before edits, so an edit can refill a cleared cell.
        for (int[] c : spec.clear()) {
            for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
                for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                    for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                        placed.set(x - ax, y - ay, z - az, class_2246.field_10124.method_9564(), null);
                    }
                }
            }
        }
        // Edits whose block string BuildStates.parse cannot read are skipped entirely. Their
        // ranges are taken as given, so an edit with x0 > x1 sets nothing.
        for (BuildSpec.Edit e : spec.edits()) {
            class_2680 state = BuildStates.parse(e.block());
            if (state == null) continue;
            for (int x = e.x0(); x <= e.x1(); x++) {
                for (int y = e.y0(); y <= e.y1(); y++) {
                    for (int z = e.z0(); z <= e.z1(); z++) {
                        placed.set(x - ax, y - ay, z - az, state, null);
                    }
                }
            }
        }
        return placed.build(ax, ay, az);
    }

    @Nullable
    private static int[] blockPos(class_2487 nbt, String key) {
        class_2520 tag = nbt.method_10580(key);
        if (tag instanceof class_2495 list && list.size() == 3) {
            return new int[]{list.method_10589(0).method_10701(), list.method_10589(1).method_10701(),
                    list.method_10589(2).method_10701()};
        }
        if (tag instanceof class_2487 compound && compound.method_10545("X") && compound.method_10545("Y")
                && compound.method_10545("Z")) {
            return new int[]{compound.method_10550("X"), compound.method_10550("Y"), compound.method_10550("Z")};
        }
        return null;
    }

    private static void putBlockPos(class_2487 nbt, String key, int x, int y, int z) {
        if (nbt.method_10580(key) instanceof class_2487 compound) {
            compound.method_10569("X", x);
            compound.method_10569("Y", y);
            compound.method_10569("Z", z);
        } else {
            nbt.method_10539(key, new int[]{x, y, z});
        }
    }

    // Streams the structure file tag by tag, so the block list is never built as tags.
    private static Grid readStructure(DataInputStream in, BuildSpec spec) throws IOException {
        // The root must be a compound; its name is read and discarded. The top-level fields can
        // come in any order, because the palette is resolved only after the whole loop has run.
        if (in.readByte() != COMPOUND) throw new IOException("not a structure file");
        in.readUTF();
        int sx = 0;
        int sy = 0;
        int sz = 0;
        int version = 0;
        List<class_2487> palette = null;
        IntList xs = new IntList();
        IntList ys = new IntList();
        IntList zs = new IntList();
        IntList ps = new IntList();
        Map<Long, class_2487> entities = new HashMap<>();
        while (true) {
            int type = in.readByte();
            if (type == END) break;
            String name = in.readUTF();
            switch (name) {
                case "size" -> {
                    class_2520 tag = readPayload(in, type, 0);
                    // size is accepted as a three-element list or a three-int array; anything else
                    // leaves the grid at 0x0x0, which makes place reject the build as empty.
                    if (tag instanceof class_2499 list && list.size() == 3) {
                        sx = list.method_10600(0);
                        sy = list.method_10600(1);
                        sz = list.method_10600(2);
                    } else if (tag instanceof class_2495 array && array.size() == 3) {
                        sx = array.method_10589(0).method_10701();
                        sy = array.method_10589(1).method_10701();
                        sz = array.method_10589(2).method_10701();
                    }
                }
                // An INT version is read directly; any other type is parsed and cast, so a
                // non-numeric DataVersion fails with a ClassCastException.
                case "DataVersion" -> version = type == INT
                        ? in.readInt() : ((class_2514) readPayload(in, type, 0)).method_10701();
                case "palette" -> palette = compounds(readPayload(in, type, 0));
                // When a file has several palettes, only the first is used.
                case "palettes" -> {
                    class_2520 tag = readPayload(in, type, 0);
                    if (tag instanceof class_2499 all && !all.isEmpty()
                            && all.method_10534(0) instanceof class_2499 first) {
                        palette = compounds(first);
                    }
                }
                case "blocks" -> {
                    // Unless blocks is a list of compounds, its contents are skipped and no cells
                    // are recorded.
                    if (type != LIST) {
                        skip(in, type, 0);
                        break;
                    }
                    int element = in.readByte();
                    int count = in.readInt();
                    if (element != COMPOUND) {
                        for (int i = 0; i < count; i++) skip(in, element, 1);
                        break;
                    }
                    // Each block compound is decoded field by field into the parallel int lists,
                    // so a block list of any length never turns into a tree of tag objects.
                    for (int i = 0; i < count; i++) readBlock(in, xs, ys, zs, ps, entities);
                }
                default -> skip(in, type, 0);
            }
        }
        if (palette == null) throw new IOException("a structure file without a palette");
        class_2680[] states = resolve(palette, version, spec);
        Map<Long, class_2487> fixedEntities = fixEntities(entities, version);
        int fx = sx;
        int fy = sy;
        int fz = sz;
        return new Grid() {
            public int sizeX() { return fx; }
            public int sizeY() { return fy; }
            public int sizeZ() { return fz; }
            public void blocks(BlockVisitor visit) {
                // The four lists share one index i; palette indices outside the resolved palette,
                // and states for which method_26215 holds, are skipped here so place never sees
                // them.
                for (int i = 0; i < ps.size; i++) {
                    int index = ps.data[i];
                    if (index < 0 || index >= states.length || states[index].method_26215()) {
                        continue;
                    }
                    visit.block(xs.data[i], ys.data[i], zs.data[i], index);
                }
            }
            // Out-of-range indices fall back to the state from class_2246.field_10124, the same
            // fallback resolve uses for empty palette slots.
            public class_2680 state(int i) { return i >= 0 && i < states.length ? states[i] : class_2246.field_10124.method_9564(); }
            @Nullable
            public class_2487 entity(int x, int y, int z) { return fixedEntities.get(BuildFiles.key(x, y, z)); }
        };
    }

    /**
     * Parses one block compound from the stream. Missing pos fields default to 0, and a block with
     * no state field is dropped, together with its nbt.
     */
    private static void readBlock(DataInputStream in, IntList xs, IntList ys, IntList zs, IntList ps,
                                  Map<Long, class_2487> entities) throws IOException {
        int x = 0;
        int y = 0;
        int z = 0;
        int state = -1;
        class_2487 nbt = null;
        while (true) {
            int type = in.readByte();
            if (type == END) break;
            String name = in.readUTF();
            switch (name) {
                case "pos" -> {
                    class_2520 tag = readPayload(in, type, 1);
                    if (tag instanceof class_2499 list && list.size() == 3) {
                        x = list.method_10600(0);
                        y = list.method_10600(1);
                        z = list.method_10600(2);
                    } else if (tag instanceof class_2495 array && array.size() == 3) {
                        x = array.method_10589(0).method_10701();
                        y = array.method_10589(1).method_10701();
                        z = array.method_10589(2).method_10701();
                    }
                }
                // Reading at depth 1 keeps nested tags under the same 512-level limit as the rest
                // of the file.
                case "state" -> state = type == INT
                        ? in.readInt() : ((class_2514) readPayload(in, type, 1)).method_10701();
                case "nbt" -> {
                    class_2520 tag = readPayload(in, type, 1);
                    if (tag instanceof class_2487 compound) nbt = compound;
                }
                default -> skip(in, type, 1);
            }
        }
        if (state < 0) return;
        xs.add(x);
        ys.add(y);
        zs.add(z);
        ps.add(state);
        if (nbt != null) {
            entities.put(key(x, y, z), nbt);
        }
    }

    /**
     * Keeps only the compound entries of a list; a non-list tag gives an empty palette, not an
     * error.
     */
    private static List<class_2487> compounds(class_2520 tag) {
        List<class_2487> out = new ArrayList<>();
        if (tag instanceof class_2499 list) {
            for (class_2520 entry : list) {
                if (entry instanceof class_2487 compound) out.add(compound);
            }
        }
        return out;
    }

    /**
     * Builds a full tag tree for one payload of the given type. Each list element and compound
     * child recurses one level deeper, and anything past 512 levels throws an IOException instead
     * of exhausting the stack.
     */
    private static class_2520 readPayload(DataInputStream in, int type, int depth) throws IOException {
        if (depth > 512) throw new IOException("tags nested too deep");
        return switch (type) {
            case END -> class_2491.field_21033;
            case BYTE -> class_2481.method_23233(in.readByte());
            case SHORT -> class_2516.method_23254(in.readShort());
            case INT -> class_2497.method_23247(in.readInt());
            case LONG -> class_2503.method_23251(in.readLong());
            case FLOAT -> class_2494.method_23244(in.readFloat());
            case DOUBLE -> class_2489.method_23241(in.readDouble());
            case BYTE_ARRAY -> {
                byte[] bytes = new byte[length(in)];
                in.readFully(bytes);
                yield new class_2479(bytes);
            }
            case STRING -> class_2519.method_23256(in.readUTF());
            case LIST -> {
                int element = in.readByte();
                int count = in.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < count; i++) list.add(readPayload(in, element, depth + 1));
                yield list;
            }
            case COMPOUND -> {
                class_2487 compound = new class_2487();
                while (true) {
                    int childType = in.readByte();
                    if (childType == END) break;
                    String name = in.readUTF();
                    compound.method_10566(name, readPayload(in, childType, depth + 1));
                }
                yield compound;
            }
            case INT_ARRAY -> {
                int[] ints = new int[length(in)];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                yield new class_2495(ints);
            }
            case LONG_ARRAY -> {
                long[] longs = new long[length(in)];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                yield new class_2501(longs);
            }
            default -> throw new IOException("unknown tag type " + type);
        };
    }

    private static int length(DataInputStream in) throws IOException {
        int n = in.readInt();
        // The cap of 1 << 29 elements limits the array a single length prefix can allocate; a
        // negative length is rejected as well.
        if (n < 0 || n > 1 << 29) throw new IOException("bad array length " + n);
        return n;
    }

    /**
     * Advances past one payload without building any tag; it must consume exactly the bytes
     * readPayload would, or every later read is misaligned.
     */
    private static void skip(DataInputStream in, int type, int depth) throws IOException {
        if (depth > 512) throw new IOException("tags nested too deep");
        switch (type) {
            case END -> {
            }
            case BYTE -> in.skipNBytes(1);
            case SHORT -> in.skipNBytes(2);
            case INT, FLOAT -> in.skipNBytes(4);
            case LONG, DOUBLE -> in.skipNBytes(8);
            case BYTE_ARRAY -> in.skipNBytes(length(in));
            // Names and strings carry an unsigned two-byte length prefix, which is what readUTF
            // expects too.
            case STRING -> in.skipNBytes(in.readUnsignedShort());
            case LIST -> {
                int element = in.readByte();
                int count = in.readInt();
                for (int i = 0; i < count; i++) skip(in, element, depth + 1);
            }
            case COMPOUND -> {
                while (true) {
                    int childType = in.readByte();
                    if (childType == END) break;
                    in.skipNBytes(in.readUnsignedShort());
                    skip(in, childType, depth + 1);
                }
            }
            // The byte count is computed as a long because 4 times the maximum length of 1 << 29
            // is 2^31, which overflows an int.
            case INT_ARRAY -> in.skipNBytes(4L * length(in));
            case LONG_ARRAY -> in.skipNBytes(8L * length(in));
            default -> throw new IOException("unknown tag type " + type);
        }
    }

    /**
     * Handles files where the data sits under a Schematic compound as well as files with the
     * fields at the root, and files where block data is in a nested Blocks compound as well as
     * ones where it is flat at the root.
     */
    private static Grid readSponge(class_2487 file, BuildSpec spec) throws IOException {
        class_2487 root = file.method_10573("Schematic", COMPOUND) ? file.method_10562("Schematic") : file;
        if (root.method_10573("Blocks", BYTE_ARRAY) && !root.method_10545("Palette")) {
            throw new IOException("an MCEdit schematic of the game before 1.13 (numeric block ids), "
                    + "which scenes do not read: save it again as .schem");
        }
        int version = root.method_10550("DataVersion");
        // Sizes are stored as signed shorts; masking reads them as 0..65535, so a stored -1 means
        // 65535.
        int w = root.method_10568("Width") & 0xFFFF;
        int h = root.method_10568("Height") & 0xFFFF;
        int length = root.method_10568("Length") & 0xFFFF;
        class_2487 blocks = root.method_10573("Blocks", COMPOUND) ? root.method_10562("Blocks") : root;
        class_2487 paletteTag = blocks.method_10562("Palette");
        byte[] data = blocks.method_10573("Data", BYTE_ARRAY) ? blocks.method_10547("Data") : root.method_10547("BlockData");
        int max = 0;
        // The palette maps block strings to indices. The list is sized to the largest index plus
        // one, and unused slots stay null, which resolve turns into the fallback state.
        for (String k : paletteTag.method_10541()) max = Math.max(max, paletteTag.method_10550(k));
        List<class_2487> palette = new ArrayList<>(max + 1);
        for (int i = 0; i <= max; i++) palette.add(null);
        for (String k : paletteTag.method_10541()) {
            int i = paletteTag.method_10550(k);
            if (i >= 0 && i <= max) palette.set(i, BuildStates.toTag(k));
        }
        class_2680[] states = resolve(palette, version, spec);
        Map<Long, class_2487> entities = new HashMap<>();
        // Block entities are looked for under Blocks, then at the root, then under TileEntities;
        // each needs a three-int Pos. Its tag is taken from Data when present, and Pos and Id are
        // replaced by a lower-case id.
        class_2499 blockEntities = blocks.method_10573("BlockEntities", LIST)
                ? blocks.method_10554("BlockEntities", COMPOUND)
                : root.method_10573("BlockEntities", LIST) ? root.method_10554("BlockEntities", COMPOUND)
                : root.method_10554("TileEntities", COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            class_2487 entry = blockEntities.method_10602(i);
            int[] pos = entry.method_10561("Pos");
            if (pos.length != 3) continue;
            class_2487 nbt = entry.method_10573("Data", COMPOUND) ? entry.method_10562("Data").method_10553() : entry.method_10553();
            nbt.method_10551("Pos");
            nbt.method_10551("Id");
            nbt.method_10582("id", entry.method_10558("Id"));
            entities.put(key(pos[0], pos[1], pos[2]), nbt);
        }
        Map<Long, class_2487> fixedEntities = fixEntities(entities, version);
        return new Grid() {
            public int sizeX() { return w; }
            public int sizeY() { return h; }
            public int sizeZ() { return length; }
            public void blocks(BlockVisitor visit) {
                int i = 0;
                int layer = w * length;
                // Block data is a run of varints, one palette index per cell in x, z, y order.
                for (int cell = 0; i < data.length && cell < w * h * length; cell++) {
                    int value = 0;
                    int shift = 0;
                    byte b;
                    do {
                        b = data[i++];
                        value |= (b & 0x7F) << shift;
                        shift += 7;
                    } while ((b & 0x80) != 0 && i < data.length && shift < 35);
                    if (value < states.length && !states[value].method_26215()) {
                        visit.block(cell % w, cell / layer, (cell / w) % length, value);
                    }
                }
            }
            public class_2680 state(int i) { return i >= 0 && i < states.length ? states[i] : class_2246.field_10124.method_9564(); }
            @Nullable
            public class_2487 entity(int x, int y, int z) { return fixedEntities.get(BuildFiles.key(x, y, z)); }
        };
    }

    /**
     * Each region gets its own palette and bit-packed cells. The regions are joined into one grid
     * over their combined bounding box, with palette indices shifted so that one index space
     * serves all regions.
     */
    private static Grid readLitematic(class_2487 root, BuildSpec spec) {
        int version = root.method_10550("MinecraftDataVersion");
        class_2487 regions = root.method_10562("Regions");
        record Region(int x, int y, int z, int sx, int sy, int sz,
                      class_2680[] states, long[] bits, int width, Map<Long, class_2487> entities) {
        }
        List<Region> list = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (String name : regions.method_10541()) {
            class_2487 region = regions.method_10562(name);
            class_2487 pos = region.method_10562("Position");
            class_2487 size = region.method_10562("Size");
            int px = pos.method_10550("x");
            int py = pos.method_10550("y");
            int pz = pos.method_10550("z");
            int sx = size.method_10550("x");
            int sy = size.method_10550("y");
            int sz = size.method_10550("z");
            // A negative size means the region extends backwards from its position.
            int x0 = sx < 0 ? px + sx + 1 : px;
            int y0 = sy < 0 ? py + sy + 1 : py;
            int z0 = sz < 0 ? pz + sz + 1 : pz;
            int ax = Math.abs(sx);
            int ay = Math.abs(sy);
            int az = Math.abs(sz);
            if (ax == 0 || ay == 0 || az == 0) continue;
            class_2499 paletteTag = region.method_10554("BlockStatePalette", COMPOUND);
            List<class_2487> palette = new ArrayList<>(paletteTag.size());
            for (int i = 0; i < paletteTag.size(); i++) palette.add(paletteTag.method_10602(i));
            class_2680[] states = resolve(palette, version, spec);
            // Bits per cell are the bits needed for the largest palette index, never fewer than 2.
            // A palette of 5 entries gives max index 4, which needs 3 bits; a palette of 1 or 2
            // entries gives 2.
            int width = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.size() - 1)));
            Map<Long, class_2487> entities = new HashMap<>();
            long[] bits = region.method_10565("BlockStates");
            class_2499 tiles = region.method_10554("TileEntities", COMPOUND);
            for (int i = 0; i < tiles.size(); i++) {
                class_2487 tile = tiles.method_10602(i).method_10553();
                int tx = tile.method_10550("x");
                int ty = tile.method_10550("y");
                int tz = tile.method_10550("z");
                // Tile positions are region-local; any outside the region are dropped.
                if (tx < 0 || ty < 0 || tz < 0 || tx >= ax || ty >= ay || tz >= az) continue;
                // A tile with no id string takes one from the block at its cell, using the same y,
                // z, x cell order as blocks(); it is dropped when the cell holds index 0, an
                // out-of-range index, or a state with no block-entity type.
                if (!tile.method_10573("id", STRING)) {
                    int value = packed(bits, width, (ty * az + tz) * ax + tx);
                    String id = value > 0 && value < states.length ? entityId(states[value]) : null;
                    if (id == null) continue;
                    tile.method_10582("id", id);
                }
                entities.put(key(tx, ty, tz), tile);
            }
            list.add(new Region(x0, y0, z0, ax, ay, az, states, bits, width,
                    fixEntities(entities, version)));
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            minZ = Math.min(minZ, z0);
            maxX = Math.max(maxX, x0 + ax - 1);
            maxY = Math.max(maxY, y0 + ay - 1);
            maxZ = Math.max(maxZ, z0 + az - 1);
        }
        // With no usable region, the grid is 1x1x1 at origin 0 and visits nothing.
        int ox = list.isEmpty() ? 0 : minX;
        int oy = list.isEmpty() ? 0 : minY;
        int oz = list.isEmpty() ? 0 : minZ;
        int w = list.isEmpty() ? 1 : maxX - minX + 1;
        int h = list.isEmpty() ? 1 : maxY - minY + 1;
        int d = list.isEmpty() ? 1 : maxZ - minZ + 1;
        // All regions' palettes joined into one, each region's indices shifted by its offset.
        List<class_2680> all = new ArrayList<>();
        int[] offsets = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            offsets[i] = all.size();
            all.addAll(List.of(list.get(i).states()));
        }
        return new Grid() {
            public int sizeX() { return w; }
            public int sizeY() { return h; }
            public int sizeZ() { return d; }
            public void blocks(BlockVisitor visit) {
                for (int ri = 0; ri < list.size(); ri++) {
                    Region region = list.get(ri);
                    long[] bits = region.bits();
                    int cells = region.sx() * region.sy() * region.sz();
                    for (int i = 0; i < cells; i++) {
                        int value = BuildFiles.packed(bits, region.width(), i);
                        // -1 means the bit array is shorter than the region's cell count; the
                        // remaining cells of that region are not visited.
                        if (value < 0) break;
                        // Index 0 is never placed, whatever state it resolves to.
                        if (value == 0 || value >= region.states().length
                                || region.states()[value].method_26215()) continue;
                        int x = i % region.sx();
                        int z = (i / region.sx()) % region.sz();
                        int y = i / (region.sx() * region.sz());
                        visit.block(region.x() + x - ox, region.y() + y - oy,
                                region.z() + z - oz, offsets[ri] + value);
                    }
                }
            }
            public class_2680 state(int i) { return i >= 0 && i < all.size() ? all.get(i) : class_2246.field_10124.method_9564(); }
            @Nullable
            public class_2487 entity(int x, int y, int z) {
                // Converts the grid position back to each region's local coordinates. When regions
                // overlap, the tile from the earliest region in the list wins.
                for (Region region : list) {
                    int lx = x + ox - region.x();
                    int ly = y + oy - region.y();
                    int lz = z + oz - region.z();
                    if (lx < 0 || ly < 0 || lz < 0 || lx >= region.sx() || ly >= region.sy() || lz >= region.sz()) {
                        continue;
                    }
                    class_2487 tile = region.entities().get(BuildFiles.key(lx, ly, lz));
                    if (tile != null) return tile;
                }
                return null;
            }
        };
    }

    // Reads the i-th value of the given bit width from a tightly packed long array,
    // where a value may span two longs; -1 once the array runs out.
    private static int packed(long[] bits, int width, int i) {
        // For example, width 5 and i = 12 start at bit 60: the low 4 bits come from the top of
        // word 0 and the fifth bit from the bottom of word 1, and the result is masked to 31.
        long start = (long) i * width;
        int firstWord = (int) (start >> 6);
        int lastWord = (int) (((long) (i + 1) * width - 1) >> 6);
        // The array must hold every bit of value i, including the ones in the second word, or the
        // method gives up for this and all later indices.
        if (lastWord >= bits.length) return -1;
        long mask = (1L << width) - 1;
        int shift = (int) (start & 63);
        return (int) ((firstWord == lastWord
                ? bits[firstWord] >>> shift
                : (bits[firstWord] >>> shift) | (bits[lastWord] << (64 - shift)))
                & mask);
    }

    @Nullable
    private static String entityId(class_2680 state) {
        if (!state.method_31709()) return null;
        for (class_2591<?> type : class_7923.field_41181) {
            if (type.method_20526(state)) {
                class_2960 key = class_7923.field_41181.method_10221(type);
                return key == null ? null : key.toString();
            }
        }
        return null;
    }

    /**
     * The number that file versions are compared against: only files with a positive version below
     * it are run through the fixer.
     */
    private static int current() {
        return class_155.method_16673().method_37912().method_38494();
    }

    private static class_2680[] resolve(List<class_2487> palette, int version, BuildSpec spec) {
        class_2680[] out = new class_2680[palette.size()];
        boolean fix = version > 0 && version < current();
        DataFixer fixer = fix ? class_310.method_1551().method_1543() : null;
        Set<String> missing = new TreeSet<>();
        Set<String> stood = new TreeSet<>();
        for (int i = 0; i < out.length; i++) {
            class_2487 tag = palette.get(i);
            if (tag == null) {
                out[i] = class_2246.field_10124.method_9564();
                continue;
            }
            // If the upgrade throws, the original tag is kept and resolution goes on with it.
            if (fixer != null) {
                try {
                    tag = (class_2487) fixer.update(class_1208.field_5720,
                            new Dynamic<>(class_2509.field_11560, tag), version, current()).getValue();
                } catch (RuntimeException ignored) {
                }
            }
            class_2680 s = class_2512.method_10681(
                    (class_7871) class_7923.field_41175.method_46771(), tag);
            String name = tag.method_10558("Name");
            class_2960 id = class_2960.method_12829(name);
            // A name counts as unknown only when the result is a state for which method_26215
            // holds, the name does not end in "air", and the id either fails to parse or is absent
            // from the block registry.
            if (s.method_26215() && !name.endsWith("air") && (id == null || !class_7923.field_41175.method_10250(id))) {
                class_2680 replacement = standIn(spec, name, tag);
                if (replacement != null) {
                    s = replacement;
                    stood.add(name);
                } else {
                    missing.add(name);
                }
            }
            if (s.method_27852(class_2246.field_10465) || s.method_27852(class_2246.field_16540)
                    || s.method_27852(class_2246.field_10369)) {
                s = class_2246.field_10124.method_9564();
            }
            out[i] = s;
        }
        // Names are counted and listed once each, in sorted order, because both sets are TreeSets.
        if (!missing.isEmpty() || !stood.isEmpty()) {
            Slate.LOGGER.info("[Slate] build {}: {} kind(s) of block are not in this game{}{}",
                    spec.baseName(), missing.size() + stood.size(),
                    missing.isEmpty() ? "" : "; left out: " + listed(missing),
                    stood.isEmpty() ? "" : "; stood in for by the scene's own: " + listed(stood));
        }
        return out;
    }

    private static String listed(Set<String> names) {
        // Lists at most 12 names: a set of 15 names prints the first 12 followed by ", ... (15)".
        return names.size() > 12 ? String.join(", ", new ArrayList<>(names).subList(0, 12))
                + ", ... (" + names.size() + ")" : String.join(", ", names);
    }

    @Nullable
    private static class_2680 standIn(BuildSpec spec, String name, class_2487 tag) {
        List<String> candidates = spec.standinsFor(BuildPeek.id(name));
        if (candidates == null) return null;
        for (String candidate : candidates) {
            class_2487 own = BuildStates.toTag(candidate);
            class_2960 id = class_2960.method_12829(own.method_10558("Name"));
            class_2248 block = id == null ? null : class_7923.field_41175.method_17966(id).orElse(null);
            if (block == null || block.method_9564().method_26215()) continue;
            class_2680 s = block.method_9564();
            class_2487 was = tag.method_10562("Properties");
            for (String key : was.method_10541()) {
                s = with(s, key, was.method_10558(key));
            }
            class_2487 says = own.method_10562("Properties");
            for (String key : says.method_10541()) {
                s = with(s, key, says.method_10558(key));
            }
            return s;
        }
        return null;
    }

    /**
     * Finds the property by name and sets it; a name the state lacks returns the state unchanged.
     */
    private static class_2680 with(class_2680 state, String key, String value) {
        for (class_2769<?> property : state.method_28501()) {
            if (property.method_11899().equals(key)) {
                return set(state, property, value);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 set(class_2680 state,
                                                             class_2769<T> property, String value) {
        // A value the property cannot parse leaves the state as it was, rather than throwing.
        return property.method_11900(value)
                .map(chosen -> state.method_11657(property, chosen))
                .orElse(state);
    }

    /**
     * Keys removed from every block-entity tag before it is upgraded, so their contents are never
     * carried into the volume.
     */
    private static final List<String> UNSEEN = List.of(
            "Items", "Book", "RecordItem", "item", "LootTable", "LootTableSeed", "Lock");

    private static final List<String> UNSEEN_EXTRA = List.of(
            "neoforge:attachments", "NeoForgeData", "ForgeCaps", "ForgeData");

    private static void pruneItems(class_2487 tag) {
        // Belts keep their item list under Inventory; it is removed here before the general pass.
        if ("create:belt".equals(tag.method_10558("id")) && tag.method_10573("Inventory", COMPOUND)) {
            tag.method_10562("Inventory").method_10551("Items");
        }
        prune(tag, 0);
    }

    // Drops items this game does not know and strips components from the rest.
    private static void prune(class_2520 tag, int depth) {
        // Past 64 levels the walk stops quietly and leaves the deeper tags as they are.
        if (depth > 64) return;
        if (tag instanceof class_2487 compound) {
            // The key set is copied before the loop because entries are removed while iterating.
            for (String key : new ArrayList<>(compound.method_10541())) {
                class_2520 child = compound.method_10580(key);
                if (child instanceof class_2487 item && isItem(item)) {
                    if (!knownItem(item)) {
                        compound.method_10551(key);
                    } else {
                        plain(item);
                    }
                } else if (child != null) {
                    prune(child, depth + 1);
                }
            }
        } else if (tag instanceof class_2499 list) {
            // Walking the list backwards keeps the indices still to be visited valid after a
            // removal.
            for (int i = list.size() - 1; i >= 0; i--) {
                class_2520 child = list.method_10534(i);
                if (child instanceof class_2487 item && isItem(item)) {
                    if (!knownItem(item)) {
                        list.method_10536(i);
                    } else {
                        plain(item);
                    }
                } else {
                    prune(child, depth + 1);
                }
            }
        }
    }

    private static boolean isItem(class_2487 item) {
        // A compound counts as an item only when it has a string id and a count key, in either
        // spelling, of the type tested by 99.
        return item.method_10573("id", STRING)
                && (item.method_10573("count", 99) || item.method_10573("Count", 99));
    }

    private static boolean knownItem(class_2487 item) {
        class_2960 id = class_2960.method_12829(item.method_10558("id"));
        return id != null && class_7923.field_41178.method_10250(id);
    }

    private static void plain(class_2487 item) {
        item.method_10551("components");
    }

    /**
     * Cleans every block-entity tag (removing the listed keys, then pruning items) and upgrades it
     * when the file is older than current(). The map keys are kept as they are. An empty map is
     * returned as is, and a tag whose upgrade throws is kept in its pruned form.
     */
    private static Map<Long, class_2487> fixEntities(Map<Long, class_2487> entities, int version) {
        if (entities.isEmpty()) return entities;
        boolean fix = version > 0 && version < current();
        DataFixer fixer = fix ? class_310.method_1551().method_1543() : null;
        Map<Long, class_2487> out = new HashMap<>(entities.size() * 2);
        for (Map.Entry<Long, class_2487> entry : entities.entrySet()) {
            class_2487 tag = entry.getValue();
            for (String key : UNSEEN) {
                tag.method_10551(key);
            }
            for (String key : UNSEEN_EXTRA) {
                tag.method_10551(key);
            }
            pruneItems(tag);
            if (fixer != null) {
                try {
                    tag = (class_2487) fixer.update(class_1208.field_5727,
                            new Dynamic<>(class_2509.field_11560, tag), version, current()).getValue();
                } catch (RuntimeException ignored) {
                }
            }
            out.put(entry.getKey(), tag);
        }
        return out;
    }

    /**
     * One build read from a file. blocks visits the cells the reader keeps with file-local
     * coordinates and a palette index, state maps that index (falling back for out-of-range ones),
     * and entity finds a tag by the same coordinates.
     */
    private interface Grid {
        int sizeX();

        int sizeY();

        int sizeZ();

        void blocks(BlockVisitor visit);

        class_2680 state(int paletteIndex);

        @Nullable
        class_2487 entity(int x, int y, int z);
    }

    @FunctionalInterface
    private interface BlockVisitor {
        void block(int x, int y, int z, int paletteIndex);
    }

    /**
     * Growable int array used by readStructure. It starts at 1024 slots and doubles when full;
     * readers use data together with size and ignore slots at or past size.
     */
    private static final class IntList {
        int[] data = new int[1024];
        int size;

        void add(int v) {
            if (size == data.length) data = Arrays.copyOf(data, data.length * 2);
            data[size++] = v;
        }
    }
}
