/*
 * Lists the team directory under a search field and a sort dropdown. Both controls write into page
 * state and call refresh, which filters by name, tag or owner substring and sorts before giving
 * the result to the SlateList. Row paints each entry with a join slot whose content comes from
 * TeamFlows.joinState, and click starts the join flow only when that slot holds a button. The sort
 * is static and outlives the page instance, while the query lives on the page and is written back
 * into a new search field on each build.
 */
package dev.galvimex.slate.teams.client.ui;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateList;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The directory of every team: search, five sorts, and a join action that follows what the player
 *  can do with each team (join, ask, withdraw and so on).
 */
final class BrowsePage extends TeamsPage {

    /** What the list is ordered by. */
    enum Sort { QUESTS, LEVEL, MEMBERS, LAND, NAME }

    /** Survives re-opening the hub, so the directory keeps the user's last ordering. */
    private static Sort sort = Sort.QUESTS;

    /**
     * Raw search text; refresh trims and lowercases it before matching, and Row checks it to
     * decide whether rank numbers show.
     */
    private String query = "";
    private SlateList<TeamSummary> list;

    BrowsePage(TeamsHubScreen screen) {
        super(screen, "browse", Icon.SEARCH);
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // The dropdown takes a third of the area width, clamped to 84..112: a 300-wide area gives
        // 100, and a 200-wide one gives 84.
        int sortW = Math.min(112, Math.max(84, area.w() / 3));
        SlateSearchField search = new SlateSearchField(area.x(), area.y(), area.w() - sortW - 6,
                q -> { query = q; refresh(); });
        search.placeholder(TeamsText.t("browse.search"));
        // Restores the earlier query when the page is built again, so the filter and the field
        // agree.
        if (!query.isEmpty()) search.method_1852(query);
        s.addPageWidget(search);

        // Option labels come from the lowercased enum name; for example LAND reads the key
        // browse.sort.land.
        s.addPageWidget(new SlateDropdown<Sort>(area.x() + area.w() - sortW, area.y(), sortW,
                List.of(Sort.values()), sort,
                v -> TeamsText.t("browse.sort." + v.name().toLowerCase(Locale.ROOT)),
                v -> { sort = v; refresh(); })
                .tip(TeamsText.t("browse.sort")));

        // Rows are 34 tall with a gap of 2, placed under the 26-high header row.
        list = (SlateList<TeamSummary>) s.addPageWidget(new SlateList<>(area.x(), area.y() + 26, area.w(),
                area.h() - 26, 34, new Row()).gap(2));
        refresh();
    }

    /** Refreshes in place, so the scroll and the search text stay. */
    @Override
    void stateChanged() {
        // Before the first build there is no list to refresh, so the base rebuild runs instead.
        if (list == null) { super.stateChanged(); return; }
        refresh();
    }

    private void refresh() {
        // Matching is a case-insensitive substring test on name, tag or owner; an empty or blank
        // query keeps every team.
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<TeamSummary> shown = new ArrayList<>();
        for (TeamSummary s : TeamsView.directory()) {
            if (q.isEmpty() || s.name.toLowerCase(Locale.ROOT).contains(q)
                    || s.tag.toLowerCase(Locale.ROOT).contains(q)
                    || s.ownerName.toLowerCase(Locale.ROOT).contains(q)) shown.add(s);
        }
        Comparator<TeamSummary> byName = Comparator.comparing(t -> t.name, String.CASE_INSENSITIVE_ORDER);
        // Stat sorts run descending by negating the value, with ties broken by name
        // case-insensitively. For example, levels 5, 5 and 3 for teams b, A and c give the order
        // A, b, c.
        shown.sort(switch (sort) {
            case QUESTS -> Comparator.<TeamSummary>comparingLong(t -> -t.quests).thenComparing(byName);
            case LEVEL -> Comparator.<TeamSummary>comparingInt(t -> -t.level).thenComparing(byName);
            case MEMBERS -> Comparator.<TeamSummary>comparingInt(t -> -t.members).thenComparing(byName);
            case LAND -> Comparator.<TeamSummary>comparingInt(t -> -t.claims).thenComparing(byName);
            case NAME -> byName;
        });
        list.items(shown);
        // Different text tells an empty directory apart from a search that matched nothing.
        list.emptyText(TeamsText.t(TeamsView.directory().isEmpty() ? "browse.empty" : "browse.no_match"));
    }

    /** Banner, identity line, and the join slot. The button is drawn inside the row rather than
     *  being a widget of its own. */
    private final class Row implements SlateList.RowRenderer<TeamSummary> {

        private static final int BUTTON_W = 58, BUTTON_H = 18;

        /**
         * Uses the same rectangle render draws: the button's right edge sits 6 inside the row and
         * it is centred vertically. With h=34 it spans y+8 up to y+26, with the bottom edge
         * excluded.
         */
        private boolean overButton(int x, int y, int w, int h, double mx, double my) {
            int bx = x + w - BUTTON_W - 6, by = y + (h - BUTTON_H) / 2;
            return mx >= bx && mx < bx + BUTTON_W && my >= by && my < y + (h + BUTTON_H) / 2;
        }

