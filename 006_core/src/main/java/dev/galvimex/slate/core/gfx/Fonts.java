package dev.galvimex.slate.core.gfx;

import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Type helpers: the {@link Theme}'s heading style stamped onto a text in one call, so every
 * screen composes against the same scale.
 */
public final class Fonts {

    /** A copy of {@code text} with the theme's heading style filled in. */
    public static class_5250 heading(class_2561 text) {
        // Copying first leaves the caller's text unstyled; the theme style is read on each call,
        // so a theme change shows on the next heading.
        return text.method_27661().method_27696(Theme.current().headingStyle());
    }

    public static class_5250 heading(String text) { return heading(class_2561.method_43470(text)); }

    private Fonts() {}

}
