package dev.galvimex.slate.menu.client.stats.table;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateList;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.menu.client.stats.StatFmt;
import dev.galvimex.slate.menu.client.stats.StatNames;
import dev.galvimex.slate.menu.client.stats.data.StatKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.class_1144;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.minecraft.class_8016;
import net.minecraft.class_8023;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * One stats table: a search toolbar, a sortable header, a scrolling body of
 * rows and an optional pinned own row.
 *
 * <h2>Sort state</h2>
 * Header clicks change an explicit {@code state.sort}; while none is chosen
 * the table sorts by its own default.
 */
public final class StatTable {
    /**
     * Uniform row height.
     */
    public static final int ROW_H = 18;

    /**
     * Toolbar height (search field).
     */
    public static final int TOOL_H = 20;

    /**
     * Pinned own-row height.
     */
    public static final int FOOT_H = 20;

    /**
     * Gap between stacked strips.
     */
    public static final int GAP = 4;

    /**
     * Header height of a text-titled table.
     */
    private static final int HEAD_WORDS = 14;

    /**
     * Header height when columns show pictures.
     */
    private static final int HEAD_PICTURES = 20;

    private final List<Column> columns;
    private final State state;
    private final Listener listener;
    /**
     * The sort used while the player hasn't chosen one; {@link State#OWN}
     * leaves the rows in the order they came.
     */
    private final int ownSort;

    /**
     * Sort, filter, scroll and selection state, kept outside the table so it
     * survives rebuilding it.
     */
    public static final class State {
        /**
         * Sort by nothing — use the view's default.
         */
        public static final int OWN = Integer.MIN_VALUE;
        /**
         * Sort by name.
         */
        public static final int NAME = -1;

        public int sort = OWN;
        public boolean ascending;
        public String query = "";
        /**
         * Namespace filter — {@code ""} is all mods, otherwise one modId.
         */
        public String mod = "";
        public double scroll;
        /**
         * The highlighted row, as {@link TableRow#id}, so it stays on the same
         * row across resorts and rebuilds. Key-summoned menus anchor on it.
         */
        @Nullable
        public String selected;
    }

    public interface Listener {
        /**
         * A row was picked — a click, a second click on the highlight, or
         * Enter on it.
         */
        default void activate(TableRow row) {
        }

        /**
         * Right-click — show the row's menu at {@code (atX, atY)}.
         *
         * @param column the column under the cursor, {@code -1} over the icon
         *               and name
         */
        void menu(TableRow row, int column, double atX, double atY);

        /**
         * {@code Ctrl+C} — copy the highlighted row; {@code column} is the
         * table's main column.
         */
        default void copy(TableRow row, int column) {
        }
    }

    private boolean searchable = true;
    private boolean icons = true;
    private boolean ranks;
    /**
     * Interpret a row click as "pick this option" instead of waiting for a
     * second click.
     */
    private boolean pickOnClick;
    private class_2561 emptyText = class_2561.method_43473();
    @Nullable private Runnable relayout;

    /**
     * Every row of the subject, before the filters.
     */
    private List<TableRow> all = List.of();
    /**
     * What the body is drawn from: filtered and sorted.
     */
    private List<TableRow> shown = List.of();
    /**
     * The modIds present, for the namespace dropdown.
     */
    private final List<String> namespaces = new ArrayList<>();
    /**
     * Per-column maxima over {@link #shown}, for the proportional bars.
     */
    private long[] largest = new long[0];
    /**
     * The widest rendered value per bar column, measured at arrange time.
     */
    private int[] widestText = new int[0];
    @Nullable private TableRow pinned;
    /**
     * {@link #shown} minus the section rows, for the header count.
     */
    private int dataRows;
    /**
     * Drawn onto a host panel: no inset and no background plate of its own.
     */
    private boolean onPanel;

    private boolean footBuilt;
    /**
     * Height available to the body below the header, set by {@link #build}.
     */
    private int bodyRoom = Integer.MAX_VALUE;
    /**
     * The region the table's background is painted into.
     */
    private Rect ground = new Rect(0, 0, 0, 0);

    // Built state.
    @Nullable private SlateSearchField search;
    @Nullable private Head head;
    @Nullable private Body body;
    private int[] columnW = new int[0];
    private int nameW;
    /**
     * Show column pictures instead of words — a tight panel has no room.
     */
    private boolean pictures;
    // The last row clicked, for click-again-to-open.
    private long lastClickMs;
    @Nullable private String lastClickId;

    public StatTable(List<Column> columns, State state, int ownSort, Listener listener) {
        this.columns = List.copyOf(columns);
        this.state = state;
        this.ownSort = ownSort;
        this.listener = listener;
        largest = new long[columns.size()];
        widestText = new int[columns.size()];
    }

    /**
     * No toolbar.
     */
    public StatTable plain() {
        searchable = false;
        return this;
    }

    /**
     * Drop the icon column — the rows have none.
     */
    public StatTable noIcons() {
        icons = false;
        return this;
    }

    /**
     * Show each row's rank before its name.
     */
    public StatTable ranked() {
        ranks = true;
        return this;
    }

    /**
     * A left-click picks the row outright, instead of selecting it and
     * waiting for a second click.
     */
    public StatTable pickOnClick() {
        pickOnClick = true;
        return this;
    }

    /**
     * The line shown when there are no rows at all.
     */
    public StatTable empty(class_2561 text) {
        emptyText = text;
        return this;
    }

    /**
     * Invoked when the table's layout needs a rebuild (the namespace dropdown
     * or the pinned band appearing or disappearing), since the geometry is
     * resolved once at {@link #build}.
     */
    public StatTable onRelayout(Runnable action) {
        relayout = action;
        return this;
    }

