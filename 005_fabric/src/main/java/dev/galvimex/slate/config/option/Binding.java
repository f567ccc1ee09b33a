package dev.galvimex.slate.config.option;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One row of a settings page: an id, how the row shows (its {@link OptionType}, label, tooltip),
 * where its value lives (getter and setter, which belong to the owning mod) and its limits.
 * Built by chaining: {@code Binding.of(id, type, label).getter(..).setter(..).def(..)}.
 */
public class Binding {

  private final String id;
  private final OptionType type;
  private final Component label;
  @Nullable private Component tooltip;
  /**
   * Never null: searchWords(null) stores an empty string.
   */
  private String searchWords = "";
  @Nullable private Function<Object, Component> format;
  private BooleanSupplier enabledIf = () -> true;
  @Nullable private Supplier<?> getter;
  @Nullable private Consumer<Object> setter;
  @Nullable private Object def;
  @Nullable private NumberRange range;
  /**
   * Empty until choices() is called; the list stored there is an unmodifiable copy, so later
   * changes to the caller's list are not seen.
   */
  private List<Choice> choices = List.of();
  @Nullable private Component actionLabel;
  @Nullable private Runnable action;
  @Nullable private Icon actionIcon;

  protected Binding(String id, OptionType type, Component label) {
    this.id = id;
    this.type = type;
    this.label = label;
  }

  /** A row with this id, shown as {@code type} under {@code label}. */
  public static Binding of(String id, OptionType type, Component label) {
    return new Binding(id, type, label);
  }

  // -- display ----------------------------------------------------------------------------------

  /** The hover text; null for none. */
  public Binding tooltip(@Nullable Component tooltip) {
    this.tooltip = tooltip;
    return this;
  }

  /** Extra words the hub's search matches, besides the label. */
  public Binding searchWords(String words) {
    this.searchWords = words == null ? "" : words;
    return this;
  }

  /** How the value is shown, e.g. on a slider or an info line. */
  public Binding format(Function<Object, Component> format) {
    this.format = format;
    return this;
  }

  /** The row is greyed out and not editable while this is false; asked on every frame. */
  public Binding enabledIf(BooleanSupplier enabledIf) {
    this.enabledIf = enabledIf;
    return this;
  }

  // -- value ------------------------------------------------------------------------------------

  /** Reads the current value from the owning mod. */
  public Binding getter(Supplier<?> getter) {
    this.getter = getter;
    return this;
  }

  /** Hands a new value to the owning mod, which stores it. */
  public Binding setter(Consumer<Object> setter) {
    this.setter = setter;
    return this;
  }

  /** The value "reset" restores; null for none. */
  public Binding def(@Nullable Object def) {
    this.def = def;
    return this;
  }

  // -- limits -----------------------------------------------------------------------------------

  /** The bounds of a number row. */
  public Binding range(NumberRange range) {
    this.range = range;
    return this;
  }

  /** The bounds of a number row, as min, max and step. */
  public Binding range(double min, double max, double step) {
    return range(new NumberRange(min, max, step));
  }

  /** The entries of a choice row. */
  public Binding choices(List<Choice> choices) {
    // List.copyOf throws NullPointerException for a null list or a null entry.
    this.choices = List.copyOf(choices);
    return this;
  }

  // -- action rows ------------------------------------------------------------------------------

  /** An action row's button text and what pressing it runs. */
  public Binding action(Component label, Runnable action) {
    this.actionLabel = label;
    this.action = action;
    return this;
  }

  /** The icon on an action row's button. */
  public Binding actionIcon(Icon icon) {
    this.actionIcon = icon;
    return this;
  }

  // -- read by the hub --------------------------------------------------------------------------

  public String id() {
    return id;
  }

  public OptionType type() {
    return type;
  }

  public Component label() {
    return label;
  }

  public @Nullable Component tooltip() {
    return tooltip;
  }

  public @Nullable NumberRange range() {
    return range;
  }

  public List<Choice> choices() {
    return choices;
  }

  public @Nullable Object def() {
    return def;
  }

  public @Nullable Component actionLabel() {
    return actionLabel;
  }

  public @Nullable Icon actionIcon() {
    return actionIcon;
  }

