package dev.galvimex.slate.server.service;

import dev.galvimex.slate.server.model.PlayerRecord;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

/**
 * Words in and out: times typed by players, names, ids, nicknames with
 * {@code &} colour codes, colours, dates. Everything a player types passes
 * one of these before it is kept.
 */
public final class Text {

    /** Units of a typed time, largest first, in seconds. */
    private static final char[] UNITS = {'w', 'd', 'h', 'm', 's'};
    /**
     * Index for index with UNITS; the two arrays must stay aligned.
     */
    private static final long[] UNIT_SECONDS = {604800, 86400, 3600, 60, 1};
    /**
     * One or more number-unit pairs and nothing else; order and repeats are free, so "30s1m" is
     * 90.
     */
    private static final Pattern TIME = Pattern.compile("(\\d+[wdhms])+");
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1,24}");
    /**
     * Only '&' before a real colour or format letter counts as a code, in either case.
     */
    private static final Pattern CODE = Pattern.compile("&[0-9a-fk-or]", Pattern.CASE_INSENSITIVE);
    private static final int NAME_MAX = 24;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    /** The sixteen chat colours by name. */
    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("black", 0x000000), Map.entry("dark_blue", 0x0000AA),
            Map.entry("dark_green", 0x00AA00), Map.entry("dark_aqua", 0x00AAAA),
            Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA),
            Map.entry("gold", 0xFFAA00), Map.entry("gray", 0xAAAAAA),
            Map.entry("dark_gray", 0x555555), Map.entry("blue", 0x5555FF),
            Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF),
            Map.entry("red", 0xFF5555), Map.entry("light_purple", 0xFF55FF),
            Map.entry("yellow", 0xFFFF55), Map.entry("white", 0xFFFFFF));

    private Text() {
    }

    /** Reads a time such as "1d12h" or "30s" as seconds; -1 when it is no time (a bare number included). */
    public static int seconds(@Nullable String raw) {
        if (raw == null) return -1;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        // The whole string must match, so "90", "1 d" and "" give -1.
        if (!TIME.matcher(s).matches()) return -1;
        long total = 0;
        long number = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                number = number * 10 + (c - '0');
                // Checked per digit, so a long run of digits cannot overflow the long.
                if (number > Integer.MAX_VALUE) return -1;
                continue;
            }
            for (int u = 0; u < UNITS.length; u++) {
                // "1d12h" is 86400 + 12 * 3600 = 129600. A number of at most Integer.MAX_VALUE
                // times a week still fits a long.
                if (UNITS[u] == c) total += number * UNIT_SECONDS[u];
            }
            number = 0;
            // The sum must also fit an int.
            if (total > Integer.MAX_VALUE) return -1;
        }
        return (int) total;
    }

    /** Writes seconds in their two largest units: 7500 is "2h 5m", 45 is "45s", 86400 is "1d". */
    public static String span(long seconds) {
        // Negative seconds read as 0, written "0s".
        long left = Math.max(0, seconds);
        StringBuilder out = new StringBuilder();
        int parts = 0;
        // Starts at days, so weeks are never written: 1209600 is "14d".
        for (int u = 1; u < UNITS.length && parts < 2; u++) {
            long n = left / UNIT_SECONDS[u];
            if (n == 0) {
                // A zero after the first unit ends it: 3601 is "1h", 90061 is "1d 1h".
                if (parts > 0) break;
                continue;
            }
            left -= n * UNIT_SECONDS[u];
            if (parts > 0) out.append(' ');
            out.append(n).append(UNITS[u]);
            parts++;
        }
        return parts == 0 ? "0s" : out.toString();
    }

    /** A home or warp name: trimmed, no spaces or control characters, 1 to 24 characters; else null. */
    @Nullable
    public static String name(@Nullable String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty() || s.length() > NAME_MAX) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // No section sign, so formatting codes never get into a name.
            if (Character.isWhitespace(c) || Character.isISOControl(c) || c == ChatFormatting.PREFIX_CODE) return null;
        }
        return s;
    }

    /** An id: lower-cased, letters, digits, '_', '.' and '-', up to 24 characters; else null. */
    @Nullable
    public static String id(@Nullable String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        // Lower-cased before matching, so "Spawn" is kept as "spawn".
        return ID.matcher(s).matches() ? s : null;
    }

    /** One line of free text: formatting codes and control characters dropped, cut to max characters. */
    public static String line(@Nullable String raw, int max) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(Math.min(raw.length(), max));
        // Max counts characters kept, not characters read.
        for (int i = 0; i < raw.length() && out.length() < max; i++) {
            char c = raw.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE) {
                // The section sign and the character after it go together; a trailing one drops
                // only itself.
                i++;
                continue;
            }
            if (Character.isISOControl(c)) continue;
            out.append(c);
        }
        return out.toString();
    }

    /** Whether a text is no longer than max and says something once {@link #line} has cleaned it. */
    public static boolean fits(@Nullable String raw, int max) {
        // The length is that of the raw text, not of the cleaned line; a text that cleans to blank
        // does not fit.
        return raw != null && raw.length() <= max && !line(raw, max).isBlank();
    }

    /**
     * A nickname: {@code &} colour codes only with the permission, and its plain text
     * {@value PlayerRecord#NICK_MIN} to {@value PlayerRecord#NICK_MAX} characters without spaces; else null.
     */
    @Nullable
    public static String nick(@Nullable String raw, boolean colours) {
        if (raw == null) return null;
        String s = raw.trim();
        // Without the permission any code refuses the whole nickname rather than stripping it.
        if (!colours && CODE.matcher(s).find()) return null;
        String plain = plainNick(s);
        // Counted without codes, so colour codes do not use up the length allowed.
        if (plain.length() < PlayerRecord.NICK_MIN || plain.length() > PlayerRecord.NICK_MAX) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Checked on the text with its codes, so a space anywhere refuses it.
            if (Character.isWhitespace(c) || Character.isISOControl(c) || c == ChatFormatting.PREFIX_CODE) return null;
        }
        return s;
    }

    /** A nickname without its {@code &} codes; a lone '&' stays. */
    public static String plainNick(@Nullable String nick) {
        return nick == null ? "" : CODE.matcher(nick).replaceAll("");
    }

    /** A colour by chat name ("red") or as "#rrggbb"; -1 when it is neither. */
    public static int color(@Nullable String raw) {
        if (raw == null) return -1;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        Integer named = COLORS.get(s);
        if (named != null) return named;
        // The '#' is optional: "ff5555" reads too. Chat names are tried first.
        if (s.startsWith("#")) s = s.substring(1);
        if (!s.matches("[0-9a-f]{6}")) return -1;
        return Integer.parseInt(s, 16);
    }

    /** A colour as "#rrggbb". */
    public static String hex(int rgb) {
        // Masked so a value with high bits set still writes six digits.
        return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
    }

    /** A text with {@code &} codes made into a styled component. */
    public static MutableComponent styled(@Nullable String raw) {
        MutableComponent out = Component.literal("");
        if (raw == null) return out;
        Style style = Style.EMPTY;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A '&' is kept as text when last or before no known code, as in "&z".
            ChatFormatting f = c == '&' && i + 1 < raw.length() ? code(raw.charAt(i + 1)) : null;
            if (f == null) {
                run.append(c);
                continue;
            }
            if (run.length() > 0) out.append(Component.literal(run.toString()).setStyle(style));
            run.setLength(0);
            // A colour starts a fresh style and drops bold and the like; a format code adds to the
            // current style.
            style = f == ChatFormatting.RESET ? Style.EMPTY
                    : f.isColor() ? Style.EMPTY.withColor(f) : style.applyFormat(f);
            // Skips the code letter just used.
            i++;
        }
        if (run.length() > 0) out.append(Component.literal(run.toString()).setStyle(style));
        return out;
    }

    @Nullable
    private static ChatFormatting code(char c) {
        // Codes match in lower case, so "&C" acts as "&c".
        char lower = Character.toLowerCase(c);
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.getChar() == lower) return f;
        }
        return null;
    }

    /** The name a player is shown by: the nickname's plain text, or the name. */
    public static String shown(PlayerRecord rec) {
        // An empty nickname falls back to the name too.
        return rec.nick == null || rec.nick.isEmpty() ? rec.name : plainNick(rec.nick);
    }

    /** A moment as a date and time on this machine's clock. */
    public static String date(long ms) {
        // The server's default time zone, so the same moment reads differently on another machine.
        return DATE.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    /** The time left from now until at, rounded up to the second. */
    public static String until(long at, long now) {
        // Rounded up: 1500 ms left is "2s"; a time already past is "0s".
        return span((Math.max(0, at - now) + 999) / 1000);
    }
}