    /**
     * Hand over the subject's rows; they are filtered and sorted right away.
     */
    public void rows(List<TableRow> rows) {
        all = rows;
        TreeSet<String> spaces = new TreeSet<>();
        for (TableRow row : rows) {
            if (!row.section && !row.namespace.isEmpty()) spaces.add(row.namespace);
        }
        // The dropdown only exists with two or more namespaces, so a single namespace counts the
        // same as none.
        boolean hadFilter = namespaces.size() > 1;
        boolean hasFilter = spaces.size() > 1;
        // TreeSet keeps the names sorted, so comparing with the old list also catches a changed
        // order, not just added or removed names.
        boolean changed = !namespaces.equals(new ArrayList<>(spaces));
        namespaces.clear();
        namespaces.addAll(spaces);
        // A dropped namespace clears its filter so rows don't vanish silently.
        if (!state.mod.isEmpty() && !spaces.contains(state.mod)) state.mod = "";
        arrange();
        // A changed set of namespaces can add or remove the dropdown or change
        // its options, which needs a rebuild.
        if (body != null && relayout != null) {
            // Rebuilds only when the dropdown appears, disappears, or its options change while it
            // is shown; a change among zero or one namespace needs none.
            if (hadFilter != hasFilter || (hasFilter && changed)) relayout.run();
        }
    }

    /**
     * The own row, or {@code null} to drop the pinned band.
     */
    public void pinned(@Nullable TableRow row) {
        pinned = row;
        // Rebuilds only when the band's presence actually flips against what the last build made.
        if (body != null && relayout != null && footBuilt != wantsFoot()) relayout.run();
    }

    public StatTable onPanel(boolean on) {
        onPanel = on;
        return this;
    }

    /**
     * Every row handed over, before the filters, section rows included.
     */
    public List<TableRow> rows() {
        return all;
    }

    private void arrange() {
        // A blank query splits into a single empty word, which the loop below skips, so every row
        // matches.
        String[] words = state.query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<TableRow> out = new ArrayList<>(all.size());
        // Sort the rows of each section separately, so the groups the section
        // rows name stay together.
        List<TableRow> run = new ArrayList<>();
        TableRow section = null;
        int count = 0;
        // Loops one step past the end with a null row, so the last run of data rows is flushed
        // exactly like a run closed by a section row.
        for (int i = 0; i <= all.size(); i++) {
            TableRow row = i < all.size() ? all.get(i) : null;
            if (row == null || row.section) {
                if (!run.isEmpty()) {
                    sort(run);
                    // A section row is emitted only when at least one of its rows survived the
                    // filters, so empty groups drop their heading along with their rows.
                    if (section != null) out.add(section);
                    out.addAll(run);
                    count += run.size();
                    run.clear();
                }
                // A section row is never matched against the query or the mod filter; it only
                // marks where the next run starts. At the end of the loop it becomes null.
                section = row;
                continue;
            }
            if (!state.mod.isEmpty() && !state.mod.equals(row.namespace)) continue;
            boolean match = true;
            for (String word : words) {
                if (word.isEmpty()) continue;
                // Every word must appear in the row's search text; word order doesn't matter. The
                // query is lower-cased in the root locale, so this only matches when row.search is
                // lower-cased the same way.
                if (!row.search.contains(word)) {
                    match = false;
                    break;
                }
            }
            if (match) run.add(row);
        }
        shown = out;
        dataRows = count;
        for (int column = 0; column < largest.length; column++) {
            // Starts at zero, so a column holding only negative values gets a maximum of 0 and its
            // bars draw no fill.
            long max = 0;
            int widest = 0;
            boolean bar = columns.get(column).bar();
            for (TableRow row : out) {
                // Long.MIN_VALUE marks an empty cell throughout the table; it is left out of the
                // maxima and drawn as "-".
                if (row.section || row.value(column) == Long.MIN_VALUE) continue;
                max = Math.max(max, row.value(column));
                if (bar)
                    widest = Math.max(widest, SlateDraw.width(row.written(column, kindOf(row, column)).text()));
            }
            largest[column] = max;
            widestText[column] = widest;
        }
        if (body != null) {
            body.emptyText(all.isEmpty() ? emptyText : class_2561.method_43471("slate_menu.stats.no_match"));
            body.items(out);
            // The pinned band may appear or disappear with the new rows.
            if (relayout != null && footBuilt != wantsFoot()) relayout.run();
        }
    }

    /**
     * Whether the pinned band should be built: a pinned row exists and the
     * body either can't show every row or doesn't show that row.
     */
    private boolean wantsFoot() {
        TableRow line = pinned;
        if (line == null) return false;
        // With more rows than fit, the pinned row may be scrolled out of view, so the band is kept
        // even if the row is in the list.
        if (shown.size() * ROW_H > bodyRoom) return true;
        // Matches by id rather than by reference, since rows are handed over again on each
        // refresh.
        for (TableRow row : shown) if (!row.section && row.id.equals(line.id)) return false;
        return true;
    }

    /**
     * The player's chosen sort, or {@link #ownSort} when none is chosen.
     */
    private int effectiveSort() {
        return state.sort == State.OWN ? ownSort : state.sort;
    }

    private void sort(List<TableRow> rows) {
        int by = effectiveSort();
        // OWN here means both the player and the view chose no sort; the run keeps its incoming
        // order.
        if (by == State.OWN) return;
        Comparator<TableRow> byName = Comparator.comparing(row -> row.label, String.CASE_INSENSITIVE_ORDER);
        if (by == State.NAME) {
            // A default name sort is always ascending; the player's ascending flag only applies
            // once the player has chosen a sort.
            rows.sort(state.sort != State.OWN && !state.ascending ? byName.reversed() : byName);
            return;
        }
        // A default metric sort is always descending, largest first.
        boolean up = state.sort != State.OWN && state.ascending;
        rows.sort((a, b) -> {
            long av = a.value(by);
            long bv = b.value(by);
            if (av != Long.MIN_VALUE && bv != Long.MIN_VALUE) {
                // Long.compare is used rather than subtraction, since subtracting values near the
                // long limits could overflow.
                if (av != bv) return up ? Long.compare(av, bv) : Long.compare(bv, av);
            } else if (av != bv) {
                // Empty cells sink whichever way we sort.
                return av == Long.MIN_VALUE ? 1 : -1;
            }
            // Ties, including two empty cells, fall back to the name, so equal values keep a
            // stable alphabetical order.
            return byName.compare(a, b);
        });
    }

