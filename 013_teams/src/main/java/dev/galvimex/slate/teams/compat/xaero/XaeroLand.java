package dev.galvimex.slate.teams.compat.xaero;

import dev.galvimex.slate.teams.compat.MapClaims;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * The appearance of claimed land, the same way on both of Xaero's maps: the
 * color packing, the little mark on chunks kept loaded, and what is written
 * next to a team's name in the chunk panel.
 */
final class XaeroLand {

    /** A packed {@code 0xRRGGBBAA}, byte-swapped from {@code rgb}, with the given alpha. */
    static int color(final int rgb, final int alpha) {
        // Input bytes are read as 0xRRGGBB and laid out R, G, B, alpha from the top; for example
        // 0x336699 with alpha 0xEB gives 0x996633EB. Bits above the low 24 of rgb are ignored.
        return ((rgb & 0xFF) << 24) | (((rgb >> 8) & 0xFF) << 16) | (((rgb >> 16) & 0xFF) << 8) | (alpha & 0xFF);
    }

    /**
     * Paints a small square outline into the middle of the 16x16 grid of a
     * chunk that is kept loaded, in a lighter tint of the team's color.
     */
    static void markKept(final int[] chunk, final MapClaims.Team team) {
        final int r = (team.rgb >> 16) & 0xFF;
        final int g = (team.rgb >> 8) & 0xFF;
        final int b = team.rgb & 0xFF;
        // Each channel moves two thirds of the way to 255 with integer division; a red of 0x30
        // (48) becomes 48 + 207 * 2 / 3 = 186, so the result stays within 0..255.
        final int light = ((r + (255 - r) * 2 / 3) << 16)
                | ((g + (255 - g) * 2 / 3) << 8)
                | (b + (255 - b) * 2 / 3);
        final int mark = color(light, 0xEB);
        // Index is row * 16 + column, so rows and columns 6 and 9 across 6..9 draw a four by four
        // outline; the array must hold at least 160 entries.
        for (int i = 6; i <= 9; i++) {
            chunk[(0x6 << 4) | i] = mark;
            chunk[(0x9 << 4) | i] = mark;
            chunk[(i << 4) | 0x6] = mark;
            chunk[(i << 4) | 0x9] = mark;
        }
    }

    /** One line about a team, as the chunk panel shows it. */
    static class_5250 line(final MapClaims.Team team, final boolean kept) {
        // The square glyph takes the team's color; the name appended after it is recolored
        // separately.
        final class_5250 line = class_2561.method_43470("\u25a1 ").method_27694(s -> s.method_36139(team.rgb));
        // An empty name falls back to a translated generic label rather than showing nothing.
        final class_5250 name = team.name.isEmpty()
                ? class_2561.method_43471("slate_teams.map.claimed")
                : class_2561.method_43470(team.name);
        line.method_10852(name.method_27692(class_124.field_1068));
        // Only one relation note is shown: own wins over ally, and the server note appears only
        // for teams that are neither.
        if (team.relation == MapClaims.Relation.OWN) {
            line.method_10852(note(team.personal ? "slate_teams.map.own_land" : "slate_teams.map.own"));
        } else if (team.relation == MapClaims.Relation.ALLY) {
            line.method_10852(note("slate_teams.map.ally"));
        } else if (team.server) {
            line.method_10852(note("slate_teams.map.server"));
        }
        // The kept-loaded note can follow any relation note.
        if (kept) line.method_10852(note("slate_teams.map.kept_loaded"));
        return line;
    }

    private static class_5250 note(final String key) {
        // The gray format applies to the separator and the translated key together.
        return class_2561.method_43470(" \u00b7 ").method_10852(class_2561.method_43471(key))
                .method_27692(class_124.field_1080);
    }

    private XaeroLand() {}
}
