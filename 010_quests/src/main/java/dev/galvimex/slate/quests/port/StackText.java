package dev.galvimex.slate.quests.port;

import com.mojang.brigadier.StringReader;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2291;
import net.minecraft.class_2487;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Maps quest stack text ({@code id{nbt}}) to and from item stacks.
 */
public final class StackText {

  /** The longest spec written out in full; longer ones fall back to the bare id. */
  private static final int LONGEST = 1024;

  /**
   * The canonical text of a stack: the namespaced id, then its NBT in SNBT when there is any. A zero
   * {@code Damage} tag is dropped. Returns the bare id when the full spec would exceed
   * {@link #LONGEST}.
   */
  public static String spec(class_1799 stack) {
    String plain = class_7923.field_41178.method_10221(stack.method_7909()).toString();
    // The tag is copied so dropping Damage does not change the stack itself.
    class_2487 tag = stack.method_7969() == null ? null : stack.method_7969().method_10553();
    // A missing Damage tag also reads as 0, so this runs for any tag; removing an absent key
    // leaves it unchanged.
    if (tag != null && tag.method_10550("Damage") == 0) tag.method_10551("Damage");
    if (tag == null || tag.method_33133()) return plain;
    String spec = plain + tag;
    // An overlong spec loses all NBT, so reading it back yields a plain stack of that item.
    return spec.length() <= LONGEST ? spec : plain;
  }

  /**
   * Index of the first {@code {} or {@code [} in a spec, {@code -1} for a bare id.
   */
  public static int dataAt(String spec) {
    int brace = spec.indexOf('{');
    int bracket = spec.indexOf('[');
    if (brace < 0) return bracket;
    // Whichever opener comes first wins; both absent returns -1 from the bracket lookup.
    return bracket < 0 ? brace : Math.min(brace, bracket);
  }

  /** A spec's bare id with any data severed, trimmed. */
  public static String head(String spec) {
    int at = dataAt(spec);
    return (at < 0 ? spec : spec.substring(0, at)).trim();
  }

  /**
   * Parses stack text into a stack of the given count. Returns null for text containing {@code [},
   * for air, or for text that does not parse.
   */
  @Nullable
  public static class_1799 read(String spec, class_7225.class_7874 registries, int count) {
    try {
      // Text with square brackets is refused outright, before any parse.
      if (spec.indexOf('[') >= 0) {
        return null;
      }
      class_2291.class_7215 parsed =
          class_2291.method_41972(registries.method_46762(class_7924.field_41197),
              new StringReader(spec.trim()));
      if (parsed.comp_628().comp_349() == class_1802.field_8162) {
        return null;
      }
      class_1799 stack = new class_1799(parsed.comp_628(), count);
      // The parsed NBT is copied so the stack does not share it with the parse result.
      if (parsed.comp_629() != null) stack.method_7980(parsed.comp_629().method_10553());
      return stack;
    } catch (Exception e) {
      return null;
    }
  }

  private StackText() {}
}