    // Build.

    public void build(Rect area, Consumer<class_339> add) {
        int y = area.y();
        // Search field + namespace filter toolbar. The filter dropdown only
        // appears when there is more than one namespace to choose between.
        search = null;
        if (searchable) {
            boolean filter = namespaces.size() > 1;
            // The dropdown takes a third of the width, clamped to 70..130; e.g. at 300 wide it is
            // 100 and the search field gets 300 - 100 - 4 = 196.
            int filterW = filter ? class_3532.method_15340(area.w() / 3, 70, 130) : 0;
            int searchW = class_3532.method_15340(area.w() - filterW - (filter ? GAP : 0), 60, 200);
            search = new SlateSearchField(area.x(), y, searchW, q -> {
                // The field calls back on every edit; an unchanged query skips the re-sort and the
                // scroll reset.
                if (q.equals(state.query)) return;
                state.query = q;
                // A new query changes the row list, so the stored scroll offset is reset to the
                // top.
                state.scroll = 0;
                if (body != null) body.snapScroll(0);
                arrange();
            });
            search.method_1852(state.query);
            add.accept(search);
            if (filter) {
                List<String> options = new ArrayList<>();
                options.add("");
                options.addAll(namespaces);
                SlateDropdown<String> mods = new SlateDropdown<>(area.x() + searchW + GAP, y, filterW, options,
                        state.mod,
                        modId -> modId.isEmpty() ? class_2561.method_43471("slate_menu.stats.filter.all")
                                : class_2561.method_43470(StatNames.modName(modId)),
                        modId -> {
                            state.mod = modId;
                            state.scroll = 0;
                            if (body != null) body.snapScroll(0);
                            arrange();
                        });
                mods.tip(class_2561.method_43471("slate_menu.stats.filter.tip"));
                add.accept(mods);
            }
            y += TOOL_H + GAP;
        }

        int bottom = area.bottom();
        // The background starts under the toolbar and takes the rest of the area, never a negative
        // height.
        ground = new Rect(area.x(), y, area.w(), Math.max(0, bottom - y));
        // On a panel the rows take the full width; standalone they are inset,
        // with a 3px bottom inset.
        int pad = onPanel ? 0 : GAP;
        int x = area.x() + pad;
        int w = area.w() - pad * 2;
        bottom = bottom - (onPanel ? 0 : 3);
        if (!onPanel) y += 3;

        // The 8 taken off presumably leaves room for the list's scrollbar; the draw code later
        // lays out again from the real row width.
        layout(w - 8);
        int headH = pictures ? HEAD_PICTURES : HEAD_WORDS;
        head = new Head(x, y, w, headH);
        add.accept(head);
        y += headH + 1;

        int bodyH = bottom - y;
        // Must be set before wantsFoot() runs below, which compares the row count to this height.
        bodyRoom = bodyH;
        footBuilt = wantsFoot();
        int footH = footBuilt ? FOOT_H + 2 : 0;
        // Floor the body at one row so a short panel still has one.
        int bodyFloor = Math.max(ROW_H, bodyH - footH);
        body = new Body(x, y, w, bodyFloor);
        body.emptyText(all.isEmpty() ? emptyText : class_2561.method_43471("slate_menu.stats.no_match"));
        body.items(shown);
        body.snapScroll(state.scroll);
        add.accept(body);

        if (footBuilt) {
            // Sits at the bottom edge, so the body above it ends FOOT_H + 2 higher.
            add.accept(new Foot(x, bottom - FOOT_H, w, FOOT_H));
        }
    }

    /**
     * The toolbar's search field.
     */
    @Nullable
    public SlateSearchField searchField() {
        return search;
    }

    /**
     * The scrolling body.
     */
    @Nullable
    public class_339 list() {
        return body;
    }

    /**
     * Within four rows of the end of the scroll.
     */
    public boolean nearEnd() {
        // For example, with a max scroll of 500 at 440 it counts as near, since 60 < 72.
        return body != null && body.maxScroll() - body.scrollAmount() < ROW_H * 4;
    }

