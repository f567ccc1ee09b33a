package dev.galvimex.slate.teams.compat;

import dev.galvimex.slate.teams.model.PingData;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The seam between the team layer and a map mod.
 */
public interface MapBridge {

    /** The map this implementation drives. */
    String id();

    /** Hooks into the map; returns whether that succeeded. */
    boolean attach();

    /**
     * Called when marks change; does nothing by default.
     */
    default void marksChanged() {}

    /**
     * Called when claims in a dimension change; regions may be null.
     */
    default void claimsChanged(String dimension, @Nullable LongSet regions) {}

    /**
     * Delivers a ping to the map; ignored by default.
     */
    default void ping(PingData ping) {}

    /**
     * Per-tick hook; does nothing by default.
     */
    default void tick() {}

    /** Cleanup when the bridge is given up. */
    default void abandon() {}

    /** The map's screen, or null if there is none. */
    @Nullable default class_437 mapScreen() { return null; }

    /** A short description of the bridge; empty by default. */
    default String describe() { return ""; }
}
