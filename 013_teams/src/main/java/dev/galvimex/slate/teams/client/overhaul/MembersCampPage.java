/*
 * Shows the team's members, pending join requests and outgoing invites as figures in the camp
 * yard, and a sign below the yard describes the chosen figure. The shared roster from
 * screen.roster() holds the selection and the first index of the visible window. populate, picked
 * and turn change the roster and then refresh. panel adds the invite button, the paging chevrons
 * and the action row for the current selection. render draws the sign text, and overlay draws a
 * page counter while figures overflow the yard.
 */
package dev.galvimex.slate.teams.client.overhaul;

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
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/** Members: the people yard. */
final class MembersCampPage extends CampPage {

    /**
     * Assigned in panel and set back to null at the start of each build, so a rebuild never keeps
     * chevrons from an earlier layout.
     */
    @Nullable
    private SlateIconButton previous;
    @Nullable
    private SlateIconButton next;

    MembersCampPage(OverhaulTeamsScreen screen) {
        super(screen, "members", Icon.FRIENDS);
    }

    /**
     * Counts pending join requests, but only for players with the INVITE permission. With no team
     * or without that permission it returns 0, so three requests seen by a player without the rank
     * give a badge of 0.
     */
    public int badge() {
        TeamData t = TeamsView.team();
        return t != null && TeamsView.may(Permission.INVITE) ? t.requests.size() : 0;
    }

    @Override
    protected CampScene.View framing() {
        return CampScene.View.YARD;
    }

    @Override
    protected float sceneShare() {
        return 0.6F;
    }

    /** How many figures fit the yard view; pagination and the counter use the same value. */
    private int fitting() {
        // Depends on the current view, so a different layout can change the count. turn, panel,
        // populate and overlay all read it here so that paging, chevrons and the counter agree.
        return CampScene.fitting(view);
    }

    @Override
    public void build(SidebarScreen s, Rect area) {
        // Cleared before the base build so the fields only ever point at widgets from the build in
        // progress.
        next = null;
        previous = null;
        // Reserve room at the header's right edge while the player has a team.
        screen.headerInset(TeamsView.hasTeam() ? 26 : 0);
        super.build(s, area);
    }

    @Override
    protected void populate() {
        CampRoster roster = screen.roster();
        // Refreshed first so that chosenPerson below is checked against the current team data
        // rather than an older snapshot.
        roster.refresh();
        // A chosen person who is no longer listed is cleared.
        if (roster.chosen() != null && roster.chosenPerson() == null) {
            roster.choose(null);
        }
        // Keep the chosen person inside the visible window.
        if (roster.chosen() != null) {
            roster.reveal(roster.chosen(), fitting());
        }
        super.populate();
    }

    @Override
    protected void picked(CampScene.Person who) {
        // The ALONE figure selects nobody; it opens the found-team dialog instead.
        if (who.kind() == CampScene.Kind.ALONE) {
            flows().dialogs().foundTeam();
            return;
        }
        CampRoster roster = screen.roster();
        // Picking the figure that is already chosen clears the choice, and picking any other
        // figure replaces it. refresh then rebuilds the sign.
        roster.choose(who.id().equals(roster.chosen()) ? null : who.id());
        refresh();
    }

    @Override
    protected void wheel(int direction) {
        // Each wheel notch pages the yard the same way the chevrons do, including the check at
        // either end.
        turn(direction);
    }

    /** Moves the roster window one step; does nothing past either end. */
    private void turn(int direction) {
        CampRoster roster = screen.roster();
        // The same canTurn test decides whether each chevron is enabled, so a wheel step past an
        // end does nothing rather than clearing the selection.
        if (!roster.canTurn(direction, fitting())) {
            return;
        }
        roster.turn(direction, fitting());
        roster.choose(null); // the chosen person leaves the sign
        refresh();
    }