    private void layout(int w) {
        int n = columns.size();
        columnW = new int[n];
        // The leading slot is 22 for an icon, or 4 without one, plus 26 for a rank; these match
        // the offsets drawRow uses.
        int lead = (icons ? 22 : 4) + (ranks ? 26 : 0);
        // With a bar column, the name column widens to fit the names, within
        // limits, and keeps room for a few characters at least.
        int nameMin = lead + 56;
        for (Column column : columns) {
            if (!column.bar()) continue;
            int widest = 0;
            for (TableRow row : shown) {
                if (!row.section) widest = Math.max(widest, row.nameWidth());
            }
            // The name column is capped at the larger of 45% of the width or the width less 72;
            // e.g. at w=400 the cap is 328.
            nameMin = Math.max(nameMin, Math.min(lead + widest + 10, Math.max(w * 9 / 20, w - 72)));
            // Only the first bar column widens the names; the name widths are the same for every
            // column.
            break;
        }
        int room = Math.max(0, w - nameMin);
        int total = 0;
        pictures = false;
        for (int i = 0; i < n; i++) {
            Column column = columns.get(i);
            // n is at least 1 inside this loop, so the zero check never applies here.
            int share = n == 0 ? 0 : room / n;
            // A plain column takes its share of the room, clamped between a
            // minimum and what its title or preferred width wants; the bar
            // column takes the rest.
            int want = Math.max(column.width(), SlateDraw.width(column.title()) + 14);
            // The bar column takes the room left after 30 per other column, but at least 40. Plain
            // columns are clamped to 26..want. When the share is under 26, the total can exceed
            // the room.
            columnW[i] = column.bar() ? Math.max(40, room - (n - 1) * 30) : class_3532.method_15340(share, 26, want);
            total += columnW[i];
            // A column with a sprite switches the whole header to pictures once any of its titles
            // no longer fits.
            if (column.sprite() != null && SlateDraw.width(column.title()) + 12 > columnW[i]) pictures = true;
        }
        if (pictures) {
            // Titles don't fit, so the header shows pictures and the columns
            // give width back, down to what their values need, until the
            // names fit.
            int widest = 0;
            for (TableRow row : shown) if (!row.section) widest = Math.max(widest, row.nameWidth());
            // The width the names still lack; e.g. lead 22, longest name 120 and 130 left over
            // give 22+120+4+4-130 = 20.
            int missing = lead + widest + GAP + 4 - (w - total);
            if (missing > 0) {
                // Rounds up so that n columns together give back at least what is missing; a
                // column limited by its need gives less.
                int each = (missing + n - 1) / n;
                for (int i = 0; i < n; i++) {
                    if (columns.get(i).bar()) continue;
                    // Each column keeps enough width for its largest formatted value plus 12, and
                    // at least 34.
                    int need = Math.max(34, SlateDraw.width(StatFmt.count(i < largest.length ? largest[i] : 0)) + 12);
                    int give = Math.min(each, columnW[i] - need);
                    if (give > 0) {
                        columnW[i] -= give;
                        total -= give;
                    }
                }
            }
        }
        // The name column takes what the columns left, but never less than 30, even if the row
        // then runs wider than w.
        nameW = Math.max(30, w - total);
    }

    // Header interaction.

    private int columnAt(int x, double mouseX) {
        // Columns begin right after the name column and are laid out left to right; a point past
        // the last one gives -1.
        int cx = x + nameW;
        for (int i = 0; i < columnW.length; i++) {
            if (mouseX >= cx && mouseX < cx + columnW[i]) return i;
            cx += columnW[i];
        }
        return -1;
    }

    /**
     * The kind a row writes its cell in — the row's own wins over the
     * column's.
     */
    private StatKind kindOf(TableRow row, int column) {
        return row.kind != null ? row.kind : columns.get(column).kind();
    }

    /**
     * The cell's formatted value, or {@code null} for an empty cell.
     */
    @Nullable
    public StatFmt.Shown shownAt(TableRow row, int column) {
        long value = row.value(column);
        // Empty cells and out-of-range columns both give null, which callers show as "none".
        return value == Long.MIN_VALUE || column < 0 || column >= columns.size() ? null : row.written(column, kindOf(row, column));
    }

    public class_2561 labelAt(TableRow row, int column) {
        // With a single column the row's name alone says what the value is.
        if (columns.size() <= 1 || column < 0 || column >= columns.size()) return row.name;
        Column c = columns.get(column);
        return class_2561.method_43469("slate_menu.stats.of_type", row.name, c.tip() != null ? c.tip() : c.title());
    }

    /**
     * The column a keyboard action applies to when there is no pointer:
     * the sort column, else the first.
     */
    public int mainColumn() {
        int by = effectiveSort();
        // The name sort and no sort both fall back to the first column; a table with no columns
        // gives -1.
        return by >= 0 && by < columns.size() ? by : (columns.isEmpty() ? -1 : 0);
    }

    // Row drawing, shared by the body and the pinned foot.

