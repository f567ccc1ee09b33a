package dev.galvimex.slate.core.compat.maps;

import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Puts Slate's places on one map mod, and keeps them there.
 */
public interface PlaceBridge {
    /**
     * The name this bridge goes by.
     */
    String id();

    /** Connect to the map mod. False if it will not take it. */
    boolean attach();

    /** A place was added, changed or taken away. */
    default void pinsChanged() {
    }

    /** Called every client tick. */
    default void tick() {
    }

    /** Take everything down. */
    default void abandon() {
    }

    /**
     * Opens the map mod's own map screen, or null if it cannot.
     */
    default @Nullable class_437 mapScreen() {
        // Null means the caller has to do without a map screen.
        return null;
    }

    /** A short description of the bridge's state for Slate's log. */
    default String describe() {
        return "";
    }
}