    @Override
    protected void panel(SidebarScreen s, Rect r, TeamData team) {
        CampRoster roster = screen.roster();
        // The 20 px invite button sits at s.field_22789 − 32, which leaves 12 px beyond its right
        // side. It is added on every build, and for players without the rank it stays visible but
        // disabled.
        SlateIconButton invite = new SlateIconButton(s.field_22789 - 12 - 20, 6, 20,
                Icon.PLUS, TeamsText.t("members.invite"), () -> flows().dialogs().invite())
                .variant(SlateButton.Variant.PRIMARY);
        boolean mayInvite = TeamsView.may(Permission.INVITE);
        // With the permission, the tip describes inviting. Without it, the tip names the minimum
        // rank that may invite.
        invite.tip(TeamsText.t(mayInvite ? "overview.invite.desc" : "members.invite.rank",
                TeamsText.rank(Permission.INVITE.min()))).enabled(mayInvite);
        s.addPageWidget(invite);

        // Paging: only shown once somebody does not fit.
        int fit = fitting();
        previous = (SlateIconButton) s.addPageWidget(new SlateIconButton(
                view.x() + 4, view.bottom() - 22, 18, Icon.CHEVRON_LEFT,
                OverhaulTeams.t("yard.previous"), () -> turn(-1))
                .variant(SlateButton.Variant.SECONDARY));
        next = (SlateIconButton) s.addPageWidget(new SlateIconButton(
                view.right() - 22, view.bottom() - 22, 18, Icon.CHEVRON_RIGHT,
                OverhaulTeams.t("yard.next"), () -> turn(1))
                .variant(SlateButton.Variant.SECONDARY));
        // Both chevrons get turns in field_22764, so they are treated as a pair. Each one's
        // field_22763 gets its own direction's canTurn, so at the first page only next is set.
        boolean turns = roster.canTurn(-1, fit) || roster.canTurn(1, fit);
        previous.field_22763 = roster.canTurn(-1, fit);
        next.field_22763 = roster.canTurn(1, fit);
        previous.field_22764 = next.field_22764 = turns;

        CampScene.Person who = roster.chosenPerson();
        // Without a chosen person the first pending request is offered for answering.
        List<Act> acts = new ArrayList<>();
        var plain = SlateButton.Variant.SECONDARY;
        var danger = SlateButton.Variant.DANGER;
        // With nothing chosen, the first pending request is the one answered, and an empty request
        // list leaves asking null. Accept and deny appear only when there is a request and the
        // player may invite.
        if (who == null || who.kind() == CampScene.Kind.REQUEST) {
            UUID asking = who != null ? who.id()
                    : team.requests.isEmpty() ? null : team.requests.get(0).player;
            if (mayInvite && asking != null) {
                acts.add(new Act(TeamsText.t("action.accept"), Icon.CHECK, SlateButton.Variant.PRIMARY,
                        null, () -> TeamActions.acceptRequest(asking)));
                acts.add(new Act(TeamsText.t("action.deny"), Icon.CLOSE, SlateButton.Variant.GHOST,
                        null, () -> TeamActions.denyRequest(asking)));
            }
        } else if (who.kind() == CampScene.Kind.INVITE) {
            // An outgoing invite can only be cancelled by players who may invite; otherwise the
            // row stays empty.
            if (mayInvite) {
                acts.add(new Act(OverhaulTeams.t("yard.cancel_invite"), Icon.CLOSE, plain,
                        TeamsText.t("members.cancel_invite"),
                        () -> TeamActions.cancelInvite(who.id())));
            }
        } else {
            // member() can return null when the chosen figure is no longer in the team, and then
            // no actions are offered. promoted and demoted return null at the ends of the rank
            // ladder, which hides that button.
            TeamData.Member m = team.member(who.id());
            if (m != null) {
                Rank up = m.rank.promoted();
                Rank down = m.rank.demoted();
                if (flows().canPromote(m) && up != null) {
                    acts.add(new Act(TeamsText.t("action.promote"), Icon.ARROW_UP, plain,
                            TeamsText.t("members.promote", TeamsText.rank(up)), () -> flows().promote(m)));
                }
                if (flows().canDemote(m) && down != null) {
                    acts.add(new Act(TeamsText.t("action.demote"), Icon.ARROW_DOWN, plain,
                            TeamsText.t("members.demote", TeamsText.rank(down)), () -> flows().demote(m)));
                }
                if (flows().canTransfer(m)) {
                    acts.add(new Act(TeamsText.t("action.transfer"), Icon.CROWN, plain,
                            OverhaulTeams.t("yard.transfer.desc", m.name), () -> flows().transfer(m)));
                }
                if (flows().canKick(m)) {
                    acts.add(new Act(TeamsText.t("action.remove"), Icon.BLOCKED, danger,
                            TeamsText.t("action.kick"), () -> flows().kick(m)));
                }
                // Leave is offered only on the player's own figure.
                if (m.id.equals(TeamsView.self()) && flows().canLeave()) {
                    acts.add(new Act(TeamsText.t("action.leave"), Icon.EXIT, danger, null, () -> flows().leave()));
                }
            }
        }
        // The row starts 20 px above the sign's bottom and may use the sign's full width.
        place(s, acts, r.x(), r.bottom() - 20, r.w());
    }

