/*
 * Builds the team hub's overview page as one scroll panel whose content is rebuilt from the
 * current TeamsView state. buildPage creates the panel and calls fill, and later state changes
 * call refill with the same fill routine. fill picks the team dashboard or the no-team layout, and
 * each of those returns the total height it stacked so the panel can size its scroll range. The
 * founding form is the one widget kept between refills and is cleared only when the page is built
 * again. badge counts the same pending items that the page lists.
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
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.dialog.CreateTeamForm;
import dev.galvimex.slate.teams.client.ui.dialog.FormCard;
import dev.galvimex.slate.teams.client.ui.kit.ActivityFeed;
import dev.galvimex.slate.teams.client.ui.kit.PaintedCard;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.InviteView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.ServerInfo;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * "Overview" — for a team member, a painted dashboard (banner hero with level and XP,
 * four live figures, quick actions, pending requests, an activity feed); for a
 * player without a team, own land, invitations, founding and asked-for teams.
 */
final class OverviewPage extends TeamsPage {
    private SlateScrollPanel panel;
    /** The founding form is kept across refills so its field content survives. */
    @Nullable
    private FormCard founding;

    OverviewPage(TeamsHubScreen screen) {
        super(screen, "overview", Icon.TEAM);
    }

    /**
     * Counts what waits on the player: invitations when there is no team, otherwise join requests,
     * which only count for someone allowed to invite because only they see the requests section.
     */
    public int badge() {
        TeamData t = TeamsView.team();
        if (t == null) {
            return TeamsView.invites().size();
        }
        return TeamsView.may(Permission.INVITE) ? t.requests.size() : 0;
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // A fresh page build drops the kept founding form, so a new FormCard is made by the next
        // fillNoTeam.
        founding = null;
        panel = s.addPageWidget(new SlateScrollPanel(area.x(), area.y(), area.w(), area.h()));
        fill();
    }

    @Override
    void stateChanged() {
        // Before buildPage has run there is no panel to refill, so the base class handles the
        // change.
        if (panel == null) {
            super.stateChanged();
            return;
        }
        refill(panel, this::fill);
    }

    /** Fills the panel for the current state. */
    private void fill() {
        int w = panel.innerWidth();
        TeamData t = TeamsView.team();
        // Each fill method lays widgets top-down from y = 0 and returns the bottom edge, which
        // becomes the scrollable content height.
        panel.setContentHeight(t == null ? fillNoTeam(w) : fillTeam(t, w));
    }

