/*
 * Shows the overview page in one of two modes, chosen in build from whether the view has a team:
 * the team's details and activity log, or the player's pending invitations with ways to found or
 * browse a team. build or buildNoTeam fills the shared row list and foot buttons, layout places
 * the list, and render paints everything beside it directly. The fields written in build and
 * layout are read later by refresh, update and render, so a page drawn before layout has a
 * zero-width panel. refresh refills rows in place only while the team layout is current; any other
 * case goes back to a full rebuild.
 */
package dev.galvimex.slate.teams.client.vanilla;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.InviteView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.ServerInfo;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_7919;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;

/** The team's overview page: team details on the left and the activity log beside them. */
final class TeamTab extends TeamsTab {
    /**
     * Vanilla HUD sprites, drawn only when the current theme is the vanilla one.
     */
    private static final class_2960 XP_BACKGROUND = class_2960.method_60656("hud/experience_bar_background");
    private static final class_2960 XP_PROGRESS = class_2960.method_60656("hud/experience_bar_progress");
    /**
     * Caps the width used for team content; wider areas centre it, leaving equal margins.
     */
    private static final int CONTENT_MAX = 640;

    /**
     * Holds invitation rows in the no-team mode, or request and log rows in the team mode.
     */
    @Nullable private RowList list;
    /**
     * Set only by buildNoTeam, so a non-null value marks the no-team layout for refresh.
     */
    @Nullable private class_4185 accept;
    @Nullable private class_4185 decline;
    /**
     * Computed in layout and read by render to place the details panel and the divider.
     */
    private int panelW, left;

    TeamTab(VanillaTeamsScreen screen) { super(screen, "overview"); }

    @Override
    protected boolean needsTeam() { return false; }

    @Override
    protected void build() {
        TeamData t = TeamsView.team();
        // Without a team the page switches wholly to the invitations layout and adds none of the
        // team buttons below.
        if (t == null) { buildNoTeam(); return; }

        list = add(new RowList(mc, 16));
        fill(t);

        ServerInfo info = TeamsView.info();
        footButton(TeamsText.t("overview.chat"), () -> flows().teamChat());
        enable(footButton(TeamsText.t("overview.stash"), () -> flows().stash()), info.stash,
                TeamsText.t("overview.stash.off"));
        boolean mayHome = TeamsView.may(Permission.HOME);
        // Go-home is greyed unless a home is set and the server allows teleport; the tooltip names
        // whichever reason applies.
        enable(footButton(TeamsText.t("overview.home.go"), () -> flows().goHome()),
                t.home != null && info.homeTeleport,
                TeamsText.t(t.home == null ? "overview.home.none" : "overview.home.off"));
        // Set-home is added only for those with the permission, rather than shown greyed.
        if (mayHome) footButton(TeamsText.t("action.set_home"), () -> flows().setHome());
        // Greyed for members without invite rights, with a tooltip naming the lowest rank that has
        // it.
        enable(footButton(TeamsText.t("overview.invite"), () -> flows().dialogs().invite()),
                TeamsView.may(Permission.INVITE),
                TeamsText.t("members.invite.rank", TeamsText.rank(Permission.INVITE.min())));
    }

    /** Pending-requests notice, then the recent-activity column under a caption. */
    private void fill(TeamData t) {
        // Guards against a call before build has created the list, for example from refresh.
        if (list == null) return;
        RowList l = list;
        List<RowList.Row> rows = new ArrayList<>();
        // Join requests are listed only to members who may invite, and only when there are some.
        if (TeamsView.may(Permission.INVITE) && !t.requests.isEmpty()) {
            rows.add(l.caption("requests", TeamsText.t("overview.requests", t.requests.size())));
            for (TeamData.Request r : t.requests) {
                rows.add(l.plain("request:" + r.player, class_2561.method_43470(r.playerName),
                        (g, x, y, w, h, hovered, sel, mx, my) -> {
                            // The 10-pixel head is centred vertically; the text starts at x + 18
                            // and gets w - 22, keeping a 4-pixel right margin.
                            TeamsDraw.head(g, r.player, r.playerName, x + 3, y + (h - 10) / 2, 10, null, 1f);
                            line(g, class_2561.method_43470(r.playerName).method_27693(" ")
                                    .method_10852(TeamsText.t("overview.asked", TeamsText.ago(r.at))), x + 18, y + (h - 8) / 2, w - 22, true);
                        }));
            }
        }
        rows.add(l.caption("activity", TeamsText.t("overview.activity")));
        // Newest first.
        for (int i = t.log.size() - 1; i >= 0; i--) {
            TeamData.LogEntry e = t.log.get(i);
            class_2561 words = TeamsText.log(e);
            // The relative time is formatted once here, so it stays fixed until the rows are
            // filled again.
            class_2561 when = TeamsText.agoShort(e.at);
            rows.add(l.plain("log:" + i, words, (g, x, y, w, h, hovered, sel, mx, my) -> {
                int whenW = SlateDraw.width(when);
                // The text width leaves room for the time's width plus 14 pixels of insets and
                // gap, so the two never overlap.
                line(g, words, x + 4, y + (h - 8) / 2, w - whenW - 14, true);
                TeamsDraw.textRight(g, when, x + w - 4, y + (h - 8) / 2, TeamsDraw.caption(), 1f);
            }));
        }
        l.rows(rows);
    }

