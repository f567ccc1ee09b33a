package dev.galvimex.slate.quests.client.editor;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.quests.client.view.ItemSpecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Catalog picker: a search field over a scrollable grid (or list) of entries,
 * a few "carried items" up front, and a manual field for anything the list
 * doesn't show.
 */
final class PickerPopup extends WidgetPopup {

    private static final int PAD = 8;
    private static final int CELL = 18;
    private static final int LINE = 14;
    private static final int HEAD = 15;
    private static final int COLS = 13;
    private static final int GUTTER = 6;

    private final Pickers.What what;
    private final String current;
    private final Consumer<String> onPick;

    private final SlateSearchField search;
    @Nullable
    private final SlateSegmented<Catalog.Kind> tabs;
    /** Stat catalogs only: which type's ids are on show right now. */
    @Nullable
    private final SlateDropdown<String> statType;
    private final EditField manual;
    private final SlateButton use;

    private Catalog.Kind kind;
    private String arg = "";
    private String query = "";
    private List<Catalog.Entry> shown = List.of();
    private final List<Catalog.Entry> carried;

    private final Anim scroll = new Anim(0f, 140, Ease.OUT_CUBIC);
    /** Keyboard cursor into {@link #shown} (-1 = none). Arrows move it, Enter takes it. */
    private int cursor = -1;
    private int hover = -1;
    private int hoverCarried = -1;
    /** Entry to scroll into view on the next layout (-1 = none). */
    private int toReveal = -1;
    private long hoverSinceMs;

    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int carriedY;

    PickerPopup(Pickers.What what, @Nullable String current, Consumer<String> onPick) {
        this.what = what;
        this.current = current == null ? "" : current.trim();
        this.onPick = onPick;

        // Open on the kind the value hints at: a #tag to the tags tab, an existing
        // icon glyph to the glyph picker.
        Catalog.Kind first = what.kinds.get(0);
        // The second kind is taken to be the tag kind. It is only chosen when a second kind
        // exists.
        if (this.current.startsWith("#") && what.kinds.size() > 1) first = what.kinds.get(1);
        // This runs after the tag check, so an "icon:" value still opens on glyphs.
        if (this.current.startsWith("icon:") && what.kinds.contains(Catalog.Kind.GLYPHS)) first = Catalog.Kind.GLYPHS;
        this.kind = first;

        this.search = add(new SlateSearchField(0, 0, 100, q -> {
            this.query = q == null ? "" : q;
            refresh();
        }));
        search.placeholder(Tr.t("pick.search"));
        search.setMaxLength(64);

        this.tabs = what.kinds.size() > 1
                ? add(new SlateSegmented<>(0, 0, 100, what.kinds, kind,
                        k -> Tr.t("pick.tab." + k.name().toLowerCase(Locale.ROOT)),
                        k -> {
                            this.kind = k;
                            refresh();
                        }))
                : null;
        if (tabs != null) tabs.setHeight(18);

        // Statistic targets are listed per type, so stats get a type selector in
        // front of the list, starting on the type of the current value if known.
        if (what == Pickers.What.STAT) {
            List<String> types = Catalog.statTypes();
            // The type is everything before the '/' that follows the namespace.
            int slash = this.current.indexOf('/', Math.max(0, this.current.indexOf(':')));
            // Only slash > 0 counts. A leading '/' or no slash at all leaves the type unknown, so
            // the first type is used.
            String had = slash > 0 ? this.current.substring(0, slash) : "";
            this.arg = types.contains(had) ? had : types.isEmpty() ? "" : types.get(0);
            this.statType = add(new SlateDropdown<>(0, 0, 100,
                    types, arg,
                    t -> Component.literal(ItemSpecs.readable(t)),
                    t -> {
                        this.arg = t;
                        refresh();
                    })
                    .label(Tr.t("pick.stat_type")));
            statType.setHeight(18);
        } else {
            this.statType = null;
        }

        this.manual = add(new EditField(100, Tr.t("pick.manual"), this.current)
                .max(2048)
                .hint(Tr.t("pick.manual"))
                .tooltip(Tr.t("pick.manual.tip")));
        manual.valid(s -> Pickers.readable(what, s));

        this.use = add(new SlateButton(0, 0, 44, 18, Tr.t("pick.use"), this::useManual));
        use.tip(Tr.t("pick.use.tip"));

        this.carried = what.carried()
                ? Catalog.carried(what == Pickers.What.ICON || what == Pickers.What.GIFT,
                what == Pickers.What.BLOCK)
                : List.of();

        refresh();
        // Focus starts in the search box.
        focus(search);
    }

