package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;

import java.util.List;

/** Opens a right-click menu of rows at a point, as wide as its widest row. */
public final class SlateContextMenu {

    private static final int MIN_WIDTH = 90;
    /** Room for the icon, the gaps and the padding around a row's label. */
    private static final int ROW_PAD = 34;

    private SlateContextMenu() {}

    /** Opens {@code items} with the top-left corner at ({@code x}, {@code y}). */
    public static MenuPopup open(int x, int y, List<MenuPopup.Item> items) {
        // The menu is at least 90 wide, and separators take no part in the width. For example, a
        // 70 pixel label makes it 104.
        int w = MIN_WIDTH;
        for (MenuPopup.Item item : items) {
            if (!item.separator()) w = Math.max(w, SlateDraw.width(item.label()) + ROW_PAD);
        }
        MenuPopup menu = new MenuPopup(x, y, items, w);
        Popups.open(menu);
        return menu;
    }

    /** Opens {@code items} at a pointer position, on the pixel the pointer is over. */
    public static MenuPopup open(double x, double y, List<MenuPopup.Item> items) {
        // Math.floor rather than a cast, so negative fractions go down: -0.5 gives -1, not 0.
        return open((int) Math.floor(x), (int) Math.floor(y), items);
    }
}
