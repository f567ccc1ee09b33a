package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

/**
 * Theme-aware drawing primitives shared by the in-game HUD elements.
 *
 * <p>It adds the two things every HUD element needs and that raw draw calls do not carry: colours
 * read off the theme, and an opacity multiplier that elements fade whole cards through.
 */
final class HudDraw {

  /** Theme the HUD should paint with. */
  static Theme theme() {
    return Theme.variant(Theme.globalStyle());
  }

  /** Whether the global style is {@code vanilla}. */
  static boolean vanilla() {
    return theme().isVanilla();
  }

  /** Primary text colour for the active theme (vanilla Mojang HUD white when vanilla). */
  static int textColor() {
    return vanilla() ? 0xFFFFFFFF : theme().palette().text();
  }

  /** Muted secondary text colour (Mojang HUD gray when vanilla). */
  static int mutedColor() {
    return vanilla() ? 0xFFC6C6C6 : theme().palette().textMuted();
  }

  /** Dim tertiary text colour (Mojang HUD muted gray when vanilla). */
  static int dimColor() {
    return vanilla() ? 0xFF9A9A9A : theme().palette().textDim();
  }

  /** {@code rgb} forced up to a readable luminance, for ARGB labels such as team colours. */
  static int readable(int rgb) {
    // The alpha byte is forced to opaque first so a bare RGB team colour is measured and mixed as
    // a visible colour.
    int c = 0xFF000000 | rgb;
    // Each pass mixes 18% toward white; six passes at most bound the loop, so a very dark colour
    // may still end below 0.42.
    for (int i = 0; i < 6 && Colors.luminance(c) < 0.42f; i++) {
      c = Colors.mix(c, 0xFFFFFFFF, 0.18f);
    }
    return c;
  }

  /** Health fill colour for a 0..1 fraction, ramping {@code danger → warning → success}. */
  static int healthColor(float fraction) {
    Palette p = theme().palette();
    // Solid success down to 0.55, a blend over 0.40..0.55, solid warning down to 0.28, a blend
    // over 0.18..0.28, then danger; e.g. 0.475 sits halfway between warning and success.
    if (fraction >= 0.55f) {
      return p.success();
    }
    if (fraction >= 0.40f) {
      return Colors.lerp(p.warning(), p.success(), (fraction - 0.40f) / 0.15f);
    }
    if (fraction >= 0.28f) {
      return p.warning();
    }
    if (fraction >= 0.18f) {
      return Colors.lerp(p.danger(), p.warning(), (fraction - 0.18f) / 0.10f);
    }
    return p.danger();
  }

  // Runs the draws through GuiGraphics so they are flushed together as one batch.
  static void batch(net.minecraft.class_332 g, Runnable draw) {
    g.method_51741(draw);
  }

  /** Alpha-composited rounded panel plate (drop shadow + border) for one overlay card. */
  static void plate(net.minecraft.class_332 g, int x, int y, int w, int h, float alpha) {
    plate(g, x, y, w, h, theme().radius(), alpha);
  }

  /** Alpha-composited compact plate for word-pill and toast elements. */
  static void pill(net.minecraft.class_332 g, int x, int y, int w, int h, float alpha) {
    plate(g, x, y, w, h, Math.min(2, theme().radius()), alpha);
  }

