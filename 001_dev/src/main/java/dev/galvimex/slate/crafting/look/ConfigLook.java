package dev.galvimex.slate.crafting.look;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Ground-up chrome for EMI's config surface; no screen mutation involved. */
public final class ConfigLook {

  /** The list background panel. */
  public static boolean listBackground(class_332 g, int x, int y, int w, int h) {
    if (!Look.slate()) return false;
    ReskinDraw
        .listBackground(g, x, y, w, h, class_310.method_1551().field_1687 != null);
    return true;
  }

  /** Entry-list separators at the list's top and bottom. */
  public static boolean listSeparators(class_332 g, int x, int top, int w, int bottom) {
    if (!Look.slate()) return false;
    ReskinDraw
        .listSeparators(g, x, top, w, bottom, class_310.method_1551().field_1687 != null);
    return true;
  }

  /** Draws a Slate scrollbar, track and thumb, six pixels wide at {@code x}. */
  public static boolean scrollbar(class_332 g, int x, int top, int bottom,
      int thumbY, int thumbH) {
    if (!Look.slate()) return false;
    // Track covers the full span from top to bottom; the thumb is drawn on top with the caller's
    // position and height.
    ReskinDraw
        .scrollTrack(g, x, top, 6, bottom - top);
    ReskinDraw
        .scrollThumb(g, x, thumbY, 6, thumbH);
    return true;
  }

  /**
   * Renders a Slate card. The caller can reserve room for existing child
   * widgets and simply provide the background and left-aligned title.
   */
  public static boolean row(class_332 g, int x, int y, int w, int h,
      class_2561 name, boolean hovered) {
    if (!Look.slate()) return false;
    var t = Theme.current();
    var p = t.palette();
    SlateDraw.pixelRound(g, x, y, w, h, t.panel(hovered ? p.surfaceHover() : p.surface()), t.radius());
    SlateDraw.outline(g, x, y, w, h, hovered ? p.borderStrong() : p.border(), t.radius());
    // Text is centred within the first 20 pixels for tall rows, so the title stays aligned with
    // the row's top line.
    g.method_51439(SlateDraw.font(), name, x + 6, SlateDraw.textY(y, Math.min(h, 20)), p.text(), false);
    return true;
  }

  /** Slate's state colors replace EMI's saturated toggle labels. */
  public static class_2561 value(class_2561 upstream, boolean on) {
    if (!Look.slate()) return upstream;
    // Alpha is stripped because text styles take a plain RGB color.
    int color = (on ? Look.palette().success() : Look.palette().danger()) & 0x00FFFFFF;
    // Copies the upstream text so the original component keeps its own style.
    return upstream.method_27661().method_27694(s -> s.method_36139(color));
  }

  /** The category header rule, tinted to the theme's strong border. */
  public static int groupLine(int upstream) {
    return Look.slate() ? Look.palette().borderStrong() : upstream;
  }

  /**
   * A category header with a collapse chevron beside its label. Centred
   * headers also get a rule either side of the label.
   *
   * @return true when Slate drew the header
   */
  public static boolean group(class_332 g, class_2561 text, int x, int y, int w,
      boolean collapsed, boolean hovered, boolean centered) {
    if (!Look.slate()) return false;
    var p = Look.palette();
    class_2561 title = Fonts.heading(text);
    int textW = SlateDraw.width(title);
    // Uncentred headers leave 20 pixels at the left for the chevron, which sits 12 pixels before
    // the text.
    int tx = centered ? x + (w - textW) / 2 : x + 20;
    int color = centered ? p.text() : p.textMuted();
    g.method_51439(SlateDraw.font(), title, tx, y + 3,
        hovered ? Colors.brighten(color, 0.2F) : color, false);
    Icons.draw(g,
        collapsed ? Icon.CHEVRON_RIGHT
            : Icon.CHEVRON_DOWN,
        tx - 12, y + 3, 8, hovered || collapsed ? p.accentInk() : p.textDim());
    if (centered) {
      int gap = 18;
      // The left rule stops 18 pixels before the text to clear the chevron; max(0, ...) keeps
      // narrow widths from going negative.
      SlateDraw.hline(g, x + 4, y + 7, Math.max(0, tx - gap - (x + 4)), p.border());
      SlateDraw.hline(g, tx + textW + 8, y + 7, Math.max(0, x + w - 4 - (tx + textW + 8)), p.border());
    }
    return true;
  }

  /**
   * Like a centred group header, but with no chevron, so the left rule stops only 8 pixels short
   * of the text.
   */
  public static boolean caption(class_332 g, class_2561 text, int x, int y, int w) {
    if (!Look.slate()) return false;
    var p = Look.palette();
    class_2561 title = Fonts.heading(text);
    int textW = SlateDraw.width(title);
    int tx = x + (w - textW) / 2;
    g.method_51439(SlateDraw.font(), title, tx, y + 3, p.textMuted(), false);
    SlateDraw.hline(g, x + 4, y + 7, Math.max(0, tx - 8 - (x + 4)), p.border());
    SlateDraw
        .hline(g, tx + textW + 8, y + 7, Math.max(0, x + w - 4 - (tx + textW + 8)), p.border());
    return true;
  }

  /** The config screen's heading: a centred label with a short accent cap. */
  public static boolean title(class_332 g, int centerX, int y) {
    if (!Look.slate()) return false;
    var p = Look.palette();
    class_2561 title = Fonts.heading(
        class_2561.method_43471("slate_crafting.look.settings"));
    int w = SlateDraw.width(title);
    g.method_51439(SlateDraw.font(), title, centerX - w / 2, y, p.text(), false);
    // A short cap under the word.
    SlateDraw.accentCap(g, centerX - w / 2, y + 11, Math.max(16, Math.min(w, 48)), 1F);
    return true;
  }

  private ConfigLook() {}
}