    private void drawRow(class_332 g, TableRow row, int x, int y, int w, boolean hover, boolean focused, int mx,
                         int my, float alpha) {
        Theme theme = Theme.current();
        Palette palette = theme.palette();
        boolean van = theme.isVanilla();
        if (row.section) {
            SlateDraw.sectionRule(g, row.name, x + 3, y + 4 + 1, w - 6, alpha);
            return;
        }
        // Selection is compared by id, so the highlight follows the row through sorts and filters.
        boolean chosen = row.id.equals(state.selected);
        if (van) {
            // Vanilla: a plain wash, and the keyboard cursor outlined in white.
            if (hover || chosen)
                g.method_25294(x, y, x + w, y + ROW_H, Colors.scaleAlpha(chosen ? 0x50000000 : 0x24FFFFFF, alpha));
            if (chosen && focused)
                SlateDraw.outline(g, x, y, w, ROW_H, Colors.scaleAlpha(0xFFFFFFFF, alpha), 0);
        } else {
            // The cursor wears the surface fill and an accent outline.
            int fill = chosen ? palette.surfaceActive() : hover ? palette.surfaceHover() : 0;
            if (fill != 0)
                SlateDraw.pixelRound(g, x, y, w, ROW_H, Colors.scaleAlpha(theme.panel(fill), alpha), theme.radius());
            if (chosen && focused)
                SlateDraw.outline(g, x, y, w, ROW_H, Colors.scaleAlpha(Colors.withAlpha(palette.accent(), 0x90), alpha), theme.radius());
        }
        // The own row gets a fading accent wash and a stripe on its left edge.
        if (row.own) {
            int mark = van ? 0xFFFFFFFF : palette.accent();
            SlateDraw.hgradient(g, x, y + 1, Math.min(w, 120), ROW_H - 2, Colors.withAlpha(mark, Math.round((van ? 40 : 64) * alpha)), Colors.withAlpha(mark, 0));
            SlateDraw.rect(g, x, y + 2, 2, ROW_H - 4, Colors.scaleAlpha(mark, alpha));
        }

        // A row with no values is drawn dimmed, except in a table with no columns, where there is
        // nothing to be empty.
        boolean quiet = row.empty() && !columns.isEmpty();
        int ink = Colors.scaleAlpha(van ? (quiet ? 0xFFA0A0A0 : 0xFFFFFFFF)
                : quiet ? palette.textDim() : palette.text(), alpha);
        int soft = Colors.scaleAlpha(van ? 0xFFA8A8A8 : palette.textDim(), alpha);
        int ty = y + 5;
        int tx = x + 4;

        if (ranks) {
            if (row.rank > 0) g.method_51433(SlateDraw.font(), "#" + row.rank, tx, ty, soft, van);
            tx += 26;
        }
        if (icons) {
            RowIcons.draw(g, row.icon, tx - 1, y + 1, Colors.scaleAlpha(van ? 0xFFE0E0E0 : palette.textMuted(), alpha), alpha);
            tx += 20;
        }

        // Space for the name from after the rank and icon up to the name column's edge, less 4.
        int nameRoom = x + nameW - tx - 4;
        class_5481 name = SlateDraw.truncate(row.name, nameRoom);
        g.method_51430(SlateDraw.font(), name, tx, ty, ink, van);
        int nameEnd = tx + SlateDraw.width(name);
        // The note follows the name only when it fits; the tooltip carries
        // whatever was cut or left out.
        boolean cut = row.nameWidth() > nameRoom;
        // The note needs the same gap before it that it is drawn with, so it fits only when the
        // whole note fits.
        boolean noted = row.note != null && nameEnd + 8 + SlateDraw.width(row.note) <= x + nameW - 4;
        if (noted) g.method_51439(SlateDraw.font(), row.note, nameEnd + GAP + 2, ty, soft, van);

        int cx = x + nameW;
        int over = -1;
        for (int column = 0; column < columnW.length; column++) {
            int cw = columnW[column];
            long value = row.value(column);
            boolean cellHover = hover && mx >= cx && mx < cx + cw;
            if (cellHover) over = column;
            if (value == Long.MIN_VALUE) {
                g.method_51433(SlateDraw.font(), "-", cx + cw - 4 - SlateDraw.width("-"), ty, soft, van);
            } else {
                StatKind kind = kindOf(row, column);
                StatFmt.Shown stat = row.written(column, kind);
                int heart = stat.hearts() ? 10 : 0;
                String text = stat.text();
                Column col = columns.get(column);
                // A count too wide for its column falls back to the
                // abbreviated form; the tooltip carries the exact value.
                if (kind == StatKind.COUNT && !col.bar() && SlateDraw.width(text) > cw - 6 - heart)
                    text = row.writtenShort(column);
                int textW = SlateDraw.width(text);
                int right = cx + cw - 4 - heart;
                // Zero values are drawn dimmed.
                int cellInk = value == 0 ? soft
                        : cellHover && !van ? Colors.scaleAlpha(palette.text(), alpha) : ink;
                g.method_51433(SlateDraw.font(), text, right - textW, ty, cellInk, van);
                if (stat.hearts()) heart(g, right + 1, ty, alpha);
                if (col.bar()) {
                    int barX = cx + 6;
                    // Every bar ends before the column's widest value, so all
                    // bars span the same stretch and their lengths compare.
                    int barW = right - Math.max(textW, column < widestText.length ? widestText[column] : 0) - 8 - barX;
                    // Bars narrower than 16 are left out entirely, track included.
                    if (barW >= 16) {
                        long max = column < largest.length ? largest[column] : 0;
                        SlateDraw.rect(g, barX, y + ROW_H / 2 - 2, barW, 4, Colors.scaleAlpha(van ? 0x60000000 : Colors.withAlpha(palette.surfaceActive(), 0xC0), alpha));
                        if (max > 0 && value > 0) {
                            // Scaled against the column maximum in doubles so the product can't
                            // overflow; any positive value shows at least 1px.
                            int fillW = Math.max(1, (int) Math.round((double) barW * value / max));
                            int tone = van ? (hover ? 0xFFFFFFFF : 0xFFC0C0C0) : (hover ? palette.text() : palette.textMuted());
                            SlateDraw.rect(g, barX, y + ROW_H / 2 - 2, fillW, 4, Colors.scaleAlpha(tone, alpha));
                        }
                    }
                }
            }
            cx += cw;
        }

        // A note cut from the name counts as cut text, so the tooltip shows it.
        if (hover) tooltip(row, over, mx < x + nameW, cut || row.note != null && !noted);
    }

    /**
     * The health heart drawn after a cell's value.
     *
     * @param alpha at or below 2% nothing draws
     */
    public static void heart(class_332 g, int x, int textY, float alpha) {
        // Nothing is drawn when nearly invisible. The shader color is reset to opaque afterwards
        // so later sprites are unaffected.
        if (alpha <= 0.02f) return;
        g.method_51422(1, 1, 1, alpha);
        g.method_52706(class_2960.method_60656("hud/heart/full"), x, textY - 1, 9, 9);
        g.method_51422(1, 1, 1, 1);
    }

