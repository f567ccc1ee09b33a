package dev.galvimex.slate.config.ui;

import dev.galvimex.slate.config.option.Binding;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A titled block of rows on a settings page: {@link Binding}s and widgets of the mod's own, in the
 * order they were added. An advanced section is shown only while the page's advanced switch is on.
 */
public final class Section {

  private final String id;
  private final Component title;
  @Nullable private final Component about;
  private final List<Entry> entries = new ArrayList<>();
  private boolean advanced;

  /** One row: a binding, or a widget made for the row's width. */
  public record Entry(@Nullable Binding binding, @Nullable IntFunction<? extends AbstractWidget> custom) {}

  /**
   * With a null about, the page shows no about line.
   */
  public Section(String id, Component title, @Nullable Component about) {
    this.id = id;
    this.title = title;
    this.about = about;
  }

  /** Adds a row for a binding. */
  public Section add(Binding binding) {
    entries.add(new Entry(binding, null));
    return this;
  }

  /** Adds a widget of the mod's own, made for the row's width when the page is built. */
  public Section custom(IntFunction<? extends AbstractWidget> widget) {
    entries.add(new Entry(null, widget));
    return this;
  }

  /** Marks the section advanced: hidden until the page's advanced switch is on. */
  public Section advanced() {
    this.advanced = true;
    return this;
  }

  public String id() {
    return id;
  }

  public Component title() {
    return title;
  }

  public @Nullable Component about() {
    return about;
  }

  public boolean isAdvanced() {
    return advanced;
  }

  public List<Entry> entries() {
    // A copy, so callers cannot change the section's entries through it.
    return List.copyOf(entries);
  }

  /** The section's bindings, without its own widgets. */
  public List<Binding> bindings() {
    List<Binding> out = new ArrayList<>();
    for (Entry e : entries) if (e.binding() != null) out.add(e.binding());
    return out;
  }
}