    /** One action on the person sign. */
    private record Act(class_2561 label, Icon icon, SlateButton.Variant variant,
                       @Nullable class_2561 tip, Runnable run) {
    }

    /** Lays the actions out in a row; when labelled buttons would not fit the room, falls back
     * to icon-only buttons that carry the label in their tooltip. */
    private static void place(SidebarScreen s, List<Act> acts, int x0, int y, int room) {
        // No actions means no widgets at all.
        if (acts.isEmpty()) {
            return;
        }
        List<SlateButton> buttons = new ArrayList<>();
        // Starting at −4 counts only the 4 px gaps between buttons. For two buttons 60 and 70
        // wide, total is −4 + 64 + 74 = 134.
        int total = -4;
        for (Act a : acts) {
            SlateButton b = new SlateButton(0, y, 60, a.label(), a.run())
                    .icon(a.icon()).variant(a.variant());
            if (a.tip() != null) {
                b.tip(a.tip());
            }
            // Each labelled button is sized to its preferred width plus 8, with a floor of 52.
            b.method_25358(Math.max(52, b.preferredWidth() + 8));
            buttons.add(b);
            total += b.method_25368() + 4;
        }
        int x = x0;
        for (int i = 0; i < acts.size(); i++) {
            Act a = acts.get(i);
            // The choice is made once for the whole row. If total is 134 and room is 120, every
            // action becomes a 20 px icon button, placed at x0, x0 + 24 and so on.
            if (total > room) {
                SlateIconButton sign = new SlateIconButton(x, y, 20, a.icon(), a.label(), a.run())
                        .variant(a.variant());
                if (a.tip() != null) {
                    // The label comes first, then the tip restyled with class_124.field_1080, so
                    // an icon-only button still explains itself.
                    sign.tip(List.of(a.label(),
                            a.tip().method_27661().method_27692(class_124.field_1080)));
                }
                s.addPageWidget(sign);
                x += 24;
            } else {
                SlateButton b = buttons.get(i);
                // Reuses the button measured above and only moves it to the running x.
                b.method_46421(x);
                s.addPageWidget(b);
                x += b.method_25368() + 4;
            }
        }
    }