    /**
     * Over a cell: its exact value. Over the name: name, note and mod, when
     * something was cut or the row is modded.
     */
    private void tooltip(TableRow row, int column, boolean overName, boolean cut) {
        List<class_2561> lines = new ArrayList<>(3);
        if (column >= 0) {
            Column c = columns.get(column);
            StatFmt.Shown stat = shownAt(row, column);
            class_2561 what = columns.size() > 1 ? (c.tip() != null ? c.tip() : c.title()) : row.name;
            if (stat == null) lines.add(class_2561.method_43469("slate_menu.stats.cell.none", what));
            else lines.add(class_2561.method_43469("slate_menu.stats.line", what, stat.exact()));
        } else if (overName) {
            boolean modded = !row.namespace.isEmpty() && !"minecraft".equals(row.namespace);
            // A vanilla row that fits shows no name tooltip; it would only repeat what is already
            // visible.
            if (!cut && !modded) return;
            lines.add(row.name);
            if (row.note != null) lines.add(row.note.method_27661().method_27692(class_124.field_1080));
            if (modded) {
                lines.add(class_2561.method_43470(StatNames.modName(row.namespace)).method_27692(class_124.field_1080));
                lines.add(class_2561.method_43470(row.id).method_27692(class_124.field_1063));
            }
        }
        if (!lines.isEmpty()) SlateTooltips.request(lines, null);
    }

    // Header — column titles with sort arrows; a click sorts.

    private final class Head extends SlateWidget {
        Head(int x, int y, int w, int h) {
            super(x, y, w, h, class_2561.method_43471("slate_menu.stats.col.name"));
        }

        @Override
        public void method_25354(class_1144 handler) {
            // Sorting plays its own tick.
        }

        @Override
        public class_8016 method_48205(class_8023 event) {
            // The header can't take keyboard focus; the row sort is reached by clicking.
            return null;
        }

        @Override
        protected void renderDark(class_332 g, int mx, int my, float pt) {
            draw(g, mx, my, false);
        }

        @Override
        protected void renderVanilla(class_332 g, int mx, int my, float pt) {
            draw(g, mx, my, true);
        }

        /**
         * The width the rows span; header and rule follow the rows, not the
         * frame.
         */
        private int rowsW() {
            return body != null ? body.rowsWidth() : method_25368() - 8;
        }

        /** The column the pointer is over: {@code -1} over the name column, {@code >=0} a metric,
         *  {@code MIN_VALUE} elsewhere. */
        private int titleAt(double mx, double my) {
            if (!contains(mx, my)) return Integer.MIN_VALUE;
            if (mx < method_46426() + nameW) return -1;
            int c = columnAt(method_46426(), mx);
            // A point in the header past the last column is neither the name nor a metric, and is
            // ignored.
            return c < 0 ? Integer.MIN_VALUE : c;
        }

        @Override
        public void method_25348(double mx, double my) {
            int c = titleAt(mx, my);
            if (c == Integer.MIN_VALUE) return;
            super.method_25348(mx, my);
            sortBy(c);
        }

        private void draw(class_332 g, int mx, int my, boolean van) {
            float alpha = effectiveAlpha();
            if (alpha <= 0.004f) return;
            Palette p = Theme.current().palette();
            int x = method_46426();
            int y = method_46427() + enterOffset();
            int h = method_25364();

            // Standalone, the header paints the table's background.
            if (!onPanel)
                if (van) SlateDraw.vanillaListBackground(g, ground.x(), ground.y(), ground.w(), ground.h(), class_310.method_1551().field_1687 != null);
                else SlateDraw.plate(g, ground.x(), ground.y() + enterOffset(), ground.w(), ground.h(), p.bg2(), p.border(), 0.4f, alpha);

            // Re-layout when the rows' width no longer matches the columns.
            if (rowsW() != nameW + sum(columnW)) layout(rowsW());

            int over = method_49606() ? titleAt(mx, my) : Integer.MIN_VALUE;
            int by = effectiveSort();
            // The name column's default order is ascending; a metric's is
            // descending.
            boolean chosenByPlayer = state.sort != State.OWN;
            // This matches sort(): with no sort chosen, the name shows ascending and a metric
            // descending.
            boolean up = by == State.NAME ? (!chosenByPlayer || state.ascending) : (chosenByPlayer && state.ascending);
            int rest = van ? 0xFFC8C8C8 : p.textDim();
            int lit = van ? 0xFFFFFFFF : p.text();

            int ty = y + h - 11;
            class_2561 nameTitle = class_2561.method_43469("slate_menu.stats.col.name_count",
                    class_2561.method_43471("slate_menu.stats.col.name"),
                    StatFmt.count(dataRows));
            int nameInk = by == State.NAME && chosenByPlayer ? lit : over == -1 ? Colors.lerp(rest, lit, 0.6f) : rest;
            class_5481 nameSeq = SlateDraw.truncate(nameTitle, nameW - 16);
            g.method_51430(SlateDraw.font(), nameSeq, x + 4, ty, Colors.scaleAlpha(nameInk, alpha), van);
            // The default order shows no name arrow; the arrow appears only after the player picks
            // the name sort.
            if (by == State.NAME && chosenByPlayer) arrow(g, x + 6 + SlateDraw.width(nameSeq), ty, up, true, van, alpha);

            int cx = x + nameW;
            for (int c = 0; c < columnW.length; c++) {
                Column col = columns.get(c);
                int cw = columnW[c];
                boolean sorted = by == c;
                int ink = Colors.scaleAlpha(sorted && chosenByPlayer ? lit : over == c ? Colors.lerp(rest, lit, 0.6f) : rest, alpha);
                int arrowW = sorted ? 9 : 0;
                if (pictures && col.sprite() != null) {
                    // Pictures are right-aligned in the column, leaving room for the sort arrow on
                    // the right.
                    int sx = cx + cw - GAP - 16 - arrowW;
                    if (over == c && !van) SlateDraw.pixelRound(g, sx, y, 18, 18, Colors.scaleAlpha(p.surfaceHover(), alpha), 2);
                    g.method_51422(1, 1, 1, alpha);
                    g.method_52706(col.sprite(), sx, y, 18, 18);
                    g.method_51422(1, 1, 1, 1);
                    if (sorted) arrow(g, cx + cw - GAP - 7, y + GAP + 2, up, chosenByPlayer, van, alpha);
                } else {
                    class_5481 title = SlateDraw.truncate(col.title(), cw - GAP - 2 - arrowW);
                    g.method_51430(SlateDraw.font(), title, cx + cw - GAP - arrowW - SlateDraw.width(title), ty, ink, van);
                    if (sorted) arrow(g, cx + cw - GAP - 7, ty, up, chosenByPlayer, van, alpha);
                }
                if (over == c) {
                    class_2561 what = col.tip() != null ? col.tip() : col.title();
                    SlateTooltips.request(List.of(what,
                            class_2561.method_43471("slate_menu.stats.col.sort_hint")
                                    .method_27692(class_124.field_1080)), null);
                }
                cx += cw;
            }
            if (over == -1)
                SlateTooltips.request(List.of(class_2561.method_43471("slate_menu.stats.col.sort_hint")
                        .method_27692(class_124.field_1080)), null);

            // The rule under the header.
            int underW = rowsW();
            int rule = Colors.scaleAlpha(van ? 0x50FFFFFF : p.border(), alpha);
            SlateDraw.hline(g, x, y + h, underW, rule);
        }

