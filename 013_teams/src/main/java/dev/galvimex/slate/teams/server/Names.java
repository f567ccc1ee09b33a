package dev.galvimex.slate.teams.server;

import net.minecraft.class_124;
import net.minecraft.class_1767;

import org.jetbrains.annotations.Nullable;

/** Team identity: what a name, tag and colour may look like, and where a default colour comes from. */
public final class Names {

    /** Trimmed and collapsed, or null if it isn't fit to call a team: 3 to 24 codepoints of
     *  letters, digits, spaces, underscores, apostrophes and dashes. */
    @Nullable
    public static String team(@Nullable final String raw) {
        if (raw == null) {
            return null;
        }
        // Runs of spaces collapse to one, so "  Red   Fox " becomes "Red Fox".
        final String name = raw.trim().replaceAll(" +", " ");
        // Length counts codepoints, so a letter outside the BMP counts as one, not two chars.
        final int length = name.codePointCount(0, name.length());
        if (length < 3 || length > 24) {
            return null;
        }
        boolean solid = false;
        int i = 0;
        while (i < name.length()) {
            final int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetterOrDigit(cp)) {
                solid = true;
            } else if (cp != ' ' && cp != '_' && cp != '\'' && cp != '-') {
                return null;
            }
        }
        // A name needs at least one letter or digit.
        return solid ? name : null;
    }

    /** A tag of 2 to 5 letters or digits, "" for none, or null if it isn't valid. */
    @Nullable
    public static String tag(@Nullable final String raw) {
        if (raw == null) {
            // A null tag means no tag, the same as blank, never invalid.
            return "";
        }
        final String tag = raw.trim();
        if (tag.isEmpty()) {
            return ""; // removing it is always allowed
        }
        final int length = tag.codePointCount(0, tag.length());
        if (length < 2 || length > 5) {
            return null;
        }
        int i = 0;
        while (i < tag.length()) {
            final int cp = tag.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetterOrDigit(cp)) {
                return null;
            }
        }
        return tag;
    }

    /** A single line, scrubbed, for text a player typed: formatting codes and control
     *  characters are dropped, and the text is cut at {@code max} codepoints rather than
     *  rejected. */
    public static String line(@Nullable final String raw, final int max) {
        if (raw == null) {
            return "";
        }
        // The capacity is only an initial size; output can still shrink as codes are dropped.
        final StringBuilder sb = new StringBuilder(Math.min(raw.length(), max));
        int count = 0;
        int i = 0;
        // The cut happens on kept codepoints, so dropped characters do not use up the max.
        while (i < raw.length() && count < max) {
            final int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == 0xA7) {
                // Drop the section sign and the code that follows it.
                if (i < raw.length()) {
                    // The code after the section sign is skipped even if it is not a valid
                    // formatting letter; a trailing section sign drops alone.
                    i += Character.charCount(raw.codePointAt(i));
                }
            } else if (!Character.isISOControl(cp)) {
                sb.appendCodePoint(cp);
                count += 1;
            }
        }
        // The trim comes after the cut, so the result can be shorter than max.
        return sb.toString().trim();
    }

    /** Default colours for a new team, picked from its name. */
    private static final int[] PALETTE = {
        0xD9805E, 0x5C7CFA, 0x5CB176, 0xE0A458, 0xC678DD, 0x56B6C2, 0xE5484D, 0xB8A1E3,
        0x8FBF5A, 0xE28BB0, 0x4FA3D9, 0xD4B45A
    };

    public static int colorFor(final String name) {
        // Hashing the normalized key keeps a name's colour stable across case or spacing changes;
        // floorMod keeps a negative hash in range.
        return PALETTE[Math.floorMod(TeamStore.key(name).hashCode(), PALETTE.length)];
    }

    /** The dye closest to a colour, by a weighted RGB distance. */
    public static class_1767 nearestDye(final int rgb) {
        // White and field_1068 are only starting values; the first candidate nearer than MAX_VALUE
        // replaces them.
        class_1767 best = class_1767.field_7952;
        int bestDistance = Integer.MAX_VALUE;
        for (final class_1767 dye : class_1767.values()) {
            final int d = distance(rgb, dye.method_7787());
            if (d < bestDistance) {
                bestDistance = d;
                best = dye;
            }
        }
        return best;
    }

    /** The colour formatting code closest to a colour. */
    public static class_124 nearestFormatting(final int rgb) {
        class_124 best = class_124.field_1068;
        int bestDistance = Integer.MAX_VALUE;
        for (final class_124 f : class_124.values()) {
            final Integer color = f.method_532();
            if (!f.method_543() || color == null) {
                continue; // the formatting codes that only style (§l and friends)
            }
            final int d = distance(rgb, color);
            if (d < bestDistance) {
                bestDistance = d;
                best = f;
            }
        }
        return best;
    }

    private static int distance(final int a, final int b) {
        final int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        final int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        final int db = (a & 0xFF) - (b & 0xFF);
        // Green is weighted most and blue least; for example pure red against black gives
        // 3*255*255 = 195075.
        return 3 * dr * dr + 4 * dg * dg + 2 * db * db;
    }

    private Names() {}
}
