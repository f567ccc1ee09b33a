/*
 * Adds one shared row of icon buttons to inventory-type container screens and keeps it placed
 * clear of the window, the recipe book and other controls. Mods call register with an Entry, and
 * the first registration hooks a screen-init listener that adds a single row to each matching
 * screen. The row re-filters the entries and recomputes its position on construction, on every
 * mouse press and on every draw: first above the window, snapping to a tab strip when there is
 * one, then in one or two columns beside it. Clicks and Enter or Space run the chosen entry's
 * action; failing predicates, actions and warning suppliers are swallowed.
 */
package dev.galvimex.slate.core.client.invrow;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.mixin.ContainerScreenAccessor;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.class_1144;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_518;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

/**
 * A shared row of icon buttons shown on the inventory and creative screens, and
 * whatever else a mod registers.
 *
 * <p>There is one row, not one per feature. Each entry declares its own
 * predicate, so on a screen where a case does not apply the feature simply does
 * not appear; the row draws nothing when nothing on it applies.
 */
public final class InventoryRow extends SlateWidget {

    /**
     * SIZE is the side of each square cell, GAP is the spacing used when no tab strip sets the
     * pitch, GLYPH is the icon size centred in a cell, and LIFT is the clearance kept between the
     * row and whatever it sits next to.
     */
    public static final int SIZE = 22;
    public static final int GAP = 2;
    public static final int GLYPH = 16;
    private static final int LIFT = 6;

    /** @param waiting non-empty lines show a warning dot and tooltip when the feature is not ready */
public record Entry(
            String id,
            Icon icon,
            Supplier<class_2561> label,
            @Nullable Supplier<class_304> key,
            int order,
            BooleanSupplier shown,
            Runnable action,
            @Nullable Supplier<List<class_2561>> waiting) {

        public @Nullable Supplier<class_304> key() {
            return key;
        }

        public @Nullable Supplier<List<class_2561>> waiting() {
            return waiting;
        }

    }

    /**
     * Global registry shared by every screen, kept sorted by order; being copy-on-write, refresh
     * and entries iterate a snapshot while register changes it.
     */
    private static final java.util.List<Entry> ENTRIES = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Guards the screen-init listener so it is registered once, however many entries arrive.
     */
    private static boolean hooked;

    /**
     * Replaces any entry with the same id, then re-sorts by order; since the sort is stable,
     * entries with equal order keep registration order.
     */
    public static synchronized void register(Entry entry) {
        ENTRIES.removeIf(e -> e.id().equals(entry.id()));
        ENTRIES.add(entry);
        ENTRIES.sort(java.util.Comparator.comparingInt(Entry::order));
        if (!hooked) {
            hooked = true;
            SlateEvents.SCREEN_INIT_POST.register(InventoryRow::onScreenInit);
        }
    }

    public static java.util.List<Entry> entries() {
        // Returns an unmodifiable snapshot, so callers cannot change the registry through it.
        return java.util.List.copyOf(ENTRIES);
    }

    /** the on-screen row as {x, y, w, h}, for code that must keep off it; null when it is not drawn */
    @Nullable
    public static int[] bounds(class_437 screen) {
        // Returns the first row child that is both flagged by field_22764 and has at least one
        // shown entry; a row with nothing shown reports null.
        for (class_364 child : screen.method_25396()) {
            if (child instanceof InventoryRow row && row.field_22764 && !row.shown.isEmpty()) {
                return new int[] {row.method_46426(), row.method_46427(), row.method_25368(), row.method_25364()};
            }
        }
        return null;
    }

