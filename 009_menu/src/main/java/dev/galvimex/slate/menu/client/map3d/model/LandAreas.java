package dev.galvimex.slate.menu.client.map3d.model;

import dev.galvimex.slate.core.map.MapAreas;

import org.jetbrains.annotations.Nullable;

/**
 * The zone service the land reads. {@link #CORE} implements it by delegating to
 * {@link MapAreas}.
 */
public interface LandAreas {

    /**
     * True when any zones exist at all, so callers can skip the per-block lookups.
     */
    boolean any();

    /**
     * Returns null where no zone covers the block.
     */
    @Nullable
    MapAreas.Area at(String dimension, int x, int z);

    /**
     * A value per dimension that callers can compare between reads to tell whether that
     * dimension's zones have changed.
     */
    long revision(String dimension);

    LandAreas CORE = new LandAreas() {
        @Override public boolean any() { return MapAreas.any(); }
        @Override public @Nullable MapAreas.Area at(String dimension, int x, int z) { return MapAreas.at(dimension, x, z); }
        @Override public long revision(String dimension) { return MapAreas.revision(dimension); }
    };
}
