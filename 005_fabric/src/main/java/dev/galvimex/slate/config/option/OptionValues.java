package dev.galvimex.slate.config.option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Conversions of the loosely typed values rows hand to setters: numbers, booleans and strings
 * arrive as whatever the row holds, and each reader takes what it can and otherwise returns the
 * fallback.
 */
public final class OptionValues {

  private OptionValues() {}

  /** A Boolean as is, a number as "not zero", "true"/"on"/"yes" and "false"/"off"/"no" as text. */
  public static boolean asBoolean(Object value, boolean fallback) {
    if (value instanceof Boolean b) return b;
    // Any non-zero number is true, including a NaN.
    if (value instanceof Number n) return n.doubleValue() != 0;
    if (value instanceof String s) {
      // Locale.ROOT keeps the case folding the same whatever the default locale is.
      switch (s.trim().toLowerCase(Locale.ROOT)) {
        case "true", "on", "yes" -> {
          return true;
        }
        case "false", "off", "no" -> {
          return false;
        }
        default -> {}
      }
    }
    return fallback;
  }

  /** A number rounded to the nearest whole one, or text read as a number. */
  public static int asInt(Object value, int fallback) {
    // Long.MIN_VALUE marks "no number", so an input of exactly that value also yields the
    // fallback. Wider values are held at the int bounds, e.g. 5000000000 gives Integer.MAX_VALUE.
    long l = asLong(value, Long.MIN_VALUE);
    if (l == Long.MIN_VALUE) return fallback;
    return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, l));
  }

  /** A number rounded to the nearest whole one, or text read as a number. */
  public static long asLong(Object value, long fallback) {
    // Whole types are read directly, since a double loses long precision above 2^53.
    if (value instanceof Integer || value instanceof Long || value instanceof Short
        || value instanceof Byte) {
      return ((Number) value).longValue();
    }
    double d = asDouble(value, Double.NaN);
    // Math.round rounds halves up (2.5 to 3, -2.5 to -2) and holds values past the long range at
    // its bounds.
    return Double.isNaN(d) ? fallback : Math.round(d);
  }

  /** A number, or text read as a number. */
  public static double asDouble(Object value, double fallback) {
    if (value instanceof Number n) {
      double d = n.doubleValue();
      return Double.isNaN(d) ? fallback : d;
    }
    if (value instanceof String s) {
      try {
        double d = Double.parseDouble(s.trim());
        // "NaN" and "Infinity" parse as doubles but count as no number.
        return Double.isNaN(d) || Double.isInfinite(d) ? fallback : d;
      } catch (NumberFormatException e) {
        return fallback;
      }
    }
    return fallback;
  }

  /**
   * An ARGB colour: a number as is, or hex text with or without {@code #} or {@code 0x}; six hex
   * digits are opaque.
   */
  public static int asColor(Object value, int fallback) {
    // A number is taken as raw ARGB bits; a long keeps only its low 32.
    if (value instanceof Number n) return n.intValue();
    if (!(value instanceof String s)) return fallback;
    String hex = s.trim();
    if (hex.startsWith("#")) hex = hex.substring(1);
    else if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
    // Only RGB or ARGB lengths are read, so "#12" returns the fallback.
    if (hex.length() != 6 && hex.length() != 8) return fallback;
    try {
      // Parsed as a long because eight digits with the top bit set, such as 80112233, overflow an
      // int.
      long argb = Long.parseLong(hex, 16);
      // Six digits get full alpha: 112233 gives 0xFF112233.
      return hex.length() == 6 ? (int) (0xFF000000L | argb) : (int) argb;
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /** The value as text: a component's shown string, null as empty. */
  public static String asString(Object value) {
    if (value == null) return "";
    if (value instanceof Component c) return c.getString();
    return String.valueOf(value);
  }

  /**
   * The value as a list of strings: a collection entry by entry, text split at commas and line
   * breaks; blank entries are dropped and the rest trimmed.
   */
  public static List<String> asList(Object value) {
    List<String> out = new ArrayList<>();
    if (value instanceof Collection<?> c) {
      for (Object o : c) add(out, asString(o));
    } else if (value != null) {
      // "a, b\n\nc" gives a, b, c; the empty piece between line breaks is dropped.
      for (String line : asString(value).split("[,\\r\\n]")) add(out, line);
    }
    return out;
  }

  private static void add(List<String> out, String entry) {
    String e = entry.trim();
    if (!e.isEmpty()) out.add(e);
  }
}
