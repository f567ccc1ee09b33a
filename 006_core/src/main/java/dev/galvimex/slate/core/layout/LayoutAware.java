package dev.galvimex.slate.core.layout;

import dev.galvimex.slate.core.layout.ui.Rect;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A screen that draws parts of its own outside any widget (a logo, a panel) and lets the layout
 * editor list them, so a layout can hide them by key.
 */
public interface LayoutAware {

    /** The screen's non-widget parts, with their current rects. */
    List<Part> layoutParts();

    /**
     * One drawn part.
     *
     * @param key  the key a layout hides it by
     * @param name the name the editor shows
     * @param rect where it is drawn, in screen pixels; null when unknown
     */
    record Part(String key, Component name, @Nullable Rect rect) {
    }
}