  /** Alpha-composited flat plate for short transient HUD notices. */
  static void notice(net.minecraft.class_332 g, int x, int y, int w, int h, float alpha) {
    if (!vanilla()) {
      plate(g, x, y, w, h, alpha);
      return;
    }
    // Vanilla notices skip the shadow and rounding of plate and use a darker fill with a black
    // outer and faint white inner outline.
    if (alpha <= 0.01f || w <= 0 || h <= 0) {
      return;
    }
    SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(0xDC000000, alpha));
    SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(0xFF000000, alpha), 0);
    SlateDraw.outline(g, x + 1, y + 1, w - 2, h - 2,
        Colors.scaleAlpha(0x48FFFFFF, alpha), 0);
  }

  static void plate(
      net.minecraft.class_332 g, int x, int y, int w, int h, int radius, float alpha) {
    // Near-zero alpha or an empty box draws nothing, so faded-out cards cost no draw calls.
    if (alpha <= 0.01f || w <= 0 || h <= 0) {
      return;
    }
    dev.galvimex.slate.core.theme.Theme t = theme();
    if (t.isVanilla()) {
      // Vanilla mode: minimal flat plate — no shadow, no rounding, just a semi-transparent fill.
      SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(0x90000000, alpha));
      return;
    }
    Palette p = t.palette();
    SlateDraw.shadow(g, x, y, w, h, Colors.scaleAlpha(p.shadow(), alpha), radius);
    SlateDraw.pixelRound(g, x, y, w, h,
        Colors.scaleAlpha(Colors.withAlpha(p.bg(), t.translucentPanels() ? 0xC4 : 0xEC), alpha),
        radius);
    SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(p.border(), alpha), radius);
  }

  static void text(net.minecraft.class_332 g, net.minecraft.class_2561 text, int x, int y, int color,
      float alpha) {
    text(g, text.method_30937(), x, y, color, alpha);
  }

  /** Draw string with opacity; skips work outright once the text is effectively invisible. */
  static void text(net.minecraft.class_332 g, String text, int x, int y, int color, float alpha) {
    int c = Colors.scaleAlpha(color, alpha);
    // Under 8 reads as invisible, so the draw is skipped.
    if (Colors.alpha(c) < 8) {
      return;
    }
    g.method_51433(SlateDraw.font(), text, x, y, c, vanilla());
  }

  static void text(
      net.minecraft.class_332 g, net.minecraft.class_5481 text, int x, int y, int color, float alpha) {
    int c = Colors.scaleAlpha(color, alpha);
    if (Colors.alpha(c) < 8) {
      return;
    }
    g.method_51430(SlateDraw.font(), text, x, y, c, vanilla());
  }

  /** Readable distance: metres under 1 km, one-decimal kilometres beyond. */
  static net.minecraft.class_2561 distance(double blocks) {
    // The cut is 999.5 rather than 1000 so values that would round to "1000 m" are shown as "1.0
    // km" instead.
    if (blocks < 999.5) {
      return net.minecraft.class_2561.method_43469(
          "slate_teams.hud.distance.m", Integer.toString((int) Math.round(blocks)));
    }
    return net.minecraft.class_2561.method_43469(
        "slate_teams.hud.distance.km", String.format(java.util.Locale.ROOT, "%.1f", blocks / 1000.0));
  }

  /**
   * A cached live-distance readout.
   *
   * <p>The text and its width are rebuilt only when the number it shows actually changes, instead
   * of formatting and measuring the string on every frame.
   */
  static final class Distance {
    /**
     * MIN_VALUE never matches a real bucket, so the first call always builds the text.
     */
    private int said = Integer.MIN_VALUE;
    net.minecraft.class_2561 text = net.minecraft.class_2561.method_43473();
    int width;

    /**
     * Refreshes the text for {@code blocks} when its bucket changes and returns this readout. The
     * bucket is whole metres under 1 km, then hundred-metre steps past it.
     */
    Distance of(double blocks) {
      // Kilometre buckets are offset by 100000 so they never collide with metre buckets; e.g. 1234
      // m gives 100012 and 999 m gives 999.
      int say = blocks < 999.5 ? (int) Math.round(blocks) : 100_000 + (int) Math.round(blocks / 100.0);
      if (say != said) {
        said = say;
        text = distance(blocks);
        width = SlateDraw.width(text);
      }
      return this;
    }
  }

  /** Friendly dimension name for HUD text, localized first and derived only as a fallback. */
  static net.minecraft.class_2561 dimensionName(String id) {
    // An id without a colon is taken as the minecraft namespace; slashes in the path become dots
    // in the translation key.
    int colon = id.indexOf(':');
    String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
    String path = colon < 0 ? id : id.substring(colon + 1);
    String key = "slate_teams.hud.dimension." + namespace + "." + path.replace('/', '.');
    if (net.minecraft.class_1074.method_4663(key)) {
      return net.minecraft.class_2561.method_43471(key);
    }
    StringBuilder sb = new StringBuilder();
    boolean up = true;
    // The fallback title-cases only the last path segment, turning underscores into spaces; e.g.
    // "the_nether" gives "The Nether".
    for (char c : path.substring(path.lastIndexOf('/') + 1).toCharArray()) {
      if (c == '_') {
        sb.append(' ');
        up = true;
        continue;
      }
      sb.append(up ? Character.toUpperCase(c) : c);
      up = false;
    }
    return net.minecraft.class_2561.method_43470(sb.toString());
  }

  /** Filled/empty progress bar. */
  static void bar(net.minecraft.class_332 g, int x, int y, int w, int h, float fraction, int color,
      float alpha) {
    if (alpha <= 0.01f || w <= 0) {
      return;
    }
    dev.galvimex.slate.core.theme.Theme t = theme();
    SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(t.isVanilla() ? 0xE0383838 : t.palette().surfaceActive(), alpha));
    // The fraction is clamped to 0..1, so the fill never overruns or goes negative; e.g. w 50 at
    // 0.33 fills 17.
    int fill = Math.round(w * net.minecraft.class_3532.method_15363(fraction, 0f, 1f));
    if (fill > 0) {
      SlateDraw.rect(g, x, y, fill, h, Colors.scaleAlpha(color, alpha));
    }
  }

  // ------------------------------------------------------------------ shared marker decoration

  /**
   * A player head, tinted and faded through the shader colour, which is reset to white afterwards
   * so later draws are not stained by it.
   */
  static void face(net.minecraft.class_332 g, net.minecraft.class_2960 skin, int x, int y, int size,
      int tint, float alpha) {
    if (alpha <= 0.01f) {
      return;
    }
    com.mojang.blaze3d.systems.RenderSystem.enableBlend();
    g.method_51422(
        Colors.red(tint) / 255f, Colors.green(tint) / 255f, Colors.blue(tint) / 255f, alpha);
    net.minecraft.class_7532.method_44445(g, skin, x, y, size, true, false);
    // The shader colour is global state, so it must be reset to white before any later draw or
    // they inherit the tint and fade.
    g.method_51422(1f, 1f, 1f, 1f);
    com.mojang.blaze3d.systems.RenderSystem.disableBlend();
  }

  /**
   * A rounded icon badge in {@code color}, with the icon drawn in a colour readable on it. Every
   * part is alpha-composited.
   */
  static void badge(
      net.minecraft.class_332 g, dev.galvimex.slate.core.gfx.Icon icon, int x, int y, int size,
      int color, float alpha) {
    if (alpha <= 0.01f) {
      return;
    }
    int c = Colors.withAlpha(color, 0xFF);
    if (vanilla()) {
      SlateDraw.rect(g, x, y, size, size, Colors.scaleAlpha(0xFF000000, alpha));
      SlateDraw.rect(g, x + 1, y + 1, size - 2, size - 2, Colors.scaleAlpha(c, alpha));
    } else {
      SlateDraw.pixelRound(g, x, y, size, size, Colors.scaleAlpha(c, alpha), 2);
    }
    // The glyph size steps 16, 12 or 8 by badge size and is centred, so odd leftovers round toward
    // the top-left.
    int glyph = size >= 20 ? 16 : size >= 15 ? 12 : 8;
    dev.galvimex.slate.core.gfx.Icons.draw(
        g, icon, x + (size - glyph) / 2, y + (size - glyph) / 2, glyph,
        Colors.scaleAlpha(Colors.readableOn(c), alpha));
  }

  /** A small fixed downward-pointing caret whose tip sits at {@code (cx, tipY)}. */
  static void caret(net.minecraft.class_332 g, int cx, int tipY, int color, float alpha) {
    int c = Colors.scaleAlpha(color, alpha);
    if (Colors.alpha(c) == 0) {
      return;
    }
    // Three rows of width 5, 3 and 1 form the caret, with the last row ending exactly at tipY.
    g.method_25294(cx - 2, tipY - 3, cx + 3, tipY - 2, c);
    g.method_25294(cx - 1, tipY - 2, cx + 2, tipY - 1, c);
    g.method_25294(cx, tipY - 1, cx + 1, tipY, c);
  }

  /**
   * The line that reaches from a label's foot down to the caret at what it marks.
   *
   * <p>When the two meet the line vanishes on its own, leaving only the caret.
   */
  static void stem(
      net.minecraft.class_332 g, int tipX, int tipY, int labelX, int footY, int labelW, int color,
      float alpha) {
    // Pushed back in Z so the label draws over it.
    g.method_51448().method_22903();
    g.method_51448().method_46416(0f, 0f, -10f);
    // The stem is drawn only when at least one pixel separates the label foot from the caret's top
    // row at tipY - 3.
    if (footY < tipY - 3) {
      SlateDraw.rect(
          g, net.minecraft.class_3532.method_15340(tipX, labelX + 3, labelX + labelW - 4),
          footY, 1, tipY - 3 - footY, Colors.scaleAlpha(color, alpha * 0.7f));
    }
    caret(g, tipX, tipY, color, alpha);
    // Pops the matrix pushed above so the -10 Z offset does not leak into later draws.
    g.method_51448().method_22909();
  }

  // ------------------------------------------------------------------ direction

  /**
   * A pointed direction arrow with a notched rear, filled as triangles from a vertex buffer.
   *
   * <p>The rim is a slightly larger dart in the frame colour drawn beneath the fill.
   */
  static void dart(
      net.minecraft.class_332 g, float cx, float cy, float angle, float size, int color, float alpha) {
    int c = Colors.scaleAlpha(color, alpha);
    if (Colors.alpha(c) == 0) {
      return;
    }
    int rim = Colors.scaleAlpha(vanilla() ? 0xE0000000 : Colors.withAlpha(theme().palette().bg(), 0xE0), alpha);
    net.minecraft.class_4588 vc =
        g.method_51450().getBuffer(net.minecraft.class_1921.method_51784());
    org.joml.Matrix4f m = g.method_51448().method_23760().method_23761();
    // The rim is drawn first and 1.6 larger so the fill covers all but a thin border.
    dartShape(vc, m, cx, cy, angle, size + 1.6f, rim);
    dartShape(vc, m, cx, cy, angle, size, c);
    // Flushes the buffered triangles now so they land in order with the surrounding draws.
    g.method_51452();
  }

  /** One dart, drawn as two triangles meeting at the rear notch. */
  private static void dartShape(
      net.minecraft.class_4588 vc, org.joml.Matrix4f m, float cx, float cy, float angle, float s,
      int color) {
    float sin = net.minecraft.class_3532.method_15374(angle);
    float cos = net.minecraft.class_3532.method_15362(angle);
    // Nose and the two rear corners, in a frame aimed at the target.
    float tx = cx + sin * s;
    float ty = cy - cos * s;

    // At size s the rear corners sit 0.60s to each side and 0.74s behind the centre, and the notch
    // 0.30s behind it.
    float bx = 0.60f * s;
    float by = 0.74f * s;
    float ny = 0.30f * s;
    float lx = cx - bx * cos - by * sin;
    float ly = cy - bx * sin + by * cos;
    float rx = cx + bx * cos - by * sin;
    float ry = cy + bx * sin + by * cos;
    float nx = cx - ny * sin;
    float notchY = cy + ny * cos;

    // The notch makes the outline concave, so it is split into two convex triangles at the notch.
    tri(vc, m, tx, ty, lx, ly, nx, notchY, color);
    tri(vc, m, tx, ty, nx, notchY, rx, ry, color);
  }

  static void tri(
      net.minecraft.class_4588 vc, org.joml.Matrix4f m, float ax, float ay, float bx, float by,
      float cx, float cy, int color) {
    // Vertices are reordered to one fixed winding so either triangle of the dart faces the same
    // way.
    float cross = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    if (cross > 0f) {
      float sx = bx;
      float sy = by;
      bx = cx;
      by = cy;
      cx = sx;
      cy = sy;
    }
    vc.method_22918(m, ax, ay, 0f).method_39415(color);
    vc.method_22918(m, bx, by, 0f).method_39415(color);
    vc.method_22918(m, cx, cy, 0f).method_39415(color);
    // The third vertex is emitted twice because the buffer takes four vertices per primitive; the
    // repeated one collapses it to a triangle.
    vc.method_22918(m, cx, cy, 0f).method_39415(color);
  }

  /**
   * Where a ray from the screen centre along {@code (dirX, dirY)} leaves the region inside the
   * given edge insets.
   *
   * @param out receives {@code {x, y}}
   */
  static void edgePoint(
      int w, int h, float dirX, float dirY, int left, int top, int right, int bottom, float[] out) {
    float cx = w / 2f;
    float cy = h / 2f;
    // Near-zero direction components yield MAX_VALUE so that axis never limits the ray, avoiding
    // division by zero.
    float tx = dirX > 1e-4f
        ? (w - right - cx) / dirX
        : (dirX < -1e-4f ? (left - cx) / dirX : Float.MAX_VALUE);
    float ty = dirY > 1e-4f
        ? (h - bottom - cy) / dirY
        : (dirY < -1e-4f ? (top - cy) / dirY : Float.MAX_VALUE);
    // The nearer crossing wins, so the point lies on whichever inset edge the ray meets first.
    float t = Math.min(tx, ty);
    out[0] = cx + dirX * t;
    out[1] = cy + dirY * t;
  }

  private HudDraw() {}
}