  /** Whether the row can be edited now. */
  public boolean enabled() {
    return enabledIf.getAsBoolean();
  }

  /** Whether the row stores a value the hub can write. */
  public boolean editable() {
    // A row with a getter but no setter shows its value, and set() and reset() do nothing.
    return setter != null;
  }

  /** The current value, read through the getter; null without one. */
  public @Nullable Object get() {
    return getter == null ? null : getter.get();
  }

  /**
   * Hands a value to the setter. A number row's value is read as its type (a whole number as an
   * Integer, a decimal as a Double) and brought into the range first.
   */
  public void set(@Nullable Object value) {
    // Without a setter the value is dropped silently.
    if (setter == null) return;
    setter.accept(normalize(value));
  }

  /** Whether the current value differs from the default; false when there is no default. */
  public boolean changed() {
    // Both sides are normalized, so on an INT row a default of 5 equals a current 5.0, and an
    // out-of-range default equals its clamped value.
    return def != null && !java.util.Objects.equals(normalize(def), normalize(get()));
  }

  /** Writes the default back, when there is one. */
  public void reset() {
    // Goes through set, so the default is clamped like any other value, and nothing happens
    // without a setter.
    if (def != null) set(def);
  }

  /** The value as the row shows it: through the format when set, else as plain text. */
  public Component display(@Nullable Object value) {
    // Order matters: a format wins over a choice's label, which wins over a Component value, then
    // the color text, then plain text.
    if (format != null) return format.apply(value);
    if (type == OptionType.CHOICE) {
      Optional<Choice> choice = choice(value);
      if (choice.isPresent()) return choice.get().label();
    }
    if (value instanceof Component c) return c;
    if (type == OptionType.COLOR) {
      // Eight upper-case hex digits, zero-padded: 255 shows as #000000FF.
      return Component.literal(String.format("#%08X", OptionValues.asColor(value, 0)));
    }
    // Normalized first, so an INT row shows the rounded, clamped number.
    return Component.literal(OptionValues.asString(normalize(value)));
  }

  /** The choice whose id is the value's text. */
  public Optional<Choice> choice(@Nullable Object value) {
    // Matched by text, so any value whose text equals a choice id finds it; a value matching no id
    // gives empty.
    String id = OptionValues.asString(value);
    for (Choice c : choices) {
      if (c.id().equals(id)) return Optional.of(c);
    }
    return Optional.empty();
  }

  /** Runs an action row's action. */
  public void run() {
    if (action != null) action.run();
  }

  /** Whether a search matches this row: every word of the query in its label or search words. */
  public boolean matches(String query) {
    // The id is searched too. Lower-cased in the ROOT locale, so matching does not change with the
    // player's language.
    String hay = (label.getString() + " " + searchWords + " " + id).toLowerCase(java.util.Locale.ROOT);
    // Words split on whitespace, each must appear somewhere in any order: "fov max" matches "Max
    // FOV". An empty query matches every row.
    for (String word : query.toLowerCase(java.util.Locale.ROOT).trim().split("\\s+")) {
      if (!word.isEmpty() && !hay.contains(word)) return false;
    }
    return true;
  }

  private @Nullable Object normalize(@Nullable Object value) {
    switch (type) {
      case INT -> {
        // A value that cannot be read as a number is returned unchanged.
        double d = OptionValues.asDouble(value, Double.NaN);
        if (Double.isNaN(d)) return value;
        if (range != null) d = range.clamp(d);
        // Clamped before rounding. With range 0 to 10, 10.6 clamps to 10; with no range, 2.5
        // rounds to 3.
        return (int) Math.round(d);
      }
      case DOUBLE -> {
        double d = OptionValues.asDouble(value, Double.NaN);
        if (Double.isNaN(d)) return value;
        return range != null ? range.clamp(d) : d;
      }
      case BOOLEAN -> {
        // Null stays null, so a missing default or value is not turned into false.
        return value == null ? null : OptionValues.asBoolean(value, false);
      }
      case COLOR -> {
        return value == null ? null : OptionValues.asColor(value, 0);
      }
      case LIST -> {
        return value == null ? null : OptionValues.asList(value);
      }
      // Every other type, CHOICE among them, is passed through as given.
      default -> {
        return value;
      }
    }
  }
}
