/*
 * Builds the alliances page of the teams hub: buildPage lays out a header (a count label and a
 * declare button) over a scroll panel, then fill puts one card per team this team named and one
 * per team that named it without being named back. stateChanged reuses that panel through refill
 * when a panel and a team both exist, and otherwise falls back to the base rebuild. Every card
 * paints itself through paintTeam. The ally and declared builders add the end or ally-back buttons
 * only when the viewer holds the ALLIES permission.
 */
package dev.galvimex.slate.teams.client.ui;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.PaintedCard;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Alliances: the teams this team named as allies, and the teams that named this one without
 *  being named back.
 */
final class AlliesPage extends TeamsPage {

    /**
     * Null after a build that took the no-team branch; stateChanged reads this to choose between
     * an in-place refill and a full rebuild.
     */
    private SlateScrollPanel panel;
    private SlateLabel count;

    AlliesPage(TeamsHubScreen screen) {
        super(screen, "allies", Icon.SHIELD);
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // Cleared first so that a rebuild ending in the no-team branch leaves no panel from the
        // old layout for stateChanged to refill.
        panel = null;
        TeamData t = TeamsView.team();
        if (t == null) {
            noTeam(s, area, Icon.SHIELD, TeamsText.t("allies.no_team"));
            return;
        }
        boolean may = TeamsView.may(Permission.ALLIES);
        SlateButton declare = new SlateButton(0, 0, 96, TeamsText.t("allies.declare"), () -> flows().allyPick())
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.PLUS);
        declare.method_25358(Math.max(84, declare.preferredWidth() + 12));
        declare.method_46421(area.right() - declare.method_25368());
        declare.method_46419(area.y());
        // Declaring needs both the permission and room under the server's ally cap. The tooltip
        // reports the permission problem first, then the cap; for example 3 allies with maxAllies
        // 3 shows the ally-limit message and disables the button.
        boolean room = t.allies.size() < TeamsView.info().maxAllies;
        declare.tip(!may ? TeamsText.t("allies.rank", TeamsText.rank(Permission.ALLIES.min()))
                : room ? TeamsText.t("allies.declare.desc") : TeamsText.shared("result.ally_limit"))
                .enabled(may && room);

        // Created with empty text; fill sets the count, so each refill updates it without
        // rebuilding the header.
        count = (SlateLabel) s.addPageWidget(new SlateLabel(area.x() + 2, area.y() + 6,
                area.w() - declare.method_25368() - 10, net.minecraft.class_2561.method_43473())
                .style(SlateLabel.Style.MUTED));
        s.addPageWidget(declare);

