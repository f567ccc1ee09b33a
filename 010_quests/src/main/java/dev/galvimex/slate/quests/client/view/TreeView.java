package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.quests.model.Chapter;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

import org.jetbrains.annotations.Nullable;

/**
 * One tree surface and the contract every screen renderer satisfies.
 * Optional abilities default to nothing.
 */
public interface TreeView {

    /** How a surface arrives at a chapter. */
    enum Travel {
        NONE,
        ENTRANCE,
        INTO,
        OUT
    }

    /** The widget this surface is handed to the layout as. */
    AbstractWidget widget();

    /** The surface's frame in screen space. */
    void place(int x, int y, int w, int h);

    /** Whether this surface owns the whole screen. */
    default boolean fillsScreen() {
        // By default a surface shares the screen with other widgets.
        return false;
    }

    /** The region of the surface covered by something else. */
    void cover(int x, int y, int w, int h);

    /**
     * Show a chapter, arriving by the given travel, optionally at a quest key.
     */
    void show(Chapter chapter, Travel travel, @Nullable String key);

    /** The chapter on screen, or null before one is shown. */
    @Nullable
    Chapter chapter();

    /** Rebuild for a new snapshot of the chapter. */
    void rebuild(Chapter chapter);

    /** Refresh the current frame. */
    void refresh();

    /** Whether the surface is mid-travel. */
    boolean travelling();

    /**
     * Bring a quest into view.
     * @return whether the key reached a quest on this surface.
     */
    boolean focus(@Nullable String key);

    /** Reveal a quest in this tree. */
    void reveal(@Nullable String key);

    /** Set the selected quest. */
    void select(@Nullable String key);

    /** The selected quest's key. */
    @Nullable
    String selected();

    /** The hovered quest's key. */
    @Nullable
    String hovered();

    /** Fit the whole chapter in view. */
    void fit();

    /** Step the selection by {@code delta}. Returns whether something was
        selected. */
    boolean step(int delta);

    // ---- View state ---------------------------------------------------------

    /** Set the filter. */
    void filter(TreeFilter filter);

    /** The filter currently applied. */
    TreeFilter filter();

    /** Show or hide hidden quests. */
    void showHidden(boolean shown);

    // ---- Callbacks ----------------------------------------------------------

    /** Handler for opening a quest, by key. */
    void onOpen(@Nullable Consumer<String> handler);

    /**
     * Right-click on the surface: opens a context menu.
     */
    @FunctionalInterface
    interface ContextHandler {

        /**
         * @param key    the hovered quest, or null over an empty canvas
         * @param mouseX the pointer at the right-click
         * @param mouseY same, vertical
         * @return {@code true} when the menu opened
         */
        boolean open(@Nullable String key, double mouseX, double mouseY,
                float originX, float originY);
    }

    /** Handler for entering a quest's subtree, by key. */
    void onEnter(@Nullable Consumer<String> handler);

    /**
     * A null handler is accepted, as with the other callback setters.
     */
    void onContext(@Nullable ContextHandler handler);

    // ---- Lifecycle ----------------------------------------------------------

    /** Paint overlays on top of the surface. */
    void renderOver(GuiGraphics guiGraphics, int mouseX, int mouseY);

    /** Whether a drag is in progress. */
    default boolean dragging() {
        // By default a surface never reports a drag.
        return false;
    }

    /** Whether this surface opens a quest's subtree inline. */
    default boolean opensInline() {
        // Surfaces that do not open subtrees inline leave the preview methods below at their
        // defaults, which do nothing.
        return false;
    }

    /** Whether a specific quest's preview is open on this surface. */
    default boolean unfolded(@Nullable String questKey) {
        // Without an inline preview, no quest is ever unfolded.
        return false;
    }

    /** Open or close a quest's preview. */
    default void unfold(String questKey, boolean open) {
    }

    /** Remember the surface's current state. */
    void remember();

    /** Keyboard input on the surface. Returns whether it was handled. */
    boolean key(int keyCode, int scanCode, int modifiers);
}