        @Override
        public void render(net.minecraft.class_332 g, TeamSummary s, int index, int x, int y,
                           int w, int h, boolean hovered, boolean selected,
                           int mouseX, int mouseY) {
            Theme th = Theme.current(); Palette p = th.palette();
            int ink = TeamsDraw.ink(s.color);
            TeamFlows.Join state = flows().joinState(s);
            int tx = x + 6;
            // Rank numbers only when sorted by a stat and not filtered.
            if (sort != Sort.NAME && query.isBlank()) {
                net.minecraft.class_2561 place = net.minecraft.class_2561.method_43470(Integer.toString(index + 1));
                // The rank comes from the row index, which matches the stat order only because
                // this branch needs an empty query. The first three rows use the warning colour.
                TeamsDraw.textCentered(g, place, x + 11, y + 13, index < 3 ? p.warning() : p.textDim(), 1f);
                tx = x + 22;
            }
            TeamsDraw.bannerSmall(g, s.banner, tx, y + 5, 12, 1f);
            tx += 18;
            // The name and stat line stop 12 left of the row's right edge minus the button width,
            // which leaves a 6 gap before the button.
            int right = x + w - BUTTON_W - 12;
            net.minecraft.class_2561 name = Fonts.heading(s.name);
            int room = right - tx;
            int used = SlateDraw.width(SlateDraw.truncate(name, room));
            g.method_51430(SlateDraw.font(), SlateDraw.truncate(name, room), tx, y + 6, ink, th.isVanilla());
            if (!s.tag.isEmpty() && used + SlateDraw.width(s.tag) + 16 < room)
                TeamsDraw.chip(g, net.minecraft.class_2561.method_43470(s.tag), tx + used + 5, y + 4, ink, 1f);
            net.minecraft.class_2561 line = TeamsText.t("browse.line", s.level, s.members, s.claims, s.quests);
            TeamsDraw.textFit(g, line, tx, y + 20, room, p.textMuted(), 1f);

            net.minecraft.class_2561 label = flows().joinLabel(state);
            int bx = x + w - BUTTON_W - 6, by = y + (h - BUTTON_H) / 2;
            boolean hot = hovered && overButton(x, y, w, h, mouseX, mouseY);
            // A null label means there is no action. The own team gets a "yours" chip; other
            // states show the privacy mode, with a lock icon for CLOSED, or a short "full" text
            // for FULL.
            if (label != null) {
                TeamsDraw.rowButton(g, bx, by, BUTTON_W, BUTTON_H, label,
                        state != TeamFlows.Join.WITHDRAW, hot, 1f);
            } else if (state == TeamFlows.Join.OWN) {
                TeamsDraw.chipRight(g, TeamsText.t("browse.yours"), x + w - 6, y + (h - 12) / 2, ink, 1f);
            } else {
                net.minecraft.class_2561 why = TeamsText.privacy(s.privacy);
                int ww = SlateDraw.width(why);
                if (state == TeamFlows.Join.CLOSED)
                    Icons.draw(g, Icon.LOCK, x + w - 8 - ww - 11, y + (h - 8) / 2, 8, p.textDim());
                TeamsDraw.textRight(g, state == TeamFlows.Join.FULL ? TeamsText.t("browse.full.short") : why,
                        x + w - 8, y + (h - 8) / 2, p.textDim(), 1f);
            }

            // Only the hovered row builds a tooltip.
            if (!hovered) return;
            List<net.minecraft.class_2561> tip = new ArrayList<>();
            // Over the button, the tip describes the action instead; every labelled state other
            // than JOIN, ASK and WITHDRAW falls to the accept description.
            if (hot && label != null) {
                tip.add(TeamsText.t(switch (state) {
                    case JOIN -> "browse.join.desc";
                    case ASK -> "browse.ask.desc";
                    case WITHDRAW -> "browse.withdraw.desc";
                    default -> "browse.accept.desc";
                }, s.name));
            } else {
                tip.add(net.minecraft.class_2561.method_43470(s.name)
                        .method_27694(st -> st.method_36139(ink & 0xffffff)));
                if (!s.motto.isEmpty())
                    tip.add(net.minecraft.class_2561.method_43470(s.motto).method_27695(
                            net.minecraft.class_124.field_1056, net.minecraft.class_124.field_1080));
                tip.add(TeamsText.t("browse.tip.owner", s.ownerName, TeamsText.ago(s.createdAt))
                        .method_27692(net.minecraft.class_124.field_1080));
                tip.add(TeamsText.t("browse.tip.online", s.online, s.members)
                        .method_27692(net.minecraft.class_124.field_1080));
                // Privacy mode, then what it means.
                tip.add(net.minecraft.class_2561.method_43473()
                        .method_10852(TeamsText.privacy(s.privacy)).method_27693(": ")
                        .method_10852(TeamsText.privacyHint(s.privacy))
                        .method_27692(net.minecraft.class_124.field_1080));
                net.minecraft.class_2561 why = flows().joinWhyNot(state);
                // The reason the player cannot join is added for every state except their own
                // team.
                if (why != null && state != TeamFlows.Join.OWN)
                    tip.add(why.method_27661().method_27695(
                            net.minecraft.class_124.field_1056, net.minecraft.class_124.field_1080));
            }
            // Requested against the list widget, and repeated on each frame the row stays hovered.
            dev.galvimex.slate.core.widget.SlateTooltips.request(tip, list);
        }

        @Override
        public boolean click(TeamSummary s, int index, int x, int y, int w, int h,
                             double mouseX, double mouseY, int button) {
            // Only the left button (0) inside the drawn button rectangle counts; any other click
            // is left to the list.
            if (button != 0 || !overButton(x, y, w, h, mouseX, mouseY)) return false;
            // No button in this state: the click is not handled.
            if (flows().joinLabel(flows().joinState(s)) == null) return false;
            // The sound plays only once the click is known to start a join flow.
            dev.galvimex.slate.core.widget.SlateSounds.click();
            flows().join(s);
            return true;
        }
    }
}
