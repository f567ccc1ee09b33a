/*
 * Lists the current team's waypoints in a RowList and drives the footer buttons from the selected
 * row. build creates the list, the add button and three buttons that act on the selection, then
 * fills the rows. Selecting a row calls update, which sets which buttons are active and the
 * show/hide label. Every action goes through flows(), which opens dialogs or changes waypoints.
 * refresh rebuilds the rows with fill while a team exists.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;

/** Your team's saved waypoints. */
final class WaypointsTab extends TeamsTab {

    @Nullable private RowList list;
    @Nullable private class_4185 change;
    @Nullable private class_4185 remove;
    @Nullable private class_4185 eye;

    WaypointsTab(VanillaTeamsScreen screen) {
        super(screen, "waypoints");
    }

    @Override
    protected void build() {
        list = add(new RowList(mc, 26))
                .onSelect(this::update)
                .emptyText(TeamsText.t("waypoints.empty"));
        list.onActivate(row -> {
            // Double-clicking a row opens the edit dialog only if flows() allows editing that
            // waypoint. Otherwise activation does nothing.
            if (row.value instanceof TeamData.Waypoint w && flows().canEdit(w)) {
                flows().dialogs().waypoint(w);
            }
        });

        TeamData t = TeamsView.team();
        // Room is false without a team or at the limit. For example, with a maximum of 10 and 10
        // saved, adding is disabled and shows the shared limit text.
        boolean room = t != null && t.waypoints.size() < TeamsView.info().maxWaypoints;
        enable(footButton(TeamsText.t("vanilla.waypoint.add"),
                () -> flows().dialogs().waypoint(null)),
                room, TeamsText.shared("result.waypoint_limit"));

        change = footButton(TeamsText.t("vanilla.waypoint.change"), () -> {
            TeamData.Waypoint w = chosen();
            if (w != null) flows().dialogs().waypoint(w);
        });
        remove = footButton(TeamsText.t("action.remove"), () -> {
            TeamData.Waypoint w = chosen();
            if (w != null) flows().removeWaypoint(w);
        });
        eye = footButton(TeamsText.t("vanilla.waypoint.show"), () -> {
            TeamData.Waypoint w = chosen();
            if (w == null) return;
            flows().setShown(w, !flows().shows(w));
            // Toggling does not change the selection, so update is called here to flip the button
            // label at once.
            update();
        });
        fill();
    }

    @Nullable
    private TeamData.Waypoint chosen() {
        return list == null ? null : list.chosen(TeamData.Waypoint.class);
    }

    /** Waypoints without a distance (negative) sort last and show their
     *  dimension instead of a distance. */
    private void fill() {
        TeamData t = TeamsView.team();
        if (t == null || list == null) return;
        RowList l = list;

        List<TeamData.Waypoint> sorted = new ArrayList<>(t.waypoints);
        // Negative distances get key 1 and sort after all known ones. Clamping them to 0 leaves
        // their order to the case-insensitive name. For example, distances 50, -1 and 12 sort as
        // 12, 50, -1.
        sorted.sort(Comparator.<TeamData.Waypoint>comparingInt(
                        p -> TeamsView.distanceTo(p) < 0 ? 1 : 0)
                .thenComparingDouble(p -> Math.max(0.0, TeamsView.distanceTo(p)))
                .thenComparing(p -> p.name, String.CASE_INSENSITIVE_ORDER));

        List<RowList.Row> rows = new ArrayList<>();
        for (TeamData.Waypoint p : sorted) {
            rows.add(l.row("waypoint:" + p.id, p, class_2561.method_43470(p.name),
                    (g, x, y, w, h, hovered, selected, mouseX, mouseY) -> {
                // Distance is read again on each draw, so the right-hand text stays current
                // without calling fill again.
                double far = TeamsView.distanceTo(p);
                class_2561 right = far < 0
                        ? TeamsText.dimension(p.dimension)
                        : TeamsText.distance(far);
                class_2561 place = TeamsText.t("waypoints.place",
                        TeamsText.coords(p.x, p.y, p.z),
                        TeamsText.dimension(p.dimension));
                Rows.waypoint(g, p, place, right, flows().shows(p), x, y, w, h);
            }));
        }
        l.rows(rows);
    }

    private void update() {
        // The buttons are null until build runs.
        if (change == null || remove == null || eye == null) return;
        TeamData.Waypoint w = chosen();
        boolean edit = w != null && flows().canEdit(w);
        change.field_22763 = edit;
        remove.field_22763 = edit;
        eye.field_22763 = w != null;
        // With no selection, the label shows "hide".
        eye.method_25355(TeamsText.t(w == null || flows().shows(w)
                ? "vanilla.waypoint.hide" : "vanilla.waypoint.show"));
    }

    @Override
    void refresh() {
        // If the list is not built or there is no team, the base refresh handles it.
        if (list != null && TeamsView.hasTeam()) fill(); else super.refresh();
    }

    @Override
    protected void layout(class_8030 area) {
        if (list != null) {
            list.place(area.method_49620(), area.method_49618(),
                    area.comp_1196(), area.comp_1197());
        }
    }
}
