/*
 * Lists our team's allies in a selectable RowList. A captioned block comes first, with one row per
 * ally id in the team's own list: mutual, one-way, or a placeholder when no summary is found for
 * that id. A second captioned block follows for directory teams whose relation is THEIRS, shown as
 * waiting on our answer. Selecting a row relabels and enables one footer action, which either cuts
 * an alliance or answers a waiting team, while another footer button starts declaring a new ally.
 * A note of up to two lines is centred below the list, and the list is shortened to leave room for
 * it.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;

/**
 * Who we ally with -- mutual, one-way, and the teams waiting on our answer.
 */
final class AlliesTab extends TeamsTab {

    /**
     * Both stay null until build() runs, which is why every method that uses them checks for null
     * first.
     */
    @Nullable private RowList list;
    @Nullable private class_4185 act;

    /** An ally of ours whose team has since been lost -- remembered by id so it can be cut. */
    private record Gone(UUID id) { }

    AlliesTab(VanillaTeamsScreen screen) { super(screen, "allies"); }

    @Override
    protected void build() {
        // Rows are 26 pixels tall, and any selection change re-runs update().
        list = add(new RowList(mc, 26)).onSelect(this::update)
                .emptyText(TeamsText.t("allies.empty"));

        TeamData t = TeamsView.team();
        boolean may = TeamsView.may(Permission.ALLIES);
        // The ally cap comes from server info. With maxAllies 3 and three allies already, room is
        // false and declaring is disabled.
        boolean room = t != null && t.allies.size() < TeamsView.info().maxAllies;
        // The disabled reason shows the rank requirement when the permission is missing, and the
        // ally-limit message otherwise.
        enable(footButton(TeamsText.t("allies.declare"), () -> flows().allyPick()), may && room,
                may ? TeamsText.shared("result.ally_limit")
                        : TeamsText.t("allies.rank", TeamsText.rank(Permission.ALLIES.min())));

        // Created with the unally label. update() later swaps its label and active flag whenever
        // the selection changes.
        act = footButton(TeamsText.t("action.unally"), this::act);
        fill();
    }

    private void fill() {
        TeamData t = TeamsView.team();
        if (t == null || list == null) return;
        RowList l = list;
        Palette p = Theme.current().palette();

        List<RowList.Row> rows = new ArrayList<>();

        // The caption appears only when there are allies, and its text includes their count.
        if (!t.allies.isEmpty()) rows.add(l.caption("ours", TeamsText.t("allies.ours", t.allies.size())));

        for (UUID id : t.allies) {
            TeamSummary s = TeamsView.summary(id);
            if (s == null) {
                // lost -- remember it by id so it can be cut.
                rows.add(l.row("ally:" + id, new Gone(id),
                        TeamsText.t("map.unknown_team"),
                        (g, x, y, w, h, hovered, selected, mouseX, mouseY) ->
                                TeamsDraw.text(g, TeamsText.t("map.unknown_team"),
                                        x + 24, y + (h - 8) / 2,
                                        Theme.current().palette().textMuted(), 1.0f)));
                continue;
            }
            // Worked out once per fill(), so the row's status stays as drawn until the next
            // refresh recomputes it.
            boolean mutual = TeamsView.relation(s) == TeamsView.Relation.MUTUAL;
            rows.add(l.row("ally:" + id, s, class_2561.method_43470(s.name),
                    (g, x, y, w, h, hovered, selected, mouseX, mouseY) ->
                            Rows.team(g, s,
                                    TeamsText.t(mutual ? "allies.mutual" : "allies.one_way"),
                                    TeamsText.t(mutual ? "vanilla.mutual" : "vanilla.one_way"),
                                    mutual ? Theme.current().palette().success() : Theme.current().palette().textMuted(),
                                    x, y, w, h)));
        }

        // Collects the teams waiting on our answer, those whose relation to us is THEIRS.
        List<TeamSummary> theirs = new ArrayList<>();
        for (TeamSummary s : TeamsView.directory())
            if (TeamsView.relation(s) == TeamsView.Relation.THEIRS) theirs.add(s);
        if (!theirs.isEmpty()) rows.add(l.caption("theirs", TeamsText.t("allies.theirs", theirs.size())));

        for (TeamSummary s : theirs) {
            // The "their:" prefix keeps inbound team keys from clashing with the "ally:" keys
            // above.
            rows.add(l.row("their:" + s.id, s, class_2561.method_43470(s.name),
                    (g, x, y, w, h, hovered, selected, mouseX, mouseY) ->
                            Rows.team(g, s, TeamsText.t("allies.waiting"), null,
                                    p.textMuted(), x, y, w, h)));
        }

        // Replaces the whole row set at once.
        l.rows(rows);
    }

    private void update() {
        if (list == null || act == null) return;
        boolean may = TeamsView.may(Permission.ALLIES);
        TeamSummary s = list.chosen(TeamSummary.class);
        boolean theirs = s != null && TeamsView.relation(s) == TeamsView.Relation.THEIRS;
        // A team waiting on us gets the "allies.back" label. Any other selection, including a lost
        // ally, keeps the unally label.
        act.method_25355(TeamsText.t(theirs ? "allies.back" : "action.unally"));
        // Enabled only with the allies permission and a selected row holding either a summary or a
        // Gone id.
        act.field_22763 = may && (s != null || list.chosen(Gone.class) != null);
    }

    private void act() {
        if (list == null) return;
        TeamSummary s = list.chosen(TeamSummary.class);
        Gone gone = list.chosen(Gone.class);
        // A lost ally is cut straight through TeamActions by its raw id, since there is no summary
        // to hand to flows().
        if (gone != null) { TeamActions.unally(gone.id()); return; }
        if (s == null) return;
        // A waiting team is answered by allying back, while mutual and one-way allies are cut.
        if (TeamsView.relation(s) == TeamsView.Relation.THEIRS) flows().ally(s);
        else flows().unally(s);
    }

    @Override void refresh() {
        // Refills in place only when the tab has built its list and the player still has a team.
        // Otherwise it defers to the base refresh().
        if (list != null && TeamsView.hasTeam()) fill();
        else super.refresh();
    }

    /** The note, trimmed to two lines. */
    private java.util.List<class_5481> note(class_8030 area) {
        // Wraps the note at the area width minus 20.
        java.util.List<class_5481> lines = mc.field_1772.method_1728(
                TeamsText.t("vanilla.allies.note"), area.comp_1196() - 20);
        // If the wrap gives four lines, only the first two are kept.
        return lines.size() > 2 ? lines.subList(0, 2) : lines;
    }

    @Override protected void layout(class_8030 area) {
        if (list == null) return;
        // keep a gap above the note.
        list.place(area.method_49620(), area.method_49618(), area.comp_1196(),
                area.comp_1197() - 12 - note(area).size() * 10);
    }

    @Override void render(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        if (!built() || list == null) return;
        Ground.rule(g, area.method_49620(), list.method_55443(), area.comp_1196(), false);

        List<class_5481> lines = note(area);
        // The first note line sits 4 pixels plus 10 per line above the y that method_49619
        // returns. With two lines that is 24 above it, and each later line steps 10 lower.
        int y = area.method_49619() - 4 - lines.size() * 10;
        for (class_5481 l : lines) {
            // Each line is centred on its own width: the area's x plus half of the area width
            // minus the line width.
            TeamsDraw.text(g, l,
                    area.method_49620() + (area.comp_1196() -
                            mc.field_1772.method_30880(l)) / 2, y,
                    Theme.current().palette().textMuted(), 1.0f);
            y += 10;
        }
    }
}
