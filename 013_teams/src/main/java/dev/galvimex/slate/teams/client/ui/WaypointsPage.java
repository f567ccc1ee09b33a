/*
 * Builds the team waypoints page of the hub screen: a header with a count label and an add button,
 * above a scroll panel with one row per waypoint. buildPage lays out these widgets and then calls
 * fill. stateChanged hands the same panel and fill to refill while a team exists, and otherwise
 * falls back to the base page behaviour. fill reads the team and its waypoint limit from TeamsView
 * on every call, and each row paints itself at draw time, so distance, visibility and tooltip text
 * are read as the row is drawn. flows() owns visibility and edit rights, and decides which buttons
 * a row gets.
 */
package dev.galvimex.slate.teams.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.teams.client.WaypointIcons;
import dev.galvimex.slate.teams.client.ui.kit.PaintedCard;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;

/** Team waypoints: a capped list with per-waypoint show/hide. */
final class WaypointsPage extends TeamsPage {
    private SlateScrollPanel panel;
    private SlateLabel count;
    private SlateButton add;

    WaypointsPage(TeamsHubScreen screen) {
        super(screen, "waypoints", Icon.PIN);
    }

    @Override
    protected void buildPage(SidebarScreen sidebar, Rect area) {
        // Cleared first so that when there is no team, stateChanged takes the base path instead of
        // refilling a panel from an earlier build.
        panel = null;
        TeamData t = TeamsView.team();
        if (t == null) {
            noTeam(sidebar, area, Icon.PIN, TeamsText.t("waypoints.no_team"));
            return;
        }
        // The null argument opens the dialog without a waypoint, unlike the row's edit button,
        // which passes its own.
        add = new SlateButton(0, 0, 96, TeamsText.t("waypoints.add"), () -> flows().dialogs().waypoint(null))
                .variant(SlateButton.Variant.PRIMARY)
                .icon(Icon.PLUS);
        // Resized to its preferred width plus 12, but never under 84, then right-aligned at the
        // top; a preferred width of 90 gives 102 and x = right - 102.
        add.method_25358(Math.max(84, add.preferredWidth() + 12));
        add.method_46421(area.right() - add.method_25368());
        add.method_46419(area.y());
        // The label gets the header width left beside the button, less 10.
        count = sidebar.addPageWidget(new SlateLabel(area.x() + 2, area.y() + 6,
                area.w() - add.method_25368() - 10, class_2561.method_43473())
                .style(SlateLabel.Style.MUTED));
        sidebar.addPageWidget(add);
        // The 26px header strip above the panel holds the label and button.
        panel = sidebar.addPageWidget(new SlateScrollPanel(
                area.x(), area.y() + 26, area.w(), area.h() - 26));
        fill();
    }

    @Override
    void stateChanged() {
        if (panel != null && TeamsView.team() != null) {
            refill(panel, this::fill);
        } else {
            super.stateChanged();
        }
    }

    /** Updates the count and add button, then lists the waypoints sorted by dimension, distance and name. */
    private void fill() {
        TeamData t = TeamsView.team();
        if (t == null) {
            return;
        }
        // Uses panel, count and add as set by buildPage, so fill is only reached after a build
        // that found a team.
        int w = panel.innerWidth();
        int max = TeamsView.info().maxWaypoints;
        count.text(TeamsText.t("waypoints.count", t.waypoints.size(), max));
        // At 5 of 5 waypoints this is false, which disables add and swaps its tip for the limit
        // message.
        boolean room = t.waypoints.size() < max;
        add.tip(room ? TeamsText.t("waypoints.add.desc")
                : TeamsText.shared("result.waypoint_limit")).enabled(room);
        if (t.waypoints.isEmpty()) {
            // The empty note fills the panel height, at least 96px.
            int h = Math.max(96, panel.method_25364() - 4);
            panel.add(new PaintedCard(w, h, (graphics, cell) -> TeamsDraw.empty(graphics,
                    new Rect(cell.x(), cell.y(), cell.w(), cell.h()), Icon.PIN,
                    TeamsText.t("waypoints.empty"), TeamsText.t("waypoints.empty.desc"),
                    cell.alpha())).bare(), 0, 0);
            panel.setContentHeight(h);
            return;
        }
        List<TeamData.Waypoint> sorted = new ArrayList<>(t.waypoints);
        // Booleans sort false first, so waypoints with a distance (not negative) come before those
        // in another dimension. Their negative distance is clamped to 0, so among themselves they
        // tie and fall to name order; distances 40, -1 and 12 sort as 12, 40, then the
        // other-dimension one.
        sorted.sort(Comparator
                .comparing((TeamData.Waypoint wp) -> TeamsView.distanceTo(wp) < 0.0) // here first
                .thenComparingDouble(wp -> Math.max(0.0, TeamsView.distanceTo(wp)))
                .thenComparing(wp -> wp.name, String.CASE_INSENSITIVE_ORDER));
        // Rows are 28px tall on a 32px pitch, so three rows give a content height of 96.
        int y = 0;
        for (TeamData.Waypoint p : sorted) {
            panel.add(row(t, p, w), 0, y);
            y += 32;
        }
        panel.setContentHeight(y);
    }