    private static void onScreenInit(class_437 screen) {
        // Only container screens the mixin can add children to are handled.
        if (!(screen instanceof class_465<?> container) || !(screen instanceof LayoutApplier.ScreenAccess access)) {
            return;
        }
        String name = screen.getClass().getName();
        boolean better = name.startsWith("dev.galvimex.betterinventory.")
                && name.endsWith("BetterInventoryScreen");
        // Beyond the inventory and creative screens, only a screen whose class name has the
        // betterinventory package prefix and the BetterInventoryScreen suffix gets a row.
        if (!(screen instanceof class_490) && !(screen instanceof class_481) && !better) {
            return;
        }
        if (!(screen instanceof ContainerScreenAccessor place)) {
            return;
        }
        // At most one row per screen: if one is already among the children, nothing is added.
        for (class_364 child : screen.method_25396()) {
            if (child instanceof InventoryRow) {
                return;
            }
        }
        // creative tabs sit above the window, except on Slate's own creative screens
        access.slate$add(new InventoryRow(container, place,
                screen instanceof class_481 && !name.startsWith("dev.galvimex.slate.menu.client.creative.")));
    }

    /**
     * The screen the row belongs to.
     */
    private final class_465<?> screen;
    /**
     * Accessor used to read the window's left, top, width and height for every placement pass.
     */
    private final ContainerScreenAccessor place;
    /**
     * True when tabs sit above and below the window; it lifts the top edge by 28 and grows the
     * window obstacle.
     */
    private final boolean tabsAbove;

    /**
     * Entries whose predicate passed on the last refresh, in order, capped at the hover array's
     * length.
     */
    private final java.util.List<Entry> shown = new ArrayList<>();
    /**
     * One hover animation per possible cell; its length of 8 is also the most entries the row
     * shows.
     */
    private final dev.galvimex.slate.core.gfx.Anim[] hover = new dev.galvimex.slate.core.gfx.Anim[8];
    /**
     * Cells per line in the current layout; buttonX and buttonY wrap indices by it.
     */
    private int columns = 1;
    /**
     * Distance between cell origins: SIZE + GAP, or a tab strip's pitch when the row snaps above
     * tabs.
     */
    private int pitch = SIZE + GAP;
    /**
     * Index into shown that keyboard moves and Enter act on; reset to 0 when the list shrinks
     * below it.
     */
    private int focusIndex;
    /**
     * Cell last clicked, drawn one pixel lower while the widget reports pressed; -1 means none.
     */
    private int pressedIndex = -1;

    private InventoryRow(class_465<?> screen, ContainerScreenAccessor place, boolean tabsAbove) {
        // Placeholder bounds and an empty message; follow below sets the real position and size.
        super(0, 0, SIZE, SIZE, class_2561.method_43473());
        this.screen = screen;
        this.place = place;
        this.tabsAbove = tabsAbove;
        for (int i = 0; i < hover.length; i++) {
            // Every cell starts at hover 0 and eases over 140 with OUT_CUBIC.
            hover[i] = new dev.galvimex.slate.core.gfx.Anim(0f, 140, dev.galvimex.slate.core.gfx.Ease.OUT_CUBIC);
        }
        follow();
    }

    private void refresh() {
        shown.clear();
        for (Entry e : ENTRIES) {
            try {
                if (e.shown().getAsBoolean()) {
                    shown.add(e);
                }
            } catch (RuntimeException | LinkageError failed) {
                // a failing predicate must not take the row down
            }
            // Stops once the hover array is full, so entries past the eighth shown one are
            // skipped.
            if (shown.size() == hover.length) {
                break;
            }
        }
        // field_22763 is set from whether anything is shown and is checked in method_25405, so an
        // empty row takes no mouse hits.
        field_22763 = !shown.isEmpty();
        if (focusIndex >= shown.size()) {
            focusIndex = 0;
        }
    }

    /** a tab strip above the window: {x0, pitch, cell width, cell count, centre} */
    private record Tabs(int x0, int pitch, int cellW, int cells, int middle) {
    }

    /**
     * Fixed strip for tabs above the window: 7 cells 27 apart and 26 wide from the window's left
     * edge; middle 0 makes follow centre on the window.
     */
    private static final Tabs CREATIVE_TABS = new Tabs(0, 27, 26, 7, 0);