    private int fillTeam(TeamData t, int w) {
        int y = 0;
        panel.add(hero(t, w), 0, y);
        // The hero card is 62 high, and 4 more leaves a gap before the figure row.
        y += 66;

        ServerInfo info = TeamsView.info();
        int gap = 4;
        // Four figures on one row when they are wide enough; two per row otherwise.
        int across = (w - gap * 3) / 4 >= 84 ? 4 : 2;
        // Tile width shares what is left after the gaps: w = 300 with two across gives (300 - 4) /
        // 2 = 148.
        int tw = (w - gap * (across - 1)) / across;
        int online = TeamsView.onlineCount(t);
        List<PaintedCard> figures = List.of(
                figure(tw, Icon.FRIENDS, online, " / " + t.members.size(),
                        TeamsText.t("overview.online"), TeamsText.t("overview.online.desc"),
                        () -> screen.go("members")),
                figure(tw, Icon.MAP, TeamsView.held(), " / " + info.maxClaims,
                        TeamsText.t("overview.land"), TeamsText.t("overview.land.desc"),
                        () -> screen.go("land")),
                figure(tw, Icon.QUEST, (int) Math.min(Integer.MAX_VALUE, t.counter("quests")), "",
                        TeamsText.t("overview.quests"), TeamsText.t("overview.quests.desc"), null),
                figure(tw, Icon.SHIELD, t.allies.size(), "",
                        TeamsText.t("overview.allies"), TeamsText.t("overview.allies.desc"),
                        () -> screen.go("allies")));
        for (int i = 0; i < figures.size(); i++) {
            PaintedCard f = figures.get(i);
            // The last cell of a row grows to the panel's right edge.
            if (i % across == across - 1) {
                // Integer division can leave a few pixels over; with w = 361 and four across, tw
                // is 87 and the last tile becomes 361 - 91 * 3 = 88 wide, so the row ends flush.
                f.method_25358(w - (tw + gap) * (across - 1));
            }
            // Each tile is 30 high, and rows are spaced 34 apart so there is a 4-pixel gap between
            // them.
            panel.add(f, i % across * (tw + gap), y + (i / across) * 34);
        }
        // across is only ever 4 or 2, so this adds one row of 34 or two rows, 68.
        y += 34 * (4 / across);

        // Three buttons share this width, and the invite button takes the rest of the row to
        // absorb the rounding.
        int bw = (w - gap * 3) / 4;
        panel.add(new SlateButton(0, 0, bw, TeamsText.t("overview.chat"),
                () -> flows().teamChat())
                .icon(Icon.CHAT).tip(TeamsText.t("overview.chat.desc")), 0, y);
        SlateButton stash = new SlateButton(0, 0, bw, TeamsText.t("overview.stash"),
                () -> flows().stash())
                .icon(Icon.BACKUP);
        // The stash button stays visible when the server has the stash turned off, but it is
        // disabled and its tip says why.
        stash.tip(TeamsText.t(info.stash ? "overview.stash.desc" : "overview.stash.off"))
                .enabled(info.stash);
        panel.add(stash, bw + gap, y);
        // The button is built without an action and given one next, because the action passes the
        // button itself to home() as the menu anchor.
        SlateButton home = new SlateButton(0, 0, bw, TeamsText.t("overview.home"), null)
                .icon(Icon.HOME);
        home.onPress(() -> home(t, home));
        home.tip(TeamsText.t(t.home == null ? "overview.home.none" : "overview.home.desc"));
        panel.add(home, (bw + gap) * 2, y);
        boolean mayInvite = TeamsView.may(Permission.INVITE);
        // The invite button gets whatever width the three other buttons leave, so the row always
        // reaches the right edge.
        SlateButton invite = new SlateButton(0, 0, w - (bw + gap) * 3,
                TeamsText.t("overview.invite"), () -> flows().dialogs().invite())
                .icon(Icon.INVITE).variant(SlateButton.Variant.PRIMARY);
        // Without the invite permission, the tip names the lowest rank that may invite and the
        // button is disabled.
        invite.tip(TeamsText.t(mayInvite ? "overview.invite.desc" : "members.invite.rank",
                TeamsText.rank(Permission.INVITE.min())))
                .enabled(mayInvite);
        panel.add(invite, (bw + gap) * 3, y);
        y += 28;

        // Requests are shown under the same rule that badge() counts them by. Each row is 24 high,
        // with 4 of spacing.
        if (mayInvite && !t.requests.isEmpty()) {
            y = section(panel, y, w, TeamsText.t("overview.requests", t.requests.size()));
            for (TeamData.Request r : t.requests) {
                panel.add(request(r, w), 0, y);
                y += 28;
            }
            y += 4;
        }

        // The activity feed is placed last, and its own height sets the end of the content.
        y = section(panel, y, w, TeamsText.t("overview.activity"));
        ActivityFeed feed = new ActivityFeed(0, 0, w, t.log);
        panel.add(feed, 0, y);
        return y + feed.method_25364() + 4;
    }

    // ---------- Team hero ----------

