package dev.galvimex.slate.config.ui;

import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.KeyBinding;
import dev.galvimex.slate.config.option.NumberRange;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.option.OptionValues;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateKeybindButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSlider;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.core.widget.SlateTooltips;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A hub page made of option rows: each {@link Section} of {@link #sections()} as a heading, its
 * about line and its rows, in a scrolling list. A row reads its value through the binding's getter
 * and writes it through the setter, with the control its {@link OptionType} asks for; a row whose
 * value differs from its default has a reset button. The page can bring one row into view.
 */
public abstract class OptionPageBase extends SidebarPage {

  private static final int ROW = 20;
  private static final int GAP = 4;
  private static final int SWATCH = 14;
  /** How long a focused row stays marked. */
  private static final long FOCUS_MS = 2500;

  @Nullable private SidebarScreen screen;
  private Rect listArea = Rect.of(0, 0, 0, 0);
  @Nullable private Panel panel;
  private final List<Row> rows = new ArrayList<>();
  private double scroll;
  /**
   * Id of the row to scroll to; it is kept across refills and never cleared here.
   */
  @Nullable private String focused;
  private long focusedAt;

  protected OptionPageBase(String id, Component title, Icon icon) {
    super(id, title, icon);
  }

  /** The sections the list shows, in order; asked on every fill. */
  protected abstract List<Section> sections();

  /** Called after a row handed a value to its setter (or reset it to its default). */
  protected void changed(Binding binding) {}

  /** Brings the row of the binding with this id into view and marks it. */
  public void focusRow(String bindingId) {
    // Stored even when no row has this id yet, so the next fill can still scroll to it.
    this.focused = bindingId;
    this.focusedAt = System.currentTimeMillis();
    Row row = row(bindingId);
    // GAP above the row leaves space between it and the list's top edge.
    if (row != null && panel != null) panel.scrollTo(row.y - GAP);
  }

  /** The rows' bindings, in list order. */
  public List<Binding> bindings() {
    List<Binding> out = new ArrayList<>();
    for (Row r : rows) out.add(r.binding);
    return out;
  }

  /** Builds the list into {@code area} of the screen. */
  protected void buildList(SidebarScreen screen, Rect area) {
    this.screen = screen;
    this.listArea = area;
    fill();
  }

  /** Makes the list again from {@link #sections()}, keeping where it was scrolled to. */
  protected void refill() {
    // Nothing to remake before buildList has run.
    if (screen == null) return;
    // The old panel comes off the screen before the new one is added.
    if (panel != null) screen.removePageWidget(panel);
    fill();
  }

  private void fill() {
    // The rows refer to the old panel's widgets, so they are rebuilt along with it.
    rows.clear();
    Panel p = new Panel(listArea.x(), listArea.y(), listArea.w(), listArea.h());
    // 8 narrower than the list, the same width the hover test in render uses.
    int w = listArea.w() - 8;
    int y = 0;
    boolean any = false;
    // A section with no entries still counts, so the empty notice shows only when there are no
    // sections at all.
    for (Section section : sections()) {
      any = true;
      p.add(new SlateLabel(0, 0, w, section.title()), 0, y);
      y += 12;
      if (section.about() != null) {
        SlateLabel about = p.add(new SlateLabel(0, 0, w, section.about()).style(SlateLabel.Style.MUTED).wrap(true), 0, y);
        y += about.getHeight() + 2;
      }
      y += 2;
      for (Section.Entry entry : section.entries()) {
        if (entry.binding() != null) {
          rows.add(row(p, entry.binding(), y, w));
          y += ROW + GAP;
        } else if (entry.custom() != null) {
          AbstractWidget widget = p.add(entry.custom().apply(w), 0, y);
          y += widget.getHeight() + GAP;
        }
      }
      y += 8;
    }
    if (!any) p.add(new SlateLabel(0, 0, w, Component.translatable("slate_config.empty")).style(SlateLabel.Style.MUTED), 0, 0);
    panel = screen.addPageWidget(p);
    // A focused row wins over the remembered scroll, so after a focusRow every refill returns to
    // that row.
    Row row = focused != null ? row(focused) : null;
    p.scrollTo(row != null ? row.y - GAP : scroll);
  }

  private @Nullable Row row(String bindingId) {
    for (Row r : rows) if (r.binding.id().equals(bindingId)) return r;
    return null;
  }

  /** One binding's row at {@code y} of the list, {@code w} wide. */
  private Row row(Panel p, Binding b, int y, int w) {
    Row row = new Row(b, y);
    // Leaves room on the right for the reset button. For w = 200: cw 176, lw 88, fx 92, fw 84, and
    // the reset button sits at 180.
    int cw = w - ROW - GAP;
    int lw = cw / 2;
    int fx = lw + GAP;
    int fw = cw - fx;
    Object value = b.get();
    OptionType type = b.type();
    NumberRange range = b.range();
    // Checked before the type, since a KeyBinding's type is INFO.
    if (b instanceof KeyBinding key) {
      label(p, row, b, y, lw);
      // The key button stores the key itself, so this bypasses set and its enabled check and only
      // notifies.
      row.control(p.add(new SlateKeybindButton(0, 0, fw, key.mapping(), m -> after(b)), fx, y));
    } else if (type == OptionType.BOOLEAN) {
      // Toggles and sliders carry their own label and take the whole width.
      row.control(p.add(new SlateToggle(0, 0, cw, b.label(), OptionValues.asBoolean(value, false), v -> set(b, v)), 0, y));
    } else if ((type == OptionType.INT || type == OptionType.DOUBLE) && range != null) {
      boolean whole = type == OptionType.INT;
      SlateSlider slider = new SlateSlider(0, 0, cw, b.label(), range.min(), range.max(), range.step(),
          OptionValues.asDouble(value, range.min()),
          v -> b.display(whole ? (Object) (int) Math.round(v) : (Object) v).getString(), v -> {});
      slider.compact(true).onCommit(v -> set(b, whole ? (Object) (int) Math.round(v) : (Object) v));
      row.control(p.add(slider, 0, y));
    } else if (type == OptionType.CHOICE) {
      label(p, row, b, y, lw);
      row.control(p.add(new ChoiceButton(fw, b, this), fx, y));
    } else if (type == OptionType.INFO) {
      label(p, row, b, y, lw);
      // This label's text is read again from the getter every frame in render.
      row.value = p.add(new SlateLabel(0, 0, fw, b.display(value)).style(SlateLabel.Style.MUTED), fx, y + 6);
    } else if (type == OptionType.ACTION) {
      label(p, row, b, y, lw);
      Component text = b.actionLabel() != null ? b.actionLabel() : b.label();
      row.control(p.add(new ActionButton(fw, text, b.actionIcon(), b::run), fx, y));
    } else {
      // STRING, LIST, COLOR and numbers without a range are typed.
      label(p, row, b, y, lw);
      // A colour field is narrowed and moved right to make room for the swatch drawn at swatchX.
      int tw = type == OptionType.COLOR ? fw - SWATCH - GAP : fw;
      SlateTextField field = new SlateTextField(0, 0, tw, ROW, b.label());
      field.setValue(text(b, value));
      // Runs on every edit; typed hands the text on only once it reads as the row's type.
      field.onChange(s -> typed(b, s));
      row.control(p.add(field, type == OptionType.COLOR ? fx + SWATCH + GAP : fx, y));
      row.swatchX = type == OptionType.COLOR ? fx : -1;
    }
    // Only editable rows with a default get a reset button; render shows it while the value
    // differs from the default.
    if (b.editable() && b.def() != null) {
      row.reset = p.add(new SlateIconButton(0, 0, ROW, Icon.UNDO, Component.translatable("slate_config.reset"),
          () -> reset(b)), cw + GAP, y);
    }
    return row;
  }

  private static void label(Panel p, Row row, Binding b, int y, int w) {
    // The label sits 6 below the row's top, and as the first anchor it stays the anchor.
    row.anchor(p.add(new SlateLabel(0, 0, w, b.label()), 0, y + 6), 6);
  }

  /** The value as a text field shows it. */
  private static String text(Binding b, @Nullable Object value) {
    return switch (b.type()) {
      case LIST -> String.join(", ", OptionValues.asList(value));
      // Always eight digits with alpha, e.g. 0xFF112233 shows as "#FF112233".
      case COLOR -> String.format("#%08X", OptionValues.asColor(value, 0));
      // A missing value shows as an empty field rather than 0.
      case INT -> value == null ? "" : Long.toString(OptionValues.asLong(value, 0));
      default -> OptionValues.asString(value);
    };
  }

  /** Text typed into a row: handed on once it reads as the row's type. */
  private void typed(Binding b, String s) {
    switch (b.type()) {
      case INT, DOUBLE -> {
        // Half-typed text such as "-" or an empty field reads as no number and is not handed on.
        double d = OptionValues.asDouble(s, Double.NaN);
        if (!Double.isNaN(d)) set(b, b.type() == OptionType.INT ? (Object) (int) Math.round(d) : (Object) d);
      }
      case COLOR -> {
        // Two different fallbacks tell text that is no colour from one that is.
        int c = OptionValues.asColor(s, 0);
        // "#00000000" reads 0 under both fallbacks and is set; "zz" reads 0 and then 1, so it is
        // dropped.
        if (c != 0 || OptionValues.asColor(s, 1) == 0) set(b, c);
      }
      case LIST -> set(b, OptionValues.asList(s));
      default -> set(b, s);
    }
  }

  private void set(Binding b, Object value) {
    // A disabled binding ignores writes, and changed is not called.
    if (!b.enabled()) return;
    b.set(value);
    after(b);
  }

  private void reset(Binding b) {
    b.reset();
    after(b);
    // The controls show the value they were made with, so the list is made again.
    refill();
  }

  private void after(Binding b) {
    changed(b);
  }

  @Override
  public void render(SidebarScreen screen, GuiGraphics g, Rect area, int mouseX, int mouseY, float partialTick) {
    // The mark lasts FOCUS_MS from the last focusRow.
    boolean markOn = focused != null && System.currentTimeMillis() - focusedAt < FOCUS_MS;
    for (Row r : rows) {
      boolean on = r.binding.enabled();
      // Re-read each frame, so enabling follows the binding without a refill.
      for (AbstractWidget c : r.controls) c.active = on;
      if (r.reset != null) r.reset.visible = r.binding.changed();
      if (r.value != null) r.value.setMessage(r.binding.display(r.binding.get()));
      if (panel == null) continue;
      if (r.anchor == null) continue;
      // The row's top on screen, taken from its anchor, which moves with the scroll.
      int ry = r.anchor.getY() - r.anchorDy;
      // Rows outside the list's visible area are not drawn on.
      if (ry + ROW < listArea.y() || ry > listArea.y() + listArea.h()) continue;
      if (r.swatchX >= 0) {
        int x = panel.getX() + r.swatchX;
        // A one-pixel black border around the colour, 3 down so the 14-pixel swatch centres in the
        // 20-pixel row.
        SlateDraw.rect(g, x, ry + 3, SWATCH, SWATCH, 0xFF000000);
        SlateDraw.rect(g, x + 1, ry + 4, SWATCH - 2, SWATCH - 2, OptionValues.asColor(r.binding.get(), 0));
      }
      if (markOn && r.binding.id().equals(focused)) {
        SlateDraw.outline(g, panel.getX() - 2, ry - 2, listArea.w() - 4, ROW + 4, Theme.current().accent(), 2);
      }
      // Hover counts only on the part of the row inside the visible list.
      boolean over = mouseX >= panel.getX() && mouseX < panel.getX() + listArea.w() - 8
          && mouseY >= Math.max(ry, listArea.y()) && mouseY < Math.min(ry + ROW, listArea.y() + listArea.h());
      if (over && r.binding.tooltip() != null) SlateTooltips.request(List.of(r.binding.tooltip()), r.binding);
    }
  }

  /** One binding's row: where it sits and the widgets that edit it. */
  private static final class Row {
    final Binding binding;
    final int y;
    final List<AbstractWidget> controls = new ArrayList<>();
    @Nullable SlateIconButton reset;
    @Nullable SlateLabel value;
    int swatchX = -1;
    @Nullable AbstractWidget anchor;
    int anchorDy;

    Row(Binding binding, int y) {
      this.binding = binding;
      this.y = y;
    }

    void control(AbstractWidget widget) {
      controls.add(widget);
      anchor(widget, 0);
    }

    /** The widget the row's place on screen is read from, {@code dy} below the row's top. */
    void anchor(AbstractWidget widget, int dy) {
      // The first anchor is kept, so a label row goes on reading its place from the label.
      if (anchor != null) return;
      anchor = widget;
      anchorDy = dy;
    }
  }

  /** The list; it remembers where it is scrolled to, so a refill can return there. */
  private final class Panel extends SlateScrollPanel {
    Panel(int x, int y, int w, int h) {
      super(x, y, w, h);
    }

    @Override
    public void scrollTo(double amount) {
      super.scrollTo(amount);
      // Kept as asked; the next scrollTo holds it within the content again.
      scroll = Math.max(0, amount);
    }
  }

  /** A choice row's button: it shows the chosen entry, and a click moves to the next one. */
  private static final class ChoiceButton extends SlateButton {
    private final Binding binding;
    private final OptionPageBase page;

    ChoiceButton(int width, Binding binding, OptionPageBase page) {
      super(0, 0, width, binding.display(binding.get()), null);
      this.binding = binding;
      this.page = page;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
      List<dev.galvimex.slate.config.option.Choice> choices = binding.choices();
      if (choices.isEmpty()) return;
      Optional<dev.galvimex.slate.config.option.Choice> now = binding.choice(binding.get());
      // An unknown current value goes to the first choice; the last wraps round, e.g. index 2 of 3
      // goes to 0.
      int next = now.map(c -> (choices.indexOf(c) + 1) % choices.size()).orElse(0);
      // Goes through set, so a disabled row is left as it was and changed runs.
      page.set(binding, choices.get(next).id());
      // The button shows the text it was made with until this updates it.
      setMessage(binding.display(binding.get()));
    }
  }

  /** An action row's button: its icon, if it has one, then its text. */
  private static final class ActionButton extends SlateButton {
    @Nullable private final Icon icon;

    ActionButton(int width, Component text, @Nullable Icon icon, Runnable action) {
      super(0, 0, width, text, action);
      this.icon = icon;
    }

    @Override
    protected void drawContent(GuiGraphics g, int x, int y, int w, int h, int fg, boolean shadow) {
      if (icon == null) {
        super.drawContent(g, x, y, w, h, fg, shadow);
        return;
      }
      if (Colors.alpha(fg) < 4) return;
      // Icon 12 wide at x+4; the text starts at x+18 and is w-22 wide, so it ends 4 before the
      // right edge.
      Icons.draw(g, icon, x + 4, y + (h - 12) / 2, 12, fg);
      SlateDraw.drawScrollingTextCentered(g, getMessage(), x + 18, SlateDraw.textY(y, h), w - 22, fg, shadow);
    }
  }
}
