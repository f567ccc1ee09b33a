/*
 * Lists every team from TeamsView.directory(), filtered by a text query and ordered by a chosen
 * Sort. A footer button follows the selected team's join state from flows() for its label, enabled
 * flag and tooltip. Query and sort are static, so they survive closing and reopening the tab, and
 * typing or changing the sort refills at once. needsTeam() returns false, so the tab builds for
 * players without a team. Filtering and ordering change only on fill(), while each row works out
 * its join state again every time it is drawn.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5676;
import net.minecraft.class_7919;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;

/**
 * Every team on the server, searchable and sortable. Usable with or without a team.
 */
final class BrowseTab extends TeamsTab {

    /** How the directory is sorted -- remembered for the session. */
    private static Sort sort = Sort.QUESTS;
    /**
     * An empty query means no filtering.
     */
    private static String query = "";

    /**
     * All four stay null until build() runs.
     */
    @Nullable private RowList list;
    @Nullable private class_342 search;
    @Nullable private class_5676<Sort> order;
    @Nullable private class_4185 join;

    BrowseTab(VanillaTeamsScreen screen) { super(screen, "browse"); }

    @Override protected boolean needsTeam() { return false; }

    @Override
    protected void build() {
        search = add(new class_342(mc.field_1772, 0, 0, 160, 20, TeamsText.t("browse.search")));
        search.method_47404(TeamsText.t("browse.search"));
        // The remembered query is restored into the box before the change listener is attached.
        search.method_1852(query);
        // Every edit updates the static query and refills the list.
        search.method_1863(q -> { query = q; fill(); });

        // Sort labels come from "browse.sort.<lower-cased name>", the button starts at the
        // remembered sort, and each change stores the new sort and refills.
        order = add(class_5676.<Sort>method_32606(s -> TeamsText.t("browse.sort." + s.name().toLowerCase(Locale.ROOT)))
                .method_32624(Sort.values())
                .method_32619(sort)
                .method_32617(0, 0, 150, 20, TeamsText.t("vanilla.order"), (b, v) -> { sort = v; fill(); }));

        list = add(new RowList(mc, 26)).onSelect(this::update);
        // Activating a row runs the same act() as the footer button.
        list.onActivate(row -> act());

        // The initial label is a placeholder that update() replaces once a row is selected.
        join = footButton(TeamsText.t("browse.withdraw"), this::act);
        fill();
    }