    private PaintedCard hero(TeamData t, int w) {
        TeamData.Member owner = t.owner();
        // The paint callback runs every frame, so theme, alpha and grow() are read again each
        // time. grow() animates the level bar and XP figure.
        return new PaintedCard(w, 62, (g, f) -> {
            Theme th = Theme.current();
            Palette p = th.palette();
            float a = f.alpha();
            int x = f.x();
            int y = f.y();
            int ink = TeamsDraw.ink(t.color);
            // The colour wash covers at most 180 pixels, starting inside the 1-pixel border.
            TeamsDraw.wash(g, x + 1, y + 1, Math.min(w - 2, 180), 60, t.color, a);
            SlateDraw.rect(g, x, y + 4, 2, 54, Colors.scaleAlpha(ink, a));
            TeamsDraw.banner(g, t.banner, x + 11, y + 9, 20, f.grow(), 1.6f, a);

            int tx = x + 42;
            int right = x + w - 8;
            // Chips are laid from the right edge leftward; right then becomes 4 pixels left of the
            // chip's left side, ready for the next chip.
            right = TeamsDraw.chipRight(g, TeamsText.privacy(t.privacy), right, y + 7,
                    p.textMuted(), a) - 4;
            // The privacy hint tip covers just the privacy chip, from its left edge to 8 pixels
            // inside the card's right edge.
            f.tip(right + 4 - x, 7, x + w - 8 - right - 4, 12,
                    TeamsText.privacyHint(t.privacy));
            // A tag chip is drawn only for a non-empty tag, to the left of the privacy chip, and
            // it narrows the name's space further.
            if (!t.tag.isEmpty()) {
                right = TeamsDraw.chipRight(g, class_2561.method_43470(t.tag), right, y + 7, ink, a) - 4;
            }
            // The name, cut to what the chips leave.
            g.method_51430(SlateDraw.font(),
                    SlateDraw.truncate(Fonts.heading(t.name), right - tx - 2),
                    tx, y + 9, Colors.scaleAlpha(ink, a), th.isVanilla());
            if (t.motto.isEmpty()) {
                TeamsDraw.text(g, TeamsText.t("overview.no_motto"), tx, y + 22,
                        p.textDim(), a);
            } else {
                class_2561 motto = class_2561.method_43470(t.motto);
                TeamsDraw.textFit(g, motto, tx, y + 22, x + w - 8 - tx, p.textMuted(), a);
                // The full motto is offered as a tip only when the line was shortened.
                if (TeamsDraw.cut(motto, x + w - 8 - tx)) {
                    f.tip(tx - x, 21, w - 8 - (tx - x), 10, motto);
                }
            }

            // Level mark, XP bar to the next level, live totals underneath.
            class_2561 level = TeamsText.t("overview.level", t.level);
            // need is the XP amount passed to xpForLevel for the current level, shown as the bar's
            // goal beside the current XP.
            long need = TeamData.xpForLevel(t.level);
            class_2561 xp = TeamsText.t("overview.xp",
                    TeamsText.number(Math.round(t.xp * f.grow())),
                    TeamsText.number(need));
            int levelW = SlateDraw.width(level);
            int xpW = SlateDraw.width(xp);
            TeamsDraw.text(g, level, tx, y + 36, th.isVanilla() ? 0xFFFFFFFF : p.text(), a);
            // The bar sits between the level label and the XP figure. With tx 42 from the left, a
            // level width of 40 and an XP width of 60 on a 360-wide card, bx is 88 from the left
            // and bw = 360 - 8 - 60 - 6 - 88 = 198.
            int bx = tx + levelW + 6;
            int bw = x + w - 8 - xpW - 6 - bx;
            // On a narrow card where fewer than 16 pixels are left, both the bar and the XP figure
            // are left out, and the level label stands alone.
            if (bw >= 16) {
                TeamsDraw.bar(g, bx, y + 38, bw, 4, t.levelProgress() * f.grow(), ink, a);
                TeamsDraw.text(g, xp, x + w - 8 - xpW, y + 36, p.textMuted(), a);
            }
            // The tip names the next level and the XP still missing, held at 0 so an XP total past
            // need never shows a negative amount.
            f.tip(tx - x, 34, w - 8 - (tx - x), 12, TeamsText.t("overview.xp.desc",
                    t.level + 1, TeamsText.number(Math.max(0, need - t.xp))));

            // Footer: when the team was founded, and by whom if the owner is known.
            class_2561 founded = owner == null
                    ? TeamsText.t("overview.founded", TeamsText.ago(t.createdAt))
                    : TeamsText.t("overview.founded.owner", TeamsText.ago(t.createdAt),
                            owner.name);
            TeamsDraw.textFit(g, founded, tx, y + 49, x + w - 8 - tx, p.textDim(), a);
        }).flat().narrate(class_2561.method_43470(t.name));
    }

    // ---------- Cards and rows ----------