        // Starts 26 below the area top, under the header row, and takes the rest of the height.
        panel = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(area.x(), area.y() + 26, area.w(),
                area.h() - 26));
        fill();
    }

    /** In place refresh, so the list keeps its state. */
    @Override
    void stateChanged() {
        // A missing panel means the no-team layout is showing, and a missing team means the header
        // no longer applies, so both need the full rebuild.
        if (panel == null || TeamsView.team() == null) { super.stateChanged(); return; }
        refill(panel, this::fill);
    }

    private void fill() {
        TeamData t = TeamsView.team(); if (t == null) return;
        int w = panel.innerWidth();
        boolean may = TeamsView.may(Permission.ALLIES);
        count.text(TeamsText.t("allies.count", t.allies.size(), TeamsView.info().maxAllies));

        // Teams that named this one as an ally without being named back.
        java.util.List<TeamSummary> theirs = new java.util.ArrayList<>();
        // Only teams in the directory are checked, so a team missing from it never shows in the
        // "theirs" section.
        for (TeamSummary s : TeamsView.directory())
            if (TeamsView.relation(s) == TeamsView.Relation.THEIRS) theirs.add(s);

        int y = 0;
        if (t.allies.isEmpty() && theirs.isEmpty()) {
            // With nothing to list, one placeholder card fills the visible panel at a height of at
            // least 96, and the content height matches it.
            int h = Math.max(96, panel.method_25364() - 4);
            PaintedCard none = new PaintedCard(w, h, (g, f) -> TeamsDraw.empty(g,
                            new Rect(f.x(), f.y(), f.w(), f.h()), Icon.SHIELD,
                            TeamsText.t("allies.empty"), TeamsText.t("allies.empty.desc"),
                            f.alpha()))
                    .bare();
            panel.add(none, 0, 0);
            panel.setContentHeight(h);
            return;
        }
        if (!t.allies.isEmpty()) {
            // section returns the y below its header. Each card is 32 high and rows advance 36,
            // and 2 more closes the section: after a header ending at y, two allies sit at y and
            // y+36, and the next section starts at y+74.
            y = section(panel, y, w, TeamsText.t("allies.ours", t.allies.size()));
            for (UUID id : t.allies) { panel.add(ally(id, TeamsView.summary(id), w, may), 0, y); y += 36; }
            y += 2;
        }
        if (!theirs.isEmpty()) {
            y = section(panel, y, w, TeamsText.t("allies.theirs", theirs.size()));
            for (TeamSummary s : theirs) { panel.add(declared(s, w, may), 0, y); y += 36; }
            y += 2;
        }
        var note = TeamsText.t("allies.note");
        SlateLabel info = new SlateLabel(0, 0, w - 4, note).style(SlateLabel.Style.CAPTION).wrap(true);
        panel.add(info, 2, y + 2);
        // The content height covers the note's offset of 2, the label's height and a bottom margin
        // of 4, so scrolling reaches the last wrapped line.
        panel.setContentHeight(y + 2 + info.method_25364() + 4);
    }

    /** Banner, identity, and a status line for one alliance row. A known summary names everything; a
     *  team without a summary shows only a neutral placeholder. */
    private static void paintTeam(net.minecraft.class_332 g, PaintedCard.Frame f,
                                  @Nullable TeamSummary s, net.minecraft.class_2561 line, int lineColor,
                                  dev.galvimex.slate.core.gfx.Icon sign, int signColor, int rightRoom) {
        Theme th = Theme.current(); Palette p = th.palette(); float a = f.alpha();
        // An ally id with no summary draws a question icon and the unknown-team text, with no
        // banner, name or tooltip.
        if (s == null) {
            Icons.draw(g, Icon.QUESTION, f.x() + 8, f.y() + 10, 12,
                    Colors.scaleAlpha(p.textDim(), a));
            TeamsDraw.text(g, TeamsText.t("map.unknown_team"), f.x() + 28, f.y() + 6, p.textMuted(), a);
            TeamsDraw.textFit(g, line, f.x() + 28, f.y() + 18, f.w() - 28 - rightRoom, lineColor, a);
            return;
        }
        int ink = TeamsDraw.ink(s.color);
        // The colour wash is capped at 120 wide, so on wide rows it tints only the left part.
        TeamsDraw.wash(g, f.x() + 1, f.y() + 1, Math.min(f.w() - 2, 120), f.h() - 2, s.color, a);
        TeamsDraw.bannerSmall(g, s.banner, f.x() + 8, f.y() + 4, 12, a);
        int tx = f.x() + 28, room = f.w() - 28 - rightRoom;
        net.minecraft.class_2561 name = Fonts.heading(s.name);
        int used = SlateDraw.width(SlateDraw.truncate(name, room));
        g.method_51430(SlateDraw.font(), SlateDraw.truncate(name, room), tx, f.y() + 6,
                Colors.scaleAlpha(ink, a), th.isVanilla());
        // The tag chip is drawn only when the truncated name width, plus the tag width, plus a 16
        // margin fits in room. Otherwise it is left out rather than overlapping the reserved right
        // side.
        if (!s.tag.isEmpty() && used + SlateDraw.width(s.tag) + 16 < room)
            TeamsDraw.chip(g, net.minecraft.class_2561.method_43470(s.tag), tx + used + 5, f.y() + 4, ink, a);
        Icons.draw(g, sign, tx, f.y() + 19, 8, Colors.scaleAlpha(signColor, a));
        TeamsDraw.textFit(g, line, tx + 11, f.y() + 19, room - 11, lineColor, a);
        // The tooltip region stops rightRoom short of the card's right edge, so hovering the
        // action button does not show the team tip. The third line shows the motto, or the owner
        // when the motto is empty.
        f.tip(0, 0, f.w() - rightRoom, f.h(), java.util.List.of(
                net.minecraft.class_2561.method_43470(s.name).method_27694(st -> st.method_36139(ink & 0xffffff)),
                TeamsText.t("allies.tip", s.members, s.online, s.level)
                        .method_27692(net.minecraft.class_124.field_1080),
                s.motto.isEmpty()
                        ? TeamsText.t("allies.tip.owner", s.ownerName).method_27692(net.minecraft.class_124.field_1080)
                        : net.minecraft.class_2561.method_43470(s.motto).method_27692(net.minecraft.class_124.field_1080)));
    }

    /** A team this one named as an ally, mutual or still one-way. */
    private PaintedCard ally(UUID id, @Nullable TeamSummary s, int w, boolean may) {
        // Mutual needs a summary, so an unknown team always shows as one-way.
        boolean mutual = s != null && TeamsView.relation(s) == TeamsView.Relation.MUTUAL;
        // 62 reserves space for the 52-wide end button placed at w-57; without the permission only
        // an 8 margin is kept.
        int rightRoom = may ? 62 : 8;
        PaintedCard card = new PaintedCard(w, 32, (g, f) -> {
            Palette p = Theme.current().palette();
            paintTeam(g, f, s, TeamsText.t(mutual ? "allies.mutual" : "allies.one_way"),
                    mutual ? p.textMuted() : p.textDim(),
                    mutual ? Icon.CHECK : Icon.CLOCK,
                    mutual ? p.success() : p.textDim(), rightRoom);
        }).flat();
        if (may) {
            SlateButton end = new SlateButton(0, 0, 52, 18, TeamsText.t("allies.end"), () -> {
                // With no summary there is nothing to pass to the flow, so the alliance is ended
                // directly through TeamActions using the raw id.
                if (s != null) flows().unally(s); else TeamActions.unally(id);
            }).variant(SlateButton.Variant.DANGER);
            card.add(end, w - 57, 7);
        }
        return card;
    }

    /** A team that named this one as an ally but was not named back. */
    private PaintedCard declared(TeamSummary s, int w, boolean may) {
        // 84 reserves space for the 74-wide back button placed at w-79.
        int rightRoom = may ? 84 : 8;
        PaintedCard card = new PaintedCard(w, 32, (g, f) -> {
            Palette p = Theme.current().palette();
            paintTeam(g, f, s, TeamsText.t("allies.waiting"),
                    p.textDim(), Icon.ARROW_LEFT, p.warning(), rightRoom);
        }).flat();
        if (may) {
            card.add(new SlateButton(0, 0, 74, 18, TeamsText.t("allies.back"), () -> flows().ally(s))
                    .variant(SlateButton.Variant.PRIMARY).icon(Icon.CHECK).iconSize(8), w - 79, 7);
        }
        return card;
    }
}
