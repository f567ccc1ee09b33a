/*
 * Converts a Discord message string into styled chat output. render cleans the text, caps it at
 * MAX_CHARS and locates fenced code blocks, whose lines are emitted verbatim, while the prose
 * between fences goes to prose for per-line block syntax (quotes, headings, subtext, list
 * bullets). Each prose line then goes to inline, which scans character by character and asks
 * special whether a construct starts at that position. Spans with inner markup recurse through
 * nested or inline up to depth 8, and unmatched characters collect in a plain buffer that flush
 * emits with the current style. Mention names come from the caller's Names lookup, and timestamps
 * are formatted by time and relative.
 */
package dev.galvimex.slate.bridge.game;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Renders Discord message markdown for Minecraft chat.
 *
 * <p>Paragraph breaks in the source stay as real newlines. Supported: bold, italic, strikethrough, underline,
 * spoilers (revealed on hover), inline and fenced code, masked links (shown by their label, previewed on
 * hover), bare links, blockquotes, headings, lists, mentions, timestamps, channels, and emoji shortcodes.
 */
public final class DiscordText {

    /**
     * Caller-supplied lookups, called once per matched mention; special substitutes
     * "unknown-user", "deleted-role" or "unknown" when a result is empty or null.
     */
    public interface Names {
        /** A user's display name, or "" when it can't be resolved. */
        String user(String id);
        /** A role's name and color (0 = no color), or null when deleted / unresolvable. */
        @Nullable RoleName role(String id);
        /** A channel's name without the '#', or "" when it can't be resolved. */
        String channel(String id);
    }

    /**
     * A color of 0 makes special fall back to MENTION for the role's span.
     */
    public record RoleName(String name, int color) {}

    public static final int LINK = 0x8AB4F8;
    public static final int MENTION = 0xC9CDFB;
    public static final int CODE = 0xB9BBBE;
    public static final int MUTED = 0x9A9DA3;

    /**
     * Applied after clean, so a cut can drop a closing marker or fence, leaving its opener as
     * plain text; render then adds the muted " …".
     */
    public static final int MAX_CHARS = 1500;

    private static final Pattern USER = Pattern.compile("<@!?(\\d{1,20})>");
    private static final Pattern ROLE = Pattern.compile("<@&(\\d{1,20})>");
    private static final Pattern CHANNEL = Pattern.compile("<#(\\d{1,20})>");
    /**
     * Static and animated (a) custom emoji both become :name:, and the numeric id is discarded.
     */
    private static final Pattern EMOJI = Pattern.compile("<a?:(\\w{1,32}):\\d{1,20}>");
    // <t:unix> or <t:unix:FORMAT> with the flags Discord renders timestamps with.
    private static final Pattern TIME = Pattern.compile("<t:(-?\\d{1,13})(?::([tTdDfFR]))?>");
    // </name:command-id> renders as /name.
    private static final Pattern SLASH = Pattern.compile("</([\\w\\- ]{1,64}):\\d{1,20}>");
    /**
     * Angle-bracketed link; the brackets are dropped when rendered.
     */
    private static final Pattern AUTOLINK = Pattern.compile("<(https?://[^\\s>]+)>");
    private static final Pattern URL = Pattern.compile("https?://[^\\s<]+[^<.,:;\"')\\]\\s]");
    /**
     * Accepts [label](url) and [label](<url>) with optional spaces inside the parentheses; the
     * label is 1 to 200 characters without square brackets.
     */
    private static final Pattern MASKED = Pattern.compile("\\[([^\\[\\]]{1,200})\\]\\(\\s*<?(https?://[^\\s)>]+)>?\\s*\\)");
    /**
     * The (?!\*) makes the closer the last pair of a star run: "**a***" closes on the final two
     * stars, giving inner text "a*".
     */
    private static final Pattern STRONG = Pattern.compile("\\*\\*([\\s\\S]+?)\\*\\*(?!\\*)");
    private static final Pattern UNDERLINE = Pattern.compile("__([\\s\\S]+?)__(?!_)");
    // Italic star: a non-space character after the opening star and no space before the closer.
    private static final Pattern EM_STAR = Pattern.compile(
            "\\*(?=\\S)((?:\\*\\*|\\\\[\\s\\S]|\\s+(?:\\\\[\\s\\S]|[^\\s*\\\\]|\\*\\*)|[^\\s*\\\\])+?)\\*(?!\\*)");
    /**
     * Underscore is a word character, so \b on both sides keeps snake_case_name plain while _word_
     * becomes italic; at() lets \b see the character before the match.
     */
    private static final Pattern EM_UNDER = Pattern.compile("\\b_((?:__|\\\\[\\s\\S]|[^\\\\_])+?)_\\b");
    private static final Pattern STRIKE = Pattern.compile("~~([\\s\\S]+?)~~");
    /**
     * Inner text is lazy, so "||a|| b ||c||" gives two spoilers.
     */
    private static final Pattern SPOILER = Pattern.compile("\\|\\|([\\s\\S]+?)\\|\\|");
    /**
     * A language tag is dropped only when a newline follows it; otherwise it stays in the code.
     * The lazy body closes at the first later ```.
     */
    private static final Pattern FENCE = Pattern.compile("```(?:([\\w+\\-.#]{1,20})\\n)?([\\s\\S]*?)```");
    /**
     * Only one to three '#' followed by spaces form a heading; "####" stays plain.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,3}) +(.+)$");
    /**
     * Group 1 holds the leading spaces, kept as indentation before the bullet.
     */
    private static final Pattern LIST = Pattern.compile("^( *)[-*] +(.+)$");