    /** One figure tile: a big live number over its label; clickable when it leads somewhere. */
    private static PaintedCard figure(int w, Icon icon, int value, String suffix,
            class_2561 label, class_2561 tip, @Nullable Runnable onClick) {
        PaintedCard card = new PaintedCard(w, 30, (g, f) -> {
            Theme th = Theme.current();
            Palette p = th.palette();
            float a = f.alpha();
            // The number counts up with grow(), and the suffix, such as " / 8" for members, is
            // appended unanimated.
            class_2561 number = Fonts.heading(Math.round(value * f.grow()) + suffix);
            // The number is truncated 20 pixels short of the tile width to keep clear of the icon
            // drawn at the right.
            g.method_51430(SlateDraw.font(),
                    SlateDraw.truncate(number, f.w() - 20),
                    f.x() + 6, f.y() + 5, Colors.scaleAlpha(th.isVanilla() ? 0xFFFFFFFF : p.text(), a),
                    th.isVanilla());
            TeamsDraw.textFit(g, label, f.x() + 6, f.y() + 17, f.w() - 10, p.textDim(), a);
            Icons.draw(g, icon, f.x() + f.w() - 14, f.y() + 5, 8,
                    Colors.scaleAlpha(Colors.lerp(p.textDim(), th.accentInk(), f.hover()), a));
            f.tip(0, 0, f.w(), f.h(), tip);
        }).narrate(label);
        // Tiles with nowhere to lead, such as quests, are flat and do not react to clicks.
        if (onClick != null) {
            card.onClick(onClick);
        } else {
            card.flat();
        }
        return card;
    }