    @Override
    public void render(SidebarScreen s, class_332 g, Rect area, int mouseX, int mouseY, float partialTick) {
        // The base render runs first, so the sign text is drawn over it; without a team nothing
        // else is drawn.
        super.render(s, g, area, mouseX, mouseY, partialTick);
        TeamData team = TeamsView.team();
        if (team == null) {
            return;
        }
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        class_327 font = SlateDraw.font();
        Rect r = below;
        // On the vanilla skin, text is drawn in opaque white instead of the palette colour.
        int white = van ? 0xFFFFFFFF : p.text();

        CampScene.Person who = screen.roster().chosenPerson();
        // Text lines here are 9 px tall and step 11 px. A line is drawn only if y + 9 ≤ foot,
        // which keeps it clear of the action row placed at bottom − 20.
        int foot = r.bottom() - 24; // the button row
        if (who == null) {
            // Nobody chosen: member count, pending requests and invites, and a hint to pick.
            Icons.draw(g, Icon.FRIENDS, r.x(), r.y() + 1, 12, van ? 0xFFFFFFFF : p.accentInk());
            var count = Fonts.heading(TeamsText.t("members.count", team.members.size(),
                    TeamsView.info().maxMembers, TeamsView.onlineCount(team)));
            g.method_51430(font, SlateDraw.truncate(count, r.w() - 17), r.x() + 17, r.y() + 3, white, van);
            int y = r.y() + 16;
            boolean mayInvite = TeamsView.may(Permission.INVITE);
            // Pending requests; without the rank to answer them, a note says which rank can.
            if (!team.requests.isEmpty() && y + 9 <= foot) {
                TeamData.Request first = team.requests.get(0);
                var asks = team.requests.size() == 1
                        ? OverhaulTeams.t("yard.request", first.playerName, TeamsText.ago(first.at))
                        : OverhaulTeams.t("yard.requests", first.playerName, team.requests.size() - 1);
                g.method_51430(font, SlateDraw.truncate(asks, r.w()), r.x(), y,
                        van ? 0xFFFFE08A : p.warning(), van);
                y += 11;
                if (!mayInvite && y + 9 <= foot) {
                    g.method_51430(font, SlateDraw.truncate(TeamsText.t("members.invite.rank",
                            TeamsText.rank(Permission.INVITE.min())), r.w()), r.x(), y,
                            TeamsDraw.caption(), van);
                    y += 11;
                }
            }
            if (!team.invites.isEmpty() && y + 9 <= foot) {
                g.method_51430(font, SlateDraw.truncate(OverhaulTeams.t(
                        team.invites.size() == 1 ? "yard.invite_out" : "yard.invites_out",
                        team.invites.size()), r.w()), r.x(), y, van ? 0xFFC0C0C0 : p.textMuted(), van);
                y += 11;
            }
            // The hint can use the space down to the sign's bottom unless the accept and deny
            // buttons are there. panel adds those only when requests exist and the player may
            // invite, which is exactly this condition.
            if (y + 9 <= (!team.requests.isEmpty() && mayInvite ? foot : r.bottom())) {
                g.method_51430(font, SlateDraw.truncate(OverhaulTeams.t("yard.pick"), r.w()),
                        r.x(), y, TeamsDraw.caption(), van);
            }
            return;
        }

        UUID id = who.id();
        // Only MEMBER figures resolve to a member. Requests and invites keep m and online null, so
        // the head is drawn with a null online value.
        TeamData.Member m = who.kind() == CampScene.Kind.MEMBER ? team.member(id) : null;
        Boolean online = m == null ? null : TeamsView.online(id);
        TeamsDraw.head(g, id, who.name(), r.x(), r.y() + 1, 20, online, 1.0F);
        int tx = r.x() + 26;
        // The rank chip takes the sign's right edge; non-members show their own line instead.
        int right = r.right();
        var rank = m != null ? TeamsText.rank(m.rank) : who.line();
        // The x returned by chipRight, less 4, becomes the new right bound. The crown then takes
        // another 12 px, so the name only gets the space left over.
        right = TeamsDraw.chipRight(g, rank, right, r.y() + 1, who.lineColor(), 1.0F) - 4;
        if (who.crown()) {
            Icons.draw(g, Icon.CROWN, right - 9, r.y() + 3, 8, van ? 0xFFFFD75E : p.warning());
            right -= 12;
        }
        // The remaining width holds the name and, for the local player, a self marker.
        var name = Fonts.heading(who.name());
        // The width is measured on the truncated text so the self marker starts right after what
        // is actually drawn.
        int used = SlateDraw.width(SlateDraw.truncate(name, right - tx));
        g.method_51430(font, SlateDraw.truncate(name, right - tx), tx, r.y() + 2, white, van);
        // The marker is drawn only when it fits with a 6 px margin before right; otherwise only
        // the name shows.
        if (id.equals(TeamsView.self())
                && tx + used + 6 + SlateDraw.width(TeamsText.t("members.self")) < right) {
            g.method_51439(font, TeamsText.t("members.self"), tx + used + 5, r.y() + 2, TeamsDraw.caption(), van);
        }

        // Members show TeamsText.where. Requesters and invitees get a line from their pending
        // entry, since they have no member record.
        var where = m != null ? TeamsText.where(m)
                : who.kind() == CampScene.Kind.REQUEST ? requestLine(team, id) : inviteLine(team, id);
        // Online members and all requesters get the success colour; everyone else gets the muted
        // one.
        boolean lively = Boolean.TRUE.equals(online) || who.kind() == CampScene.Kind.REQUEST;
        g.method_51430(font, SlateDraw.truncate(where, r.right() - tx), tx, r.y() + 13,
                lively ? (van ? 0xFF9CE0A8 : p.success()) : (van ? 0xFFC0C0C0 : p.textMuted()), van);

        int y = r.y() + 27;
        if (m != null && y + 9 <= foot) {
            g.method_51430(font, SlateDraw.truncate(TeamsText.t("members.joined",
                    TeamsText.ago(m.joinedAt)), r.w()), r.x(), y, TeamsDraw.caption(), van);
            y += 11;
        }
        // This note is shown only for other members the player cannot act on, when panel adds no
        // buttons, so it may use the space down to r.bottom(). It is pinned at bottom − 13 unless
        // the text above already reaches lower.
        if (m != null && !m.id.equals(TeamsView.self()) && !flows().canAct(m) && y + 9 <= r.bottom()) {
            // Explains why no actions are offered for this member.
            g.method_51430(font, SlateDraw.truncate(OverhaulTeams.t("yard.no_actions"), r.w()),
                    r.x(), Math.max(y, r.bottom() - 13), TeamsDraw.caption(), van);
        }
    }

