package dev.galvimex.slate.quests.client.vanilla;

import dev.galvimex.slate.core.port.gui.GuiSprites;

import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * The vanilla atlas sprites the quest shell draws, registered through {@code GuiSprites}. Idempotent.
 * The tab strips and page turners are regions of vanilla sheets; the cross, search, and checkmark are
 * painted from fixed pixel maps.
 */
final class PortSprites {

  private static boolean done;

  static synchronized void register() {
    // The flag is set before any registration, so a throw part-way leaves the remaining sprites
    // unregistered and later calls do nothing.
    if (done) return;
    done = true;
    class_2960 tabs = new class_2960("textures/gui/advancements/tabs.png");
    // Each tab side has three idle strips side by side, with the selected strips directly below them.
    side(tabs, "above", "left", "right", 0, 0, 28, 32);
    side(tabs, "below", "left", "right", 84, 0, 28, 32);
    side(tabs, "left", "top", "bottom", 0, 64, 32, 28);
    side(tabs, "right", "top", "bottom", 96, 64, 32, 28);
    class_2960 book = new class_2960("textures/gui/recipe_book.png");
    // Both page turners are 12 by 17 and the highlighted ones sit 18 pixels lower on the 256 by
    // 256 sheet, e.g. forward at y 208 and y 226.
    GuiSprites.region(new class_2960("recipe_book/page_forward"), book, 1, 208, 12, 17, 256, 256);
    GuiSprites.region(new class_2960("recipe_book/page_forward_highlighted"), book, 1, 226, 12, 17, 256, 256);
    GuiSprites.region(new class_2960("recipe_book/page_backward"), book, 14, 208, 12, 17, 256, 256);
    GuiSprites.region(new class_2960("recipe_book/page_backward_highlighted"), book, 14, 226, 12, 17, 256, 256);
    GuiSprites.painted(new class_2960("widget/cross_button"),
        (g, x, y, z, w, h) -> cross(g, x, y, w, h, 0xFF595959));
    GuiSprites.painted(new class_2960("widget/cross_button_highlighted"),
        (g, x, y, z, w, h) -> cross(g, x, y, w, h, 0xFF000000));
    GuiSprites.painted(new class_2960("icon/search"), PortSprites::magnifier);
    GuiSprites.painted(new class_2960("icon/checkmark"), PortSprites::check);
  }

  /**
   * Registers the three idle strips of one tab side and their selected variants below them. */
  private static void side(
      class_2960 sheet, String name, String first, String last, int x, int y, int w, int h) {
    String[] places = {first, "middle", last};
    for (int i = 0; i < 3; i++) {
      String id = "advancements/tab_" + name + "_" + places[i];
      // Strip i starts at x + i * w, so with x 0 and w 28 the idle strips begin at 0, 28 and 56,
      // and the selected copy sits h pixels below.
      GuiSprites.region(new class_2960(id), sheet, x + i * w, y, w, h, 256, 256);
      GuiSprites.region(new class_2960(id + "_selected"), sheet, x + i * w,
          y + h, w, h, 256, 256);
    }
  }

  /**
   * A diagonal cross two pixels wide, centred in the box, in the given ink. */
  private static void cross(class_332 g, int x, int y, int w, int h, int ink) {
    // The cross leaves a three-pixel margin on each side of the shorter edge; a 14 by 14 box gives
    // a 8 pixel cross starting at offset 3. Boxes under 7 pixels give no cross.
    int size = Math.min(w, h) - 6;
    int left = x + (w - size) / 2;
    int top = y + (h - size) / 2;
    for (int i = 0; i < size; i++) {
      // Each step fills a 2 by 1 run, so both strokes are two pixels wide and stretch one pixel
      // past the square on the right.
      g.method_25294(left + i, top + i, left + i + 2, top + i + 1, ink);
      g.method_25294(left + size - 1 - i, top + i, left + size + 1 - i, top + i + 1, ink);
    }
  }

  /**
   * The glyph is a fixed 9 by 9 map drawn from the box's top-left corner; w, h and z are ignored,
   * so larger boxes are not filled.
   */
  private static void magnifier(class_332 g, int x, int y, int z, int w, int h) {
    int ink = 0xFF404040;
    String[] rows = {
        ".XXXX....",
        "X....X...",
        "X....X...",
        "X....X...",
        "X....X...",
        ".XXXX....",
        ".....XX..",
        "......XX.",
        ".......XX"};
    for (int r = 0; r < rows.length; r++) {
      for (int c = 0; c < rows[r].length(); c++) {
        if (rows[r].charAt(c) == 'X') g.method_25294(x + c, y + r, x + c + 1, y + r + 1, ink);
      }
    }
  }

  private static void check(class_332 g, int x, int y, int z, int w, int h) {
    int ink = 0xFF404040;
    String[] rows = {
        "......XX.",
        ".....XX..",
        "X...XX...",
        "XX.XX....",
        ".XXX.....",
        "..X......"};
    for (int r = 0; r < rows.length; r++) {
      for (int c = 0; c < rows[r].length(); c++) {
        // The check is drawn one row lower than its map, so its six rows occupy rows 1 to 6 of the
        // box.
        if (rows[r].charAt(c) == 'X') g.method_25294(x + c, y + r + 1, x + c + 1, y + r + 2, ink);
      }
    }
  }

  private PortSprites() {}
}
