package dev.galvimex.slate.quests.server.ftb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * <b>SNBT, as FTB Quests writes it and the game reads it.</b>
 * <p>
 * {@link #parse} reads compounds into insertion-ordered maps, lists and typed arrays into
 * lists, quoted and bare words into strings, {@code true}/{@code false} into booleans and
 * numbers into {@link Num}s that keep their spelling. FTB's own files leave out the commas
 * between entries, so a line break separates entries as well as a comma does.
 * </p>
 * <p>
 * {@link #write} gives vanilla SNBT back (numbers with their type suffix), as
 * {@code TagParser} reads it.
 * </p>
 */
public final class Snbt {

    /**
     * Static helpers only.
     */
    private Snbt() {}

    /**
     * A number with the spelling it was read or made with ({@code 1b}, {@code 3L},
     * {@code 0.5d}); the spelling is what {@link #write} gives back.
     */
    public static final class Num extends Number {
        /**
         * Kept verbatim, suffix included.
         */
        final String literal;
        final double value;

        public Num(String literal, double value) {
            this.literal = literal;
            this.value = value;
        }

        @Override
        public int intValue() {
            // Narrowed from the exact long, so high bits are dropped: 4294967297L gives 1.
            return (int) longValue();
        }

        @Override
        public long longValue() {
            // A long is read from its digits, so 64-bit ids keep every bit a double would lose.
            String digits = literal;
            // Strips one integer suffix: "3L" gives 3. f and d are not stripped, so "0.5d" fails
            // parseLong and falls back.
            if (!digits.isEmpty() && "bBsSlLiI".indexOf(digits.charAt(digits.length() - 1)) >= 0) {
                digits = digits.substring(0, digits.length() - 1);
            }
            try {
                return Long.parseLong(digits);
            } catch (NumberFormatException notWhole) {
                // The cast truncates toward zero: 0.5d gives 0 and 1e3 gives 1000.
                return (long) value;
            }
        }

        @Override
        public float floatValue() {
            return (float) value;
        }

        @Override
        public double doubleValue() {
            return value;
        }

        @Override
        public String toString() {
            return literal;
        }
    }

    /** Reads one SNBT value: a Map, List, String, Boolean or Num. Throws on malformed text. */
    public static Object parse(String text) {
        Reader r = new Reader(text);
        r.space();
        Object value = r.value();
        r.space();
        // Blanks and // comments may follow the value; anything else throws.
        if (r.at < r.text.length()) throw r.fail("text after the value");
        return value;
    }

    /** The value as a map: the same map when it is one, an empty map otherwise. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(@Nullable Object value) {
        // A fresh map on a miss, so writes to it do not reach value.
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    /** The value as a list: empty when it is none. */
    @SuppressWarnings("unchecked")
    public static List<Object> list(@Nullable Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    /** The entry as a string; a number or flag is spelled out, anything else gives {@code def}. */
    public static String string(Map<String, Object> map, String key, String def) {
        Object v = map.get(key);
        if (v instanceof String s) return s;
        // Spelled without the suffix: "3L" gives "3".
        if (v instanceof Num n) return plain(n);
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        return def;
    }

    /** The entry as a whole number; a numeric string is read too. */
    public static long number(Map<String, Object> map, String key, long def) {
        Object v = map.get(key);
        // A Num goes through longValue, so long ids stay exact and 1.9 gives 1.
        if (v instanceof Number n) return n.longValue();
        if (v instanceof Boolean b) return b ? 1 : 0;
        if (v instanceof String s) {
            try {
                // Trimmed. "12" gives 12, while "1.5" gives def.
                return Long.parseLong(s.trim());
            } catch (NumberFormatException notNumber) {
                return def;
            }
        }
        return def;
    }

    /** The entry as a decimal; a numeric string is read too. */
    public static double decimal(Map<String, Object> map, String key, double def) {
        Object v = map.get(key);
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException notNumber) {
                return def;
            }
        }
        return def;
    }

    /** The entry as a flag: a boolean, or a number (non-zero is true). */
    public static boolean flag(Map<String, Object> map, String key, boolean def) {
        Object v = map.get(key);
        if (v instanceof Boolean b) return b;
        // "0b" and 0.0 are false; NaN counts as non-zero.
        if (v instanceof Number n) return n.doubleValue() != 0;
        // Only "true" or "false", in any case. Other strings such as "yes" give def.
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        return def;
    }

    /** The value as vanilla SNBT. */
    public static String write(@Nullable Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(@Nullable Object value, StringBuilder out) {
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Vanilla form: comma-separated on one line.
                if (!first) out.append(',');
                first = false;
                String key = String.valueOf(e.getKey());
                // An empty key is never bare and is always quoted.
                if (bare(key)) out.append(key);
                else quote(key, out);
                out.append(':');
                write(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                write(list.get(i), out);
            }
            out.append(']');
        } else if (value instanceof Num n) {
            // The literal goes back as read, so "3" stays an int and "1.5" a double for TagParser.
            out.append(n.literal);
        } else if (value instanceof Boolean b) {
            // Flags are written as bytes, the form vanilla stores them in.
            out.append(b ? "1b" : "0b");
        } else if (value instanceof Integer || value instanceof Short) {
            // TagParser reads a bare whole number as an int.
            out.append(value);
        } else if (value instanceof Byte b) {
            out.append(b).append('b');
        } else if (value instanceof Long l) {
            out.append(l).append('L');
        } else if (value instanceof Float f) {
            out.append(f).append('f');
        } else if (value instanceof Number n) {
            // Any other Number is written as a double.
            out.append(n.doubleValue()).append('d');
        } else {
            // Null becomes an empty quoted string; any other object is quoted through toString.
            quote(value == null ? "" : value.toString(), out);
        }
    }

    /** A number without its type suffix, the way a text field shows it. */
    private static String plain(Num n) {
        // "3L" gives "3" and "2.0d" gives "2", while "1.5f" gives "1.5". "1e20" is whole but over
        // 1e15 and not spelled in digits, so it gives "1.0E20". "9007199254740993L" matches the
        // digit pattern and comes out exactly.
        if (n.value == Math.rint(n.value) && !Double.isInfinite(n.value)
                && (Math.abs(n.value) < 1e15 || n.literal.matches("[-+]?\\d+[bBsSlLiI]?"))) {
            return Long.toString(n.longValue());
        }
        return Double.toString(n.value);
    }

    private static boolean bare(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!bareChar(s.charAt(i))) return false;
        }
        return true;
    }

    private static boolean bareChar(char c) {
        // The same set decides bare keys when writing and word ends when reading, so a key written
        // bare reads back whole.
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static void quote(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Mirrors the escapes quoted() decodes. Other control characters are written raw.
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\t' -> out.append("\\t");
                case '\r' -> out.append("\\r");
                default -> out.append(c);
            }
        }
        out.append('"');
    }

    /** Reads SNBT text, one value at a time. */
    private static final class Reader {
        final String text;
        int at;

        Reader(String text) {
            this.text = text;
        }

        IllegalArgumentException fail(String what) {
            // The offset is a character index into the whole text.
            return new IllegalArgumentException("SNBT: " + what + " at " + at);
        }

        /** Skips blanks and {@code //} or {@code #} comments to the end of their line. */
        void space() {
            while (at < text.length()) {
                char c = text.charAt(at);
                // A byte-order mark at the start of a file is skipped like a blank.
                if (Character.isWhitespace(c) || c == '\uFEFF') {
                    at++;
                } else if (c == '/' && at + 1 < text.length() && text.charAt(at + 1) == '/') {
                    while (at < text.length() && text.charAt(at) != '\n') at++;
                } else {
                    break;
                }
            }
        }

        char peek() {
            // Running out of text inside a compound, list or string throws instead of looping.
            if (at >= text.length()) throw fail("unexpected end");
            return text.charAt(at);
        }

        Object value() {
            char c = peek();
            if (c == '{') return compound();
            if (c == '[') return list();
            if (c == '"' || c == '\'') return quoted();
            String word = word();
            // No bare character here, so c can start no value.
            if (word.isEmpty()) throw fail("unexpected '" + c + "'");
            return word(word);
        }

        Map<String, Object> compound() {
            at++;
            Map<String, Object> map = new LinkedHashMap<>();
            space();
            while (peek() != '}') {
                // A bare key ends at the first non-bare character: in "a:b" the key is "a".
                String key = peek() == '"' || peek() == '\'' ? quoted() : word();
                if (key.isEmpty()) throw fail("a key");
                space();
                if (peek() != ':') throw fail("':' after " + key);
                at++;
                space();
                map.put(key, value());
                // Takes the comma or line break; "{a:1,}" is accepted too.
                separator('}');
            }
            at++;
            return map;
        }

        List<Object> list() {
            at++;
            List<Object> list = new ArrayList<>();
            space();
            // A typed array, [B; 1b, 2b], [I; 1, 2] or [L; 1L, 2L], reads as a list of its numbers.
            if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BILbil".indexOf(text.charAt(at)) >= 0) {
                at += 2;
                space();
            }
            while (peek() != ']') {
                list.add(value());
                separator(']');
            }
            at++;
            return list;
        }

        /** After an entry: a comma, a line break, or the closing bracket. */
        void separator(char close) {
            // Kept to check whether the skipped blanks held a line break: "{a:1\nb:2}" reads,
            // while "{a:1 b:2}" throws.
            int before = at;
            space();
            if (at < text.length() && text.charAt(at) == ',') {
                at++;
                space();
                return;
            }
            // The closing bracket is left for the caller to take.
            if (peek() == close) return;
            // FTB's files separate entries by line breaks only.
            if (text.substring(before, at).indexOf('\n') < 0) throw fail("',' or '" + close + "'");
        }

        String quoted() {
            // Either quote character opens a string, and the other one is kept as plain text
            // inside it.
            char q = text.charAt(at++);
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                at++;
                if (c == q) return sb.toString();
                if (c == '\\') {
                    char e = peek();
                    at++;
                    switch (e) {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case 'r' -> sb.append('\r');
                        case 'u' -> {
                            // Four hex digits are needed. Non-hex digits throw
                            // NumberFormatException, which is also an IllegalArgumentException.
                            if (at + 4 > text.length()) throw fail("a \\u escape");
                            sb.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                            at += 4;
                        }
                        // Any other escaped character stands for itself, as with \" \\ and \'.
                        default -> sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        String word() {
            int start = at;
            while (at < text.length() && bareChar(text.charAt(at))) at++;
            return text.substring(start, at);
        }

        /** A bare word: a flag, a number with its suffix, or a string. */
        static Object word(String word) {
            if (word.equals("true")) return Boolean.TRUE;
            if (word.equals("false")) return Boolean.FALSE;
            // Callers never pass an empty word. The suffix letter is read in either case.
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String digits = "bslfd".indexOf(last) >= 0 ? word.substring(0, word.length() - 1) : word;
            // Anything not shaped like a number stays a string, for example "stone" or "1.2.3".
            if (!digits.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return word;
            boolean decimal = digits.contains(".") || digits.toLowerCase(Locale.ROOT).contains("e");
            // A whole number without a suffix is an int; with a point and no suffix, a double.
            if (decimal && (last == 'b' || last == 's' || last == 'l')) return word;
            try {
                // No range check on the suffix: "300b" still becomes a Num spelled "300b".
                return new Num(word, Double.parseDouble(digits));
            } catch (NumberFormatException notNumber) {
                return word;
            }
        }
    }
}