    /**
     * The dashboard's home button. Without the home permission it goes home right
     * away; otherwise it opens a menu to go home, set the home or clear it.
     */
    private void home(TeamData t, SlateButton anchor) {
        ServerInfo info = TeamsView.info();
        // Players without the home permission get no menu. With no home set the request goes
        // straight to TeamActions, and otherwise through the screen's flows.
        if (!TeamsView.may(Permission.HOME)) {
            if (t.home == null) {
                TeamActions.goHome();
            } else {
                flows().goHome();
            }
            return;
        }
        List<MenuPopup.Item> items = new ArrayList<>();
        // One-click travel is offered only when a home exists and the server allows home
        // teleports.
        if (t.home != null && info.homeTeleport) {
            items.add(MenuPopup.Item.of(TeamsText.t("overview.home.go"), Icon.HOME,
                    () -> flows().goHome()));
        } else {
            // A disabled entry says why there is no one-click return.
            items.add(MenuPopup.Item.disabled(
                    TeamsText.t(t.home == null ? "overview.home.none" : "overview.home.off"),
                    Icon.HOME));
        }
        items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.of(TeamsText.t("action.set_home"), Icon.PIN,
                () -> flows().setHome()));
        // Clearing appears only when there is a home to clear, and it is styled as a danger entry.
        if (t.home != null) {
            items.add(MenuPopup.Item.danger(TeamsText.t("action.clear_home"), Icon.TRASH,
                    () -> flows().clearHome()));
        }
        // Opens just below the button.
        SlateContextMenu.open(anchor.method_46426(),
                anchor.method_46427() + anchor.method_25364() + 1, items);
    }

    /** A pending request row: the joiner and two decisions. */
    private PaintedCard request(TeamData.Request r, int w) {
        PaintedCard card = new PaintedCard(w, 24, (g, f) -> {
            Palette p = Theme.current().palette();
            TeamsDraw.head(g, r.player, r.playerName, f.x() + 5, f.y() + 4, 16, null, f.alpha());
            // The name first, then the request's age in the room that is left.
            int tx = f.x() + 27;
            // 118 pixels are kept for the buttons. Accept spans w - 112 to w - 46 and Deny spans w
            // - 44 to w - 4.
            int room = f.w() - 27 - 118;
            int used = TeamsDraw.textFit(g, class_2561.method_43470(r.playerName), tx, f.y() + 8,
                    room, Theme.current().isVanilla() ? 0xFFFFFFFF : p.text(), f.alpha());
            // textFit returns the width it drew, so the age starts 6 pixels after the name and
            // gets only the room that is left.
            TeamsDraw.textFit(g, TeamsText.t("overview.asked", TeamsText.ago(r.at)),
                    tx + used + 6, f.y() + 8, room - used - 6, p.textDim(), f.alpha());
        }).flat();
        card.add(new SlateButton(0, 0, 66, 16, TeamsText.t("action.accept"),
                () -> TeamActions.acceptRequest(r.player))
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.CHECK).iconSize(8),
                w - 112, 4);
        card.add(new SlateButton(0, 0, 40, 16, TeamsText.t("action.deny"),
                () -> TeamActions.denyRequest(r.player))
                .variant(SlateButton.Variant.GHOST), w - 44, 4);
        return card;
    }

    // ---------- Without a team ----------

    private int fillNoTeam(int w) {
        int y = 0;
        ServerInfo info = TeamsView.info();
        TeamData own = TeamsView.personal();
        if (own != null) {
            panel.add(ownLand(own, w), 0, y);
            // The own-land card is 44 high, plus 6 of spacing.
            y += 50;
        }
        List<InviteView> invites = TeamsView.invites();
        if (!invites.isEmpty()) {
            y = section(panel, y, w, TeamsText.t("overview.invitations", invites.size()));
            for (InviteView invite : invites) {
                panel.add(invitation(invite, w), 0, y);
                // Each invitation row is 36 high, plus 4 of spacing.
                y += 40;
            }
            y += 2;
        }

        // The founding form; locked when only operators may create teams and the
        // player is not an admin.
        if (founding == null) {
            // The form is built only when none is kept, so refills reuse the same card and keep
            // what the player typed.
            founding = new FormCard(w, new CreateTeamForm());
            // The lock is set only when the form is created, and it applies unless players may
            // create teams or the player is an admin.
            if (!info.playersCreateTeams && !info.admin) {
                founding.locked(TeamsText.t("create.operators_only"));
            }
        }
        panel.add(founding, 0, y);
        y += founding.method_25364() + 6;

        // Teams without a loaded summary get no row and are skipped, but the header still counts
        // every requested id.
        List<UUID> asked = new ArrayList<>(TeamsView.requested());
        if (!asked.isEmpty()) {
            y = section(panel, y, w, TeamsText.t("overview.asked_teams", asked.size()));
            for (UUID id : asked) {
                TeamSummary s = TeamsView.summary(id);
                if (s == null) {
                    continue;
                }
                panel.add(asked(s, w), 0, y);
                y += 28;
            }
            y += 2;
        }
        // The hint label and the browse button share one row. The label gets w - 110, and the
        // 104-wide button sits against the right edge.
        SlateLabel or = new SlateLabel(0, 0, w - 110, TeamsText.t("overview.or_join"))
                .style(SlateLabel.Style.MUTED);
        panel.add(or, 2, y + 6);
        panel.add(new SlateButton(0, 0, 104, TeamsText.t("state.browse"),
                () -> screen.go("browse")).icon(Icon.SEARCH), w - 104, y);
        return y + 24;
    }

    /** The player's own land, with a button to show it and one to give it up. */
    private PaintedCard ownLand(TeamData own, int w) {
        SlateButton show = new SlateButton(0, 0, 62, 18,
                TeamsText.t("solo.land"), () -> screen.go("land"))
                .icon(Icon.MAP).iconSize(8);
        // Each button is at least 62 wide and grows to its preferred width plus 8 of padding.
        show.method_25358(Math.max(62, show.preferredWidth() + 8));
        SlateButton giveUp = new SlateButton(0, 0, 62, 18,
                TeamsText.t("action.give_up"), () -> flows().giveUpLand())
                .variant(SlateButton.Variant.DANGER);
        giveUp.method_25358(Math.max(62, giveUp.preferredWidth() + 8));
        giveUp.tip(TeamsText.t("solo.give_up.desc"));
        // The 12 is three 4-pixel gaps: before the first button, between the two, and after the
        // second.
        int buttons = show.method_25368() + giveUp.method_25368() + 12;
        PaintedCard card = new PaintedCard(w, 44, (g, f) -> {
            Theme th = Theme.current();
            Palette p = th.palette();
            float a = f.alpha();
            int ink = TeamsDraw.ink(own.color);
            TeamsDraw.wash(g, f.x() + 1, f.y() + 1, Math.min(f.w() - 2, 140), f.h() - 2, own.color, a);
            Icons.draw(g, Icon.MAP, f.x() + 8, f.y() + 6, 16, Colors.scaleAlpha(ink, a));
            // The buttons own the right side; every line is cut to the band between.
            int tx = f.x() + 32;
            // Text may run only up to the buttons, with 4 pixels to spare, so each line is cut to
            // this room.
            int room = f.w() - 32 - buttons - 4;
            TeamsDraw.textFit(g, Fonts.heading(TeamsText.t("solo.card.title")), tx, f.y() + 6,
                    room, ink, a);
            TeamsDraw.textFit(g, TeamsText.t("solo.card.held", TeamsView.held(),
                    TeamsView.info().maxClaims), tx, f.y() + 18, room,
                    th.isVanilla() ? 0xFFFFFFFF : p.text(), a);
            TeamsDraw.textFit(g, TeamsText.t("solo.card.note"), tx, f.y() + 29, room, p.textMuted(), a);
            // The tip covers only the area left of the buttons, so it does not overlap their own
            // tips.
            f.tip(0, 0, f.w() - buttons, f.h(), List.of(TeamsText.t("solo.card.title"),
                    TeamsText.t("solo.land_note").method_27692(class_124.field_1080)));
        }).flat();
        // With show 70 and give-up 80, buttons is 162. Show sits at w - 158 to w - 88, and give-up
        // at w - 84 to w - 4.
        card.add(show, w - buttons + 4, 13);
        card.add(giveUp, w - giveUp.method_25368() - 4, 13);
        return card;
    }

    /** An invitation row: who asks, and the two answers. */
    private PaintedCard invitation(InviteView invite, int w) {
        PaintedCard card = new PaintedCard(w, 36, (g, f) -> {
            Theme th = Theme.current();
            Palette p = th.palette();
            float a = f.alpha();
            int ink = TeamsDraw.ink(invite.color);
            TeamsDraw.wash(g, f.x() + 1, f.y() + 1, Math.min(f.w() - 2, 140), f.h() - 2, invite.color, a);
            TeamsDraw.bannerSmall(g, invite.banner, f.x() + 8, f.y() + 6, 12, a);
            // Two buttons own the right side; the tag chip is drawn only when the
            // name leaves room for it.
            int tx = f.x() + 28;
            // 124 pixels are kept for the buttons. Accept spans w - 118 to w - 56 and Decline
            // spans w - 52 to w - 4.
            int room = f.w() - 28 - 124;
            // The width of the shortened name decides where the tag chip starts.
            int used = SlateDraw.width(SlateDraw.truncate(Fonts.heading(invite.teamName), room));
            g.method_51430(SlateDraw.font(), SlateDraw.truncate(Fonts.heading(invite.teamName), room),
                    tx, f.y() + 7, 
                    Colors.scaleAlpha(ink, a), th.isVanilla());
            // The chip is drawn only when at least 40 pixels stay free after the name; otherwise
            // it is dropped entirely rather than squeezed.
            if (!invite.tag.isEmpty() && used + 40 < room) {
                TeamsDraw.chip(g, class_2561.method_43470(invite.tag), tx + used + 5,
                        f.y() + 5, ink, a);
            }
            TeamsDraw.textFit(g, TeamsText.t("overview.invited_by",
                    invite.byName, invite.members, TeamsText.until(invite.expiresAt)),
                    tx, f.y() + 20, room, p.textMuted(), a);
        }).flat();
        card.add(new SlateButton(0, 0, 62, 18, TeamsText.t("action.accept"),
                () -> TeamActions.acceptInvite(invite.team, null))
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.CHECK).iconSize(8),
                w - 118, 9);
        card.add(new SlateButton(0, 0, 48, 18, TeamsText.t("action.decline"),
                () -> TeamActions.declineInvite(invite.team))
                .variant(SlateButton.Variant.GHOST), w - 52, 9);
        return card;
    }

    /** A team you asked to join; the button withdraws the request. */
    private PaintedCard asked(TeamSummary s, int w) {
        PaintedCard card = new PaintedCard(w, 24, (g, f) -> {
            Palette p = Theme.current().palette();
            TeamsDraw.bannerSmall(g, s.banner, f.x() + 7, f.y() + 3, 9, f.alpha());
            // The withdraw button holds the right side; the text stops short of it.
            int used = TeamsDraw.textFit(g, class_2561.method_43470(s.name), f.x() + 22,
                    f.y() + 8, f.w() - 22 - 80, TeamsDraw.ink(s.color), f.alpha());
            // The waiting note starts 6 pixels after the name, at 22 + used + 6 from the left, and
            // shares the same right limit.
            TeamsDraw.textFit(g, TeamsText.t("overview.waiting"), f.x() + 28 + used,
                    f.y() + 8, f.w() - 28 - used - 80, p.textDim(), f.alpha());
        }).flat();
        card.add(new SlateIconButton(0, 0, 16, Icon.CLOSE, TeamsText.t("browse.withdraw"),
                () -> TeamActions.cancelRequest(s.id)), w - 22, 4);
        return card;
    }

}