    /** Places the row above the window, or beside it when there is no room above. */
    private void follow() {
        refresh();
        // Sizes for at least one cell even when nothing is shown, so the width is never negative.
        int n = Math.max(1, shown.size());
        int left = place.slate$leftPos();
        int top = place.slate$topPos();
        int pw = place.slate$imageWidth();
        int ph = place.slate$imageHeight();

        java.util.List<int[]> blocked = obstacles(left, top, pw, ph);
        int topEdge = tabsAbove ? top - 28 : top;
        boolean better = screen.getClass().getName().startsWith("dev.galvimex.betterinventory.");
        Tabs tabs = better ? BetterTabs.get() : (tabsAbove ? CREATIVE_TABS : null);
        // Above tabs the pitch follows the strip, but never below SIZE + 1 so cells never touch;
        // for the creative strip this is max(23, 27) = 27.
        pitch = tabs != null ? Math.max(SIZE + 1, tabs.pitch()) : SIZE + GAP;

        // Row width is n cells plus n - 1 gaps of pitch - SIZE; for 3 cells at pitch 24 that is 66
        // + 4 = 70, at pitch 27 it is 66 + 10 = 76.
        int rowW = n * SIZE + (n - 1) * (pitch - SIZE);
        // a tab strip may have its own centre rather than the window's
        int middle = tabs != null && tabs.middle() > 0 ? left + tabs.middle() : left + pw / 2;
        int x = middle - rowW / 2;
        if (tabs != null) {
            // Snaps to the first run of n tab cells whose centred start is within 3 pixels of the
            // centred position; for the creative strip a cell starts at left + s * 27 + 2.
            for (int s = 0; s + n <= tabs.cells(); s++) {
                int onCells = left + tabs.x0() + s * tabs.pitch() + (tabs.cellW() - SIZE) / 2;
                if (Math.abs(onCells - x) <= 3) {
                    x = onCells;
                    break;
                }
            }
        }
        int y = topEdge - LIFT - SIZE;

        // Each pass moves the row to LIFT above the rectangle it overlaps, up to six times; a row
        // still blocked after that falls to the checks below.
        for (int pass = 0; pass < 6; pass++) {
            int[] hit = hit(x, y, rowW, SIZE, blocked);
            if (hit == null) {
                break;
            }
            y = hit[1] - SIZE - LIFT;
        }
        // Above the top of the screen, the row is pulled down to y = 2 if that spot is free.
        if (y < 2 && hit(x, 2, rowW, SIZE, blocked) == null) {
            y = 2;
        }
        // Accepted only when fully on screen with a 2-pixel margin and clear of every obstacle;
        // cols = n gives a single line.
        if (y >= 2 && x >= 2 && x + rowW <= screen.field_22789 - 2
                && hit(x, y, rowW, SIZE, blocked) == null) {
            place(x, y, n, n);
            return;
        }

        // No room above: try one or two columns beside the window or the open recipe book.
        pitch = SIZE + GAP;
        int bookLeft = bookOpen() ? Math.min(left, bookLeft()) : left;
        // Tries one column, then two, each first to the right of the window, then to the left of
        // the window or the open book, whichever is further left; for 5 entries two columns give 3
        // rows, 46 by 70 pixels.
        for (int cols = 1; cols <= Math.min(2, n); cols++) {
            int rows = (n + cols - 1) / cols;
            int w = cols * SIZE + (cols - 1) * GAP;
            int h = rows * SIZE + (rows - 1) * GAP;
            int[] xs = {left + pw + LIFT + 1, bookLeft - LIFT - 1 - w};
            for (int bx : xs) {
                if (bx < 2 || bx + w > screen.field_22789 - 2) {
                    continue;
                }
                // Starts vertically centred on the window, clamped to stay 2 pixels inside the
                // screen.
                int by = class_3532.method_15340(top + (ph - h) / 2, 2, screen.field_22790 - 2 - h);
                for (int pass = 0; pass < 6; pass++) {
                    int[] hit = hit(bx, by, w, h, blocked);
                    if (hit == null) {
                        break;
                    }
                    by = hit[1] + hit[3] + LIFT;
                }
                if (by + h <= screen.field_22790 - 2 && hit(bx, by, w, h, blocked) == null) {
                    place(bx, by, cols, n);
                    return;
                }
            }
        }
        // When nothing fits, falls back to the above-window position clamped onto the screen,
        // overlap or not.
        place(Math.max(2, x), Math.max(1, y), n, n);
    }