    /**
     * A backslash before one of these characters shows only the character; before anything else it
     * stays visible.
     */
    private static final String PUNCT = "\\`*_{}[]()#+-.!|~<>:@&/\"'";

    /** Renders one Discord message to a single Text; paragraph breaks stay as real newlines. */
    public static class_5250 render(String markdown, Names names, int maxLines) {
        // Cleaning precedes the length check, so removed characters don't count toward MAX_CHARS
        // while each tab counts as four.
        String text = clean(markdown);
        boolean cut = false;
        if (text.length() > MAX_CHARS) {
            text = text.substring(0, MAX_CHARS);
            cut = true;
        }

        List<class_5250> lines = new ArrayList<>();
        boolean quoteRest = false;
        // Fences are found over the whole message first, so markup inside code is never styled;
        // only text between fences reaches prose.
        Matcher fence = FENCE.matcher(text);
        int last = 0;
        while (fence.find()) {
            // quoteRest carries a ">>> " quote past fences: once started, every later prose line
            // is quoted, though code lines get no bar.
            quoteRest = prose(text.substring(last, fence.start()), names, lines, quoteRest);
            String code = fence.group(2);
            // One trailing newline before the closing fence is dropped, so "```\nx\n```" gives a
            // single code line rather than x plus a blank.
            if (code.endsWith("\n")) code = code.substring(0, code.length() - 1);
            // The -1 limit keeps interior and trailing empty lines; each empty one becomes a
            // single space.
            for (String line : code.split("\n", -1)) {
                // Code is kept verbatim apart from what clean() already removed.
                lines.add(class_2561.method_43470(line.isEmpty() ? " " : line)
                        .method_27696(class_2583.field_24360.method_36139(CODE)));
            }
            last = fence.end();
        }
        // Handles the tail after the last fence, or the whole text when there are none.
        prose(text.substring(last), names, lines, quoteRest);

        // Blank padding around the message is dropped; empty middle lines stay, they're paragraph breaks.
        while (!lines.isEmpty() && lines.get(0).getString().isBlank()) lines.remove(0);
        while (!lines.isEmpty() && lines.get(lines.size() - 1).getString().isBlank()) lines.remove(lines.size() - 1);
        // maxLines counts rendered lines after edge trimming, each code line counting as one: with
        // 5 lines and maxLines 3 the last 2 go and cut is set.
        if (lines.size() > maxLines) {
            lines.subList(maxLines, lines.size()).clear();
            cut = true;
        }

        class_5250 out = class_2561.method_43473();
        for (int i = 0; i < lines.size(); i++) {
            // Newlines go only between lines, so the ellipsis lands at the end of the last kept
            // line.
            if (i > 0) out.method_27693("\n");
            out.method_10852(lines.get(i));
        }
        if (cut) out.method_10852(class_2561.method_43470(" …").method_27696(class_2583.field_24360.method_36139(MUTED)));
        return out;
    }

