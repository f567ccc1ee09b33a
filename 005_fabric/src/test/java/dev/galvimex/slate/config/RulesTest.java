/*
 * Checks the rules option rows rely on, without opening the hub: OptionValues conversions and
 * fallbacks, NumberRange snapping and a binding's range applied before its setter, choice lookup
 * by id and display by label, and how settings paths resolve to a group and tab.
 */
package dev.galvimex.slate.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.Choice;
import dev.galvimex.slate.config.option.NumberRange;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.option.OptionValues;
import dev.galvimex.slate.core.gfx.Icon;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The rules the rows rest on. */
class RulesTest {

  @Test
  void optionValuesConvertLooseValues() {
    assertTrue(OptionValues.asBoolean("On", false));
    assertTrue(OptionValues.asBoolean(2, false));
    // "maybe" matches no word, so the fallback true comes back.
    assertTrue(OptionValues.asBoolean("maybe", true));
    // A Double is rounded through asDouble: 2.6 gives 3.
    assertEquals(3, OptionValues.asInt(2.6, 0));
    assertEquals(7, OptionValues.asInt(" 7 ", 0));
    // "x" does not parse, so asLong returns its sentinel Long.MIN_VALUE and asInt gives the
    // fallback.
    assertEquals(-1, OptionValues.asInt("x", -1));
    // asLong skips asInt's clamp to the int range.
    assertEquals(5_000_000_000L, OptionValues.asLong("5000000000", 0));
    assertEquals(0.5, OptionValues.asDouble("0.5", 0), 1e-9);
    assertEquals(0xFF112233, OptionValues.asColor("#112233", 0));
    assertEquals(0x80112233, OptionValues.asColor("0x80112233", 0));
    // "12" has neither six nor eight digits, so the fallback comes back.
    assertEquals(9, OptionValues.asColor("#12", 9));
    assertEquals("hi", OptionValues.asString(Component.literal("hi")));
    assertEquals("", OptionValues.asString(null));
    // The split at commas and line breaks leaves an empty piece between the two newlines, which is
    // dropped.
    assertEquals(List.of("a", "b", "c"), OptionValues.asList("a, b\n\nc"));
    assertEquals(List.of("1", "2"), OptionValues.asList(List.of(1, 2)));
  }

  @Test
  void numberRowsAreClampedAndSnappedToTheirRange() {
    NumberRange r = new NumberRange(1, 10, 2);
    assertEquals(1, r.clamp(-5));
    // (8.2 - 1) / 2 = 3.6 rounds to 4, and 1 + 4 * 2 = 9.
    assertEquals(9, r.clamp(8.2));
    // 99 clamps to 10; (10 - 1) / 2 = 4.5 rounds to 5, giving 11, which the final min holds at 10.
    assertEquals(10, r.clamp(99));
    AtomicReference<Object> stored = new AtomicReference<>();
    Binding b = Binding.of("t:n", OptionType.INT, Component.literal("n")).range(0, 64, 1).setter(stored::set);
    b.set("300");
    // The text "300" reaches the setter as the range's max, 64.
    assertEquals(64, stored.get());
    Binding d = Binding.of("t:d", OptionType.DOUBLE, Component.literal("d")).range(0.5, 2, 0.05).setter(stored::set);
    d.set(1.26);
    // (1.26 - 0.5) / 0.05 = 15.2 rounds to 15, giving 1.25 within floating error.
    assertEquals(1.25, (double) stored.get(), 1e-9);
  }

  @Test
  void choicesAreFoundByIdAndShownByLabel() {
    Binding b = Binding.of("t:c", OptionType.CHOICE, Component.literal("c"))
        .choices(List.of(new Choice("A", Component.literal("Alpha")), new Choice("B", Component.literal("Beta"))));
    assertEquals("Beta", b.choice("B").orElseThrow().label().getString());
    // Ids match by exact case.
    assertFalse(b.choice("b").isPresent());
    assertEquals("Alpha", b.display("A").getString());
    // An id with no choice is shown as the id itself.
    assertEquals("zzz", b.display("zzz").getString());
  }

  @Test
  void pathsResolveAsGroupAndTab() {
    SettingsTabs.Tab late = new SettingsTabs.Tab("t2", Component.literal("2"), Icon.STAR, List::of, 20);
    SettingsTabs.Tab early = new SettingsTabs.Tab("t1", Component.literal("1"), Icon.STAR, List::of, 10);
    SettingsTabs.register("multiplayer", late);
    SettingsTabs.register("multiplayer", early);
    // Registered late first, but listed in the order of their last argument, 10 before 20.
    assertEquals(List.of(early, late), SettingsTabs.tabs("multiplayer"));
    assertEquals(late, SettingsTabs.find("multiplayer/t2").orElseThrow());
    assertFalse(SettingsTabs.find("gameplay/t2").isPresent());
    // A path needs both group and tab; a bare tab, the wrong group or null finds nothing.
    assertFalse(SettingsTabs.find("t2").isPresent());
    assertFalse(SettingsTabs.find(null).isPresent());
  }
}
