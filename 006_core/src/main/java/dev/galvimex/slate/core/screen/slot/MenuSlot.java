package dev.galvimex.slate.core.screen.slot;

import java.util.List;

/**
 * A place in the game's menus that Slate can draw in its own style, such as
 * {@code "journeymap:minimap"}, with the class names of the screens that fill it by default.
 */
public record MenuSlot(String id, List<String> vanillaClasses) {

    public MenuSlot {
        // List.copyOf makes the list unmodifiable and throws on null elements.
        vanillaClasses = List.copyOf(vanillaClasses);
    }
}
