/*
 * Edits a private copy of a banner: the constructor copies the given BannerData, each click,
 * scroll or key changes that copy, and value() hands back another copy, so the caller's input and
 * the returned design are never the live state. One size tier picks a column from the static
 * tables. The layer, dye and pattern bands are stacked at offsets fixed in the constructor. The
 * static heightFor and minWidth, the hit tests and the painter all use the same offsets, so
 * layout, input and drawing agree. The field selected names a cell of the layer row, and
 * armedColor and armedPattern carry the last choice into the next new layer.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.teams.client.Banners;
import dev.galvimex.slate.teams.client.ui.kit.BannerArt;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.model.BannerData;

import java.util.List;

import net.minecraft.class_1144;
import net.minecraft.class_124;
import net.minecraft.class_1767;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/// The banner being edited: a preview flag in a well, a row of its
/// layers with edit tools, and rows of dyes and patterns to build it with.
public class BannerEditor extends SlateWidget {

   // Size tiers; the index selects a column of the tables below.
   public static final int SMALL = 0;
   public static final int MEDIUM = 1;
   public static final int LARGE = 2;

   /**
    * Three pattern rows are visible at once, and further rows are reached by scrolling. CAPTION is
    * the strip reserved above each band when captions are on.
    */
   private static final int PATTERN_ROWS = 3;
   private static final int CAPTION = 11;

   // All sizes and columns are indexed by tier.
   private static final int[] WELL_W = {52, 78, 104};
   /**
    * Upper bound for the preview flag's width. draw also limits it to half the widget height less
    * 8.
    */
   private static final int[] FLAG_MAX = {32, 48, 64};
   private static final int[] LAYER_W = {16, 22, 28};
   private static final int[] LAYER_H = {28, 40, 52};
   private static final int[] LAYER_GAP = {2, 3, 4};
   private static final int[] DYE = {13, 19, 26};
   private static final int[] DYE_GAP = {1, 2, 2};
   private static final int[] PATTERN_W = {12, 17, 22};
   private static final int[] PATTERN_H = {22, 32, 42};
   private static final int[] PATTERN_GAP = {2, 3, 4};
   private static final int[] TOOL = {14, 18, 22};
   private static final int[] ROW_GAP = {4, 6, 8};
   private static final int[] GLYPH = {8, 12, 12};

   /**
    * The working copy that every action mutates. It never aliases the BannerData passed in,
    * because the constructor stores a copy.
    */
   private final BannerData value;
   private final List<class_2960> patterns;
   private final boolean captions;
   private final int size;

   /**
    * Selected layer-row cell: 0 is the base and 1..layers.size() is a layer. Every action and key
    * keeps it in that range, so the add cell is never selected.
    */
   private int selected;
   /**
    * Colour and pattern given to the next layer added. contrast() may still swap the colour if it
    * matches the base.
    */
   private class_1767 armedColor = class_1767.field_7952;
   private String armedPattern = "minecraft:border";
   /**
    * Index of the first visible pattern row. The scroll handler keeps it within 0..maxScroll().
    */
   private int patternScroll;

   // Vertical band offsets inside the widget, shared by layout and paint.
   private final int layersY;
   /**
    * With captions at SMALL these come to 11, 54 (11+28+4+11) and 82 (54+13+4+11). Without
    * captions they are 0, 32 and 49.
    */
   private final int dyesY;
   private final int patternsY;

   public BannerEditor(int x, int y, int width, BannerData initial, boolean captions) {
      this(x, y, width, initial, captions, SMALL);
   }

   public BannerEditor(int x, int y, int width, BannerData initial, boolean captions, int size) {
      // The height 10 is provisional and is replaced below once the tier is known.
      super(x, y, width, 10, TeamsText.t("banner.title"));
      this.value = copy(initial);
      this.patterns = BannerArt.patterns();
      this.captions = captions;
      // An out-of-range tier is brought into SMALL..LARGE before any table is indexed with it.
      this.size = class_3532.method_15340(size, SMALL, LARGE);

      int cap = captions ? CAPTION : 0;
      this.layersY = cap;
      // Each band starts after the previous band, its row gap and the next band's caption space,
      // so each caption sits just above its band.
      this.dyesY = layersY + LAYER_H[this.size] + ROW_GAP[this.size] + cap;
      this.patternsY = dyesY + DYE[this.size] + ROW_GAP[this.size] + cap;
      // Sets the real height with the same formula as the static helper, so a caller that reserved
      // heightFor gets exactly this.
      method_53533(heightFor(captions, this.size));

      // Arm the last layer's colour for new layers.
      if (!value.layers.isEmpty()) {
         BannerData.Layer last = value.layers.get(value.layers.size() - 1);
         this.armedColor = Banners.dye(last.color);
      } else if (Banners.dye(value.base) == class_1767.field_7952) {
         // A white base: arm black so new layers contrast with it.
         this.armedColor = class_1767.field_7963;
      }
   }

   /// Height needed at [SMALL] for a given configuration.
   public static int heightFor(boolean captions) {
      // Comes to 152 with captions and 119 without.
      return heightFor(captions, SMALL);
   }

   /**
    * Adds the three bands and their caption strips. The last pattern row has no gap below it,
    * hence the final subtraction. At MEDIUM with captions: 33+40+6+19+6+3*35-3 = 206.
    */
   public static int heightFor(boolean captions, int size) {
      int s = class_3532.method_15340(size, SMALL, LARGE);
      int cap = captions ? CAPTION : 0;
      return cap + LAYER_H[s] + ROW_GAP[s] + cap + DYE[s] + ROW_GAP[s] + cap
            + PATTERN_ROWS * (PATTERN_H[s] + PATTERN_GAP[s]) - PATTERN_GAP[s];
   }

   /// Narrowest the widget fits at.
   public static int minWidth() {
      return minWidth(SMALL);
   }

   /**
    * Room for the well, an 8-pixel margin and a row of 16 dye tiles with gaps between them. SMALL
    * needs 60+16*14-1 = 283, MEDIUM 420 and LARGE 558.
    */
   public static int minWidth(int size) {
      int s = class_3532.method_15340(size, SMALL, LARGE);
      return columnX(s) + 16 * (DYE[s] + DYE_GAP[s]) - DYE_GAP[s];
   }

   /// Largest tier that fits the given room with captions, or [SMALL].
   public static int sizeFor(int width, int height) {
      // Tries LARGE, then MEDIUM, and stops at the first that fits both ways. Height is checked
      // with captions, so a 420 by 206 room gets MEDIUM while 420 by 205 falls back to SMALL.
      for (int s = LARGE; s > SMALL; s--) {
         if (minWidth(s) <= width && heightFor(true, s) <= height) return s;
      }
      return SMALL;
   }

   /**
    * Builds a new BannerData and new Layer objects holding the same pattern and colour values, so
    * later edits to the result leave the source's list and layers untouched.
    */
   public static BannerData copy(BannerData source) {
      BannerData out = new BannerData(source.base);
      for (BannerData.Layer layer : source.layers) {
         out.layers.add(new BannerData.Layer(layer.pattern, layer.color));
      }
      return out;
   }

   public BannerData value() {
      return copy(value);
   }

   // ==== layout -------------------------------------------------------

   private static int columnX(int size) { return WELL_W[size] + 8; }
   /**
    * columnX() is the left edge of the three bands in screen space. columnW() is the widget width
    * that remains to its right.
    */
   private int columnX() { return method_46426() + columnX(size); }
   private int columnW() { return method_25368() - columnX(size); }

   private int layerW() { return LAYER_W[size]; }
   private int layerH() { return LAYER_H[size]; }
   private int dye() { return DYE[size]; }
   private int dyeStep() { return DYE[size] + DYE_GAP[size]; }
   private int patternW() { return PATTERN_W[size]; }
   private int patternH() { return PATTERN_H[size]; }
   private int patternStepX() { return PATTERN_W[size] + PATTERN_GAP[size]; }
   private int patternStepY() { return PATTERN_H[size] + PATTERN_GAP[size]; }
   private int tool() { return TOOL[size]; }
   private int glyph() { return GLYPH[size]; }

   /// Cells in the layer row: base, each layer, and — while there is
   /// still room — the add cell.
   private int layerCells() {
      // At most six layers are allowed, and at six the add cell is dropped. With 2 layers there
      // are 4 cells (base, two layers, add); with 6 there are 7 and no add cell.
      return 1 + value.layers.size() + (value.layers.size() < 6 ? 1 : 0);
   }
   private int layerX(int i) { return columnX() + i * (layerW() + LAYER_GAP[size]); }

   /// The three edit tools sit at the right end of the layer row,
   /// centred on it vertically.
   private int toolX(int i) { return columnX() + columnW() - (3 - i) * (tool() + 1) + 1; }
   /**
    * toolX steps the tools tool()+1 apart, and for i = 2 the sum reduces to the right edge minus
    * tool(), so the last tool ends flush with the widget's right edge.
    */
   private int toolY() { return method_46427() + layersY + (layerH() - tool()) / 2; }

   private int dyeX(int i) { return columnX() + i * dyeStep(); }

   private int perRow() {
      // Counts pattern columns that fit. Adding one gap to the width lets the last column go
      // without a trailing gap, e.g. at SMALL with a 223-pixel column, (223+2)/14 = 16. The floor
      // of 1 keeps the divisions below from dividing by zero.
      return Math.max(1, (columnW() + PATTERN_GAP[size]) / patternStepX());
   }

   private int patternRows() {
      // Ceiling division: 40 patterns at 16 per row make 3 rows.
      return (patterns.size() + perRow() - 1) / perRow();
   }

   private int maxScroll() {
      // Rows beyond the three visible ones. A value of 0 means everything fits and scrolling is
      // off.
      return Math.max(0, patternRows() - PATTERN_ROWS);
   }

   private int patternX(int i) {
      return columnX() + (i % perRow()) * patternStepX();
   }

   private int patternY(int i) {
      // Rows above patternScroll get positions above the band, but draw paints only the visible
      // range.
      return method_46427() + patternsY + ((i / perRow()) - patternScroll) * patternStepY();
   }

   // ==== hit testing --------------------------------------------------

   /// Layer cell index under the cursor, or -1. Cell 0 is the base, and
   /// the cell after the last layer is the add cell.
   private int layerAt(double mx, double my) {
      // Rejects points outside the row's vertical span first, then scans the cells left to right.
      // The gaps between cells match no cell.
      int y = method_46427() + layersY;
      if (my < y || my >= y + layerH()) return -1;
      for (int i = 0; i < layerCells(); i++) {
         if (mx >= layerX(i) && mx < layerX(i) + layerW()) return i;
      }
      return -1;
   }

   private int toolAt(double mx, double my) {
      if (my < toolY() || my >= toolY() + tool()) return -1;
      for (int i = 0; i < 3; i++) {
         if (mx >= toolX(i) && mx < toolX(i) + tool()) return i;
      }
      return -1;
   }

   private int dyeAt(double mx, double my) {
      int y = method_46427() + dyesY;
      if (my < y || my >= y + dye()) return -1;
      // The step includes the gap, so a click in the gap after a tile counts as that tile. The mx
      // >= columnX() test is needed because the int cast turns -0.5 into 0, which would otherwise
      // hit the first dye.
      int i = (int) ((mx - columnX()) / dyeStep());
      return mx >= columnX() && i >= 0 && i < Banners.COLORS.size() ? i : -1;
   }

   private int patternAt(double mx, double my) {
      int top = method_46427() + patternsY;
      // Only the three visible rows respond. Adding patternScroll maps a click on the first
      // visible row to row patternScroll.
      if (my < top || my >= top + PATTERN_ROWS * patternStepY() || mx < columnX()) return -1;
      int col = (int) ((mx - columnX()) / patternStepX());
      int row = (int) ((my - top) / patternStepY()) + patternScroll;
      // Clicks in the leftover strip right of the last full column are ignored rather than
      // wrapping into the next row.
      if (col >= perRow()) return -1;
      int i = row * perRow() + col;
      // A short last row leaves empty slots, which fall outside patterns and give -1.
      return i >= 0 && i < patterns.size() ? i : -1;
   }

   // ==== actions ------------------------------------------------------

   /// Dye of a layer cell, or of the base for cell 0 and anything out
   /// of range.
   private class_1767 colorOf(int cell) {
      return cell > 0 && cell <= value.layers.size()
            ? Banners.dye(value.layers.get(cell - 1).color)
            : Banners.dye(value.base);
   }

   private void pickDye(class_1767 dye) {
      if (selected == 0) {
         // Cell 0 recolours the cloth itself. Any other cell recolours layer selected-1.
         value.base = dye.method_7792();
      } else {
         value.layers.get(selected - 1).color = dye.method_7792();
      }
      // Only a layer's colour is armed for the next new layer.
      if (selected > 0) armedColor = dye;
      SlateSounds.tick();
   }

   /// A pattern repaints the selected layer; with the base selected it
   /// adds a new layer instead.
   private void pickPattern(class_2960 pattern) {
      // The pattern is armed even when the add below is refused, so the add cell picks it up
      // later.
      armedPattern = pattern.toString();
      if (selected > 0) {
         value.layers.get(selected - 1).pattern = armedPattern;
      } else {
         // At six layers nothing changes and no sound plays.
         if (value.layers.size() >= 6) return;
         // The new layer takes contrast(), and the selection moves to it so that further dye picks
         // colour this layer.
         value.layers.add(new BannerData.Layer(armedPattern, contrast().method_7792()));
         selected = value.layers.size();
      }
      SlateSounds.tick();
   }

   /// Dye for a new layer: the last one picked, unless that wants to
   /// sink into the base it is being drawn over.
   private class_1767 contrast() {
      class_1767 base = Banners.dye(value.base);
      // When the armed dye equals the base, it falls back to black on a base brighter than 0.5
      // luminance and to white otherwise. For example, black armed over a black base gives white.
      return armedColor != base ? armedColor
            : Colors.luminance(BannerArt.rgb(base)) > 0.5F ? class_1767.field_7963 : class_1767.field_7952;
   }

   private void addLayer() {
      // Same add path as pickPattern: a limit of six, the armed pattern, a contrasting dye, and
      // the new layer selected.
      if (value.layers.size() >= 6) return;
      value.layers.add(new BannerData.Layer(armedPattern, contrast().method_7792()));
      selected = value.layers.size();
      SlateSounds.tick();
   }

   private void removeLayer(int cell) {
      // Cell 0 (the base) and out-of-range cells are ignored.
      if (cell <= 0 || cell > value.layers.size()) return;
      value.layers.remove(cell - 1);
      // The selection is clamped, not shifted. With three layers and the third selected, removing
      // it selects the second. With four layers and the third selected, removing the first keeps
      // index 3, which now names the layer that was fourth.
      selected = Math.min(selected, value.layers.size());
      SlateSounds.tick();
   }

   private void moveLayer(int by) {
      // from is the list index of the selected layer. Tool 0 moves it one place toward the base,
      // tool 1 one place away.
      int from = selected - 1;
      int to = from + by;
      // The base (from = -1) cannot move, and no layer moves past either end.
      if (from < 0 || to < 0 || to >= value.layers.size()) return;
      BannerData.Layer layer = value.layers.remove(from);
      value.layers.add(to, layer);
      // The selection follows the moved layer: moving layer 2 by +1 selects cell 3.
      selected = to + 1;
      SlateSounds.tick();
   }

   private boolean toolEnabled(int tool) {
      return switch (tool) {
         // A layer cannot sink below the base.
         case 0 -> selected > 1;
         // Raising needs a layer after the selected one. Removing (the default case) needs any
         // layer selected.
         case 1 -> selected > 0 && selected < value.layers.size();
         default -> selected > 0;
      };
   }

   // ==== input --------------------------------------------------------

   @Override
   public boolean method_25402(double mouseX, double mouseY, int button) {
      // Disabled or hidden widgets, and clicks outside the widget, are left unhandled.
      if (!field_22763 || !field_22764 || !contains(mouseX, mouseY)) return false;

      // Right-click removes the layer it lands on.
      if (button == 1) {
         int cell = layerAt(mouseX, mouseY);
         // Returns true even when nothing is removed, so a right-click anywhere in the widget is
         // consumed.
         if (cell > 0 && cell <= value.layers.size()) removeLayer(cell);
         return true;
      }
      // Other buttons are consumed without effect.
      if (button != 0) return true;

      // Tools are tested before layer cells, then dyes, then patterns. Each hit returns early, so
      // a click reaches at most one action.
      int tool = toolAt(mouseX, mouseY);
      if (tool >= 0) {
         // A disabled tool still consumes the click.
         if (toolEnabled(tool)) {
            if (tool == 0) moveLayer(-1);
            else if (tool == 1) moveLayer(1);
            else removeLayer(selected);
         }
         return true;
      }
      int cell = layerAt(mouseX, mouseY);
      if (cell >= 0) {
         // A cell past the last layer is the add cell. Clicking the already selected cell changes
         // nothing and plays no sound.
         if (cell > value.layers.size()) addLayer();
         else if (cell != selected) { selected = cell; SlateSounds.tick(); }
         return true;
      }
      int dye = dyeAt(mouseX, mouseY);
      if (dye >= 0) {
         pickDye(Banners.COLORS.get(dye));
         return true;
      }
      int pattern = patternAt(mouseX, mouseY);
      if (pattern >= 0) pickPattern(patterns.get(pattern));
      return true;
   }

   @Override
   public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
      // Returns false when all patterns fit, leaving the event unhandled.
      if (!contains(mouseX, mouseY) || maxScroll() == 0) return false;
      // Moves one row per event whatever the wheel amount. A positive scrollY moves toward the
      // first row.
      patternScroll = class_3532.method_15340(patternScroll - (int) Math.signum(scrollY), 0, maxScroll());
      return true;
   }

   @Override
   public boolean method_25404(int keyCode, int scanCode, int modifiers) {
      if (!field_22763 || !field_22764) return false;
      switch (keyCode) {
         // GLFW key codes. Right and left arrows move the selection between the base and the last
         // layer without wrapping. Delete and Backspace remove the selected layer and do nothing
         // on the base.
         case 262 -> selected = Math.min(value.layers.size(), selected + 1);
         case 263 -> selected = Math.max(0, selected - 1);
         case 261, 259 -> removeLayer(selected);
         default -> { return false; }
      }
      return true;
   }

   // Clicks play their own sound where they change something, so the
   // default press sound is left out.
   public void method_25354(class_1144 handler) {}

   // ==== painting -----------------------------------------------------

   protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
      // Both paint paths share draw, which takes a flag choosing between theme colours and the
      // vanilla look.
      draw(g, mouseX, mouseY, false);
   }

   protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
      draw(g, mouseX, mouseY, true);
   }

   /// A cell for where a design is added or chosen: the soft hover fill
   /// the rest of the app uses, the accent ring under a selection, and
   /// vanilla's bright frame for either where that is the language.
   private static void cell(class_332 g, int x, int y, int w, int h,
                            boolean selected, boolean hover, boolean van, float alpha) {
      // alpha scales every colour, so the cell fades with the widget. The vanilla branch uses
      // square corners (radius 0) and the themed one radius 2.
      Palette p = Theme.current().palette();
      if (van) {
         SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(hover ? 0x90000000 : 0x60000000, alpha));
         SlateDraw.outline(g, x, y, w, h,
               Colors.scaleAlpha(selected ? 0xFFFFFFFF : hover ? 0xFFA0A0A0 : 0xFF404040, alpha), 0);
      } else {
         SlateDraw.pixelRound(g, x, y, w, h,
               Colors.scaleAlpha(selected ? p.surfaceActive() : hover ? p.surfaceHover() : p.bg2(), alpha), 2);
         SlateDraw.outline(g, x, y, w, h,
               Colors.scaleAlpha(selected ? p.accent() : hover ? p.borderStrong() : p.border(), alpha), 2);
      }
   }

   private void draw(class_332 g, int mouseX, int mouseY, boolean van) {
      float alpha = effectiveAlpha();
      // Nearly transparent widgets skip painting entirely.
      if (alpha <= 0.004F) return;
      Palette p = Theme.current().palette();
      int x = method_46426();
      int y = method_46427();
      int height = method_25364();
      // Hover effects need the cursor over an active widget and a point that passes g's
      // method_58135 test.
      boolean over = method_49606() && field_22763 && g.method_58135(mouseX, mouseY);

      class_1767 base = Banners.dye(value.base);
      int lw = layerW();
      int lh = layerH();
      int glyph = glyph();

      // The preview flag fits the widget height, capped per tier, and is
      // centred in the well.
      TeamsDraw.well(g, x, y, WELL_W[size], height, alpha);
      // Width is half the height less 8, capped by tier: 152 tall at SMALL gives 68, capped to 32.
      int flagW = Math.min(FLAG_MAX[size], (height - 16) / 2);
      TeamsDraw.banner(g, value, x + (WELL_W[size] - flagW) / 2,
            y + (height - TeamsDraw.bannerHeight(flagW)) / 2, flagW, 1.0F, 1.4F, alpha);

      // ---- layer row ------------------------------------------------
      if (captions) {
         // Each caption sits in the CAPTION strip just above its band's offset. The layer caption
         // shows the count against the limit of 6.
         TeamsDraw.text(g, TeamsText.t("banner.layers", value.layers.size(), 6),
               columnX(), y + layersY - CAPTION, TeamsDraw.caption(), alpha);
         TeamsDraw.text(g, TeamsText.t("banner.colour"), columnX(), y + dyesY - CAPTION, TeamsDraw.caption(), alpha);
         TeamsDraw.text(g, TeamsText.t("banner.pattern"), columnX(), y + patternsY - CAPTION, TeamsDraw.caption(), alpha);
      }

      int hoverLayer = over ? layerAt(mouseX, mouseY) : -1;
      int artW = lw - 4;   // layer art is twice as tall
      int artH = artW * 2; // as it is wide
      for (int i = 0; i < layerCells(); i++) {
         int cx = layerX(i);
         int cy = y + layersY;
         cell(g, cx, cy, lw, lh, i == selected, i == hoverLayer, van, alpha);

         // An index past the layer count is the add cell and cell 0 is the cloth alone. The others
         // draw one layer over the base dye.
         if (i > value.layers.size()) {
            Icons.draw(g, Icon.PLUS, cx + (lw - glyph) / 2, cy + (lh - glyph) / 2,
                  glyph, Colors.scaleAlpha(i == hoverLayer ? p.text() : p.textMuted(), alpha));
         } else if (i == 0) {
            BannerArt.flag(g, new BannerData(value.base), cx + 2, cy + 2, artW, alpha);
         } else {
            BannerData.Layer layer = value.layers.get(i - 1);
            // When method_12829 returns null the cell art is skipped, and the tooltip below shows
            // the raw string instead.
            class_2960 id = class_2960.method_12829(layer.pattern);
            if (id != null) {
               BannerArt.pattern(g, id, Banners.dye(layer.color), base, cx + 2, cy + 2, artW, artH, alpha);
            }
         }
      }

      if (hoverLayer >= 0) {
         if (hoverLayer > value.layers.size()) {
            SlateTooltips.request(TeamsText.t("banner.add"), this);
         } else if (hoverLayer == 0) {
            SlateTooltips.request(TeamsText.t("banner.cloth", BannerArt.dyeName(base)), this);
         } else {
            BannerData.Layer layer = value.layers.get(hoverLayer - 1);
            class_2960 id = class_2960.method_12829(layer.pattern);
            SlateTooltips.request(List.of(
                  id == null ? class_2561.method_43470(layer.pattern) : BannerArt.patternName(id, Banners.dye(layer.color)),
                  TeamsText.t("banner.layer.hint").method_27692(class_124.field_1080)), this);
         }
      }

      // ---- layer tools ----------------------------------------------
      // Always drawn; tools that cannot act on the selection are dimmed.
      int hoverTool = over ? toolAt(mouseX, mouseY) : -1;
      // The order matches toolAt and toolEnabled: 0 under, 1 over, 2 remove.
      Icon[] tools = {Icon.CHEVRON_LEFT, Icon.CHEVRON_RIGHT, Icon.TRASH};
      int ts = tool();
      for (int i = 0; i < 3; i++) {
         boolean on = toolEnabled(i);
         int tx = toolX(i);
         int ty = toolY();
         if (van) {
            // Hover is passed as 1 or 0, and only for an enabled tool.
            SlateDraw.vanillaButton(g, tx, ty, ts, ts, on && i == hoverTool ? 1.0F : 0.0F, on, alpha);
         } else {
            cell(g, tx, ty, ts, ts, false, on && i == hoverTool, false, alpha);
         }
         // Disabled tools use the dim text colour at 60% alpha. The remove tool turns to the
         // danger colour on hover.
         int fg = !on ? p.textDim() : i == 2 && i == hoverTool ? p.danger()
               : i == hoverTool ? p.text() : p.textMuted();
         Icons.draw(g, tools[i], tx + (ts - glyph) / 2, ty + (ts - glyph) / 2,
               glyph, Colors.scaleAlpha(fg, alpha * (on ? 1.0F : 0.6F)));
      }
      if (hoverTool >= 0) {
         SlateTooltips.request(TeamsText.t(
               hoverTool == 0 ? "banner.under" : hoverTool == 1 ? "banner.over" : "banner.remove"), this);
      }

      // ---- pattern colour -------------------------------------------
      class_1767 current = colorOf(selected);
      // current is the dye of the selected cell, which gets the check mark and the strong outline.
      int hoverDye = over ? dyeAt(mouseX, mouseY) : -1;
      int ds = dye();
      // Corners round a little more at larger tiers; vanilla keeps them
      // square.
      int corner = van ? 0 : size == SMALL ? 2 : 3;
      // inset keeps the top highlight clear of the rounded corners.
      int inset = Math.max(2, corner);
      for (int i = 0; i < Banners.COLORS.size(); i++) {
         class_1767 dye = Banners.COLORS.get(i);
         int dx = dyeX(i);
         // A hovered tile is drawn one pixel higher.
         int dy = y + dyesY - (i == hoverDye ? 1 : 0);
         SlateDraw.pixelRound(g, dx, dy, ds, ds, Colors.scaleAlpha(BannerArt.rgb(dye), alpha), corner);
         // A faint highlight along the top of each tile.
         SlateDraw.hline(g, dx + inset, dy + 1, ds - inset * 2,
               Colors.scaleAlpha(0x30FFFFFF, alpha));

         int rgb = BannerArt.rgb(dye);
         // Unselected tiles get an outline 35% darker than their own colour in the themed look,
         // and black in vanilla.
         int edge = dye == current ? (van ? 0xFFFFFFFF : p.text())
               : van ? 0xFF000000 : Colors.brighten(rgb, -0.35F);
         SlateDraw.outline(g, dx, dy, ds, ds, Colors.scaleAlpha(edge, alpha), corner);
         if (dye == current) {
            // Adding one before halving puts an odd leftover on the left and top: at SMALL,
            // (13-8+1)/2 = 3, leaving 3 pixels before the glyph and 2 after.
            Icons.draw(g, Icon.CHECK, dx + (ds - glyph + 1) / 2, dy + (ds - glyph + 1) / 2,
                  glyph, Colors.scaleAlpha(Colors.readableOn(rgb), alpha));
         }
      }
      if (hoverDye >= 0) {
         SlateTooltips.request(BannerArt.dyeName(Banners.COLORS.get(hoverDye)), this);
      }

      // ---- patterns -------------------------------------------------
      // Each pattern is previewed in the colour it would be drawn in,
      // over the base.
      class_1767 ink = selected > 0 ? current : contrast();
      int hoverPattern = over ? patternAt(mouseX, mouseY) : -1;
      // worn is the selected layer's pattern string, used to ring the matching tile. With the base
      // selected it is the empty string.
      String worn = selected > 0 ? value.layers.get(selected - 1).pattern : "";
      int pw = patternW();
      int ph = patternH();
      // Only the three visible rows are painted. With 16 per row and patternScroll 1 that is
      // indices 16 to 63, trimmed to the pattern count.
      int first = patternScroll * perRow();
      int last = Math.min(patterns.size(), first + PATTERN_ROWS * perRow());
      for (int i = first; i < last; i++) {
         class_2960 id = patterns.get(i);
         int cx = patternX(i);
         int cy = patternY(i);
         boolean sel = id.toString().equals(worn);
         boolean hov = i == hoverPattern;
         // Plain tiles have no frame. The frame is one pixel larger than the tile on each side,
         // and the art sits one pixel inside the tile.
         if (sel || hov) cell(g, cx - 1, cy - 1, pw + 2, ph + 2, sel, hov, van, alpha);
         BannerArt.pattern(g, id, ink, base, cx + 1, cy + 1, pw - 2, ph - 2, alpha);
      }
      if (hoverPattern >= 0) {
         SlateTooltips.request(BannerArt.patternName(patterns.get(hoverPattern), ink), this);
      }

      if (maxScroll() > 0) {
         int trackH = PATTERN_ROWS * patternStepY() - PATTERN_GAP[size];
         // The bar height is the visible share of the track, at least 8. A 70-pixel SMALL track
         // over 5 rows gives 42, and at full scroll the bar sits 28 pixels down.
         int barH = Math.max(8, trackH * PATTERN_ROWS / patternRows());
         // The 2-pixel bar runs along the widget's right edge, beside the pattern band.
         int bx = x + method_25368() - 2;
         int by = y + patternsY + (trackH - barH) * patternScroll / maxScroll();
         SlateDraw.rect(g, bx, y + patternsY, 2, trackH,
               Colors.scaleAlpha(van ? 0xFF000000 : p.surface(), alpha));
         SlateDraw.rect(g, bx, by, 2, barH,
               Colors.scaleAlpha(van ? 0xFFC0C0C0 : p.borderStrong(), alpha));
      }
      if (patterns.isEmpty()) {
         TeamsDraw.text(g, TeamsText.t("banner.no_patterns"), columnX(),
               y + patternsY + 4, p.textMuted(), alpha);
      }

      // Focus lands where the keys act: on the selected layer.
      SlateDraw.focusRing(g, layerX(selected), y + layersY, lw, lh, focus() * alpha);
   }

   protected void method_47399(class_6382 out) {
      // Narrates the widget's message as the title part.
      out.method_37034(class_6381.field_33788, method_25369());
   }
}
