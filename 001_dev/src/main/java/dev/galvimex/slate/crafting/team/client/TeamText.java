/*
 * Builds the small text pieces of the team pin UI: theme-coloured muted and hint text, the "pinned
 * by … ago" line, coarse relative times and singular or plural step counts. Colours are read from
 * Theme.current() on every call, so a theme change shows on the next text built.
 */
package dev.galvimex.slate.crafting.team.client;

import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.crafting.team.Pin;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

final class TeamText {

    /** Eine Kopie des Textes in der gedaempften Farbe des Themes. */
    static class_2561 quiet(class_2561 text) {
        // The vanilla theme uses a fixed grey. Otherwise the palette colour is masked to its low
        // 24 bits, which drops the alpha byte: 0x80C0C0C0 becomes 0xC0C0C0.
        int color = Theme.current().isVanilla() ? 0xA0A0A0 : Theme.current().palette().textMuted() & 0xFFFFFF;
        return text.method_27661().method_27694(s -> s.method_36139(color));
    }

    /**
     * Same colour rule as quiet(), using the dimmer palette entry on text newly built from the key
     * and args.
     */
    static class_2561 hint(String key, Object... args) {
        int color = Theme.current().isVanilla() ? 0x808080 : Theme.current().palette().textDim() & 0xFFFFFF;
        return class_2561.method_43469(key, args).method_27694(s -> s.method_36139(color));
    }

    /** "gepinnt von dir · vor 3 Stunden". Ohne bekannten Namen steht "?". */
    static class_2561 pinnedBy(Pin pin) {
        // A match with the local player shows the "you" key instead of the stored author name.
        boolean mine = pin.by.equals(TeamPinsClient.self());
        class_2561 who = mine ? class_2561.method_43471("slate_crafting.team.you")
                : class_2561.method_43470(pin.byName.isEmpty() ? "?" : pin.byName);
        return quiet(class_2561.method_43469("slate_crafting.team.pinned_by", who, ago(pin.at)));
    }

    /** Bewusst grob: jetzt, Minuten, Stunden oder Tage. */
    static class_2561 ago(long at) {
        // Clamped at zero, so a timestamp in the future counts as now. Example: 7,500,000 ms ago
        // is 7500 s, which falls in the hours branch and shows 2 through integer division.
        long s = Math.max(0, (System.currentTimeMillis() - at) / 1000L);
        if (s < 60) return class_2561.method_43471("slate_crafting.team.ago.now");
        if (s < 3600) return count("minutes", s / 60L);
        if (s < 86400) return count("hours", s / 3600L);
        return count("days", s / 86400L);
    }

    private static class_5250 count(String unit, long n) {
        // Only exactly 1 picks the ".one" key. Zero and everything above use the plain key, e.g.
        // "ago.hours.one" versus "ago.minutes".
        return class_2561.method_43469("slate_crafting.team.ago." + unit + (n == 1 ? ".one" : ""), n);
    }

    /** "228 Schritte" oder "1 Schritt". */
    static class_2561 steps(int n) {
        // Same singular rule as count(): 0 and 2 or more both take the plural key.
        return class_2561.method_43469(n == 1 ? "slate_crafting.team.steps.one" : "slate_crafting.team.steps", n);
    }

    private TeamText() {}
}
