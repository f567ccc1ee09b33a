package dev.galvimex.slate.quests.server.ftb;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Turns FTB Quests texts into the markdown this book keeps, noting what is only approximated.
 */
final class FtbText {

    /** A line at least this long (without formatting) is taken as wrapped, so the next line joins it. */
    private static final int WRAPPED = 60;

    /** The sixteen color names of JSON text, in the order of their formatting codes. */
    private static final String[] COLOR_NAMES = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white" };

    /** The colors of those codes, in the same order. */
    static final String[] COLORS = {
            "#000000", "#0000AA", "#00AA00", "#00AAAA", "#AA0000", "#AA00AA", "#FFAA00", "#AAAAAA",
            "#555555", "#5555FF", "#55FF55", "#55FFFF", "#FF5555", "#FF55FF", "#FFFF55", "#FFFFFF" };

    private final FtbItems.Notes notes;
    /** FTB's id (upper case) read as a quest id of this book, or null. */
    private final Function<String, String> linkTo;

    /**
     * This counts the lines appended to an earlier one by paragraphs. It is never reset here, so
     * it adds up over calls.
     */
    int joined;

    FtbText(FtbItems.Notes notes, Function<String, String> linkTo) {
        this.notes = notes;
        this.linkTo = linkTo;
    }

    /** FTB text with its section signs as {@code &} and an escaped {@code \&} doubled. */
    static String text(@Nullable String ftb) {
        // "\&" is replaced before the section sign. So an escaped ampersand becomes "&&", which
        // plain reads as a literal '&': "§aA \& B" gives "&aA && B".
        return ftb == null ? "" : ftb.replace("\\&", "&&").replace('\u00a7', '&').trim();
    }

