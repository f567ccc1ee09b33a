/*
 * Builds a rectangular grid of block states addressed in outer co-ordinates and stored in a
 * BlocksNode sized to the inclusive bounds. Callers put or fill states (or spec strings resolved
 * through Build.of) and read them back with at or empty. done comes last: it rewrites connection
 * properties from neighbouring cells, finalises the node, and adds it to the stage at the box's
 * centre.
 */
package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.node.BlocksNode;

import net.minecraft.class_2246;
import net.minecraft.class_2310;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2354;
import net.minecraft.class_2389;
import net.minecraft.class_2680;

/**
 * A box of blocks addressed in outer co-ordinates, backed by its own
 * {@link BlocksNode}. Blocks are placed relative to the box's bounds and the
 * node is added to the stage, centred on the box, once {@link #done} is called.
 */
final class Piece {

    final String key;
    private final BlocksNode node;
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    Piece(Stage stage, String key, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.key = key;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        // Bounds are inclusive, so each size is max - min + 1; minX 0 and maxX 4 give a width of
        // 5.
        this.node = new BlocksNode(stage.level(),
                maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        this.node.named(key);
    }

    boolean covers(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    // ------------------------------------------------------------------ building

    Piece put(int x, int y, int z, class_2680 state) {
        // Outer co-ordinates become node-local by subtracting the minimum corner; with minX 10, x
        // 12 lands at local 2.
        node.put(x - minX, y - minY, z - minZ, state);
        return this;
    }

    Piece put(int x, int y, int z, String spec) {
        return put(x, y, z, Build.of(spec));
    }

    Piece fill(int x0, int y0, int z0, int x1, int y1, int z1, class_2680 state) {
        // Taking min and max lets the two corners come in any order, and both ends are included,
        // so x0 3 and x1 1 fill x 1, 2 and 3.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    put(x, y, z, state);
                }
            }
        }
        return this;
    }

    Piece fill(int x0, int y0, int z0, int x1, int y1, int z1, String spec) {
        return fill(x0, y0, z0, x1, y1, z1, Build.of(spec));
    }

    class_2680 at(int x, int y, int z) {
        // Outside the bounds a fixed default state is returned without reading the node. This lets
        // connect probe x-1, x+1, z-1 and z+1 at the edges without indexing past the grid.
        return covers(x, y, z) ? node.at(x - minX, y - minY, z - minZ) : class_2246.field_10124.method_9564();
    }

    boolean empty(int x, int y, int z) {
        return at(x, y, z).method_26215();
    }

    // ------------------------------------------------------------------ connections

    /**
     * Sets the four horizontal connection sides of every fence and pane in
     * this piece from its neighbours inside the piece. Called once before the
     * grid is committed to the stage.
     */
    private void connect() {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2680 s = at(x, y, z);
                    // Only cells whose block is a class_2354 or a class_2389 are rewritten. The
                    // four side properties are taken from the neighbours at z-1, z+1, x-1 and x+1,
                    // in that order.
                    if (s.method_26204() instanceof class_2354 || s.method_26204() instanceof class_2389) {
                        put(x, y, z, s
                                .method_11657(class_2310.field_10905, joins(s, at(x, y, z - 1)))
                                .method_11657(class_2310.field_10904, joins(s, at(x, y, z + 1)))
                                .method_11657(class_2310.field_10903, joins(s, at(x - 1, y, z)))
                                .method_11657(class_2310.field_10907, joins(s, at(x + 1, y, z))));
                    }
                }
            }
        }
    }

    /**
     * An empty neighbour never joins. A class_2354 joins another class_2354 or a class_2349. A
     * non-class_2354 joins a class_2389. Every other pairing falls through to the neighbour's own
     * method_26216 test.
     */
    private static boolean joins(class_2680 self, class_2680 other) {
        if (other.method_26215()) return false;
        if (self.method_26204() instanceof class_2354) {
            if (other.method_26204() instanceof class_2354 || other.method_26204() instanceof class_2349) return true;
        } else if (other.method_26204() instanceof class_2389) {
            return true;
        }
        return other.method_26216(net.minecraft.class_2682.field_12294, class_2338.field_10980);
    }

    // ------------------------------------------------------------------ commit into the stage

    BlocksNode done(Stage stage) {
        // connect must run before node.done(), so the rewritten states are in the grid when it is
        // finalised.
        connect();
        node.done().softLit(true).centered();
        ((BlocksNode) stage.add(node)).at((minX + maxX) / 2f, minY, (minZ + maxZ) / 2f);
        return node;
    }
}
