package dev.galvimex.slate.menu.client.map3d.land;

import java.util.List;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Where a region's terrain comes from.
 */
public interface LandSource extends AutoCloseable {
    /** Stable key for this source. */
    String id();

    /** What to call it in the list. */
    class_2561 title();

    /** Dimensions it has terrain for. */
    List<String> dimensions();

    /**
     * Every region in the dimension, as region coordinates, together with the stamp of the file it
     * was read from.
     */
    void scan(String dimension, Sink sink) throws Exception;

    /**
     * Receives one region per call from scan, with its stamp.
     */
    interface Sink {
        void region(int x, int z, long stamp);
    }

    /** One region, or {@code null} if nothing is there. */
    @Nullable LandGrid read(String dimension, int x, int z) throws Exception;

    /** Per-frame hook; does nothing by default. */
    default void frame(LandStore store, String dimension) { }

    /** The biome under a block, by id, or {@code null} where it is unknown. */
    @Nullable default String biome(String dimension, int x, int z) { return null; }

    /** Whether the terrain from {@link #read} should be lit. */
    default boolean shaded() { return false; }

    /** Block index this dimension's water rests on. */
    default int seaLevel() { return 62; }

    /** Releases whatever the source opened; nothing by default. */
    @Override
    default void close() { }
}
