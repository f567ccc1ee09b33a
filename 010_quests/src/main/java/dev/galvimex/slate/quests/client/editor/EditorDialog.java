package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The chrome shared by the editor's modals: a title row, a {@link Form body}, and a button
 * footer.
 *
 * <p>Edits call {@link #rebuild()}, which only marks the form stale. The body is torn down and
 * laid out again once per {@linkplain #layout() layout}, however many edits landed since. The
 * focused field is remembered by name ({@link #refocus}) and focused again on the rebuilt body.
 */
abstract class EditorDialog extends WidgetPopup {
  static final class Body extends SlateScrollPanel {
    Body() {
      super(0, 0, 10, 10);
      edgeFades(false);
    }

    @Override
    public void setFocused(boolean focused) {
      // Losing focus also drops the focused child, so a field in the body does not keep looking
      // focused while a footer button has focus.
      if (!focused) setFocused((GuiEventListener) null);
    }
  }

  protected static final int PAD = 10;
  protected static final int TITLE_H = 17;
  protected static final int FOOT_H = 20;

  protected final Body body = new Body();
  protected @Nullable Form form;

  private final Component title;
  private final @Nullable Icon icon;
  private final int width;
  private final List<SlateButton> buttons = new ArrayList<>();

  private boolean stale = true;
  private boolean entrance = true;
  private boolean settle;
  private double keep;
  private @Nullable String refocus;
  private @Nullable Component error;

  protected EditorDialog(Component title, @Nullable Icon icon, int width) {
    this.title = title;
    this.icon = icon;
    this.width = width;
    add(body);
  }

  protected abstract void fill(Form form);

  /** Adds a footer button; the last added is the rightmost. */
  protected SlateButton button(Component label, SlateButton.Variant variant, Runnable action) {
    SlateButton b = add(new SlateButton(0, 0, 70, 20, label, action).variant(variant));
    buttons.add(b);
    return b;
  }

  /**
   * Marks the form to be rebuilt on the next layout.
   *
   * <p>The focus is captured now, by name, and replayed once the body exists again.
   */
  protected void rebuild() {
    // Only the first capture since the last settle is kept; later edits in the same frame would
    // otherwise overwrite it with a field from the already stale form.
    if (form != null && refocus == null) refocus = form.nameOf(focusedField());
    stale = true;
  }

  /** An inline error, shown over the footer. {@code null} clears it. */
  protected void fail(@Nullable Component reason) {
    this.error = reason;
  }

  private @Nullable AbstractWidget focusedField() {
    return focused == body && body.getFocused() instanceof AbstractWidget w ? w : null;
  }

  /** Focuses the body, and the given field inside it. */
  protected void focusField(@Nullable AbstractWidget field) {
    if (field == null) return;
    focus(body);
    body.setFocused(field);
  }

  private void build(int innerWidth) {
    stale = false;
    // The scroll is read before clear(), because clearing may reset it; settle() puts it back.
    keep = body.scrollAmount();
    body.clear();
    // The form's rebuild callback is this dialog's rebuild, so an edit inside the form only marks
    // it stale instead of rebuilding while its own widgets are still handling input.
    Form f = (form = new Form(innerWidth, (widget, fx, fy) -> body.add(widget, fx, fy), this::rebuild).live());
    fill(f);
    body.setContentHeight(f.height());
    settle = true;
  }

  /**
   * Restores the scroll and the focus of a body that has just been rebuilt.
   *
   * <p>The first build instead plays the entrance animation and focuses the first field.
   */
  private void settle() {
    settle = false;
    Form f = form;
    if (f == null) return;
    if (entrance) {
      entrance = false;
      int i = 0;
      for (GuiEventListener child : body.children()) {
        if (child instanceof Renderable r) i = SlateScreen.entrance(r, i);
      }
      if (f.first() != null) focusField(f.first());
    } else {
      body.snapScroll(keep);
      // The rebuilt body has new widgets, so the previously focused one is looked up by name.
      AbstractWidget again = f.named(refocus);
      if (again != null) focusField(again);
    }
    // Cleared on both paths so the next rebuild captures a fresh name.
    refocus = null;
  }

  @Override
  public boolean isModal() {
    return true;
  }

  @Override
  protected void layout() {
    Minecraft mc = Minecraft.getInstance();
    int sw = mc.getWindow().getGuiScaledWidth();
    int sh = mc.getWindow().getGuiScaledHeight();

    w = Math.min(width, sw - 12);
    int inner = w - PAD * 2;
    body.setWidth(inner);
    // Building after setWidth lets the form lay out against the body's real inner width; it runs
    // at most once per layout however many rebuild() calls came before.
    if (stale) build(body.innerWidth());

    // The body is capped so the whole dialog fits the screen: the screen height less a 24 margin,
    // the padding, title row, footer and a 16 gap, but never below 40. With sh = 240: 240 - 24 -
    // 20 - 17 - 20 - 16 = 143, so a 300-high form scrolls inside a 143-high body.
    int bodyH = Math.min(form == null ? 0 : form.height(), Math.max(40, sh - 24 - PAD * 2 - TITLE_H - FOOT_H - 16));
    // The 14 is the gap above the footer, which also holds the inline error row drawn 11 above the
    // buttons.
    h = PAD + TITLE_H + bodyH + 14 + FOOT_H + PAD;
    x = (sw - w) / 2;
    y = Math.max(4, (sh - h) / 2);

    body.setX(x + PAD);
    body.setY(y + PAD + TITLE_H);
    body.setHeight(bodyH);

    // Settling must wait until the body has its final position and height, or the restored scroll
    // would be clamped against the old size.
    if (settle) settle();
    // A rebuilt form may be shorter than before, so a kept scroll past the new end is pulled back.
    if (body.scrollAmount() > body.maxScroll()) body.snapScroll(body.maxScroll());

    int right = x + w - PAD;
    // Buttons are placed from the right edge leftwards in reverse order, so the last one added
    // sits rightmost, 6 apart and at least 60 wide.
    for (int i = buttons.size() - 1; i >= 0; i--) {
      SlateButton b = buttons.get(i);
      b.setWidth(Math.max(60, b.preferredWidth() + 10));
      right -= b.getWidth();
      b.setX(right);
      b.setY(y + h - PAD - FOOT_H);
      right -= 6;
    }
  }

  @Override
  protected void drawUnder(GuiGraphics g, int mouseX, int mouseY, float a) {
    Theme t = Theme.current();
    Palette p = t.palette();
    boolean van = t.isVanilla();

    int tx = x + PAD;
    if (this.icon != null) {
      // Lifted slightly to line up with the title text.
      Icons.draw(g, this.icon, tx, y + PAD - 2, 12,
          Colors.scaleAlpha(this.icon == Icon.WARNING ? p.warning() : van ? 0xFFFFFFFF : p.accentInk(), a));
      tx += 16;
    }
    g.drawString(SlateDraw.font(), SlateDraw.truncate(Fonts.heading(title), x + w - PAD - tx), tx, y + PAD,
        Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a), van);

    if (error != null) {
      int ey = y + h - PAD - FOOT_H - 11;
      Icons.draw(g, Icon.WARNING, x + PAD, ey, 8, Colors.scaleAlpha(p.danger(), a));
      g.drawString(SlateDraw.font(), SlateDraw.truncate(error, w - PAD * 2 - 12), x + PAD + 11, ey,
          Colors.scaleAlpha(p.danger(), a), van);
    }
  }

  /**
   * Moves between fields and buttons — they live in two parents, but are one tab order.
   *
   * <p>Only visible, active widgets are stops, so a hidden field is never tabbed into.
   */
  @Override
  protected void step(int direction) {
    List<AbstractWidget> stops = new ArrayList<>();
    if (form != null) {
      for (AbstractWidget widget : form.stops()) {
        if (widget.visible && widget.active) stops.add(widget);
      }
    }
    int fields = stops.size();
    for (SlateButton b : buttons) if (b.visible && b.active) stops.add(b);
    if (stops.isEmpty()) return;

    AbstractWidget at = focused == body ? focusedField() : focused;
    // With nothing focused, stepping forward lands on index 0 and stepping back on the last stop,
    // because floorMod wraps -1.
    int i = at == null ? (direction > 0 ? -1 : 0) : stops.indexOf(at);
    i = Math.floorMod(i + direction, stops.size());
    // Stops before index fields belong to the form and live inside the body; the rest are footer
    // buttons owned by the dialog itself.
    if (i < fields) {
      focusField(stops.get(i));
    } else {
      // The body's child is cleared so a field and a button are never both shown as focused.
      body.setFocused((GuiEventListener) null);
      focus(stops.get(i));
    }
  }
}
