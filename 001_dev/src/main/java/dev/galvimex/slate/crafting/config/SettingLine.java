/*
 * Base for one settings row: it draws a label, a right-aligned run of cells that a subclass
 * defines, and an undo button while the value differs from its default, then routes clicks to
 * them. Subclasses supply the cell count, widths, drawing, press handling, default test and reset.
 * The layout is rebuilt from those answers on every render and every press, so cell widths may
 * change between frames. A hover backdrop fades in through an animation, and resting on the label
 * for more than 350 ms requests a tooltip with one line per newline.
 */
package dev.galvimex.slate.crafting.config;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base for Slate-native settings lines: a label on the left, the
 * line's control cells right-aligned, and a reset button shown while the
 * value differs from its default.
 */
abstract class SettingLine extends class_339 {

  /** Row height. */
  static final int HEIGHT = 24;
  /**
   * Left inset of the label text from the row's x.
   */
  static final int LABEL_X = 22;

  /** Width reserved at the row's right edge for the reset button. */
  static final int RESET_ROOM = 20;

  /**
   * Cells and the reset button share this square height and sit 4 px below the row's top, which
   * centres them in the 24 px row.
   */
  static final int CELL_H = 16;
  static final int CELL_GAP = 3;

  /**
   * Raw tooltip text; null means the label never requests a tooltip.
   */
  private final @Nullable class_2561 tooltip;
  /**
   * Hover amount easing between 0 and 1 over 150 ms; it scales the backdrop's alpha.
   */
  private final Anim glow = new Anim(0.0F, 150, Ease.OUT_CUBIC);
  /**
   * Reused by every layout() call, so a list returned earlier is overwritten by the next call.
   */
  private final List<Cell> cells = new ArrayList<>();
  /**
   * Time the pointer started resting on the label; 0 means it is not resting there.
   */
  private long labelSince;

  /**
   * index is the subclass's cell index; x is absolute screen x.
   */
  protected record Cell(int index, int x, int width) {}

  SettingLine(int width, class_2561 label, @Nullable class_2561 tooltip) {
    super(0, 0, width, HEIGHT, label);
    this.tooltip = tooltip;
  }

  /** How many cells the line lays out, right-aligned in this order. */
  protected abstract int cellCount();

  /**
   * Width in pixels of cell index, for 0 up to cellCount() - 1.
   */
  protected abstract int cellWidth(int index);

  /**
   * y is the shared cell top; hovered is true only when the pointer is inside this cell's 16 px
   * box and over the row.
   */
  protected abstract void drawCell(class_332 g, Cell cell, int y, boolean hovered,
      int mouseX, int mouseY);

  /**
   * Receives any mouse button, not just the left one; the click sound has already played.
   */
  protected abstract void pressCell(int index, int button);

  /** True when the line is at its default - hides the reset button. */
  protected abstract boolean isDefault();

  protected abstract void reset();

  /**
   * Reset sits 2 px in from the right edge, inside the RESET_ROOM strip.
   */
  private int resetX() {
    return this.method_46426() + this.method_25368() - 2 - CELL_H;
  }

  private int cellY() {
    return this.method_46427() + 4;
  }

  /**
   * Total width is the cell widths plus a 3 px gap between neighbours, and the run ends RESET_ROOM
   * + 2 px from the right edge. For example, with x 0, width 200 and cells 16 and 30: total 49,
   * first x = 200 - 20 - 2 - 49 = 129, second x = 148.
   */
  private List<Cell> layout() {
    this.cells.clear();
    int n = cellCount();
    int total = 0;
    int[] widths = new int[n];
    for (int i = 0; i < n; i++) {
      widths[i] = cellWidth(i);
      total += widths[i] + (i > 0 ? CELL_GAP : 0);
    }
    int x = this.method_46426() + this.method_25368() - RESET_ROOM - 2 - total;
    for (int i = 0; i < n; i++) {
      this.cells.add(new Cell(i, x, widths[i]));
      x += widths[i] + CELL_GAP;
    }
    return this.cells;
  }

  /**
   * The label may run to 6 px left of the first cell, or of the reset slot when there are no
   * cells.
   */
  private int labelRight() {
    var c = layout();
    return (c.isEmpty() ? resetX() : c.get(0).x()) - 6;
  }

  private boolean inside(double mx, double my) {
    return mx >= this.method_46426() && mx < this.method_46426() + this.method_25368()
        && my >= this.method_46427() && my < this.method_46427() + this.method_25364();
  }

  /**
   * Always false at the default value, so the hidden button cannot be clicked.
   */
  private boolean overReset(double mx, double my) {
    return !isDefault() && mx >= resetX() && mx < resetX() + CELL_H
        && my >= this.method_46427() + 4 && my < this.method_46427() + 4 + CELL_H;
  }

