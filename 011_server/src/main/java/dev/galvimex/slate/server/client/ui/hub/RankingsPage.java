/*
 * Shows leaderboards: a searchable list of stat keys on the left and, on the right, one page of up
 * to ROWS ranked rows fetched for the chosen key, with the viewer's own row in a footer. buildPage
 * lays out the widgets, then either reuses the cached board for the current key or calls ask.
 * Choosing a key resets offset and turning a page moves it; both then call ask, whose callback
 * passes the answer to show. The asked counter drops answers to superseded requests. render, run
 * every frame, draws the header, spinner or empty state, page range and footer, and sets the pager
 * buttons from board.total.
 */
package dev.galvimex.slate.server.client.ui.hub;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateList;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.ServerScreen;
import dev.galvimex.slate.server.client.ui.kit.StatWords;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * The leaderboards: a list of categories on the left, the top of whichever one
 * you picked on the right.
 *
 * <p>Every category is loaded as a {@link StatsLink.Board}. The server's
 * featured categories lead the list; the rest of the catalogue follows.</p>
 */
final class RankingsPage extends ServerPage {

    /** Rows a page asks for. */
    private static final int ROWS = 50;

    private SlateList<String> keys;
    private SlateList<StatsLink.Row> rows;
    /**
     * key is the selected stat key, or empty when the list has none; offset is the index of the
     * first row on the current page and stays a multiple of ROWS.
     */
    private String query = "", key = "";
    private int offset;
    @Nullable private StatsLink.Board board;
    /**
     * True from ask until the answer for the latest request arrives.
     */
    private boolean loading;
    /**
     * Incremented for each request so that only the newest answer is shown.
     */
    private int asked;
    /**
     * Zero-sized until buildPage runs, which makes render return early.
     */
    private Rect boardArea = new Rect(0, 0, 0, 0);
    private SlateIconButton prev, next;

    RankingsPage(ServerScreen screen) {
        super(screen, "rankings", Txt.page("rankings"), Icon.TROPHY);
    }

    @Override protected String feature() { return "rankings"; }
    @Override protected Perms.Node node() { return Nodes.RANKINGS_USE; }

    /**
     * Featured keys keep the server's order at the top, then extras, then general stats; the
     * LinkedHashSet drops later duplicates, so a featured key also in the general list stays on
     * top. Filtering matches the display name, not the raw key.
     */
    private List<String> allKeys() {
        Set<String> out = new LinkedHashSet<>(ServerState.hello().featuredRankings);
        out.addAll(StatWords.EXTRAS);
        out.addAll(StatWords.general());
        List<String> list = new ArrayList<>();
        for (String k : out) {
            if (!query.isEmpty() && !StatWords.name(k).getString().toLowerCase(Locale.ROOT).contains(query)) continue;
            list.add(k);
        }
        return list;
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // Cleared so a callback fired while restoring the search text does not touch the previous
        // list.
        keys = null;
        // The left column is 32 percent of the width, clamped to 110..190: a 500 wide area gives
        // 160, a 300 wide one gives 96, raised to 110.
        int leftW = Math.max(110, Math.min(190, area.w() * 32 / 100));
        Rect left = new Rect(area.x(), area.y(), leftW, area.h());
        boardArea = new Rect(area.x() + leftW + 8, area.y(), area.w() - leftW - 8, area.h());

        SlateSearchField search = new SlateSearchField(left.x(), left.y(), left.w(), q -> {
            String typed = q.trim().toLowerCase(Locale.ROOT);
            if (typed.equals(query)) return;
            query = typed;
            if (keys != null) { keys.items(allKeys()); keys.select(key); }
        });
        search.method_1852(query);
        search.placeholder(Txt.t("rankings.search"));
        s.addPageWidget(search);

        int featured = ServerState.hello().featuredRankings.size();
        // The list starts 26 pixels down, under the 20 pixel search field and a 6 pixel gap.
        keys = new SlateList<>(left.x(), left.y() + 20 + 6, left.w(), left.h() - 20 - 6, 18,
                (g, item, index, x, y, w, h, hovered, selected, mx, my) -> {
                    Theme t = Theme.current();
                    Palette p = t.palette();
                    // Stars mark the first featured entries only when unfiltered, because
                    // filtering shifts the indexes.
                    boolean star = query.isEmpty() && index < featured;
                    Icons.draw(g, star ? Icon.STAR_FILLED : Icon.DOT, x + 5, y + 5, 8,
                            selected ? p.accentInk() : star ? p.warning() : p.textDim());
                    g.method_51430(SlateDraw.font(), SlateDraw.truncate(StatWords.name(item), w - 22),
                            x + 18, y + 5,
                            selected ? Ui.strong() : hovered ? p.text() : p.textMuted(), t.isVanilla());
                });
        keys.items(allKeys()).onSelect(this::choose).emptyText(Txt.t("rankings.no_match"));
        s.addPageWidget(keys);
        // Keeps the previous key if it is still listed; otherwise it takes the first item, or
        // empty when nothing matches.
        if (key.isEmpty() || !keys.items().contains(key)) key = keys.items().isEmpty() ? "" : keys.items().get(0);
        keys.select(key);

        SlateButton stats = new SlateButton(0, 0, 100, 18, Txt.t("rankings.statistics"),
                () -> ServerClient.openStats(ServerState.selfId())).icon(Icon.HISTORY);
        stats.method_25358(stats.preferredWidth() + 12);
        stats.method_46421(boardArea.right() - stats.method_25368() - 6);
        stats.method_46419(boardArea.y() + 8);
        // The button is enabled only when field_1724 is non-null, and the tooltip text changes to
        // match.
        stats.enabled(class_310.method_1551().field_1724 != null);
        stats.tip(Txt.t(class_310.method_1551().field_1724 != null
                ? "rankings.statistics.tip" : "rankings.statistics.world"));
        s.addPageWidget(stats);

        // Rows begin 40 pixels below the board top, under the 34 pixel header card, and 30 pixels
        // are left at the bottom for the footer.
        int listTop = boardArea.y() + 40, footH = 30;
        rows = new SlateList<>(boardArea.x(), listTop, boardArea.w(), boardArea.bottom() - listTop - footH, 22,
                (g, r, index, x, y, w, h, hovered, selected, mx, my) -> row(g, r, index, x, y, w, h, hovered, selected, mx, my));
        rows.onActivate(r -> ServerClient.openStats(r.player())).emptyText(class_2561.method_43473());
        s.addPageWidget(rows);

        prev = (SlateIconButton) s.addPageWidget(new SlateIconButton(boardArea.right() - 42, boardArea.bottom() - 22, 18,
                Icon.CHEVRON_LEFT, Txt.t("pager.prev"), () -> turn(-1)));
        next = (SlateIconButton) s.addPageWidget(new SlateIconButton(boardArea.right() - 20, boardArea.bottom() - 22, 18,
                Icon.CHEVRON_RIGHT, Txt.t("pager.next"), () -> turn(1)));

        // A cached board for the same key is shown as is, so a rebuild does not refetch it or lose
        // the current page.
        if (board != null && board.key().equals(key)) show(board);
        else ask();
    }