    /**
     * Strips section signs (formatting codes), carriage returns and other control characters; tabs become
     * four spaces.
     */
    static String clean(String s) {
        // A null message renders as empty output.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x00A7 || c == '\r') continue;
            if (c == '\t') {
                sb.append("    ");
                continue;
            }
            // Newline is the only control character kept, since render and prose split on it.
            if (c != '\n' && Character.isISOControl(c)) continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /** Restyles one prose run line by line; returns whether a ">>> " quote carries on to later lines. */
    private static boolean prose(String text, Names names, List<class_5250> lines, boolean quoteRest) {
        // An empty run, such as between two adjacent fences, adds no lines and leaves the quote
        // state as it was.
        if (text.isEmpty()) return quoteRest;
        String[] split = text.split("\n", -1);
        for (int k = 0; k < split.length; k++) {
            String line = split[k];
            // A blank first or last line is padding; interior blank lines are paragraphs and must persist.
            if (line.isEmpty() && (k == 0 || k == split.length - 1) && split.length > 1) continue;
            // Only ">>> " sets quoteRest; "> " quotes just its own line, and a lone ">" gives a
            // quoted empty line. The prefix is removed before block and inline parsing.
            boolean quoted = quoteRest;
            if (line.startsWith(">>> ")) {
                quoted = true;
                quoteRest = true;
                line = line.substring(4);
            } else if (line.startsWith("> ")) {
                quoted = true;
                line = line.substring(2);
            } else if (line.equals(">")) {
                quoted = true;
                line = "";
            }

            class_5250 out = class_2561.method_43473();
            if (quoted) out.method_10852(class_2561.method_43470("│ ").method_27696(class_2583.field_24360.method_36139(MUTED)));
            class_2583 style = class_2583.field_24360;
            Matcher headingMatch = HEADING.matcher(line);
            Matcher listMatch = LIST.matcher(line);
            // Heading, subtext and list are tested in that order and at most one applies. Heading
            // and subtext change the base style handed to inline, while a list adds a muted bullet
            // and keeps the base style.
            if (headingMatch.matches()) {
                style = style.method_10982(true);
                line = headingMatch.group(2);
            } else if (line.startsWith("-# ")) {
                style = style.method_36139(MUTED);
                line = line.substring(3);
            } else if (listMatch.matches()) {
                // The indentation is kept ahead of the bullet: "  - a" becomes "  • a".
                out.method_10852(class_2561.method_43470(listMatch.group(1) + "• ")
                        .method_27696(class_2583.field_24360.method_36139(MUTED)));
                line = listMatch.group(2);
            }
            inline(line, style, out, names, 0);
            lines.add(out);
        }
        return quoteRest;
    }

    /** Walks inline markup, appending styled spans and plain runs. */
    static void inline(String s, class_2583 style, class_5250 out, Names names, int depth) {
        // Characters no escape or construct consumes gather in plain and are emitted by flush,
        // either before a construct's span or at the end.
        StringBuilder plain = new StringBuilder();
        int i = 0;
        int len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            // \<punct> collapses to the bare character instead of showing the backslash.
            if (c == '\\' && i + 1 < len && PUNCT.indexOf(s.charAt(i + 1)) >= 0) {
                plain.append(s.charAt(i + 1));
                i += 2;
                continue;
            }
            // From depth 8 on, special isn't called, so deeper markers show literally and
            // recursion stays bounded.
            if (depth < 8) {
                int next = special(s, i, style, out, names, depth, plain);
                // special returns i unchanged when nothing matched, so the character falls through
                // to plain.
                if (next > i) {
                    i = next;
                    continue;
                }
            }
            plain.append(c);
            i++;
        }
        flush(plain, style, out);
    }

