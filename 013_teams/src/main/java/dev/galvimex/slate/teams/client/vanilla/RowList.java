/*
 * Holds a tab's rows in a vanilla selection list; each row draws itself through a Painter and
 * carries a key and an optional value. Tabs make rows with row(), plain() or caption(), pass the
 * whole set to rows(), which restores the selection by key along with the scroll offset, and read
 * the chosen value back with chosen(). Selection changes, whether from a click or from rows(), run
 * onSelect, and two clicks on the same row within 250 ms also run onActivate. plain() and
 * caption() both flag their rows as captions, which refuse clicks and selection.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4280;

import org.jetbrains.annotations.Nullable;

/**
 * The rows of a tab in a vanilla selection list: each row paints itself through its Painter, while
 * scrolling and selection are vanilla's business. A row may be a caption, which cannot be selected.
 */
final class RowList extends class_4280<RowList.Row> {
    @Nullable
    private Runnable onSelect;
    @Nullable
    private Consumer<Row> onActivate;
    /**
     * Set again by place() to a value between 60 and ROW_MAX.
     */
    private int rowWidth = 220;
    @Nullable
    private class_2561 emptyText;

    /**
     * Upper bound on row width, so rows stay at most 400 wide even in a very wide list.
     */
    static final int ROW_MAX = 400;

    RowList(class_310 mc, int itemHeight) {
        super(mc, 100, 100, 0, itemHeight);
    }

    /**
     * The value is what chosen() returns later. With duplicate keys, rows() restores the selection
     * to the first match.
     */
    Row row(String key, Object value, class_2561 narration, Painter painter) {
        return new Row(this, key, false, value, narration, painter);
    }

    /**
     * Flagged as a caption, so the row is shown but can never be chosen.
     */
    Row plain(String key, class_2561 narration, Painter painter) {
        return new Row(this, key, true, null, narration, painter);
    }

    Row caption(String key, class_2561 text) {
        // The text is centred vertically for an 8-high line, followed by a 1-pixel rule from 8
        // past the text to 4 short of the right edge. With h = 26, the text sits at y + 9 and the
        // rule at y + 13.
        return new Row(this, key, true, null, text, (g, x, y, w, h, hovered, selected, mouseX, mouseY) -> {
            TeamsDraw.text(g, text, x + 2, y + (h - 8) / 2, Theme.current().palette().textMuted(), 1.0F);
            int tw = field_22740.field_1772.method_27525(text);
            g.method_25294(x + tw + 8, y + h / 2, x + w - 4, y + h / 2 + 1,
                    Theme.current().isVanilla() ? 0x60FFFFFF : Theme.current().palette().border());
        });
    }

    /**
     * The setters return this so a tab can chain them onto the constructor.
     */
    RowList onSelect(Runnable r) {
        this.onSelect = r;
        return this;
    }

    RowList onActivate(Consumer<Row> c) {
        this.onActivate = c;
        return this;
    }

    RowList emptyText(class_2561 text) {
        this.emptyText = text;
        return this;
    }

    void place(int x, int y, int width, int height) {
        method_46421(x);
        method_46419(y);
        method_25358(width);
        method_53533(height);
        // Rows are 20 narrower than the list, clamped to 60..400: a width of 300 gives 280, 50
        // gives 60, and 1000 gives 400.
        rowWidth = Math.max(60, Math.min(ROW_MAX, width - 20));
        method_60322();
    }

    /** Fill the list, holding on to what was chosen and where the scroll was, when both still fit. */
    void rows(List<Row> rows) {
        // The selection and the scroll offset are read before the rows are replaced.
        Row was = method_25334();
        double at = method_25341();
        method_25314(rows);
        Row keep = null;
        if (was != null) {
            for (Row r : rows) {
                // Matched by key, not identity, because each fill creates new Row objects;
                // captions are skipped.
                if (!r.caption && r.key.equals(was.key)) {
                    keep = r;
                    break;
                }
            }
        }
        // Goes to super directly, so a null keep clears the choice without the override running
        // onSelect; onSelect then runs exactly once below.
        super.method_25313(keep);
        method_25307(at);
        method_60322();
        if (onSelect != null) {
            onSelect.run();
        }
    }

    /** The value of the chosen row, if it is of this kind. */
    @Nullable
    <T> T chosen(Class<T> type) {
        Row r = method_25334();
        // Null when nothing is chosen or the value is of another type, so callers can probe each
        // kind in turn.
        return r != null && type.isInstance(r.value) ? type.cast(r.value) : null;
    }

    @Override
    public void method_25313(@Nullable Row row) {
        // A caption is ignored completely: the old choice stays and onSelect does not run. Null
        // clears the choice and still notifies.
        if (row == null || !row.caption) {
            super.method_25313(row);
            if (onSelect != null) {
                onSelect.run();
            }
        }
    }

    @Override
    public int method_25322() {
        return rowWidth;
    }

    @Override
    protected int method_25329() {
        //  Near the list's right edge, but never past vanilla's own scrollbar position.
        return Math.min(method_57718(), method_46426() + method_25368() - 6);
    }

    @Override
    protected void method_57715(class_332 g) {
        //  No vanilla fill behind the rows; the tab draws its own ground.
    }

    @Override
    protected void method_57713(class_332 g) {
    }

    @Override
    public void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_48579(g, mouseX, mouseY, partialTick);
        // The empty text shows only when the list has no rows at all; the -4 centres an 8-high
        // line.
        if (method_25396().isEmpty() && emptyText != null) {
            TeamsDraw.textCentered(g, emptyText, method_46426() + method_25368() / 2,
                    method_46427() + method_25364() / 2 - 4,
                    Theme.current().palette().textMuted(), 1.0F);
        }
    }

    @Nullable
    @Override
    public class_364 method_25399() {
        return super.method_25336();
    }

    /** Paint one row's content in the rectangle it was given. */
    @FunctionalInterface
    interface Painter {
        void paint(class_332 g, int x, int y, int w, int h, boolean hovered, boolean selected, int mouseX, int mouseY);
    }

    static final class Row extends class_4280.class_4281<Row> {
        private final RowList owner;
        final String key;
        final boolean caption;
        @Nullable
        final Object value;
        private final class_2561 narration;
        private final Painter painter;

        /**
         * Time of this row's previous click, used to detect a double click.
         */
        private long lastClick;

        private Row(RowList owner, String key, boolean caption, @Nullable Object value,
                    class_2561 narration, Painter painter) {
            this.owner = owner;
            this.key = key;
            this.caption = caption;
            this.value = value;
            this.narration = narration;
            this.painter = painter;
        }

        public class_2561 method_37006() {
            return narration;
        }

        public void method_25343(class_332 g, int index, int top, int left, int width, int height,
                                 int mouseX, int mouseY, boolean hovering, float partialTick) {
            // Captions never show hover, and the selected flag compares this row by identity with
            // the owner's choice.
            painter.paint(g, left, top, width, height, hovering && !caption,
                    owner.method_25334() == this, mouseX, mouseY);
        }

        public boolean method_25402(double mouseX, double mouseY, int button) {
            if (caption) {
                return false;
            }
            // The row is selected first, so onActivate always sees it as chosen.
            owner.method_25313(this);
            long now = class_156.method_658();
            // For example, clicks at 1000 and 1200 ms are 200 apart, under 250, so the second
            // click activates. lastClick is updated even without an onActivate callback.
            if (now - lastClick < 250L && owner.onActivate != null) {
                owner.onActivate.accept(this);
            }
            lastClick = now;
            return true;
        }
    }
}