    /** The text without its {@code &} formatting codes; {@code &&} becomes {@code &}. */
    static String plain(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only a known code character, or a second '&', is consumed. "&z" and a trailing '&'
            // stay as they are.
            if (c == '&' && i + 1 < text.length()
                    && "0123456789abcdefklmnorABCDEFKLMNOR&".indexOf(text.charAt(i + 1)) >= 0) {
                if (text.charAt(i + 1) == '&') sb.append('&');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A page's lines laid out as paragraphs: a line joins the one before when that one was long
     * enough to have been wrapped, unless it stands alone or starts a list item; a blank line ends a
     * paragraph. What is joined is counted.
     */
    List<String> paragraphs(List<String> lines, String where) {
        List<String> out = new ArrayList<>();
        StringBuilder current = null;
        String last = "";
        for (String raw : lines) {
            // A line can hold breaks of its own; each piece is read as a line.
            for (String piece : raw.indexOf('\n') >= 0 ? raw.split("\n", -1) : new String[]{raw}) {
            String line = line(piece, where);
            if (line.isBlank()) {
                if (current != null) {
                    out.add(current.toString());
                }
                current = null;
                continue;
            }
            String prev = last;
            // A page break, an image, a heading or a key stands as its own paragraph.
            boolean alone = line.equals("---") || line.startsWith("![") || line.startsWith("#") || key(line);
            if (current == null) {
                current = new StringBuilder(line);
            } else if (!alone && !listed(line) && plain(prev).length() >= WRAPPED) {
                current.append(' ').append(line);
                joined++;
            } else {
                out.add(current.toString());
                current = new StringBuilder(line);
            }
            // A line that stands alone is flushed on its own, so the line after it always starts a
            // new paragraph.
            if (alone) {
                out.add(current.toString());
                current = null;
            }
            last = line;
            }
        }
        if (current != null) {
            out.add(current.toString());
        }
        return out;
    }

    /** A lone key: a line in braces with no space or colon inside. */
    private static boolean key(String line) {
        return line.length() > 2 && line.charAt(0) == '{' && line.charAt(line.length() - 1) == '}'
                && line.indexOf(' ') < 0 && line.indexOf(':') < 0;
    }

    /** A line that starts an item of a list: joining it to the line before reads two items as one. */
    private static boolean listed(String line) {
        String p = plain(line).stripLeading();
        if (p.isEmpty()) {
            return false;
        }
        char c = p.charAt(0);
        if (c == '-' || c == '*' || c == '\u2022' || c == '\u00b7' || c == '>'
                || c == '\u2714' || c == '\u2718' || c == '\u25B6') { // bullet glyphs
            return true;
        }
        // A numbered item: "1." or "1)".
        return p.length() > 2 && Character.isDigit(c) && (p.charAt(1) == '.' || p.charAt(1) == ')');
    }

    /** One line of a text: a page break, an image, a raw JSON text, or plain FTB text. */
    String line(String raw, String where) {
        String s = raw.trim();
        if (s.equals("{@pagebreak}")) {
            return "---";
        }
        // {image:<texture> width:<n> height:<n>}; only the sizes given are kept.
        if (s.startsWith("{image:") && s.endsWith("}")) {
            String[] p = s.substring("{image:".length(), s.length() - 1).trim().split("\\s+");
            String w = "", h = "";
            for (String tag : p) {
                if (tag.startsWith("width:")) {
                    w = tag.substring("width:".length());
                } else if (tag.startsWith("height:")) {
                    h = tag.substring("height:".length());
                }
            }
            String size = (w.isBlank() ? "" : "w=" + w) + (h.isBlank() ? "" : (w.isBlank() ? "" : " ") + "h=" + h);
            // For example, "{image:x width:50 height:20}" gives "![](<texture of x>){w=50 h=20}".
            return "![](" + FtbItems.texture(p[0]) + ")" + (size.isEmpty() ? "" : "{" + size + "}");
        }
        // A raw JSON text component, or an array of them; a line that does not parse is kept as text.
        if ((s.startsWith("{") && s.endsWith("}") && s.indexOf('"') > 0)
                || ((s.startsWith("[\"") || s.startsWith("[{")) && s.endsWith("]"))) {
            try {
                StringBuilder said = new StringBuilder();
                json(JsonParser.parseString(s), said, where);
                // The note is made only once the whole line has parsed and been written.
                notes.turn("A line written as a raw JSON text (here: its words, with their style and where a"
                        + " click on them leads)", where);
                return said.toString().trim();
            } catch (Exception ignored) {
                // kept as plain text below
            }
        }
        return text(raw);
    }

    /** Writes a JSON text component's words with their styles, color and click target; what has no
     *  mark or no target here is noted. */
    private void json(JsonElement json, StringBuilder out, String where) {
        if (json.isJsonPrimitive()) {
            out.append(text(json.getAsString()));
            return;
        }
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) {
                json(e, out, where);
            }
            return;
        }
        if (!json.isJsonObject()) {
            return;
        }
        JsonObject o = json.getAsJsonObject();
        StringBuilder own = new StringBuilder();
        if (o.has("text")) {
            // A "text" that is not a primitive throws here. The throw reaches the catch in line,
            // which keeps the whole line as plain text.
            own.append(text(o.get("text").getAsString()));
        } else if (o.has("translate")) {
            // A translatable shows its key in braces.
            own.append('{').append(o.get("translate").getAsString()).append('}');
        }
        String words = own.toString();
        if (!words.isBlank()) {
            String color = o.has("color") && o.get("color").isJsonPrimitive()
                    ? o.get("color").getAsString().toLowerCase(Locale.ROOT) : "";
            // A color that is not one of the sixteen names, such as a "#RRGGBB" value, keeps code
            // -1 and gets no color code.
            int code = -1;
            for (int i = 0; i < COLOR_NAMES.length; i++) {
                if (COLOR_NAMES[i].equals(color)) {
                    code = i;
                }
            }
            // The color code goes outermost, around every other mark.
            if (flag(o, "bold")) {
                // The marks nest from the inside out, so bold and italic together give "***x***".
                words = "**" + words + "**";
            }
            if (flag(o, "italic")) {
                words = "*" + words + "*";
            }
            if (flag(o, "strikethrough")) {
                words = "~~" + words + "~~";
            }
            // A click to an address or to a page of this book becomes a link; without a target the
            // underline is kept.
            String target = null;
            if (o.has("clickEvent") && o.get("clickEvent").isJsonObject()) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                String action = click.has("action") ? click.get("action").getAsString() : "";
                String value = click.has("value") ? click.get("value").getAsString().trim() : "";
                if (action.equals("open_url") && !value.isEmpty()) {
                    target = value;
                } else if (action.equals("change_page") && !value.isEmpty()) {
                    String quest = linkTo.apply(value.toUpperCase(Locale.ROOT));
                    if (quest != null) {
                        target = "quest:" + quest;
                    } else {
                        notes.approx("A link in a text to something that is not in the book (here: its words,"
                                + " without the link)", where + ": " + value);
                    }
                } else if (!action.isEmpty()) {
                    notes.approx("A click in a text that does something else than open a page or an address"
                            + " (here: its words only)", where + ": " + action);
                }
            }
            if (target != null) {
                words = "[" + words + "](" + target + ")";
            } else if (flag(o, "underlined")) {
                words = "__" + words + "__";
            }
            if (code >= 0) {
                // For example, "gold" is at index 6 and gives "&6words&r".
                words = "&" + "0123456789abcdef".charAt(code) + words + "&r";
            }
            out.append(words);
        }
        if (o.has("extra")) {
            // The extras are written after this component's own words, even when those are blank.
            // They take none of its style.
            json(o.get("extra"), out, where);
        }
    }

    private static boolean flag(JsonObject o, String name) {
        if (o.has(name) && o.get(name).isJsonPrimitive()) {
            // Only "true" (in any case) or "1" count as set.
            String v = o.get(name).getAsString();
            return v.equalsIgnoreCase("true") || v.equals("1");
        }
        return false;
    }

    /** An id as words: the path after the colon, with underscores and slashes as spaces. */
    static String readable(String id) {
        // The path starts after the first colon. For example, "minecraft:oak_log" gives "oak log".
        String path = id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id;
        return path.replace('_', ' ').replace('/', ' ');
    }
}