    private void place(int x, int y, int cols, int n) {
        // Height counts rows of columns cells; with cols equal to n there is one row, so the
        // height is SIZE.
        columns = Math.max(1, cols);
        int rows = (n + columns - 1) / columns;
        method_46421(x);
        method_46419(y);
        method_25358(columns * SIZE + (columns - 1) * (pitch - SIZE));
        method_53533(rows * SIZE + (rows - 1) * (pitch - SIZE));
    }

    /** Rectangles the row must stay off: the window, the recipe book, every other control. */
    private java.util.List<int[]> obstacles(int left, int top, int pw, int ph) {
        java.util.List<int[]> out = new ArrayList<>();
        // With tabs above, the window rectangle starts 28 higher and ends 28 lower, covering a tab
        // band on both sides.
        out.add(new int[] {left, tabsAbove ? top - 28 : top, pw, ph + (tabsAbove ? 56 : 0)});
        if (bookOpen()) {
            out.add(new int[] {bookLeft(), (screen.field_22790 - 166) / 2, 147, 166});
        }
        for (class_364 child : screen.method_25396()) {
            // Only visible widgets with a positive size count; the row itself is skipped so it
            // never blocks itself.
            if (child != this && child instanceof class_339 other && other.field_22764
                    && other.method_25368() > 0 && other.method_25364() > 0) {
                out.add(new int[] {other.method_46426(), other.method_46427(), other.method_25368(), other.method_25364()});
            }
        }
        return out;
    }

    /**
     * Returns the first blocked rectangle the box overlaps, treating each one as one pixel larger
     * on every side; against x 10 width 20, a box at x 30 hits and one at x 31 does not.
     */
    private static @Nullable int[] hit(int x, int y, int w, int h, java.util.List<int[]> blocked) {
        for (int[] b : blocked) {
            if (x < b[0] + b[2] + 1 && x + w > b[0] - 1 && y < b[1] + b[3] + 1 && y + h > b[1] - 1) {
                return b;
            }
        }
        return null;
    }

    private boolean bookOpen() {
        try {
            // Any runtime failure while asking the screen about its book is treated as closed.
            return screen instanceof class_518 book && book.method_2659().method_2605();
        } catch (RuntimeException notPresent) {
            return false;
        }
    }

    private int bookLeft() {
        return (screen.field_22789 - 147) / 2 - 86;
    }

    private int buttonX(int i) {
        // Cells fill row by row: index i sits at column i % columns and row i / columns, one pitch
        // apart.
        return method_46426() + (i % columns) * pitch;
    }

    private int buttonY(int i) {
        return method_46427() + (i / columns) * pitch;
    }

    /** BetterInventory's tab strip, read by reflection so it does not have to be installed. */
    private static final class BetterTabs {
        /**
         * Cached strip, or null when the class or its fields are absent or the values fail the
         * checks.
         */
        private static @Nullable Tabs tabs;
        /**
         * Set before the first lookup, so a failed lookup is not retried.
         */
        private static boolean read;