    private void refresh() {
        this.shown = Catalog.find(Catalog.of(kind, arg), query);
        // A new result set starts back at the top with no cursor or hover, so old indices never
        // point into the new list.
        scroll.snap(0f);
        this.cursor = -1;
        this.hover = -1;
        this.toReveal = -1;
        // The current value is only sought on an unfiltered list. Once the user types, the cursor
        // stays at -1 until the arrows move it.
        if (query.isBlank() && !current.isEmpty()) {
            // The value's current target is on show and highlighted, so re-opening
            // the picker starts looking at it.
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).value.equals(current)) {
                    this.cursor = i;
                    // The reveal waits for layout(), because the list size and column count are
                    // not known until then.
                    this.toReveal = i;
                    return;
                }
            }
        }
    }

    /** Whether the current kind is shown as a grid of cells rather than as rows. */
    private boolean grid() {
        return kind.grid();
    }

    private int cols() {
        // At least one column, so a very narrow popup still divides safely.
        return grid() ? Math.max(1, listW / CELL) : 1;
    }

    private int rowHeight() {
        // Rows stretch so a whole number fits the view: listH 98 gives 98/7 = 14, listH 112 gives
        // 112/8 = 14. Below one LINE the row stays at LINE, which also keeps the inner division
        // from reaching zero.
        return grid() ? CELL : (listH < LINE ? LINE : listH / (listH / LINE));
    }

    private int rows() {
        // This is ceiling division. 27 entries in 13 columns give 3 rows.
        return (shown.size() + cols() - 1) / cols();
    }

    private int maxScroll() {
        return Math.max(0, rows() * rowHeight() - listH);
    }

    private boolean showsCarried() {
        // Carried items only go with the first tab.
        return !carried.isEmpty() && kind == what.kinds.get(0);
    }

    @Override
    protected void layout() {
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        w = Math.min(256, sw - 12);
        int inner = w - PAD * 2;

        // Fixed vertical chrome above the list, then the list takes what's left.
        int top = HEAD + 24
                + (tabs == null && statType == null ? 0 : 22)
                + (showsCarried() ? 33 : 0);
        int foot = 17 + 6;
        // 16 of margin is reserved above and below the popup.
        int room = sh - 16 - 16 - top - foot;
        // The list is a whole number of cells tall, between 2 and 7 rows. Room of 100 gives
        // 100/18*18 = 90. When room is small the minimum of 36 wins, and the popup may then run
        // past the screen.
        listH = Math.max(CELL * 2, Math.min(CELL * 7, room / CELL * CELL));
        h = PAD + top + listH + foot + PAD;
        x = (sw - w) / 2;
        int y = Math.max(4, (sh - h) / 2);
        this.y = y;

        int yy = y + PAD + HEAD;
        search.setX(x + PAD);
        search.setY(yy);
        search.setWidth(inner);
        yy += 24;

        if (tabs != null) {
            tabs.setX(x + PAD);
            tabs.setY(yy);
            tabs.setWidth(inner);
            yy += 22;
        }
        if (statType != null) {
            statType.setX(x + PAD);
            statType.setY(yy);
            statType.setWidth(inner);
            yy += 22;
        }
        if (showsCarried()) {
            // 11 pixels are left above the strip for its label, which is drawn at carriedY - 10.
            carriedY = yy + 11;
            yy += 33;
        }

        listX = x + PAD;
        listY = yy;
        // The gutter to the right of the list holds the scroll thumb. Cells and hit tests never
        // reach into it.
        listW = inner - GUTTER;

        // Manual row under the list.
        int my = listY + listH + 5;
        manual.setX(x + PAD);
        manual.setY(my);
        manual.setWidth(inner - use.getWidth() - 4);
        use.setX(x + w - PAD - use.getWidth());
        use.setY(my);

        if (toReveal >= 0) {
            int rh = rowHeight();
            // Centered in the view: breathing room above means a revealed choice
            // reads as part of the catalog, not as its first row.
            int above = Math.max(0, (listH / rh - 1) / 2);
            int row = toReveal / cols();
            // snap jumps straight there, so reopening the picker does not animate a scroll.
            scroll.snap(Mth.clamp((row - above) * rh, 0, maxScroll()));
            toReveal = -1;
        }
        // The column count (and the row height with it) can change on resize;
        // keep scroll in range.
        scroll.set(Mth.clamp(scroll.target(), 0f, maxScroll()));
    }

    /** Catalog index under the cursor, or -1. */
    private int indexAt(double mx, double my) {
        if (mx < listX || mx >= listX + listW || my < listY || my >= listY + listH) return -1;
        // The row is counted in content space, so the scroll offset is added.
        int row = (int) ((my - listY + scroll.get()) / rowHeight());
        int col = grid() ? (int) ((mx - listX) / CELL) : 0;
        // A leftover strip narrower than a cell on the right side is not a hit.
        if (col >= cols()) return -1;
        int i = row * cols() + col;
        return i >= 0 && i < shown.size() ? i : -1;
    }

    private int carriedAt(double mx, double my) {
        if (!showsCarried() || my < carriedY || my >= carriedY + CELL || mx < listX) return -1;
        int i = (int) ((mx - listX) / CELL);
        // The carried strip may also use the gutter width, so it can hold one more cell than a
        // list row. It stays capped at the carried count.
        return i >= 0 && i < Math.min(carried.size(), (listW + GUTTER) / CELL) ? i : -1;
    }

    /** Scrolls so the cell of {@code index} is fully inside the view. */
    private void reveal(int index, boolean snap) {
        if (index < 0 || listH <= 0) return;
        int top = index / cols() * rowHeight();
        int bottom = top + rowHeight();
        float s = scroll.target();
        // The scroll only moves when the cell is partly hidden, and only by enough to show it
        // whole.
        if (top < s) s = top;
        else if (bottom > s + listH) s = bottom - listH;
        s = Mth.clamp(s, 0f, maxScroll());
        if (snap) scroll.snap(s);
        else scroll.set(s);
    }

    /**
     * Moves the keyboard cursor by {@code by} entries (signed), starting from
     * the first cell when nothing is selected, and follows it with the scroll.
     */
    private void move(int by) {
        if (shown.isEmpty()) return;
        // The first move from no selection lands on entry 0, whatever the direction.
        int ni = cursor < 0 ? 0 : cursor + by;
        // Clamping stops a move past the last entry, for example a short last row, at the final
        // entry rather than doing nothing.
        cursor = Mth.clamp(ni, 0, shown.size() - 1);
        reveal(cursor, false);
        SlateSounds.tick();
    }

    private void pick(Catalog.Entry entry) {
        SlateSounds.click();
        // The popup is closed before the callback runs, so the consumer can open a popup of its
        // own.
        close();
        onPick.accept(entry.value);
    }

    /** Takes the manual field's value verbatim. */
    private void useManual() {
        manual.commit();
        // An empty or whitespace value is still passed to onPick as "".
        String typed = manual.getValue().trim();
        // Like pick(): close first, so the consumer is free to open the next layer.
        close();
        onPick.accept(typed);
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        if (button != 0) return false;
        int c = carriedAt(mx, my);
        if (c >= 0) {
            pick(carried.get(c));
            return true;
        }
        int i = indexAt(mx, my);
        if (i >= 0) {
            pick(shown.get(i));
            return true;
        }
        return false;
    }

    @Override
    protected boolean scrolled(double mx, double my, double amount) {
        // One notch scrolls 2 rows in a grid and 3 in a list, and always stays inside
        // 0..maxScroll.
        scroll.set(Mth.clamp(scroll.target() - (float) amount * rowHeight() * (grid() ? 2 : 3), 0f, maxScroll()));
        return true;
    }

    @Override
    protected boolean key(int keyCode, int scanCode, int modifiers) {
        // Grid navigation: arrows move the cursor, Page Up/Down move it a view at a time.
        int step = 1;
        // A page is all whole rows that fit in the view, times the columns, so Page Down keeps the
        // column.
        int page = Math.max(1, listH / rowHeight()) * cols();
        switch (keyCode) {
            case InputConstants.KEY_RIGHT -> move(step);
            case InputConstants.KEY_LEFT -> move(-step);
            case InputConstants.KEY_DOWN -> move(cols());
            case InputConstants.KEY_UP -> {
                // The first row is where focus leaves the grid for the search box.
                if (cursor >= 0 && cursor < cols()) {
                    cursor = -1;
                    focus(search);
                } else {
                    move(-cols());
                }
            }
            case InputConstants.KEY_PAGEDOWN -> move(page);
            case InputConstants.KEY_PAGEUP -> move(-page);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the grid owns a selection, plain horizontal arrows navigate the
        // grid even with the search box focused. The field keeps every modified
        // key (Shift, Ctrl, Alt).
        if (cursor >= 0
                && grid()
                && focused == search
                && (keyCode == InputConstants.KEY_RIGHT || keyCode == InputConstants.KEY_LEFT)
                && (modifiers & (GLFW.GLFW_MOD_SHIFT
                        | GLFW.GLFW_MOD_CONTROL
                        | GLFW.GLFW_MOD_ALT)) == 0) {
            move(keyCode == InputConstants.KEY_RIGHT ? 1 : -1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Shown entries in catalog order (test hook: where clicks/cursor land). */
    List<Catalog.Entry> shownForTest() {
        return shown;
    }

    /** A screen point inside the catalog entry at {@code index}, scroll included (test hook). */
    int[] placeForTest(int index) {
        // Layout runs first so listX, the columns and the scroll match what a real click would
        // use.
        layout();
        int col = index % cols();
        int row = index / cols();
        // The +5 offset puts the point inside the 18-pixel cell, away from its edges.
        return new int[]{listX + (grid() ? col * CELL : 0) + 5,
                listY + row * rowHeight() - Math.round(scroll.get()) + 5};
    }

    /** Types into the search box (test hook). */
    void searchForTest(String text) {
        search.setValue(text);
    }

    /** Types into the manual field and takes it, exactly as a click would (test hook). */
    void manualForTest(String text) {
        manual.setValue(text);
        useManual();
    }

    @Override
    protected void submit() {
        // The manual field and its button take their own value; anywhere else
        // Enter takes the keyboard cursor's cell. With no cursor, an unambiguous
        // filter takes its only match; a blank query means "nothing yet" so a
        // stray Enter can't grab the first row.
        if (focused == manual || focused == use) {
            useManual();
            return;
        }
        // With no cursor, Enter takes entry 0 only when there is exactly one entry, or when a
        // query is typed and matches something.
        int i = cursor >= 0 ? cursor : shown.size() == 1 || !query.isBlank() && !shown.isEmpty() ? 0 : -1;
        if (i >= 0 && i < shown.size()) pick(shown.get(i));
    }

    @Override
    protected void drawUnder(GuiGraphics g, int mouseX, int mouseY, float a) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        var font = SlateDraw.font();

        Icons.draw(g, what.glyph(), x + PAD, y + PAD - 1, 12,
                Colors.scaleAlpha(van ? -1 : t.accentInk(), a));
        g.drawString(font, Fonts.heading(Tr.t("pick.title." + what.key())),
                x + PAD + 16, y + PAD + 1, Colors.scaleAlpha(van ? -1 : p.text(), a), van);
        String count = Integer.toString(shown.size());
        g.drawString(font, count, x + w - PAD - font.width(count), y + PAD + 1,
                Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textDim(), a), van);

        // Hover state: which cell the cursor is over, and for how long (a tooltip
        // that pops the instant the cursor passes feels twitchy).
        hoverCarried = carriedAt(mouseX, mouseY);
        // Hovering a carried cell clears the list hover, so only one tooltip source is active.
        int now = hoverCarried >= 0 ? -1 : indexAt(mouseX, mouseY);
        // The timer restarts only when the hovered entry changes, not on every frame.
        if (now != hover) {
            hover = now;
            hoverSinceMs = Clock.nowMs();
        }

        // Carried items.
        if (showsCarried()) {
            g.drawString(font, Tr.t("pick.carried"), listX, carriedY - 10,
                    Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textMuted(), a), van);
            int n = Math.min(carried.size(), (listW + GUTTER) / CELL);
            for (int i = 0; i < n; i++) {
                cell(g, carried.get(i), listX + i * CELL, carriedY,
                        i == hoverCarried, false, false, van, a);
            }
        }

        // The list well (vanilla tooltip-style pane).
        if (van) {
            g.fill(listX - 1, listY - 1, listX + listW + GUTTER + 1, listY + listH + 1,
                    Colors.scaleAlpha(0xFF000000, a));
            g.fill(listX, listY, listX + listW + GUTTER, listY + listH,
                    Colors.scaleAlpha(0xFF2A2A2A, a));
        } else {
            SlateDraw.pixelRound(g, listX - 1, listY - 1,
                    listW + GUTTER + 2, listH + 2,
                    Colors.scaleAlpha(Colors.mix(p.bg(), 0xFF000000, 0.25f), a), 2);
            SlateDraw.outline(g, listX - 1, listY - 1,
                    listW + GUTTER + 2, listH + 2, Colors.scaleAlpha(p.border(), a), 2);
        }

        if (shown.isEmpty()) {
            Component empty = !query.isBlank()
                    ? Tr.t("pick.none", query)
                    : Tr.t("pick.empty." + kind.name().toLowerCase(Locale.ROOT));
            int yy = listY + listH / 2 - 10;
            // Text wraps at 12 less than the list width and is centered across the list and its
            // gutter.
            for (var line : font.split(empty, listW - 12)) {
                g.drawString(font, line, listX + (listW + GUTTER - font.width(line)) / 2, yy,
                        Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textDim(), a), van);
                yy += 10;
            }
            return;
        }

        int s = Math.round(scroll.get());
        // The clip rectangle is moved by rise(), which is applied to what is drawn inside it.
        g.enableScissor(listX, listY + rise(), listX + listW, listY + listH + rise());
        int cols = cols();
        int rh = rowHeight();
        // Only rows that are at least partly visible get drawn. The bottom row may be cut off by
        // the clip.
        int firstRow = Math.max(0, s / rh);
        int lastRow = Math.min(rows() - 1, (s + listH) / rh);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = 0; col < cols; col++) {
                int i = row * cols + col;
                // The last row may be short.
                if (i >= shown.size()) break;
                Catalog.Entry e = shown.get(i);
                int ex = listX + col * CELL;
                int ey = listY + row * rh - s;
                if (grid()) {
                    cell(g, e, ex, ey, i == hover, i == cursor, e.value.equals(current), van, a);
                } else {
                    line(g, e, listX, ey, i == hover, i == cursor, e.value.equals(current), van, a);
                }
            }
        }
        g.disableScissor();

        // Scroll thumb.
        if (maxScroll() > 0) {
            // The thumb's share of the track is the view height over the content height, but never
            // less than 10 pixels.
            int barH = Math.max(10, listH * listH / (rows() * rh));
            // maxScroll() is above 0 here, so the division is defined.
            int barY = listY + Math.round((listH - barH) * (scroll.get() / maxScroll()));
            g.fill(listX + listW + GUTTER - 4, barY, listX + listW + GUTTER - 2, barY + barH,
                    Colors.scaleAlpha(van ? 0xFFC0C0C0 : p.borderStrong(), a));
        }

        // One tooltip (name and id) for the hovered entry after a short delay;
        // list rows already show their id, so they wait longer.
        Catalog.Entry over = hoverCarried >= 0 ? carried.get(hoverCarried)
                : hover >= 0 && hover < shown.size() ? shown.get(hover) : null;
        // Grid cells and carried cells show no id of their own, so their tooltip comes after 250
        // ms. List rows wait 700 ms.
        if (over != null && Clock.nowMs() - hoverSinceMs > (grid() || hoverCarried >= 0 ? 250 : 700)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(over.name));
            tip.add(Component.literal(over.id).withStyle(st -> st.withColor(0xA19F97)));
            SlateTooltips.request(tip, null);
        }
    }

    /** Draws the search hint while the search field is focused and empty. */
    @Override
    protected void drawOver(GuiGraphics g, int mouseX, int mouseY, float a) {
        if (!search.getValue().isEmpty() || !search.isFocused()) return;
        boolean van = vanilla();
        Component hint = Tr.t("pick.search");
        // The hint starts 31 pixels in and is cut off 8 pixels before the field's right edge.
        int left = search.getX() + 31;
        g.drawString(SlateDraw.font(),
                SlateDraw.truncate(hint,
                        search.getX() + search.getWidth() - 8 - left),
                left, search.getY() + (search.getHeight() - 9) / 2 + 1,
                Colors.scaleAlpha(van ? 0xFF707070 : Theme.current().palette().textDim(), a), false);
    }

    private void cell(GuiGraphics g, Catalog.Entry e, int x, int y,
                      boolean hovered, boolean marked, boolean held, boolean van, float a) {
        Theme t = Theme.current();
        Palette p = t.palette();
        int accent = van ? -1 : t.accent();
        if (hovered) {
            SlateDraw.pixelRound(g, x, y, CELL, CELL,
                    Colors.scaleAlpha(van ? 0x60FFFFFF : p.surfaceActive(), a), van ? 0 : 2);
        }
        if (held) {
            // A held value gets a short bar under the cell. It shows together with the hover and
            // cursor marks.
            g.fill(x + 3, y + CELL - 2, x + CELL - 3, y + CELL - 1, Colors.scaleAlpha(accent, a));
        }
        if (marked) {
            SlateDraw.outline(g, x, y, CELL, CELL,
                    Colors.scaleAlpha(accent, a), van ? 0 : 2);
        }
        // Pictures are left out while the popup is still mostly transparent.
        if (a > 0.6f) {
            e.draw(g, x + (CELL / 2), y + (CELL / 2), 16,
                    van ? -1 : hovered ? p.text() : p.textMuted());
        }
    }

    /** List row: optional picture and name on the left, the id dimmer on the right. */
    private void line(GuiGraphics g, Catalog.Entry e, int x, int y,
                      boolean hovered, boolean marked, boolean held, boolean van, float a) {
        Theme t = Theme.current();
        Palette p = t.palette();
        var font = SlateDraw.font();
        int accent = van ? -1 : t.accent();
        int rh = rowHeight();
        int ty = y + (rh - 8) / 2;
        if (hovered || marked) {
            SlateDraw.pixelRound(g, x, y, listW, rh,
                    Colors.scaleAlpha(van ? (marked ? 0x60FFFFFF : 0x30FFFFFF) : (marked ? p.surfaceActive() : p.surfaceHover()), a),
                    van ? 0 : 2);
        }
        if (held) {
            g.fill(x, y + 3, x + 2, y + rh - 3, Colors.scaleAlpha(accent, a));
        }
        int tx = x + 4;
        if (e.hasPicture()) {
            if (a > 0.6f) e.draw(g, tx + 6, y + rh / 2, 12, van ? -1 : p.textMuted());
            tx += 16;
        }
        int room = x + listW - 4 - tx;
        Component id = Component.literal(e.id);
        Component name = Component.literal(e.name);
        FormattedCharSequence namePart =
                SlateDraw.truncate(name, room * 3 / 5);
        g.drawString(font, namePart, tx, ty,
                Colors.scaleAlpha(van ? -1 : hovered || marked ? p.text() : Colors.mix(p.text(), p.textMuted(), 0.4f), a), van);
        int idRoom = room - font.width(namePart) - 8;
        // An id that would have 24 pixels or less is left out, not squeezed in.
        if (idRoom > 24) {
            FormattedCharSequence idPart =
                    SlateDraw.truncate(id, idRoom);
            g.drawString(font, idPart, x + listW - 4 - font.width(idPart), ty,
                    Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a), van);
        }
    }
}
