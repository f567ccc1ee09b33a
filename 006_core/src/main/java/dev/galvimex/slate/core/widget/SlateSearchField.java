package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.function.Consumer;

import net.minecraft.class_2561;

/**
 * Search box with a magnifier icon and a clear button. Escape clears the text, or drops focus when
 * the box is already empty.
 */
public class SlateSearchField extends SlateTextField {

    public SlateSearchField(int x, int y, int width, Consumer<String> onChange) {
        super(x, y, width, 20, class_2561.method_43471("slate.search"));
        icon(Icon.SEARCH);
        clearButton(true);
        placeholder(class_2561.method_43471("slate.search.placeholder"));
        onChange(onChange);
        // Escape only clears a non-empty box; the second Escape, with the box empty, gives up
        // focus instead.
        onEscape(() -> {
            if (!method_1882().isEmpty()) {
                method_1852("");
            } else {
                method_25365(false);
            }
        });
    }
}
