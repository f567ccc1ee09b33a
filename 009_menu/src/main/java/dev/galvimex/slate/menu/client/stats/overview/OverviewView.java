package dev.galvimex.slate.menu.client.stats.overview;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.menu.client.stats.StatFmt;
import dev.galvimex.slate.menu.client.stats.StatMenu;
import dev.galvimex.slate.menu.client.stats.StatsHost;
import dev.galvimex.slate.menu.client.stats.data.Summary;
import dev.galvimex.slate.menu.client.stats.table.RowIcons;
import dev.galvimex.slate.menu.client.stats.table.StatTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1144;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Overview <b>content</b>: the summary groups as cards packed into columns, followed by a Records
 * card. New data is {@link #model(OverviewModel) pushed into it}; when the shape of the data is
 * unchanged the existing cards take the new values and the page keeps its scroll, otherwise the owner
 * is asked to relayout.
 *
 * <h3>Keyboard</h3>
 * Each summary line is an addressable {@link Hit}. UP/DOWN walks the rows, Enter/Space opens a line's
 * {@code leadsTo} or else its row menu, Ctrl+C copies, Shift+F10 / Menu opens the row menu.
 */
public final class OverviewView {

    private static final int GAP = 8;
    private static final int LINE_H = 11;

    /** Height of one Records row, including a two-pixel gap. */
    private static final int CHIP_H = 24;

    private final StatsHost host;
    private final State state;
    private OverviewModel model;
    /** {@link OverviewModel#shape()} at the last build — a push that changes this relayouts. */
    private String shape;
    /** Told to rebuild the page. */
    @Nullable private Runnable relayout;
    /** The built page, so pushed values reach its cards. {@code null} until {@link #build}. */
    @Nullable private SlateScrollPanel panel;
    private final List<Card> cards = new ArrayList<>();

    /** Kept by the owner across rebuilds. */
    public static final class State {
        public double scroll;
    }

    public OverviewView(final StatsHost host, final State state, final OverviewModel model) {
        this.host = host;
        this.state = state;
        this.model = model;
        this.shape = model.shape();
    }

    /** Told when a push can't be patched in place. */
    public OverviewView onRelayout(final Runnable relayout) {
        this.relayout = relayout;
        return this;
    }

    /**
     * Take a new digest. Same shape → the values are pushed into the existing widgets; the page keeps its
     * scroll. Shape change → one rebuild.
     */
    public void model(final OverviewModel next) {
        this.model = next;
        final String nextShape = next.shape();
        // A different shape means the cards no longer match the groups one to one, so they can't
        // be patched in place. The rebuild only runs once a panel exists; before build the new
        // model is simply read by the first build.
        if (!nextShape.equals(this.shape)) {
            this.shape = nextShape;
            if (relayout != null && panel != null) relayout.run();
            return;
        }
        // Same shape does not mean same geometry: a card can change height with its new lines, and the
        // cards below it must then move, so that also relayouts.
        boolean resized = false;
        int i = 0;
        for (final Card card : cards) {
            // Group cards were added in model order, so the i-th GroupCard takes the i-th group.
            // This relies on an equal shape meaning an equal group count.
            if (card instanceof final GroupCard gc) gc.group = next.groups.get(i++);
            else if (card instanceof final RecordsCard rc) rc.lines = next.records;
            final int before = card.method_25364();
            card.arrange();
            // Height is compared before and after arrange; any change means the cards placed below
            // this one sit in the wrong place.
            resized |= card.method_25364() != before;
        }
        // When nothing changed height, the cards keep their positions and the page keeps its
        // scroll without a rebuild.
        if (resized && relayout != null && panel != null) relayout.run();
    }

    /** The built scroll panel, or {@code null} before {@link #build}. */
    @Nullable
    public class_339 panel() {
        return panel;
    }

    public void build(final Rect area, final Consumer<class_339> add) {
        cards.clear();
        final SlateScrollPanel p = new SlateScrollPanel(area.x(), area.y(), area.w(), area.h());
        final int inner = p.innerWidth();
        // Groups step down with the width (3 across needs ~530 px).
        final int columns = class_3532.method_15340(inner / 176, 1, 3);
        // Gaps are only between columns: at 540 px and 3 columns, cardW = (540 - 16) / 3 = 174.
        final int cardW = (inner - (columns - 1) * GAP) / columns;

        // Place by measure, not round-robin.
        final List<GroupCard> made = new ArrayList<>();
        for (final OverviewModel.Group group : model.groups) made.add(new GroupCard(group, cardW));
        final int[] column = columnsFor(made, columns);

        final int[] bottom = new int[columns];
        final GroupCard[] last = new GroupCard[columns];
        for (int i = 0; i < made.size(); i++) {
            final GroupCard card = made.get(i);
            final int col = column[i];
            p.add(card, col * (cardW + GAP), bottom[col]);
            bottom[col] += card.method_25364() + GAP;
            last[col] = card;
            cards.add(card);
        }
        // Stretch the last card of each shorter column so all columns end level.
        int y = 0;
        for (final int b : bottom) y = Math.max(y, b);
        // Only the last card of a shorter column grows, by the difference to the tallest bottom;
        // every column's bottom then equals y, where the Records card starts.
        for (int c = 0; c < columns; c++) if (last[c] != null && bottom[c] < y) last[c].stretch(y - bottom[c]);

        final RecordsCard records = new RecordsCard(model.records, inner);
        p.add(records, 0, y);
        cards.add(records);
        // The extra 2 px leaves room below the Records card's last row.
        p.setContentHeight(y + records.method_25364() + 2);
        // Puts back the scroll remembered in State, which the owner keeps across rebuilds.
        p.snapScroll(state.scroll);
        panel = p;
        add.accept(p);
    }

    /**
     * Assigns each group a column so the tallest column is as short as possible, ties broken by the
     * smallest spread. The cards are measured already ({@code arrange} ran in their constructors).
     *
     * <p>Exhaustive up to {@code 60 000} assignments, and greedy past that (each card in order to the
     * currently shortest column), so many groups can never hang the build.
     */
    private static int[] columnsFor(final List<GroupCard> cards, final int columns) {
        final int n = cards.size();
        final int[] best = new int[n];
        // An all-zero result puts every card in column 0, which is what a single column needs; an
        // empty group list gives an empty array.
        if (columns <= 1 || n == 0) return best;
        final int[] h = new int[n];
        // Each height includes the GAP that build adds below every card, so the sums match the
        // column bottoms build computes.
        for (int i = 0; i < n; i++) h[i] = cards.get(i).method_25364() + GAP;
        // Exhaustive search costs columns^n assignments, so it runs only while that stays at or
        // under 60,000: with 3 columns that is n ≤ 10 (3^10 = 59,049), with 2 columns n ≤ 15. Past
        // that each card goes, in list order, to the currently shortest column.
        if (Math.pow(columns, n) > 60_000) {
            final int[] sum = new int[columns];
            for (int i = 0; i < n; i++) {
                int col = 0;
                // Strict less-than keeps the lowest-numbered column on ties, so equal heights fill
                // left to right.
                for (int c = 1; c < columns; c++) if (sum[c] < sum[col]) col = c;
                best[i] = col;
                sum[col] += h[i];
            }
            return best;
        }
        final int[] at = new int[n];
        final int[] sum = new int[columns];
        final int total = (int) Math.pow(columns, n);
        int bestMax = Integer.MAX_VALUE;
        int bestSpread = Integer.MAX_VALUE;
        for (int code = 0; code < total; code++) {
            int rest = code;
            // Reads code as a base-`columns` number, most significant digit first: with 3 columns
            // and 3 cards, code 5 is digits 0,1,2, giving card 0 to column 0, card 1 to column 1
            // and card 2 to column 2.
            for (int i = n - 1; i >= 0; i--) { at[i] = rest % columns; rest /= columns; }
            Arrays.fill(sum, 0);
            for (int i = 0; i < n; i++) sum[at[i]] += h[i];
            int max = 0;
            int min = Integer.MAX_VALUE;
            for (final int s : sum) { max = Math.max(max, s); min = Math.min(min, s); }
            // Strict comparisons keep the first (lowest-code) assignment among exact ties; code 0
            // puts every card in column 0, so a tie resolves toward the left columns.
            if (max < bestMax || (max == bestMax && max - min < bestSpread)) {
                bestMax = max; bestSpread = max - min;
                System.arraycopy(at, 0, best, 0, n);
            }
        }
        return best;
    }

    /** A right-aligned figure, with a heart after it when it carries one. Returns the width drawn. */
    private static int value(final class_332 g, final StatFmt.Shown shown, final int right, final int y,
                             final int color, final boolean shadow) {
        // A heart reserves 10 px: 9 for the icon and 1 of spacing, drawn at right - 9.
        final int heart = shown.hearts() ? 10 : 0;
        final int w = SlateDraw.width(shown.text());
        g.method_51433(SlateDraw.font(), shown.text(), right - heart - w, y, color, shadow);
        if (shown.hearts()) StatTable.heart(g, right - 9, y, Colors.alpha(color) / 255.0f);
        return w + heart;
    }

    /**
     * One addressable summary line — the model line plus where it sits in its card. A line with a
     * {@code leadsTo} opens that tab; anything else gets the row menu.
     */
    private record Hit(int x, int y, int w, int h, OverviewModel.Line line) {}

    /**
     * Shared behaviour for the Overview's cards.
     *
     * <ul>
     *   <li>UP / DOWN walks the addressable {@link #hits rows}; Enter/Space opens a row's link or else its
     *       menu; Ctrl+C copies; Shift+F10 and Menu open the row {@link StatMenu}.</li>
     *   <li>The cursor is reported to narration ({@link #method_47399}).</li>
     *   <li>The cursor row is only highlighted while the card has focus.</li>
     * </ul>
     */
    private abstract class Card extends SlateWidget {
        protected final List<Hit> hits = new ArrayList<>();
        protected int cursor = -1;

        Card(final int w, final class_2561 title) {
            super(0, 0, w, 10, title);
        }

        /** Lay the card's rows out and declare {@code field_22759}. */
        abstract void arrange();

        /** Paint the card's content at the resolved origin, with the plate already down. */
        abstract void drawContent(class_332 g, int x, int y, int w, int mouseX, int mouseY, float a, boolean van);

        @Nullable
        protected Hit hitAt(final double mouseX, final double mouseY) {
            final double rx = mouseX - method_46426();
            final double ry = mouseY - method_46427();
            for (final Hit h : hits) {
                if (rx >= h.x() && rx < h.x() + h.w() && ry >= h.y() && ry < h.y() + h.h()) return h;
            }
            return null;
        }

        @Override
        public boolean method_25402(final double mouseX, final double mouseY, final int button) {
            if (!field_22763 || !field_22764 || !contains(mouseX, mouseY)) return false;
            final Hit hit = hitAt(mouseX, mouseY);
            if (hit == null) return false;
            // A click moves the keyboard cursor to the clicked row, so the keys continue from
            // there.
            cursor = hits.indexOf(hit);
            if (button == 1) {
                menu(hit.line(), mouseX, mouseY);
                return true;
            }
            if (button == 0 && hit.line().leadsTo() != null) {
                SlateSounds.click();
                host.openTab(hit.line().leadsTo());
                return true;
            }
            // Left clicks on a row are consumed even without a link; other buttons fall through.
            return button == 0;
        }

        @Override
        public void method_25354(final class_1144 handler) {
            // No default click sound; a row that opens a tab plays its own.
        }

        @Override
        public void method_25365(final boolean focused) {
            super.method_25365(focused);
            // Losing focus drops the cursor. Gaining it puts the cursor on the first row only when
            // focus is shown, so a mouse click doesn't light a row.
            if (!focused) cursor = -1;
            else if (cursor < 0 && SlateDraw.focusShown() && !hits.isEmpty()) cursor = 0;
        }

        @Override
        public boolean method_25404(final int keyCode, final int scanCode, final int modifiers) {
            if (!field_22763 || !field_22764 || hits.isEmpty()) return false;
            switch (keyCode) {
                case GLFW.GLFW_KEY_DOWN -> {
                    // At the last row the key is not consumed, so it can move focus on to the next
                    // widget; UP at the first row works the same way.
                    if (cursor >= hits.size() - 1) return false;
                    cursor++;
                    return true;
                }
                case GLFW.GLFW_KEY_UP -> {
                    if (cursor <= 0) return false;
                    cursor--;
                    return true;
                }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                    if (cursor < 0) return false;
                    final Hit h = hits.get(cursor);
                    if (h.line().leadsTo() != null) host.openTab(h.line().leadsTo());
                    else menuAtCursor();
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    // Only Ctrl+C copies; a bare C is left to other handlers.
                    if (!class_437.method_25441() || cursor < 0) return false;
                    final var l = hits.get(cursor).line();
                    StatMenu.copy(host, new StatMenu.Subject(l.label(), l.value(), l.key()));
                    return true;
                }
                case GLFW.GLFW_KEY_F10 -> {
                    if (class_437.method_25442() && menuAtCursor()) return true;
                    return false;
                }
                case GLFW.GLFW_KEY_MENU -> {
                    return menuAtCursor();
                }
                default -> { return false; }
            }
        }

        /** Open the row menu under the cursor — from the keyboard. */
        private boolean menuAtCursor() {
            if (cursor < 0 || cursor >= hits.size()) return false;
            final Hit h = hits.get(cursor);
            // Keyboard menus open centred under the row, because there is no mouse position to
            // use.
            menu(h.line(), method_46426() + h.x() + h.w() / 2.0, method_46427() + h.y() + h.h());
            return true;
        }

        /**
         * The one place a summary row builds a {@link StatMenu.Subject}.
         * {@code unknown} lines get no key.
         */
        private void menu(final OverviewModel.Line line, final double mouseX, final double mouseY) {
            StatMenu.open(host, mouseX, mouseY,
                    new StatMenu.Subject(line.label(), line.value(), line.unknown() ? null : line.key()), List.of());
        }

        protected void renderDark(final class_332 g, final int mouseX, final int mouseY, final float partialTick) {
            draw(g, mouseX, mouseY, false);
        }

        protected void renderVanilla(final class_332 g, final int mouseX, final int mouseY, final float partialTick) {
            draw(g, mouseX, mouseY, true);
        }

        private void draw(final class_332 g, final int mouseX, final int mouseY, final boolean van) {
            final float a = effectiveAlpha();
            // A nearly transparent card skips all drawing, including the scroll save and the
            // plate.
            if (a <= 0.004f) return;
            // Remember the page's scroll position, so a relayout puts it back where it was.
            if (panel != null) state.scroll = panel.scrollAmount();
            final var t = Theme.current();
            final var p = t.palette();
            final int x = method_46426();
            final int y = method_46427() + enterOffset();
            final int w = method_25368();
            final int h = method_25364();
            // The card draws its own plate only when the host isn't already on a panel.
            final boolean plate = !host.onPanel();
            if (plate) {
                if (van) SlateDraw.floatingPanel(g, x, y, w, h, a);
                else SlateDraw.plate(g, x, y, w, h, p.surface(), p.border(), 0.4f, a);
                // enterPanel and exitPanel are paired by the finally block below, so an exception
                // in drawContent still leaves the panel state balanced.
                Theme.enterPanel();
            }
            try {
                final Hit over = method_49606() ? hitAt(mouseX, mouseY) : null;
                // The hovered row wins; the keyboard cursor is lit only while the card has focus
                // and focus is being shown.
                final Hit lit = over != null ? over
                        : (cursor >= 0 && cursor < hits.size() && method_25370() && SlateDraw.focusShown()) ? hits.get(cursor) : null;
                if (lit != null) {
                    final int fill = van ? 0x24FFFFFF : t.panel(p.surfaceHover());
                    SlateDraw.pixelRound(g, x + lit.x(), y + lit.y(), lit.w(), lit.h(),
                            Colors.scaleAlpha(fill, a), van ? 0 : 2);
                }
                drawContent(g, x, y, w, mouseX, mouseY, a, van);
                if (over != null) tooltip(over.line());
            } finally {
                if (plate) Theme.exitPanel();
            }
            SlateDraw.focusRing(g, x, y, w, h, focus() * a);
        }

        /**
         * The label and the full value — a label clamps and a figure can exceed the card — plus the line's
         * tip and, for a link, the hint that it opens.
         */
        private void tooltip(final OverviewModel.Line line) {
            final java.util.List<class_2561> lines = new ArrayList<>(3);
            final String exact = line.value().exact();
            // The exact value is shown only when one exists and the line isn't unknown; otherwise
            // the tooltip shows just the label.
            lines.add(!exact.isEmpty() && !line.unknown()
                    ? class_2561.method_43469("slate_menu.stats.line", line.label(), exact) : line.label());
            if (line.tip() != null) lines.add(line.tip().method_27661().method_27692(class_124.field_1080));
            if (line.leadsTo() != null) lines.add(class_2561.method_43469("slate_menu.stats.hint.open", line.leadsTo().title())
                    .method_27692(class_124.field_1063));
            SlateTooltips.request(lines, null);
        }

        @Override
        protected void method_47399(final class_6382 out) {
            out.method_37034(class_6381.field_33788, method_25369());
            if (cursor >= 0 && cursor < hits.size()) {
                final var l = hits.get(cursor).line();
                out.method_37034(class_6381.field_33790, class_2561.method_43469("slate_menu.stats.line", l.label(), l.value().spoken()));
            }
        }
    }

    /**
     * One summary group on a card — hero, way bar, and a label-left/value-right breakdown. Sized to its
     * own content, plus any stretch handed to it so its column ends level with the others.
     */
    private final class GroupCard extends Card {
        private OverviewModel.Group group;
        private int scale = 2;
        /** The hero's height: one big run, or that run over a wrapped caption. */
        private int heroH;
        /** Bar row offset within the card, or {@code -1} when there are no ways. */
        private int barY = -1;
        private int linesY;
        /** Extra height so this card's column ends level with the tallest one. */
        private int stretch;
        /** Whether the caption sits on the hero's line — it does while it fits beside the figure. */
        private boolean captionBeside;

        GroupCard(final OverviewModel.Group group, final int w) {
            super(w, group.title());
            this.group = group;
            arrange();
        }

        void stretch(final int extra) {
            // The stretch is clamped at zero, and arrange reruns so the new height takes effect.
            stretch = Math.max(0, extra);
            arrange();
        }

        /**
         * Hero (big) · caption · way bar · breakdown. The hero's scale follows the card's width, and the
         * caption moves under the figure when it doesn't fit beside it.
         */
        void arrange() {
            hits.clear();
            final int w = method_25368();
            // At 150 px or more the hero figure is drawn at double size, below that at normal
            // size.
            scale = w >= 150 ? 2 : 1;

            final int valueW = SlateDraw.width(Fonts.heading(group.hero().value().text())) * scale
                    + (group.hero().value().hearts() ? 9 * scale + 2 : 0);
            // The 8 is the gap beside the caption and the 16 is the card padding. If the two don't
            // fit, the caption wraps below the figure.
            captionBeside = valueW + 8 + SlateDraw.width(group.hero().label()) <= w - 16;
            // 9 px of text height times the scale, plus 2 px when the caption sits beside the
            // figure or 12 px when the caption gets its own line below.
            heroH = 9 * scale + (captionBeside ? 2 : 12);

            int y = 20;
            // The hero row is addressable like any other line.
            hits.add(new Hit(4, y - 2, w - 8, heroH + 2, group.hero()));
            y += heroH + 4;
            if (!group.ways().isEmpty()) { barY = y; y += 10; } else barY = -1;
            linesY = y;
            for (final OverviewModel.Line line : group.lines()) {
                hits.add(new Hit(4, y, w - 8, LINE_H, line));
                y += LINE_H;
            }
            // The stretch is added after the rows, so it only pads the bottom of the card and no
            // hit moves.
            field_22759 = y + 6 + stretch;
        }

        /** Five tones from bright to dim; index 4 is the remainder. */
        private int tone(final int index, final boolean van) {
            final var p = Theme.current().palette();
            // Index 0 is the brightest tone and index 4 the dimmest; the bar uses index 4 for the
            // remainder.
            final float f = index / 4.0f;
            return van ? Colors.lerp(0xFFFFFFFF, 0xFF707070, f)
                    : Colors.lerp(p.text(), p.textDim(), f);
        }

        @Override
        void drawContent(final class_332 g, final int x, final int y, final int w, final int mouseX, final int mouseY, final float a, final boolean van) {
            final var p = Theme.current().palette();
            final int ink = Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a);
            final int soft = Colors.scaleAlpha(van ? 0xFFB0B0B0 : p.textMuted(), a);
            final int dim = Colors.scaleAlpha(van ? 0xFF909090 : p.textDim(), a);
            SlateDraw.sectionRule(g, group.title(), x + 8, y + 6, w - 16, a);

            // The hero figure, drawn at the card's scale.
            final OverviewModel.Line hero = group.hero();
            final class_2561 big = Fonts.heading(hero.value().text());
            g.method_51448().method_22903();
            g.method_51448().method_46416(x + 8, y + 20, 0);
            g.method_51448().method_22905(scale, scale, 1);
            g.method_51439(SlateDraw.font(), big, 0, 0, ink, van);
            g.method_51448().method_22909();
            int bigW = SlateDraw.width(big) * scale;
            if (hero.value().hearts()) {
                g.method_51448().method_22903();
                g.method_51448().method_46416(x + 8 + bigW + 2, y + 20, 0);
                g.method_51448().method_22905(scale, scale, 1);
                StatTable.heart(g, 0, 1, a);
                g.method_51448().method_22909();
                bigW += 9 * scale + 2;
            }
            if (captionBeside) {
                // Shifted down toward the bottom of the scaled figure.
                g.method_51439(SlateDraw.font(), hero.label(), x + 8 + bigW + 6, y + 20 + 7 * (scale - 1), soft, van);
            } else {
                g.method_51430(SlateDraw.font(), SlateDraw.truncate(hero.label(), w - 16), x + 8,
                        y + 20 + 9 * scale + 2, soft, van);
            }

            if (barY >= 0) bar(g, x + 8, y + barY, w - 16, a, van);

            int ly = y + linesY;
            int index = 0;
            for (final OverviewModel.Line line : group.lines()) {
                int lx = x + 8;
                // Only the first ways.size() lines get swatches; these lines are matched to the
                // bar segments by index.
                if (index < group.ways().size()) {
                    // A swatch carrying the line's colour in the bar.
                    SlateDraw.rect(g, lx, ly + 2, 5, 5, Colors.scaleAlpha(tone(index, van), a));
                    lx += 9;
                }
                final int valueW = value(g, line.value(), x + w - 8, ly + 1, line.unknown() ? dim : ink, van);
                // The label gets whatever width is left after the value and a 6 px gap, so a long
                // figure shortens the label and never the other way round.
                g.method_51430(SlateDraw.font(), SlateDraw.truncate(line.label(), x + w - 8 - valueW - 6 - lx), lx, ly + 1, soft, van);
                ly += LINE_H;
                index++;
            }
        }

        private void bar(final class_332 g, final int x, final int y, final int w, final float a, final boolean van) {
            final var p = Theme.current().palette();
            SlateDraw.rect(g, x, y, w, 6, Colors.scaleAlpha(van ? 0x60000000 : Colors.withAlpha(p.surfaceActive(), 192), a));
            // The total is at least 1, which avoids dividing by zero when every way is zero.
            final long total = Math.max(1L, group.waysTotal());
            int px = x;
            long shownCm = 0;
            final List<Summary.Way> ways = group.ways();
            for (int i = 0; i < ways.size(); i++) {
                shownCm += ways.get(i).cm();
                // Ends are computed from the running total, not per segment, so rounding never
                // piles up: the last way always ends at x + w when the ways cover the whole total.
                final int end = x + (int) Math.round(w * (double) shownCm / total);
                // A 1 px gap separates segments, except where one ends at the bar's right edge.
                // Every segment that is present is at least 1 px wide.
                if (end > px) SlateDraw.rect(g, px, y, Math.max(1, end - px - (end < x + w ? 1 : 0)), 6, Colors.scaleAlpha(tone(i, van), a));
                px = end;
            }
            // The remainder is filled in the dimmest tone only when more than 1 px of the bar is
            // left unfilled.
            if (px < x + w - 1) SlateDraw.rect(g, px, y, x + w - px, 6, Colors.scaleAlpha(tone(4, van), a));
        }
    }

    /**
     * Records as a grid of cells — an icon, the label, and the figure under it.
     */
    private final class RecordsCard extends Card {
        /** Swapped in place by {@link #model}. */
        private List<OverviewModel.Line> lines;
        private int columns = 1;
        private int chipW;

        RecordsCard(final List<OverviewModel.Line> lines, final int w) {
            super(w, class_2561.method_43471("slate_menu.stats.group.records"));
            this.lines = lines;
            arrange();
        }

        @Override
        void arrange() {
            hits.clear();
            final int w = method_25368();
            // 138 px per cell on the width minus 8 px of padding, clamped to 1..4. For example,
            // 560 px gives 552 / 138 = 4 columns of 138 px each.
            columns = class_3532.method_15340((w - 8) / 138, 1, 4);
            chipW = (w - 8) / columns;
            int i = 0;
            for (final OverviewModel.Line line : lines) {
                // Cells fill row by row. Each cell's hit is CHIP_H - 2 px tall, so a 2 px gap
                // separates the rows.
                hits.add(new Hit(4 + (i % columns) * chipW, 20 + (i / columns) * CHIP_H, chipW, CHIP_H - 2, line));
                i++;
            }
            // An empty list still reserves one row, which leaves space for the empty-state
            // message.
            final int rows = lines.isEmpty() ? 1 : (lines.size() + columns - 1) / columns;
            field_22759 = 20 + rows * CHIP_H + 4;
        }

        @Override
        void drawContent(final class_332 g, final int x, final int y, final int w, final int mouseX, final int mouseY, final float a, final boolean van) {
            final var p = Theme.current().palette();
            final int ink = Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a);
            final int soft = Colors.scaleAlpha(van ? 0xFFB0B0B0 : p.textMuted(), a);

            SlateDraw.sectionRule(g, method_25369(), x + 8, y + 6, w - 16, a);
            if (lines.isEmpty()) {
                // Say so rather than leave the card blank.
                g.method_51430(SlateDraw.font(), SlateDraw.truncate(class_2561.method_43471("slate_menu.stats.records.empty"), w - 16),
                        x + 8, y + 26, Colors.scaleAlpha(van ? 0xFF909090 : p.textDim(), a), van);
                return;
            }
            for (final Hit hit : hits) {
                final int cx = x + hit.x();
                final int cy = y + hit.y();
                RowIcons.draw(g, hit.line().icon(), cx + 3, cy + 3, soft, a);
                // Caption above the figure.
                final class_5481 caption = SlateDraw.truncate(hit.line().label(), hit.w() - 27);
                g.method_51430(SlateDraw.font(), caption, cx + 23, cy + 2, soft, van);
                g.method_51430(SlateDraw.font(), SlateDraw.truncate(class_2561.method_43470(hit.line().value().text()), hit.w() - 27),
                        cx + 23, cy + 12, ink, van);
            }
        }
    }
}