    private void fill() {
        if (list == null) return;
        RowList l = list;
        // The query is trimmed and lower-cased with Locale.ROOT, so a query of only spaces keeps
        // every team.
        String q = query.trim().toLowerCase(Locale.ROOT);

        List<TeamSummary> shown = new ArrayList<>();
        for (TeamSummary s : TeamsView.directory()) {
            // A team is kept when the query is a case-insensitive substring of its name, tag or
            // owner name. For example, "red" keeps a team named "Redstone Co".
            if (!q.isEmpty()
                    && !s.name.toLowerCase(Locale.ROOT).contains(q)
                    && !s.tag.toLowerCase(Locale.ROOT).contains(q)
                    && !s.ownerName.toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(s);
        }

        // A case-insensitive name order that serves both as the NAME sort and as the tie-breaker
        // for the others.
        Comparator<TeamSummary> byName = Comparator.comparing(
                (TeamSummary s1) -> s1.name, String.CASE_INSENSITIVE_ORDER);
        // The numeric sorts negate their key to run in descending order and then fall back to
        // name. Quest counts 12, 40 and 40 give the two 40s first, ordered by name, then the 12.
        Comparator<TeamSummary> cmp = switch (sort) {
            case QUESTS -> Comparator.comparingLong((TeamSummary s1) -> -s1.quests).thenComparing(byName);
            case LEVEL -> Comparator.comparingInt((TeamSummary s1) -> -s1.level).thenComparing(byName);
            case MEMBERS -> Comparator.comparingInt((TeamSummary s1) -> -s1.members).thenComparing(byName);
            case LAND -> Comparator.comparingInt((TeamSummary s1) -> -s1.claims).thenComparing(byName);
            case NAME -> byName;
        };
        shown.sort(cmp);

        List<RowList.Row> rows = new ArrayList<>();
        for (TeamSummary s : shown) {
            rows.add(l.row("team:" + s.id, s, class_2561.method_43470(s.name),
                    (g, x, y, w, h, hovered, selected, mouseX, mouseY) -> {
                        Palette p = Theme.current().palette();
                        // Worked out on every draw, so the right-hand label keeps up with state
                        // changes between fills.
                        TeamFlows.Join state = flows().joinState(s);
                        // The states are checked in the order OWN, WITHDRAW, INVITED, FULL. If
                        // none applies, the team's privacy is shown.
                        class_2561 right = state == TeamFlows.Join.OWN ? TeamsText.t("browse.yours")
                                : state == TeamFlows.Join.WITHDRAW ? TeamsText.t("vanilla.asked")
                                : state == TeamFlows.Join.INVITED ? TeamsText.t("vanilla.invited")
                                : state == TeamFlows.Join.FULL ? TeamsText.t("browse.full.short")
                                : TeamsText.privacy(s.privacy);
                        // Our own team and teams that invited us use the main text colour, and all
                        // others are muted.
                        boolean warm = state == TeamFlows.Join.OWN || state == TeamFlows.Join.INVITED;
                        Rows.team(g, s,
                                TeamsText.t("browse.line", s.level, s.members, s.claims, s.quests),
                                right, warm ? p.text() : p.textMuted(), x, y, w, h);
                    }));
        }

        // Distinguishes an empty directory from a query that matches no team.
        l.emptyText(TeamsText.t(TeamsView.directory().isEmpty() ? "browse.empty" : "browse.no_match"));
        l.rows(rows);
    }

    private void update() {
        if (list == null || join == null) return;
        TeamSummary s = list.chosen(TeamSummary.class);
        // No selection gives null state and label. The button then shows "browse.join" but stays
        // disabled.
        TeamFlows.Join state = s == null ? null : flows().joinState(s);
        class_2561 label = state == null ? null : flows().joinLabel(state);
        join.method_25355(label == null ? TeamsText.t("browse.join") : label);
        join.field_22763 = label != null;
        class_2561 why = state == null ? null : flows().joinWhyNot(state);
        // The tooltip is set only when joinWhyNot gives a reason, and is cleared otherwise.
        join.method_47400(why == null ? null : class_7919.method_47407(why));
    }

    private void act() {
        TeamSummary s = list == null ? null : list.chosen(TeamSummary.class);
        // Rechecks joinLabel, so activating a row does nothing whenever the footer button would be
        // disabled.
        if (s != null && flows().joinLabel(flows().joinState(s)) != null) flows().join(s);
    }

    @Override void refresh() {
        // Refills when the list exists, and defers to the base refresh() otherwise.
        if (list != null) fill();
        else super.refresh();
    }

    @Override protected void layout(class_8030 area) {
        if (list == null || search == null || order == null) return;
        // The sort button gets at most 150 or a third of the width, the search box gets at most
        // 220 or what remains after the sort button and a 28 margin, and the pair is centred with
        // a 6 gap. At width 600 that gives 150 and 220, a total of 376, and an x offset of 112.
        int orderW = Math.min(150, area.comp_1196() / 3);
        int searchW = Math.min(220, area.comp_1196() - orderW - 28);
        int total = searchW + 6 + orderW;
        int x = area.method_49620() + (area.comp_1196() - total) / 2;
        search.method_46421(x); search.method_46419(area.method_49618() + 6); search.method_25358(searchW);
        order.method_46421(x + searchW + 6); order.method_46419(area.method_49618() + 6); order.method_25358(orderW);
        // The list starts 34 below the top, leaving room for the 20-high controls placed 6 down.
        list.place(area.method_49620(), area.method_49618() + 34,
                area.comp_1196(), area.comp_1197() - 34);
    }

    @Override void render(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        if (!built() || list == null) return;
        Ground.rule(g, area.method_49620(), list.method_46427() - 2, area.comp_1196(), true);
    }

    /**
     * Declaration order sets the order in which the sort button cycles.
     */
    private enum Sort { QUESTS, LEVEL, MEMBERS, LAND, NAME }
}