  @Override
  protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
    Theme t = Theme.current();
    Palette p = t.palette();
    boolean vanilla = t.isVanilla();
    int x = this.method_46426(), y = this.method_46427(), w = this.method_25368();
    // Hover needs both the row's own bounds and the draw context's check at the pointer.
    boolean hov = inside(mouseX, mouseY) && g.method_58135(mouseX, mouseY);
    this.glow.set(hov);
    float hv = this.glow.get();
    // Below 0.01 the fade is invisible, so the fill is skipped.
    if (hv > 0.01F) {
      if (vanilla) {
        g.method_25294(x, y, x + w, y + HEIGHT, Colors.scaleAlpha(0x18FFFFFF, hv));
      } else {
        SlateDraw.pixelRound(g, x, y, w, HEIGHT,
            Colors.scaleAlpha(Colors.withAlpha(p.surfaceHover(), 112), hv), t.radius());
      }
    }
    int lx = x + LABEL_X;
    // At least 10 px, so a crowded row still shows a truncated label.
    int room = Math.max(10, labelRight() - lx);
    g.method_51430(SlateDraw.font(), SlateDraw.truncate(this.method_25369(), room), lx,
        SlateDraw.textY(y, HEIGHT), vanilla ? 0xFFFFFFFF : p.text(), vanilla);
    int cy = cellY();
    for (var cell : layout()) {
      boolean over = hov && mouseX >= cell.x() && mouseX < cell.x() + cell.width()
          && mouseY >= cy && mouseY < cy + CELL_H;
      drawCell(g, cell, cy, over, mouseX, mouseY);
    }
    if (!isDefault()) {
      boolean over = hov && overReset(mouseX, mouseY);
      if (over && !vanilla) {
        SlateDraw.pixelRound(g, resetX(), y + 4, CELL_H, CELL_H, p.surfaceHover(), 2);
      }
      Icons.draw(g, Icon.UNDO, resetX() + 4, y + 8, 8,
          vanilla ? (over ? 0xFFFFFFFF : 0xFFC0C0C0) : (over ? p.text() : p.textMuted()));
    }

    // Label tooltip, shown after the pointer has rested on the label for a moment.
    boolean overLabel = hov && mouseX >= lx && mouseX < lx + room;
    // Leaving the label restarts the delay, so the tooltip needs one unbroken rest.
    if (!overLabel) {
      this.labelSince = 0;
    } else if (this.tooltip != null) {
      if (this.labelSince == 0) this.labelSince = Clock.nowMs();
      if (Clock.nowMs() - this.labelSince > 350) {
        var lines = new ArrayList<class_2561>();
        // Newlines in the tooltip text become separate tooltip lines.
        for (String line : this.tooltip.getString().split("\n")) {
          lines.add(class_2561.method_43470(line));
        }
        SlateTooltips.request(lines, this);
      }
    }
  }

  /**
   * A small face button: the bar-button fill language at cell scale. {@code lit}
   * for the toggled state, {@code quiet} for modifiers that are off.
   */
  protected static int face(class_332 g, int x, int y, int w, boolean hovered, boolean lit,
      boolean quiet) {
    // Draws the button face and returns the text colour the caller should use on it; lit takes
    // precedence over quiet.
    Theme t = Theme.current();
    Palette p = t.palette();
    if (t.isVanilla()) {
      SlateDraw.vanillaButton(g, x, y, w, CELL_H, hovered ? 1.0F : 0.0F, !quiet, 1.0F);
      return lit ? 0xFFFFFFA0 : (quiet ? 0xFFA0A0A0 : 0xFFFFFFFF);
    }
    int fill = lit ? Colors.mix(p.surface(), p.accent(), hovered ? 0.32F : 0.22F)
        : quiet ? Colors.withAlpha(p.surface(), hovered ? 0xFF : 0x90)
            : (hovered ? p.surfaceHover() : p.surface());
    int border = lit ? Colors.withAlpha(p.accent(), 0xC0)
        : (hovered ? p.borderStrong() : p.border());
    SlateDraw.pixelRound(g, x, y, w, CELL_H, fill, 2);
    SlateDraw.outline(g, x, y, w, CELL_H, border, 2);
    return lit ? Colors.brighten(p.accentInk(), 0.30F)
        : (quiet ? (hovered ? p.textMuted() : p.textDim()) : (hovered ? 0xFFFFFFFF : p.text()));
  }

  /** Lets a subclass take a press before the reset button and cells see it. */
  protected boolean capturePress(int button) {
    // The default takes nothing.
    return false;
  }

  @Override
  public boolean method_25402(double mouseX, double mouseY, int button) {
    // Returns false unless both widget flags are set.
    if (!this.field_22764 || !this.field_22763) return false;
    // Checked before the bounds test, so a subclass can take presses that land outside the row.
    if (capturePress(button)) return true;
    if (!inside(mouseX, mouseY)) return false;
    // Only the left button resets, and reset is tested before the cells.
    if (button == 0 && overReset(mouseX, mouseY)) {
      reset();
      SlateSounds.tick();
      return true;
    }
    int cy = cellY();
    // The first cell whose box contains the pointer takes the press; a press in a gap falls
    // through to false.
    for (var cell : layout()) {
      if (mouseX >= cell.x() && mouseX < cell.x() + cell.width()
          && mouseY >= cy && mouseY < cy + CELL_H) {
        SlateSounds.click(class_310.method_1551().method_1483());
        pressCell(cell.index(), button);
        return true;
      }
    }
    return false;
  }

  @Override
  public void method_25354(class_1144 handler) {
    // No sound here: the press handler plays its own (tick for the reset
    // button, click for cells).
  }

  @Override
  protected void method_47399(class_6382 out) {
    // Narration reports only the label.
    out.method_37034(class_6381.field_33788, method_25369());
  }
}
