package dev.galvimex.slate.core.screen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces a screen with another just before the game shows it. Swaps are keyed by the class
 * name of the screen they replace, so a swap for another mod's screen needs none of its classes.
 */
public final class ScreenSwaps {

    /**
     * Keyed by the exact class name: a subclass of a swapped screen is not swapped.
     */
    private static final Map<String, Function<Screen, Screen>> BY_NAME = new ConcurrentHashMap<>();

    /** Replaces every screen of class {@code className} with what {@code swap} makes of it. */
    public static void registerByName(String className, Function<Screen, Screen> swap) {
        // One swap per class name; a later registration replaces the earlier one.
        BY_NAME.put(className, swap);
    }

    /** Removes the swap for {@code className}. */
    public static void unregisterByName(String className) {
        BY_NAME.remove(className);
    }

    /**
     * The screen to show instead of {@code screen}, or null for no swap. A swap answering null
     * or the same screen also means no swap.
     */
    @Nullable
    public static Screen apply(@Nullable Screen screen) {
        // Nothing is swapped while any runUnswapped call is still running, nested ones included.
        if (screen == null || unswapped > 0) return null;
        Function<Screen, Screen> swap = BY_NAME.get(screen.getClass().getName());
        if (swap == null) return null;
        Screen swapped = swap.apply(screen);
        // Compared by identity: a swap returning the same screen means no swap.
        return swapped == screen ? null : swapped;
    }

    /** Above zero while {@link #runUnswapped} runs. */
    private static int unswapped;

    /** Runs {@code action} with every swap held off, so the screens it opens are shown as they are. */
    public static void runUnswapped(Runnable action) {
        // A counter rather than a flag, so nested calls keep swaps off until the outermost one
        // ends. The finally restores it even when the action throws.
        unswapped++;
        try {
            action.run();
        } finally {
            unswapped--;
        }
    }

    private ScreenSwaps() {}
}