    /** A requester's line names the request, not a membership that does not exist. */
    private static class_2561 requestLine(TeamData team, UUID id) {
        // Returns the first request matching the id. If the request has gone since the roster was
        // built, a generic line without a time is used.
        for (TeamData.Request r : team.requests) {
            if (r.player.equals(id)) {
                return OverhaulTeams.t("yard.asked", TeamsText.ago(r.at));
            }
        }
        return OverhaulTeams.t("yard.asks");
    }

    /** A pending invite names who sent it and when it lapses. */
    private static class_2561 inviteLine(TeamData team, UUID id) {
        // Matches the invite by player id. The fallback covers an invite that is no longer listed.
        for (TeamData.Invite i : team.invites) {
            if (i.player.equals(id)) {
                return TeamsText.t("members.invited_by", i.byName, TeamsText.until(i.expiresAt));
            }
        }
        return OverhaulTeams.t("yard.invited"); // indicates the pending invite, not its sender
    }

    @Override
    protected void overlay(class_332 g, int mouseX, int mouseY) {
        super.overlay(g, mouseX, mouseY);
        CampRoster roster = screen.roster();
        int fit = fitting();
        int all = roster.all().size();
        // The counter appears only while not every figure fits in the yard.
        if (all > fit) {
            Theme t = Theme.current();
            // first is zero-based and the end is clamped to all. With first 8, fit 8 and all 13,
            // the text is "9 – 13 / 13".
            String at = (roster.first() + 1) + " – " + Math.min(all, roster.first() + fit) + " / " + all;
            int w = SlateDraw.width(at) + 8;
            // The pill is the text width plus 8, centred 15 px above the view's bottom. Vanilla
            // uses square corners and a fixed translucent black; other themes use the theme
            // background at alpha 192 with a corner value of 2.
            SlateDraw.pixelRound(g, view.centerX() - w / 2, view.bottom() - 15, w, 12,
                    t.isVanilla() ? 0xA0000000 : Colors.withAlpha(t.bg(), 192), t.isVanilla() ? 0 : 2);
            SlateDraw.textCentered(g, at, view.centerX(), view.bottom() - 13,
                    t.isVanilla() ? 0xFFE0E0E0 : t.palette().textMuted());
        }
    }
}