    private PaintedCard row(TeamData t, TeamData.Waypoint p, int w) {
        boolean edit = flows().canEdit(p);
        // Width reserved for buttons: 58 fits eye, edit and trash at w-58, w-40 and w-22, while 22
        // fits only the eye.
        int buttons = edit ? 58 : 22;
        // The tooltip leaves out the author line when this lookup is null.
        TeamData.Member by = t.member(p.by);
        // Flat row: icon tile, name with distance or dimension, place below, and a hover
        // tooltip; everything is drawn at the row's fade, dimmed further when hidden.
        PaintedCard card = new PaintedCard(w, 28, (graphics, cell) -> {
            Theme theme = Theme.current();
            Palette palette = theme.palette();
            boolean shown = flows().shows(p);
            float alpha = cell.alpha() * (shown ? 1F : 0.55F); // dimmed when hidden
            TeamsDraw.glyphTile(graphics, WaypointIcons.get(p.icon),
                    cell.x() + 5, cell.y() + 4, 20, p.color, alpha);
            int tx = cell.x() + 31;
            // Text room after the 31px icon column, the button strip and a 6px gap. The name gets
            // that room less the distance width and 6, so the distance sits right-aligned at its
            // end.
            int room = cell.w() - 31 - buttons - 6;
            double far = TeamsView.distanceTo(p); // < 0: another dimension, show its name instead
            class_2561 away = far < 0.0 ? TeamsText.dimension(p.dimension)
                    : TeamsText.distance(far);
            int awayW = SlateDraw.width(away);
            TeamsDraw.textFit(graphics, class_2561.method_43470(p.name), tx, cell.y() + 5,
                    room - awayW - 6, theme.isVanilla() ? -1 : palette.text(), alpha);
            TeamsDraw.text(graphics, away, tx + room - awayW, cell.y() + 5,
                    far < 0.0 ? palette.textDim() : palette.textMuted(), alpha);
            // For another dimension the distance slot already names it, so this line shows only
            // coordinates.
            class_2561 place = far < 0.0
                    ? class_2561.method_43470(TeamsText.coords(p.x, p.y, p.z))
                    : TeamsText.t("waypoints.place", TeamsText.coords(p.x, p.y, p.z),
                    TeamsText.dimension(p.dimension));
            TeamsDraw.textFit(graphics, place, tx, cell.y() + 16, room,
                    palette.textDim(), alpha);
            List<class_2561> tip = new ArrayList<>();
            // The mask keeps the RGB bits of the ink colour and drops the alpha byte.
            tip.add(class_2561.method_43470(p.name).method_27694(style ->
                    style.method_36139(TeamsDraw.ink(p.color) & 0xFFFFFF)));
            tip.add(TeamsText.t("waypoints.place", TeamsText.coords(p.x, p.y, p.z),
                    TeamsText.dimension(p.dimension)).method_27692(class_124.field_1080));
            if (by != null) {
                tip.add(TeamsText.t("waypoints.by", by.name, TeamsText.ago(p.at))
                        .method_27692(class_124.field_1080));
            }
            if (!shown) { // explain why the row is dimmed
                tip.add(TeamsText.t("waypoints.hidden").method_27692(class_124.field_1080));
            }
            cell.tip(0, 0, cell.w() - buttons - 4, cell.h(), tip); // tooltip over the row, not the buttons
        }).flat().narrate(class_2561.method_43470(p.name));
        // Icon and tip reflect the state at build time; the press handler updates them in place,
        // so the row is not rebuilt.
        SlateIconButton eye = new SlateIconButton(0, 0, 16,
                flows().shows(p) ? Icon.EYE : Icon.EYE_OFF,
                class_2561.method_43473(), null);
        eye.tip(TeamsText.t(flows().shows(p) ? "waypoints.hide" : "waypoints.show"));
        eye.onPress(() -> {
            // Reads the live state at press time rather than a captured flag, so repeated presses
            // alternate.
            boolean now = !flows().shows(p);
            flows().setShown(p, now);
            eye.setIcon(now ? Icon.EYE : Icon.EYE_OFF);
            eye.tip(TeamsText.t(now ? "waypoints.hide" : "waypoints.show"));
        });
        // Placed at the left edge of the reserved strip, matching the buttons width above.
        card.add(eye, w - (edit ? 58 : 22), 6);
        if (edit) {
            card.add(new SlateIconButton(0, 0, 16, Icon.EDIT,
                    TeamsText.t("waypoints.edit"), () -> flows().dialogs().waypoint(p)), w - 40, 6);
            card.add(new SlateIconButton(0, 0, 16, Icon.TRASH,
                    TeamsText.t("action.remove"), () -> flows().removeWaypoint(p)), w - 22, 6);
        }
        return card;
    }
}