    private void choose(String chosen) {
        // Null or reselecting the current key is ignored, so the page offset is kept.
        if (chosen == null || chosen.equals(key)) return;
        key = chosen;
        offset = 0;
        ask();
    }

    private void turn(int by) {
        int total = board == null ? 0 : board.total();
        // The highest offset is the start of the last page, ((total-1)/ROWS)*ROWS. With total 120
        // that is 100, so turning forward from 100 clamps back to 100 and returns; total 0 pins
        // the offset at 0.
        int to = Math.max(0, Math.min(Math.max(0, (total - 1) / ROWS) * ROWS, offset + by * ROWS));
        if (to == offset) return;
        offset = to;
        ask();
    }

    /** Nothing to refresh here: the board is fetched on demand by {@link #ask()}. */
    @Override
    public void stateChanged() { }

    private void ask() {
        // With no key there is nothing to ask for, so the board and rows are cleared without a
        // request.
        if (key.isEmpty()) { board = null; rows.items(List.of()); return; }
        loading = true;
        // The request number and key are captured; if ask runs again before this answer arrives,
        // the answer is dropped and loading stays true for the newer request.
        int request = ++asked;
        String wanted = key;
        ServerActions.board(wanted, offset, ROWS, answer -> {
            if (request != asked) return;
            loading = false;
            // A missing answer becomes an empty board for the wanted key with total 0 and no own
            // row, which render shows as the empty state.
            show(answer.orElseGet(() -> new StatsLink.Board(wanted, List.of(), 0, null)));
        });
    }

    private void show(StatsLink.Board b) {
        board = b;
        // The board is stored even without a list, so a later buildPage can show it.
        if (rows == null) return;
        rows.items(b.rows() == null ? List.of() : b.rows());
        rows.snapScroll(0);
    }

    private void row(class_332 g, StatsLink.Row r, int index, int x, int y, int w, int h,
                     boolean hovered, boolean selected, int mouseX, int mouseY) {
        line(g, r, x, y, w, h, r.player().equals(ServerState.selfId()), hovered, 1f);
    }