    /** No team: the player's pending invitations and the way to found or browse one. */
    private void buildNoTeam() {
        // Rows are 26 pixels tall for two text lines; selecting one re-runs update to toggle
        // accept and decline.
        list = add(new RowList(mc, 26)).onSelect(this::update)
                .emptyText(TeamsText.t("vanilla.no_invitations"));
        RowList l = list;
        List<RowList.Row> rows = new ArrayList<>();
        for (InviteView invite : TeamsView.invites()) {
            rows.add(l.row("invite:" + invite.team, invite, class_2561.method_43470(invite.teamName),
                    (g, x, y, w, h, hovered, sel, mx, my) -> {
                        TeamsDraw.bannerSmall(g, invite.banner, x + 5, y + (h - 20) / 2, 10, 1f);
                        // The tag is appended to the name only when it is non-empty.
                        class_2561 name = invite.tag.isEmpty() ? class_2561.method_43470(invite.teamName)
                                : class_2561.method_43470(invite.teamName + " " + TeamsText.tag(invite.tag));
                        Rows.twoLines(g, x, y, w, h, name, TeamsDraw.ink(invite.color),
                                TeamsText.t("overview.invited_by", invite.byName, invite.members,
                                        TeamsText.until(invite.expiresAt)), null, 0);
                    }));
        }
        l.rows(rows);

        ServerInfo info = TeamsView.info();
        // Founding is allowed when the server lets players create teams or the player is an admin.
        enable(footButton(TeamsText.t("vanilla.found"), () -> flows().dialogs().foundTeam()),
                info.playersCreateTeams || info.admin, TeamsText.t("create.operators_only"));
        accept = footButton(TeamsText.t("action.accept"), () -> {
            // The invitation is read at press time, and a null choice does nothing.
            InviteView v = l.chosen(InviteView.class);
            if (v != null) TeamActions.acceptInvite(v.team, null);
        });
        decline = footButton(TeamsText.t("action.decline"), () -> {
            InviteView v = l.chosen(InviteView.class);
            if (v != null) TeamActions.declineInvite(v.team);
        });
        footButton(TeamsText.t("state.browse"), () -> screen.go("browse"));
        // Give-up appears only for a player with personal land, and always carries its description
        // tooltip.
        if (TeamsView.personal() != null)
            footButton(TeamsText.t("action.give_up"), () -> flows().giveUpLand())
                    .method_47400(class_7919.method_47407(TeamsText.t("solo.give_up.desc")));
        // Runs once at build so accept and decline start disabled until an invitation is chosen.
        update();
    }

    private void update() {
        // Both buttons follow whether the list currently has an invitation chosen.
        boolean chosen = list != null && list.chosen(InviteView.class) != null;
        if (accept != null) accept.field_22763 = chosen;
        if (decline != null) decline.field_22763 = chosen;
    }

    @Override
    void refresh() {
        // With a team shown, refill the rows in place; otherwise rebuild the screen.
        TeamData t = TeamsView.team();
        // A non-null accept means the no-team layout is showing, so a team that has just appeared
        // needs the full rebuild.
        if (t == null || list == null || accept != null) { super.refresh(); return; }
        fill(t);
    }

    @Override
    protected void layout(class_8030 area) {
        if (list == null) return;
        if (!TeamsView.hasTeam()) {
            // The invitations column is at most 320 wide, keeping 20 on each side: a 300-wide area
            // gives 260, starting 20 in.
            int w = Math.min(320, area.comp_1196() - 40);
            // Starts lower for solo players, leaving room for the claim line that render draws
            // above the caption.
            int top = TeamsView.personal() != null ? 40 : 26;
            list.place(area.method_49620() + (area.comp_1196() - w) / 2, area.method_49618() + top,
                    w, area.comp_1197() - top);
            return;
        }
        // Team details on the left, the activity log on the right.
        int content = Math.min(area.comp_1196(), CONTENT_MAX);
        // For an 800-wide area, content is 640 and starts 80 in; panelW is min(200, 256) = 200,
        // and the list starts 212 in with width 428.
        left = area.method_49620() + (area.comp_1196() - content) / 2;
        // The panel takes two fifths of the content, clamped to 150..200: a 300-wide area gives
        // 120, raised to 150.
        panelW = Math.max(150, Math.min(200, content * 2 / 5));
        int x = left + panelW + 12;
        list.place(x, area.method_49618(), (left + content) - x, area.comp_1197());
    }