        /** A small sort arrow. */
        private void arrow(class_332 g, int x, int y, boolean up, boolean focused, boolean van, float alpha) {
            Palette p = Theme.current().palette();
            int color = van ? (focused ? 0xFFFFFFA0 : 0xFFA0A0A0) : (focused ? p.accentInk() : p.textDim());
            Icons.draw(g, up ? Icon.CHEVRON_UP : Icon.CHEVRON_DOWN, x, y, 8, Colors.scaleAlpha(color, alpha));
        }

        // Narrates the header's title.

        @Override
        protected void method_47399(class_6382 out) {
            out.method_37034(class_6381.field_33788, method_25369());
        }
    }

    private void sortBy(int title) {
        // The name column starts ascending and metrics start descending. Clicks cycle: first
        // order, reverse order, then back to the default.
        boolean firstUp = title == State.NAME;
        // Clicking a different column always starts it in its first order.
        if (state.sort != title) {
            state.sort = title;
            state.ascending = firstUp;
        } else if (state.ascending == firstUp) {
            state.ascending = !firstUp;
        } else {
            // Third press: hand the table back to its default order.
            state.sort = State.OWN;
            state.ascending = false;
        }
        SlateSounds.tick();
        arrange();
    }

    // Body — the scrolling rows, with mouse and keyboard; the keyboard cursor
    // skips section rows.

    private final class Body extends SlateList<TableRow> {
        Body(int x, int y, int w, int h) {
            super(x, y, w, h, ROW_H, new RowRenderer<>() {
                @Override
                public void render(class_332 g, TableRow item, int index, int rx, int ry, int rw, int rh, boolean hover, boolean selected, int mx, int my) {
                    // The keyboard outline shows only while the body has focus and focus is being
                    // shown.
                    drawRow(g, item, rx, ry, rw, hover, body != null && body.method_25370() && SlateDraw.focusShown(), mx, my, body != null ? body.effectiveAlpha() : 1f);
                }

                @Override
                public boolean click(TableRow item, int index, int rx, int ry, int rw, int rh, double mx, double my, int button) {
                    // Section rows take the click so it goes no further, but nothing happens.
                    if (item.section) return true;
                    // Any button selects the row first, so a right-click menu opens on the
                    // highlighted row.
                    state.selected = item.id;
                    if (button == 1) {
                        listener.menu(item, columnAt(rx, mx), mx, my);
                        return true;
                    }
                    if (button != 0) return true;
                    long now = Clock.nowMs();
                    if (pickOnClick) {
                        // An option being chosen: picked on the first click.
                        SlateSounds.click();
                        listener.activate(item);
                    } else if (item.id.equals(lastClickId) && now - lastClickMs < 350) {
                        lastClickId = null;
                        listener.activate(item);
                    } else {
                        lastClickId = item.id;
                        lastClickMs = now;
                        SlateSounds.tick();
                    }
                    return true;
                }
            });
            gap(0);
            plainRows();
        }

        /**
         * The index of the highlighted row among the body's items, or
         * {@code -1} if it isn't there.
         */
        private int chosenIndex() {
            if (state.selected == null) return -1;
            List<TableRow> rows = items();
            for (int i = 0; i < rows.size(); i++) if (rows.get(i).id.equals(state.selected)) return i;
            return -1;
        }

        /**
         * Highlights the first non-section row from {@code from} onward in
         * {@code step}'s direction; does nothing if the move runs off the list.
         */
        private void choose(int from, int step) {
            List<TableRow> rows = items();
            while (from >= 0 && from < rows.size() && rows.get(from).section) from += step;
            if (from < 0 || from >= rows.size()) return;
            state.selected = rows.get(from).id;
            ensureVisible(from);
        }

