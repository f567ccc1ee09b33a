/*
 * Reads JSON text by recursive descent over one shared cursor. parse starts at character 0 and
 * calls value, which skips whitespace and picks obj, arr, str or num by the next character. Those
 * readers call value again for nested members and items, and each leaves the cursor just past what
 * it read. Any fault is thrown by error with the cursor's position, and after the top value only
 * whitespace may remain.
 */
package dev.galvimex.slate.menu.client.loading.scene;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader for the start-up window's files, which are read before the game's libraries are up. Objects
 * become maps, arrays lists, numbers doubles, and {@code true}/{@code false}/{@code null} themselves; the readers
 * below give a default where a value is missing or of another kind.
 */
final class Json {

    private final String s;
    /**
     * Index of the next unread character, moved forward by every reader and never back.
     */
    private int at;

    private Json(String s) {
        this.s = s;
    }

    /** The value the text holds; malformed text throws an {@link IllegalArgumentException}. */
    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.space();
        // For "1 2", value reads 1 and space stops at index 2, which is before the end, so this
        // throws.
        if (p.at < p.s.length()) throw p.error("text after the value");
        return v;
    }

    /** The object, or an empty map for anything else. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object v) {
        // parse only ever builds maps keyed by strings, so this unchecked cast holds for its
        // output.
        return v instanceof Map ? (Map<String, Object>) v : Map.of();
    }

    static String string(Object v, String fallback) {
        return v instanceof String str ? str : fallback;
    }

    static float number(Object v, float fallback) {
        // Parsed numbers are doubles, narrowed here to float.
        return v instanceof Number n ? n.floatValue() : fallback;
    }

    /** The array, or an empty list for anything else. */
    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) {
        return v instanceof List ? (List<Object>) v : List.of();
    }

    private Object value() {
        space();
        if (at >= s.length()) throw error("a value is missing");
        char c = s.charAt(at);
        switch (c) {
            case '{': return obj();
            case '[': return arr();
            case '"': return str();
            default:
                if (s.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
                if (s.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
                // A JSON null becomes Java null, so a null member is stored as a null map value,
                // and object or list then give their empty default.
                if (s.startsWith("null", at)) { at += 4; return null; }
                return num();
        }
    }

    private Map<String, Object> obj() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Steps past the '{' that value saw.
        at++;
        space();
        // An empty object is taken here, so the loop below can always demand a key first.
        if (peek() == '}') { at++; return out; }
        while (true) {
            space();
            if (peek() != '"') throw error("a key is missing");
            String key = str();
            space();
            if (peek() != ':') throw error("':' is missing");
            at++;
            // With a repeated key the later value replaces the earlier one, but LinkedHashMap
            // keeps the key at its first position.
            out.put(key, value());
            space();
            char c = peek();
            // The separator is consumed before it is checked, so on '}' the cursor already points
            // past the object.
            at++;
            if (c == '}') return out;
            if (c != ',') throw error("',' or '}' is missing");
        }
    }

    private List<Object> arr() {
        List<Object> out = new ArrayList<>();
        at++;
        space();
        if (peek() == ']') { at++; return out; }
        while (true) {
            out.add(value());
            space();
            char c = peek();
            at++;
            if (c == ']') return out;
            if (c != ',') throw error("',' or ']' is missing");
        }
    }

    private String str() {
        StringBuilder out = new StringBuilder();
        at++;
        while (at < s.length()) {
            char c = s.charAt(at++);
            if (c == '"') return out.toString();
            if (c != '\\') { out.append(c); continue; }
            // A backslash at the very end breaks out and reports an unclosed string.
            if (at >= s.length()) break;
            char e = s.charAt(at++);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    if (at + 4 > s.length()) throw error("a \\u escape is cut short");
                    // A non-hex digit makes parseInt throw NumberFormatException, which is itself
                    // an IllegalArgumentException.
                    out.append((char) Integer.parseInt(s.substring(at, at + 4), 16));
                    at += 4;
                }
                // Any other escaped character stands for itself, so \" gives a quote, \\ a
                // backslash and \/ a slash.
                default -> out.append(e);
            }
        }
        throw error("a string is not closed");
    }

    private Double num() {
        int from = at;
        while (at < s.length() && "+-0123456789.eE".indexOf(s.charAt(at)) >= 0) at++;
        // When nothing matched, value's end check means a character is still there to report.
        if (from == at) throw error("unexpected '" + s.charAt(at) + "'");
        try {
            // The scan only gathers candidate characters, for example "-1.5e3" becomes -1500.0,
            // and Double.valueOf decides whether they form a number.
            return Double.valueOf(s.substring(from, at));
        } catch (NumberFormatException e) {
            throw error("a number is malformed");
        }
    }

    private char peek() {
        if (at >= s.length()) throw error("the text ends early");
        return s.charAt(at);
    }

    private void space() {
        while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at character " + at);
    }
}