    /**
     * Tries to parse one inline construct at i, appending it to out (flushing plain text first), and
     * returns the index just past it, or i when nothing starts here.
     */
    private static int special(String s, int i, class_2583 style, class_5250 out, Names names, int depth, StringBuilder plain) {
        // Dispatch is on the first character, so each pattern is tried only where it can start,
        // and the first match wins: at '*' bold is tried before italic, so "**x**" is bold.
        char c = s.charAt(i);
        Matcher m;
        switch (c) {
            case '*':
                if ((m = at(STRONG, s, i)) != null) return nested(plain, style.method_10982(true), style, out, names, depth, m);
                if ((m = at(EM_STAR, s, i)) != null) return nested(plain, style.method_10978(true), style, out, names, depth, m);
                break;
            case '_':
                if ((m = at(UNDERLINE, s, i)) != null) return nested(plain, style.method_30938(true), style, out, names, depth, m);
                if ((m = at(EM_UNDER, s, i)) != null) return nested(plain, style.method_10978(true), style, out, names, depth, m);
                break;
            case '~':
                if ((m = at(STRIKE, s, i)) != null) return nested(plain, style.method_36140(true), style, out, names, depth, m);
                break;
            case '`': {
                // Counts the opening backtick run and looks for the same run later; content must
                // be non-empty. For "``a`b``" the run is 2 and the span is "a`b", trimmed, colored
                // CODE and not parsed further.
                int run = 0;
                while (i + run < s.length() && s.charAt(i + run) == '`') run++;
                String ticks = s.substring(i, i + run);
                int close = s.indexOf(ticks, i + run);
                if (close > i + run) {
                    flush(plain, style, out);
                    out.method_10852(class_2561.method_43470(s.substring(i + run, close).trim())
                            .method_27696(style.method_36139(CODE)));
                    // Resumes just past the closing run.
                    return close + run;
                }
                break;
            }
            case '[':
                // The label is parsed with the link style as its base, so markup inside it layers
                // on top of the link's color, underline, click and hover.
                if ((m = at(MASKED, s, i)) != null) {
                    flush(plain, style, out);
                    class_5250 words = class_2561.method_43473();
                    inline(m.group(1), linkStyle(style, m.group(2)), words, names, depth + 1);
                    out.method_10852(words);
                    return m.end();
                }
                break;
            case '<':
                // Each '<' pattern needs its own prefix (@, @&, #, :, t:, /, http), so at most one
                // of them can match here.
                if ((m = at(USER, s, i)) != null) {
                    String name = names.user(m.group(1));
                    return token(plain, style, out, "@" + (name.isEmpty() ? "unknown-user" : name),
                            style.method_36139(MENTION), m.end());
                }
                if ((m = at(ROLE, s, i)) != null) {
                    RoleName r = names.role(m.group(1));
                    // A missing role or a color of 0 falls back to MENTION.
                    int color = r == null || r.color() == 0 ? MENTION : r.color();
                    return token(plain, style, out, "@" + (r == null ? "deleted-role" : r.name()),
                            style.method_36139(color), m.end());
                }
                if ((m = at(CHANNEL, s, i)) != null) {
                    String name = names.channel(m.group(1));
                    return token(plain, style, out, "#" + (name.isEmpty() ? "unknown" : name),
                            style.method_36139(MENTION), m.end());
                }
                if ((m = at(EMOJI, s, i)) != null) {
                    // Emoji names are lower-cased and keep the surrounding style with no mention
                    // color.
                    return token(plain, style, out, ":" + m.group(1).toLowerCase(Locale.ROOT) + ":", style, m.end());
                }
                if ((m = at(TIME, s, i)) != null) {
                    // With no flag, "<t:0>" formats as "1 January 1970 00:00 UTC".
                    String t = time(m.group(1), m.group(2));
                    return token(plain, style, out, t, style.method_36139(MENTION), m.end());
                }
                if ((m = at(SLASH, s, i)) != null) {
                    return token(plain, style, out, "/" + m.group(1), style.method_36139(MENTION), m.end());
                }
                if ((m = at(AUTOLINK, s, i)) != null) {
                    flush(plain, style, out);
                    // The URL is both the shown words and the click target.
                    out.method_10852(link(m.group(1), m.group(1), style));
                    return m.end();
                }
                break;
            case '|':
                if ((m = at(SPOILER, s, i)) != null) {
                    flush(plain, style, out);
                    class_5250 hidden = class_2561.method_43473();
                    // The parsed inner markup serves only as hover content; the visible span is
                    // the raw inner text with each whitespace character turned into a space,
                    // styled MUTED with the extra flag.
                    inline(m.group(1), style, hidden, names, depth + 1);
                    class_2561 hover = class_2561.method_43473().method_10852(hidden.method_27661());
                    out.method_10852(class_2561.method_43470(m.group(1).replaceAll("\\s", " "))
                            .method_27696(style.method_36141(true).method_36139(MUTED)
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342, hover))));
                    return m.end();
                }
                break;
            case 'h':
                if ((i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1))) && (m = at(URL, s, i)) != null) {
                    flush(plain, style, out);
                    out.method_10852(link(m.group(), m.group(), style));
                    return m.end();
                }
                break;
            case '@':
                if (s.startsWith("@everyone", i) || s.startsWith("@here", i)) {
                    // @everyone is tested first and takes 9 characters; @here takes 5.
                    int end = i + (s.startsWith("@everyone", i) ? 9 : 5);
                    return token(plain, style, out, s.substring(i, end), style.method_36139(MENTION), end);
                }
                break;
            default:
                break;
        }
        return i;
    }

    /** Recurses into a formatting span's inner text and returns the index past the closing marker. */
    private static int nested(StringBuilder plain, class_2583 inner, class_2583 outer, class_5250 out, Names names,
                              int depth, Matcher m) {
        // Plain text gathered so far belongs to the outer style, so it is flushed before the inner
        // span's pieces are added directly to out.
        flush(plain, outer, out);
        inline(m.group(1), inner, out, names, depth + 1);
        return m.end();
    }

    /** Appends a whole replacement token and returns the index past its source form. */
    private static int token(StringBuilder plain, class_2583 outer, class_5250 out, String text, class_2583 style, int end) {
        // Flushing first keeps earlier plain text ahead of the token in order.
        flush(plain, outer, out);
        out.method_10852(class_2561.method_43470(text).method_27696(style));
        return end;
    }

    /** Returns a matcher anchored at i when pattern matches starting there (^ and \b still see the full text). */
    @Nullable
    private static Matcher at(Pattern p, String s, int i) {
        Matcher m = p.matcher(s);
        m.region(i, s.length());
        // Transparent bounds let \b and lookarounds see text before i, and non-anchoring bounds
        // keep ^ and $ from matching at the region edges; lookingAt requires the match to begin at
        // i but not to reach the end.
        m.useTransparentBounds(true);
        m.useAnchoringBounds(false);
        return m.lookingAt() ? m : null;
    }

    private static void flush(StringBuilder plain, class_2583 style, class_5250 out) {
        if (plain.length() == 0) return;
        // Emoji the chat font lacks would render as missing glyphs, so known ones become shortcodes.
        out.method_10852(class_2561.method_43470(Emoji.toMinecraft(plain.toString())).method_27696(style));
        // Clears the buffer so the next run starts empty.
        plain.setLength(0);
    }

    /** Builds one clickable, hoverable link. */
    public static class_5250 link(String words, String url, class_2583 base) {
        return class_2561.method_43470(words).method_27696(linkStyle(base, url));
    }

    static class_2583 linkStyle(class_2583 base, String url) {
        // URLs over 120 characters show 117 plus "..." on hover, so a 200-character URL shows 120;
        // the click target keeps the full URL.
        class_5250 url2 = class_2561.method_43470(url.length() > 120 ? url.substring(0, 117) + "..." : url);
        return base.method_36139(LINK)
                .method_30938(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11749, url))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, url2));
    }

    /**
     * Formats for <t:…:FORMAT> timestamps, all in UTC: t 03:45 UTC · T 03:45:55 UTC · d 2024-02-14 ·
     * D 14 February 2024 · f 14 February 2024 03:45 UTC · F Wednesday, 14 February 2024 03:45 UTC ·
     * R relative. Default is f.
     */
    private static final DateTimeFormatter SHORT_TIME = DateTimeFormatter.ofPattern("HH:mm 'UTC'", Locale.ROOT).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LONG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss 'UTC'", Locale.ROOT).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("d MMMM yyyy HH:mm 'UTC'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter FULL_DAY = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy HH:mm 'UTC'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    /**
     * Any parse or format exception returns the raw seconds string instead.
     */
    static String time(String seconds, @Nullable String style) {
        Instant at;
        try {
            at = Instant.ofEpochSecond(Long.parseLong(seconds));
        } catch (Exception e) {
            return seconds;
        }
        try {
            // No flag means f; TIME allows only tTdDfFR, so f is the only flag reaching default.
            return switch (style == null ? "f" : style) {
                case "t" -> SHORT_TIME.format(at);
                case "T" -> LONG_TIME.format(at);
                case "d" -> SHORT_DATE.format(at);
                case "D" -> LONG_DATE.format(at);
                case "F" -> FULL_DAY.format(at);
                // R is measured against the current clock, so the same message reads differently
                // over time.
                case "R" -> relative(at, Instant.now());
                default -> FULL.format(at);
            };
        } catch (Exception e) {
            return seconds;
        }
    }

    static String relative(Instant at, Instant now) {
        // Positive when at is later than now; zero counts as future, so the present reads "in a
        // few seconds".
        long secs = Duration.between(now, at).getSeconds();
        // < 45s reads as "a few seconds".
        long absSecs = Math.abs(secs);
        // Each bound picks a unit and rounds: 100 seconds is about 1.67 minutes, giving "2
        // minutes", while 7200 seconds passes the 90-minute bound and gives "2 hours".
        String amount;
        if (absSecs < 45) amount = "a few seconds";
        else if (absSecs < 90 * 60) amount = plural(Math.max(1, Math.round(absSecs / 60.0)), "minute");
        else if (absSecs < 36 * 3600) amount = plural(Math.round(absSecs / 3600.0), "hour");
        else if (absSecs < 45 * 86400) amount = plural(Math.round(absSecs / 86400.0), "day");
        else if (absSecs < 320 * 86400) amount = plural(Math.round(absSecs / (86400.0 * 30.4)), "month");
        else amount = plural(Math.round(absSecs / (86400.0 * 365.25)), "year");
        // Three hours in the past gives "3 hours ago".
        return secs >= 0 ? "in " + amount : amount + " ago";
    }

    private static String plural(long n, String unit) {
        // A count of 1 reads "a minute", "a day" and so on, with "an hour" for the article; any
        // other count adds "s", as in "2 days".
        return n == 1 ? (unit.equals("hour") ? "an hour" : "a " + unit) : n + " " + unit + "s";
    }

    private DiscordText() {
    }
}