        static @Nullable Tabs get() {
            if (read) {
                return tabs;
            }
            read = true;
            try {
                Class<?> layout = Class.forName("dev.galvimex.betterinventory.BetterInventoryLayout");
                int x0 = layout.getField("TAB_X0").getInt(null);
                int spacing = layout.getField("TAB_SPACING").getInt(null);
                int w = layout.getField("TAB_W").getInt(null);
                int strip = layout.getField("CENTER_X").getInt(null);
                int middle = layout.getField("STRIP_CENTER_X").getInt(null);
                // CENTER_X is the LEFT edge of the strip, not its middle (STRIP_CENTER_X is),
                // so the strip runs from it to twice its offset from the centre line
                int stripEnd = strip + 2 * (middle - strip);
                // From x0 10, spacing 27, width 26, strip 10 and middle 100, stripEnd is 190 and
                // the count is (180 + 1) / 27 = 6 cells that fit before 190.
                if (spacing > 0 && w > 0 && x0 >= strip) {
                    tabs = new Tabs(x0, spacing, w, Math.max(1, (stripEnd - x0 + spacing - w) / spacing), middle);
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException notInstalled) {
                tabs = null;
            }
            return tabs;
        }
    }

    /**
     * Returns the first cell under the point, or -1; the gaps between cells belong to no cell.
     */
    private int indexAt(double mouseX, double mouseY) {
        for (int i = 0; i < shown.size(); i++) {
            int bx = buttonX(i);
            int by = buttonY(i);
            if (mouseX >= bx && mouseX < bx + SIZE && mouseY >= by && mouseY < by + SIZE) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // Hover and clicks register only over a cell, not over the gaps or an empty row.
        return field_22763 && field_22764 && indexAt(mouseX, mouseY) >= 0;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Re-lays out first so the hit test uses the current position.
        follow();
        // Only the primary button over a cell is passed to the base handling; anything else is
        // left to other widgets.
        if (button == 0 && indexAt(mouseX, mouseY) >= 0) {
            return super.method_25402(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        int i = indexAt(mouseX, mouseY);
        if (i < 0) {
            return;
        }
        pressedIndex = i;
        focusIndex = i;
        SlateSounds.click();
        run(shown.get(i));
    }

    private static void run(Entry e) {
        try {
            e.action().run();
        } catch (RuntimeException | LinkageError felBack) {
            // a failing action must not crash the screen under it
        }
    }

    @Override
    public void method_25354(class_1144 handler) {
        // the row plays its own click sound
    }

    /** Arrow keys move the choice, Enter or Space applies it, so the row works without a mouse. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // With nothing shown every key is declined so other handlers get it.
        if (shown.isEmpty()) {
            return false;
        }
        // Arrow keys at either end return false instead of consuming the key.
        if (keyCode == 262 && focusIndex < shown.size() - 1) {
            focusIndex++;
            return true;
        }
        if (keyCode == 263 && focusIndex > 0) {
            focusIndex--;
            return true;
        }
        if (keyCode != 257 && keyCode != 32 && keyCode != 335) {
            return false;
        }
        SlateSounds.click();
        run(shown.get(focusIndex));
        return true;
    }

    private void draw(class_332 g, int mouseX, int mouseY, boolean vanilla) {
        // Re-lays out every frame, so the row follows the window and the recipe book as they move.
        follow();
        if (shown.isEmpty()) {
            return;
        }
        dev.galvimex.slate.core.theme.Palette palette = dev.galvimex.slate.core.theme.Theme.current().palette();
        float alpha = effectiveAlpha();
        // A cell is hot only when the graphics context accepts the mouse point, and then only the
        // one under it.
        int hot = g.method_58135(mouseX, mouseY) ? indexAt(mouseX, mouseY) : -1;

        // Glyphs are centred in the cell.
        int inset = (SIZE - GLYPH) / 2;
        for (int i = 0; i < shown.size(); i++) {
            Entry e = shown.get(i);
            hover[i].set(i == hot);
            float amount = hover[i].get();
            // The pressed offset lasts only while the widget is still pressed.
            boolean down = i == pressedIndex && isPressed();
            int x = buttonX(i);
            int y = buttonY(i) + (down ? 1 : 0);

            if (vanilla) {
                dev.galvimex.slate.core.gfx.SlateDraw.vanillaButton(g, x, y, SIZE, SIZE,
                        Math.max(amount, method_25370() && i == focusIndex ? 1f : 0f), true, alpha);
                dev.galvimex.slate.core.gfx.Icons.draw(g, e.icon(), x + inset, y + inset, GLYPH,
                        dev.galvimex.slate.core.theme.Colors.scaleAlpha(0xFFFFFFFF, alpha));
            } else {
                dev.galvimex.slate.core.gfx.SlateDraw.darkFace(g, x, y, SIZE, SIZE, amount, down ? 1f : 0f, true, alpha);
                dev.galvimex.slate.core.gfx.Icons.draw(g, e.icon(), x + inset, y + inset, GLYPH,
                        dev.galvimex.slate.core.theme.Colors.scaleAlpha(dev.galvimex.slate.core.theme.Colors.lerp(
                                palette.textMuted(), palette.text(), amount), alpha));
                if (method_25370() && i == focusIndex) {
                    dev.galvimex.slate.core.gfx.SlateDraw.focusRing(g, x, y, SIZE, SIZE, focus() * alpha);
                }
            }

            // The dot is drawn when the entry's supplier returns any lines; null or failing
            // suppliers yield none.
            java.util.List<class_2561> waiting = waiting(e);
            if (!waiting.isEmpty()) {
                // Raised above the buttons beside it, and opaque, so a neighbour never shows through.
                g.method_51448().method_22903();
                // Pushed forward along z so the dot covers neighbouring cells; a dark radius-3
                // disc under a radius-2 coloured one leaves a one-pixel border.
                g.method_51448().method_46416(0, 0, 200);
                dev.galvimex.slate.core.gfx.SlateDraw.pixelCircle(g, x + SIZE - 2, y + 2, 3, 0xFF101010);
                dev.galvimex.slate.core.gfx.SlateDraw.pixelCircle(g, x + SIZE - 2, y + 2, 2,
                        vanilla ? 0xFFFFAA00 : palette.warning());
                g.method_51448().method_22909();
            }

            // The tooltip waits until the hover animation is past 0.9, so moving quickly across
            // the row does not flash tips.
            if (i == hot && amount > 0.9f) {
                java.util.List<class_2561> tip = new ArrayList<>();
                tip.add(title(e));
                for (class_2561 line : waiting) {
                    tip.add(line.method_27661().method_27692(class_124.field_1065));
                }
                SlateTooltips.request(tip, this);
            }
        }
    }

    private static class_2561 title(Entry e) {
        class_2561 label = e.label().get();
        class_304 key = e.key() == null ? null : e.key().get();
        // A missing or unbound key binding leaves just the label; otherwise the key's name follows
        // after two spaces in a different colour.
        if (key == null || key.method_1415()) {
            return label;
        }
        return class_2561.method_43473()
                .method_10852(label)
                .method_10852(class_2561.method_43470("  "))
                .method_10852(key.method_16007().method_27661().method_27692(class_124.field_1080));
    }

    private static java.util.List<class_2561> waiting(Entry e) {
        // Callers always get a list, never null.
        if (e.waiting() == null) {
            return java.util.List.of();
        }
        try {
            java.util.List<class_2561> lines = e.waiting().get();
            return lines == null ? java.util.List.of() : lines;
        } catch (RuntimeException | LinkageError failed) {
            return java.util.List.of();
        }
    }

    @Override
    protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, false);
    }

    @Override
    protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, true);
    }

    @Override
    protected void method_47399(class_6382 out) {
        // Narrates the focused entry's label, with the index clamped in case the list shrank.
        if (!shown.isEmpty()) {
            out.method_37034(class_6381.field_33788,
                    shown.get(Math.min(focusIndex, shown.size() - 1)).label().get());
        }
    }

}