    private void line(class_332 g, StatsLink.Row r, int x, int y, int w, int h, boolean own, boolean hot, float a) {
        Theme t = Theme.current();
        Palette p = t.palette();
        // Ranks 1 to 3 get their own highlight colour; 0 means no highlight and plain caption
        // text.
        int medal = switch (r.rank()) {
            case 1 -> 0xFFE8B33A;
            case 2 -> 0xFFC8CCD4;
            case 3 -> 0xFFC98850;
            default -> 0;
        };
        String place = "#" + r.rank();
        if (medal != 0) {
            // The highlight is more opaque under the vanilla theme (alpha 96 rather than 56), then
            // scaled by a.
            SlateDraw.pixelRound(g, x + 4, y + 4, 22, h - 8,
                    Colors.scaleAlpha(Colors.withAlpha(medal, t.isVanilla() ? 96 : 56), a), 2);
            Ui.textCentered(g, class_2561.method_43470(place), x + 15, y + (h - 8) / 2, medal, a);
        } else {
            Ui.textCentered(g, class_2561.method_43470(place), x + 15, y + (h - 8) / 2, Ui.caption(), a);
        }
        Ui.head(g, r.player(), r.name(), x + 32, y + (h - 14) / 2, 14, null, a);

        // The value is right-aligned, and the name is fitted into the space between the head and
        // the value with a 16 pixel gap.
        class_2561 value = class_2561.method_43470(StatWords.value(key, r.value()));
        int vw = SlateDraw.width(value);
        Ui.text(g, value, x + w - vw - 8, y + (h - 8) / 2, own ? p.accentInk() : hot ? Ui.strong() : p.textMuted(), a);
        Ui.textFit(g, class_2561.method_43470(r.name()), x + 52, y + (h - 8) / 2, w - 52 - vw - 16,
                own ? p.accentInk() : Ui.strong(), a);
    }

    public void render(SidebarScreen s, class_332 g, Rect area, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn before the page is built, while server state is unavailable, or when
        // the board area has no width.
        if (rows == null || !ServerState.available() || boardArea.w() <= 0) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        Rect b = boardArea;

        Ui.card(g, b.x(), b.y(), b.w(), 34, 0, 1f);
        if (!key.isEmpty()) {
            Ui.textFit(g, Fonts.heading(StatWords.name(key)), b.x() + 10, b.y() + 7, b.w() - 150,
                    Ui.strong(), 1f);
            class_2561 sub = loading ? Txt.t("loading")
                    : board == null || board.total() == 0
                    ? Txt.t("rankings.nobody")
                    : Txt.t("rankings.ranked", Txt.number(board.total()));
            Ui.textFit(g, sub, b.x() + 10, b.y() + 19, b.w() - 150, p.textMuted(), 1f);
        }

        // The spinner shows only while loading with no rows, so old rows stay visible while
        // another page loads; the empty state needs a finished load with no rows.
        if (loading && (board == null || board.rows() == null || board.rows().isEmpty())) {
            SlateSpinner.draw(g, b.centerX() - 6, b.y() + 80, 12, p.textMuted());
        } else if (board != null && (board.rows() == null || board.rows().isEmpty()) && !loading) {
            Ui.empty(g, new Rect(b.x(), b.y() + 40, b.w(), b.h() - 70), Icon.TROPHY,
                    Txt.t("rankings.empty.title"), Txt.t("rankings.empty"), 1f);
        }

        int fy = b.bottom() - 26;
        Ui.rule(g, b.x(), fy - 3, b.w(), 1f);
        int total = board == null ? 0 : board.total();
        // The pager buttons appear only when there are more than ROWS entries; previous is active
        // past the first page and next while rows remain. With total 120 and offset 50 the range
        // reads 51 to 100 of 120.
        boolean pages = total > ROWS;
        prev.field_22764 = pages; next.field_22764 = pages;
        prev.field_22763 = offset > 0; next.field_22763 = offset + ROWS < total;
        int room = b.w();
        if (pages) {
            class_2561 range = Txt.t("pager.range", offset + 1, Math.min(total, offset + ROWS), Txt.number(total));
            Ui.textRight(g, range, b.right() - 48, fy + 8, Ui.caption(), 1f);
            // The footer row loses the range text width plus 56 pixels for the two pager buttons.
            room -= 56 + SlateDraw.width(range);
        }
        // The viewer's row from the board is drawn highlighted; otherwise, once loaded and with
        // others ranked, a note says the viewer has no rank.
        if (board != null && board.self() != null) {
            line(g, board.self(), b.x(), fy, room, 24, true, false, 1f);
        } else if (board != null && !loading && total > 0) {
            Ui.textFit(g, Txt.t("rankings.self.none"), b.x() + 8, fy + 8, room - 12, Ui.caption(), 1f);
        }
    }
}