    @Override
    void render(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // When the base has drawn an unavailable message, nothing else is drawn.
        if (!built()) return;
        Theme th = Theme.current();
        Palette p = th.palette();
        TeamData t = TeamsView.team();
        if (t == null) {
            int y = area.method_49618() + 10;
            if (TeamsView.personal() != null) {
                // Solo players see their own claim count above the invitations.
                class_2561 own = TeamsText.t("solo.vanilla", TeamsView.held(), TeamsView.info().maxClaims);
                int w = Math.min(area.comp_1196() - 40, SlateDraw.width(own));
                TeamsDraw.textFit(g, own, area.method_49620() + (area.comp_1196() - w) / 2,
                        y, w, p.textMuted(), 1f);
                y += 14;
            }
            TeamsDraw.textCentered(g, TeamsText.t("vanilla.invitations"),
                    area.method_49620() + area.comp_1196() / 2, y, p.text(), 1f);
            if (list != null)
                Ground.rule(g, list.method_46426(), list.method_46427() - 2, list.method_25368(), true);
            return;
        }

        ServerInfo info = TeamsView.info();
        int x = left + 12;
        int w = panelW - 8;
        // The divider falls in the 12-pixel gap between the panel and the list.
        Ground.divider(g, left + panelW + 7, area.method_49618() + 8, area.comp_1197() - 16);
        int y = area.method_49618() + 10;

        // Identity: banner, name + tag, and the motto a line down.
        TeamsDraw.banner(g, t.banner, x, y, 20, 1f, 1.2f, 1f);
        int tx = x + 30;
        int tw = w - 30;
        class_2561 name = t.tag.isEmpty() ? class_2561.method_43470(t.name)
                : class_2561.method_43470(t.name + " " + TeamsText.tag(t.tag));
        TeamsDraw.textFit(g, name, tx, y, tw, TeamsDraw.ink(t.color), 1f);
        List<class_5481> motto = SlateDraw.font().method_1728(t.motto.isEmpty() ? TeamsText.t("overview.no_motto")
                : class_2561.method_43470(t.motto), tw);
        // At most two wrapped motto lines are drawn, at 10-pixel spacing under the name.
        for (int i = 0; i < Math.min(2, motto.size()); i++)
            TeamsDraw.text(g, motto.get(i), tx, y + 12 + i * 10, p.textMuted(), 1f);

        line(g, TeamsText.privacy(t.privacy), tx, y + 34, tw, false);
        // Moves past the banner, name, motto and privacy line to the level block.
        y += 50;

        // Level: progress in words, and a bar that uses vanilla's XP sprites on the vanilla theme.
        line(g, TeamsText.t("overview.level", t.level), x, y, w, true);
        class_2561 xp = TeamsText.t("overview.xp", TeamsText.number(t.xp),
                TeamsText.number(TeamData.xpForLevel(t.level)));
        TeamsDraw.textRight(g, xp, x + w, y, p.textMuted(), 1f);
        y += 11;
        if (th.isVanilla()) {
            RenderSystem.enableBlend();
            g.method_52706(XP_BACKGROUND, x, y, w, 5);
            // The width to show scales with progress: w = 192 at 0.25 gives 48.
            int fill = Math.round(w * t.levelProgress());
            if (fill > 0) {
                // Clips to the filled width and draws the full-width sprite, so the bar is cut off
                // rather than squeezed; a zero fill skips the clip.
                g.method_44379(x, y, x + fill, y + 5);
                g.method_52706(XP_PROGRESS, x, y, w, 5);
                g.method_44380();
            }
            RenderSystem.disableBlend();
        } else {
            TeamsDraw.bar(g, x, y, w, 4, t.levelProgress(), TeamsDraw.ink(t.color), 1f);
        }
        y += 12;

        // The team in figures: people, ground, work done, allies.
        figure(g, Icon.FRIENDS, TeamsText.t("vanilla.figure.members", TeamsView.onlineCount(t), t.members.size()), x, y, w);
        figure(g, Icon.MAP, TeamsText.t("vanilla.figure.land", TeamsView.held(), info.maxClaims), x, y + 12, w);
        figure(g, Icon.QUEST, TeamsText.t("vanilla.figure.quests", TeamsText.number(t.counter("quests"))), x, y + 24, w);
        figure(g, Icon.SHIELD, TeamsText.t("vanilla.figure.allies", t.allies.size()), x, y + 36, w);

        TeamData.Member owner = t.owner();
        // The founding line is drawn only when it fits above the area's bottom edge.
        if (owner != null && y + 60 < area.method_49619()) {
            // Founding date and owner on one line, split in two when it doesn't fit.
            class_2561 founded = TeamsText.t("overview.founded.owner", TeamsText.ago(t.createdAt), owner.name);
            if (!TeamsDraw.cut(founded, w))
                line(g, founded, x, y + 52, w, false);
            else {
                line(g, TeamsText.t("overview.founded", TeamsText.ago(t.createdAt)), x, y + 52, w, false);
                // The owner line, 10 pixels lower, is drawn only if it also fits.
                if (y + 71 < area.method_49619())
                    line(g, TeamsText.t("overview.owner", owner.name), x, y + 62, w, false);
            }
        }
    }

    /**
     * Draws the icon in the muted colour, then the text 12 pixels to its right, fitted to the
     * width left.
     */
    private static void figure(class_332 g, Icon icon, class_2561 text, int x, int y, int w) {
        Icons.draw(g, icon, x, y, 8, Theme.current().palette().textMuted());
        line(g, text, x + 12, y, w - 12, true);
    }
}
