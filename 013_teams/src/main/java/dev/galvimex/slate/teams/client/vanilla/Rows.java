/*
 * Draws the rows of the team screen's lists. The member, player, team and waypoint renderers each
 * draw their own leading graphic: a player head, a small banner or an icon tile. They then hand
 * the text to twoLines. twoLines starts the text 24 px right of the row's left edge and keeps 28
 * px plus the badge's width free. Each call reads the current theme's palette afresh, so rows
 * follow a theme change on the next frame.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.WaypointIcons;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/** Shared list-row renderers. */
final class Rows {

    /**
     * A two-line row: {@code left} on top, {@code line} below it in the muted colour, and an optional
     * {@code badge} right-aligned and vertically centred.
     */
    static void twoLines(class_332 g, int x, int y, int w, int h,
            class_2561 left, int leftColor, class_2561 line, @Nullable class_2561 badge, int badgeColor) {
        var p = Theme.current().palette();
        int tx = x + 24;
        // The 8 extra pixels pad the badge. With no badge the text gets w - 28. For example, w =
        // 200 and a 30 px badge give badgeW = 38, so each text line may use 134 px.
        int badgeW = badge == null ? 0 : SlateDraw.width(badge) + 8;

        // Leave room for the badge, then shrink rather than wrap.
        TeamsDraw.textFit(g, left, tx, y + 2, w - 28 - badgeW, leftColor, 1.0f);
        TeamsDraw.textFit(g, line, tx, y + 12, w - 28 - badgeW, p.textMuted(), 1.0f);
        if (badge != null) {
            // (h - 8) / 2 centres an 8 px line of text in the row. A 24 px row puts the badge at y
            // + 8, and its right edge sits 4 px inside the row.
            TeamsDraw.textRight(g, badge, x + w - 4, y + (h - 8) / 2, badgeColor, 1.0f);
        }
    }

    static void member(class_332 g, TeamData.Member m, class_2561 status, int x, int y, int w, int h) {
        var p = Theme.current().palette();
        boolean on = TeamsView.online(m.id);
        // The 16 px head is centred vertically. An offline member's head is drawn at 0.7 alpha,
        // and the name below also turns muted.
        TeamsDraw.head(g, m.id, m.name, x + 3, y + (h - 16) / 2, 16, on, on ? 1.0f : 0.7f);
        // Only the viewing player's own row gets the localized self suffix after the name.
        class_2561 nm = m.id.equals(TeamsView.self())
                ? class_2561.method_43470(m.name).method_27693(" ").method_10852(TeamsText.t("members.self"))
                : class_2561.method_43470(m.name);
        // The member's rank fills the badge slot. Only OWNER uses the warning colour.
        twoLines(g, x, y, w, h, nm, on ? p.text() : p.textMuted(),
                status, TeamsText.rank(m.rank), m.rank == Rank.OWNER ? p.warning() : p.textMuted());
    }

    static void player(class_332 g, UUID id, String name, class_2561 sub,
            @Nullable class_2561 badge, int x, int y, int w, int h) {
        var p = Theme.current().palette();
        // Unlike member, no online lookup is made: null goes in the online slot and the head is
        // drawn at full alpha.
        TeamsDraw.head(g, id, name, x + 3, y + (h - 16) / 2, 16, null, 1.0f);
        twoLines(g, x, y, w, h, class_2561.method_43470(name), p.text(), sub, badge, p.textMuted());
    }

    static void team(class_332 g, TeamSummary s, class_2561 status, @Nullable class_2561 badge,
            int badgeColor, int x, int y, int w, int h) {
        TeamsDraw.bannerSmall(g, s.banner, x + 5, y + (h - 20) / 2, 10, 1.0f);
        // The formatted tag is appended only when the team has one. An empty tag leaves the bare
        // name.
        class_2561 nm = s.tag.isEmpty() ? class_2561.method_43470(s.name)
                : class_2561.method_43470(s.name + " " + TeamsText.tag(s.tag));
        twoLines(g, x, y, w, h, nm, TeamsDraw.ink(s.color), status, badge, badgeColor);
    }

    static void waypoint(class_332 g, TeamData.Waypoint p, class_2561 line, class_2561 dim,
            boolean shown, int x, int y, int w, int h) {
        var pal = Theme.current().palette();
        // A hidden waypoint's tile is drawn at half alpha and its name in the muted colour.
        TeamsDraw.glyphTile(g, WaypointIcons.get(p.icon), x + 2, y + (h - 18) / 2, 18, p.color, shown ? 1.0f : 0.5f);

        twoLines(g, x, y, w, h, class_2561.method_43470(p.name), shown ? pal.text() : pal.textMuted(),
                line, dim, pal.textMuted());
        if (!shown) {
            // The eye-off icon sits just left of the right-aligned dim text. That text ends at x +
            // w - 4, so an 8 px icon at x + w - width - 18 leaves a 6 px gap before the text
            // starts.
            Icons.draw(g, Icon.EYE_OFF, x + w - SlateDraw.width(dim) - 18, y + (h - 8) / 2, 8, pal.textDim());
        }
    }

    private Rows() {}
}