        @Override
        public boolean method_25404(int keyCode, int scanCode, int modifiers) {
            if (!field_22763 || !field_22764 || items().isEmpty()) return false;
            int at = chosenIndex();
            int last = items().size() - 1;
            // One row less than a full body, so a page keeps one row of context, and always at
            // least 1.
            int page = Math.max(1, method_25364() / ROW_H - 1);
            switch (keyCode) {
                case GLFW.GLFW_KEY_DOWN -> choose(at < 0 ? 0 : Math.min(last, at + 1), 1);
                // With nothing selected, Up starts from the top and searches downward, like Down.
                case GLFW.GLFW_KEY_UP -> choose(at < 0 ? 0 : Math.max(0, at - 1), at < 0 ? 1 : -1);
                // Page moves search back toward the start point, so landing on a section row still
                // selects a row inside the page.
                case GLFW.GLFW_KEY_PAGE_DOWN -> choose(Math.min(last, Math.max(0, at) + page), -1);
                case GLFW.GLFW_KEY_PAGE_UP -> choose(Math.max(0, Math.max(0, at) - page), 1);
                case GLFW.GLFW_KEY_HOME -> choose(0, 1);
                case GLFW.GLFW_KEY_END -> choose(last, -1);
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    if (at < 0) return false;
                    listener.activate(items().get(at));
                }
                case GLFW.GLFW_KEY_MENU -> { if (!menuAt(at)) return false; }
                case GLFW.GLFW_KEY_C -> {
                    // C only copies with the control modifier held and a row selected; otherwise
                    // the key is passed on.
                    if (!class_437.method_25441() || at < 0) return false;
                    listener.copy(items().get(at), mainColumn());
                }
                // Shift+F10 opens the row menu, like the menu key.
                case GLFW.GLFW_KEY_F10 -> { if (!class_437.method_25442() || !menuAt(at)) return false; }
                default -> { return false; }
            }
            return true;
        }

        /**
         * Summon the context menu for the row at {@code index}, anchored just
         * below it and kept inside the body.
         */
        private boolean menuAt(int index) {
            if (index < 0) return false;
            // The row's on-screen top, accounting for scroll; the menu opens just below it,
            // clamped into the body.
            int y = method_46427() + index * ROW_H - (int) Math.round(scrollAmount());
            listener.menu(items().get(index), mainColumn(), method_46426() + nameW,
                    class_3532.method_15340(y + ROW_H, method_46427(), method_46427() + method_25364()));
            return true;
        }

        @Override
        protected void renderDark(class_332 g, int mx, int my, float pt) {
            // Copies the scroll into the state every frame so a rebuild restores the position.
            state.scroll = scrollAmount();
            // Re-layout when the rows' width no longer matches the columns.
            if (rowsWidth() != nameW + sum(columnW)) layout(rowsWidth());
            // Standalone, the rows are drawn in panel colors.
            if (!onPanel) Theme.enterPanel();
            try {
                super.renderDark(g, mx, my, pt);
            } finally {
                // The panel theme is always exited, even if drawing throws, so the theme stays
                // balanced.
                if (!onPanel) Theme.exitPanel();
            }
        }

        @Override
        protected void renderVanilla(class_332 g, int mx, int my, float pt) {
            state.scroll = scrollAmount();
            if (rowsWidth() != nameW + sum(columnW)) layout(rowsWidth());
            super.renderVanilla(g, mx, my, pt);
        }

        // Narrates the highlighted row: its name, its main column's value and
        // its position.
        @Override
        protected void method_47399(class_6382 out) {
            int at = chosenIndex();
            if (at < 0) return;
            TableRow row = items().get(at);
            out.method_37034(class_6381.field_33788, row.name);
            int c = mainColumn();
            StatFmt.Shown stat = c < 0 ? null : shownAt(row, c);
            if (stat != null) out.method_37034(class_6381.field_33790, class_2561.method_43470(stat.spoken()));
            out.method_37034(class_6381.field_33789, class_2561.method_43469("narrator.position.list", at + 1, items().size()));
        }
    }

    private static int sum(int[] a) {
        int s = 0;
        for (int v : a) s += v;
        return s;
    }

    /** The player's own row, pinned below the table. */
    private final class Foot extends SlateWidget {
        Foot(int x, int y, int w, int h) {
            super(x, y, w, h, class_2561.method_43471("slate_menu.stats.rank.own"));
        }

        @Override
        public void method_25354(class_1144 handler) {
        }

        @Override
        public boolean method_25402(double mx, double my, int button) {
            if (!field_22763 || !field_22764 || pinned == null || !contains(mx, my)) return false;
            if (button == 1) listener.menu(pinned, columnAt(method_46426(), mx), mx, my);
            else if (button == 0) listener.activate(pinned);
            else return false;
            return true;
        }

        @Override
        public boolean method_25404(int keyCode, int scanCode, int modifiers) {
            if (pinned == null || !field_22763) return false;
            if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER && keyCode != GLFW.GLFW_KEY_SPACE) return false;
            listener.activate(pinned);
            return true;
        }

        @Override
        protected void renderDark(class_332 g, int mx, int my, float pt) {
            draw(g, mx, my);
        }

        @Override
        protected void renderVanilla(class_332 g, int mx, int my, float pt) {
            draw(g, mx, my);
        }

        private void draw(class_332 g, int mx, int my) {
            TableRow row = pinned;
            float alpha = effectiveAlpha();
            if (row == null || alpha <= 0.004f) return;
            Theme theme = Theme.current();
            int x = method_46426();
            int y = method_46427() + enterOffset();
            // The foot spans the width the body's rows span.
            int w = body != null ? body.rowsWidth() : method_25368() - 8;
            SlateDraw.hline(g, x, y - 2, w, Colors.scaleAlpha(theme.isVanilla() ? 0x50FFFFFF : theme.palette().border(), alpha));
            // Drawn through the same row renderer as the body, with no
            // selection highlight.
            boolean hover = method_49606() && contains(mx, my);
            String chosen = state.selected;
            // The own row may also appear in the body with the same id; the selection is cleared
            // so the foot copy isn't highlighted, and restored afterwards.
            state.selected = null;
            // Vanilla draws no panel, so only a standalone dark table switches to panel colors.
            boolean onGround = !onPanel && !theme.isVanilla();
            if (onGround) Theme.enterPanel();
            try {
                drawRow(g, row, x, y + (method_25364() - ROW_H) / 2, w, hover, false, mx, my, alpha);
            } finally {
                if (onGround) Theme.exitPanel();
                state.selected = chosen;
            }
            SlateDraw.focusRing(g, x, y, w, method_25364(), focus() * alpha);
        }
    }
}
