/*
 * Shows the team's members, pending invites and join requests in one scroll panel, under a row
 * with a member count label and an invite button. buildPage creates the header widgets and panel,
 * then fill adds cards from top to bottom: members in sorted order, then invites and requests,
 * each under its own section heading. While a team exists, stateChanged only refills the panel;
 * otherwise it rebuilds the page. Member cards get an actions menu, from a dots button or a
 * right-click, only when flows().canAct allows it, and invite and request cards get buttons only
 * with the INVITE permission.
 */
package dev.galvimex.slate.teams.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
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
import dev.galvimex.slate.teams.client.ui.kit.PaintedCard;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** The Members hub page: the roster, outstanding invites and join requests. */
final class MembersPage extends TeamsPage {
    /**
     * Both are set by buildPage and used by fill; panel stays null when the page was built without
     * a team.
     */
    private SlateScrollPanel panel;
    private SlateLabel count;

    MembersPage(final TeamsHubScreen hub) {
        super(hub, "members", Icon.FRIENDS);
    }

    /** Pending join requests, counted only for members who may invite. */
    public int badge() {
        final TeamData t = TeamsView.team();
        return t != null && TeamsView.may(Permission.INVITE) ? t.requests.size() : 0;
    }

    @Override
    protected void buildPage(final SidebarScreen s, final Rect area) {
        // Cleared so that after a no-team build, stateChanged falls through to a full rebuild.
        panel = null;
        final TeamData t = TeamsView.team();
        if (t == null) {
            noTeam(s, area, Icon.FRIENDS, TeamsText.t("members.no_team"));
            return;
        }
        final boolean mayInvite = TeamsView.may(Permission.INVITE);
        final SlateButton invite = new SlateButton(0, 0, 96, TeamsText.t("members.invite"),
                () -> flows().dialogs().invite()).variant(SlateButton.Variant.PRIMARY).icon(Icon.INVITE);
        // Width is the preferred width plus 12, but at least 84; the button is then aligned to the
        // right edge.
        invite.method_25358(Math.max(84, invite.preferredWidth() + 12));
        invite.method_46421(area.right() - invite.method_25368());
        invite.method_46419(area.y());
        // When invites are not allowed, the disabled button's tooltip names the minimum rank
        // needed.
        invite.tip(TeamsText.t(mayInvite ? "overview.invite.desc" : "members.invite.rank",
                TeamsText.rank(Permission.INVITE.min()))).enabled(mayInvite);
        // Takes the width left after the invite button, minus 10.
        count = s.addPageWidget(new SlateLabel(area.x() + 2, area.y() + 6,
                area.w() - invite.method_25368() - 10, class_2561.method_43473())
                .style(SlateLabel.Style.MUTED));
        s.addPageWidget(invite);

        // Starts 26 below the top, below the count and invite row.
        panel = s.addPageWidget(new SlateScrollPanel(area.x(), area.y() + 26, area.w(), area.h() - 26));
        fill();
    }

    @Override
    void stateChanged() {
        // A refill keeps the header widgets. If the team has appeared or gone, the page is
        // rebuilt, so the no-team view and the roster replace each other.
        if (panel != null && TeamsView.team() != null) {
            refill(panel, this::fill);
            return;
        }
        super.stateChanged();
    }

    private void fill() {
        final TeamData t = TeamsView.team();
        if (t == null) return;
        final int w = panel.innerWidth();
        // Arguments are member count, the member limit and how many members are online.
        count.text(TeamsText.t("members.count", t.members.size(), TeamsView.info().maxMembers,
                TeamsView.onlineCount(t)));
        int y = 0;
        final var members = new ArrayList<>(t.members);
        // Sorts a copy, so the team's own list keeps its order. Members with a higher rank ordinal
        // come first, then online before offline (false sorts before true), then by name ignoring
        // case.
        members.sort(Comparator.comparing((TeamData.Member m) -> -m.rank.ordinal())
                .thenComparing(m -> !TeamsView.online(m.id))
                .thenComparing(m -> m.name, String.CASE_INSENSITIVE_ORDER));
        for (final TeamData.Member m : members) {
            panel.add(member(t, m, w), 0, y);
            // Member cards are 26 tall with 4 pixels between them; invite and request cards use 24
            // + 4.
            y += 30;
        }
        final boolean mayInvite = TeamsView.may(Permission.INVITE);
        if (!t.invites.isEmpty()) {
            y = section(panel, y + 4, w, TeamsText.t("members.invited", t.invites.size()));
            for (final TeamData.Invite inv : t.invites) {
                panel.add(invited(inv, w, mayInvite), 0, y);
                y += 28;
            }
        }
        if (!t.requests.isEmpty()) {
            y = section(panel, y + 4, w, TeamsText.t("overview.requests", t.requests.size()));
            for (final TeamData.Request r : t.requests) {
                panel.add(request(r, w, mayInvite), 0, y);
                y += 28;
            }
        }
        // Adds 2 pixels of padding below the last card.
        panel.setContentHeight(y + 2);
    }

    private static int rankColor(final Rank rank, final Palette p) {
        return switch (rank) {
            case OWNER -> p.warning();
            case ADMIN -> p.accent();
            case MODERATOR -> p.success();
            default -> p.textMuted();
        };
    }

    private PaintedCard member(final TeamData t, final TeamData.Member m, final int w) {
        final boolean self = m.id.equals(TeamsView.self());
        // Decides whether the card gets the dots button and right-click menu, and whether the rank
        // chip leaves room for the button.
        final boolean act = flows().canAct(m);
        final PaintedCard card = new PaintedCard(w, 26, (g, f) -> {
            final Theme th = Theme.current();
            final Palette p = th.palette();
            final float a = f.alpha();
            final boolean on = TeamsView.online(m.id);
            // Offline members' heads are drawn at 70% alpha.
            TeamsDraw.head(g, m.id, m.name, f.x() + 6, f.y() + 5, 16, on, a * (on ? 1F : 0.7F));
            final int tx = f.x() + 30;
            final class_2561 rank = TeamsText.rank(m.rank);
            // The chip's right edge leaves 28 pixels for the dots button when there are actions,
            // and 8 otherwise.
            final int chipLeft = TeamsDraw.chipRight(g, rank, f.x() + f.w() - (act ? 28 : 8), f.y() + 7,
                    rankColor(m.rank, p), a);
            if (m.rank == Rank.OWNER) {
                Icons.draw(g, Icon.CROWN, chipLeft - 11, f.y() + 9, 8, Colors.scaleAlpha(p.warning(), a));
            }
            // Text may run up to the chip, keeping 16 pixels clear when the owner's crown sits
            // left of the chip and 6 otherwise.
            final int room = chipLeft - tx - (m.rank == Rank.OWNER ? 16 : 6);
            final int nameColor = th.isVanilla()
                    ? (on ? 0xFFFFFFFF : 0xFFC0C0C0) : (on ? p.text() : p.textMuted());
            final int used = TeamsDraw.textFit(g, class_2561.method_43470(m.name),
                    tx, f.y() + 4, room, nameColor, a);
            // The self tag is drawn only when at least 30 pixels remain after the name.
            if (self && used + 30 < room) {
                TeamsDraw.text(g, TeamsText.t("members.self"), tx + used + 4, f.y() + 4, p.textDim(), a);
            }
            final class_2561 where = TeamsText.where(m);
            TeamsDraw.textFit(g, where, tx, f.y() + 15, room, on ? p.textMuted() : p.textDim(), a);
            // The tooltip region leaves out the right 30 pixels, where the dots button sits.
            f.tip(0, 0, f.w() - 30, f.h(),
                    List.of(class_2561.method_43470(m.name),
                            rank.method_27661().method_27692(class_124.field_1080),
                            TeamsText.t("members.joined", TeamsText.ago(m.joinedAt))
                                    .method_27692(class_124.field_1080)));
        }).narrate(class_2561.method_43470(m.name));
        // Without actions the card is flat and gets neither the button nor the right-click menu.
        if (!act) return card.flat();
        final SlateIconButton more = new SlateIconButton(0, 0, 18, Icon.DOTS,
                TeamsText.t("members.actions"), null);
        // The menu opens 80 pixels left of the button and 1 pixel below its 18-pixel height.
        more.onPress(() -> menu(m, more.method_46426() - 80, more.method_46427() + 19));
        card.add(more, w - 23, 4);
        card.onRightClick(() -> {
            final class_310 mc = class_310.method_1551();
            // Scales the cursor coordinates by a ratio of two window sizes so the menu opens at
            // the right-click position.
            menu(m, (int) (mc.field_1729.method_1603() * mc.method_22683().method_4486()
                            / mc.method_22683().method_4480()),
                    (int) (mc.field_1729.method_1604() * mc.method_22683().method_4502()
                            / mc.method_22683().method_4507()));
        });
        return card;
    }

    private void menu(final TeamData.Member m, final int x, final int y) {
        final List<MenuPopup.Item> items = new ArrayList<>();
        // Either one can be null at the end of the rank order, and then that menu item is left
        // out.
        final Rank up = m.rank.promoted();
        final Rank down = m.rank.demoted();
        if (flows().canPromote(m) && up != null) {
            items.add(MenuPopup.Item.of(TeamsText.t("members.promote", TeamsText.rank(up)),
                    Icon.ARROW_UP, () -> flows().promote(m)));
        }
        if (flows().canDemote(m) && down != null) {
            items.add(MenuPopup.Item.of(TeamsText.t("members.demote", TeamsText.rank(down)),
                    Icon.ARROW_DOWN, () -> flows().demote(m)));
        }
        if (flows().canTransfer(m)) {
            items.add(MenuPopup.Item.of(TeamsText.t("action.transfer"), Icon.CROWN,
                    () -> flows().transfer(m)));
        }
        if (flows().canKick(m)) {
            // The separator goes in only when other items are above the kick item.
            if (!items.isEmpty()) items.add(MenuPopup.Item.sep());
            items.add(MenuPopup.Item.danger(TeamsText.t("action.kick"), Icon.BLOCKED,
                    () -> flows().kick(m)));
        }
        // If no action applies to this member, no menu opens.
        if (!items.isEmpty()) SlateContextMenu.open(x, y, items);
    }

    private PaintedCard invited(final TeamData.Invite inv, final int w, final boolean mayCancel) {
        final PaintedCard card = new PaintedCard(w, 24, (g, f) -> {
            final Palette p = Theme.current().palette();
            // Invited players' heads are drawn dimmed to 80% alpha with a null status.
            TeamsDraw.head(g, inv.player, inv.playerName, f.x() + 6, f.y() + 4, 16, null, f.alpha() * 0.8F);
            final int tx = f.x() + 30;
            // Leaves 30 pixels for the cancel button when there is one.
            final int room = f.w() - 30 - (mayCancel ? 30 : 8);
            final int used = TeamsDraw.textFit(g, class_2561.method_43470(inv.playerName),
                    tx, f.y() + 8, room, Theme.current().isVanilla() ? 0xFFFFFFFF : p.text(), f.alpha());
            // The inviter and expiry text starts 6 pixels after the name and gets the room the
            // name did not use.
            TeamsDraw.textFit(g, TeamsText.t("members.invited_by", inv.byName, TeamsText.until(inv.expiresAt)),
                    tx + used + 6, f.y() + 8, room - used - 6, p.textDim(), f.alpha());
        }).flat();
        if (mayCancel) {
            card.add(new SlateIconButton(0, 0, 16, Icon.CLOSE, TeamsText.t("members.cancel_invite"),
                    () -> TeamActions.cancelInvite(inv.player)), w - 22, 4);
        }
        return card;
    }

    private PaintedCard request(final TeamData.Request r, final int w, final boolean mayAnswer) {
        final PaintedCard card = new PaintedCard(w, 24, (g, f) -> {
            final Palette p = Theme.current().palette();
            TeamsDraw.head(g, r.player, r.playerName, f.x() + 6, f.y() + 4, 16, null, f.alpha());
            final int tx = f.x() + 30;
            // Leaves 118 pixels for the accept and deny buttons.
            final int room = f.w() - 30 - (mayAnswer ? 118 : 8);
            final int used = TeamsDraw.textFit(g, class_2561.method_43470(r.playerName),
                    tx, f.y() + 8, room, Theme.current().isVanilla() ? 0xFFFFFFFF : p.text(), f.alpha());
            TeamsDraw.textFit(g, TeamsText.t("overview.asked", TeamsText.ago(r.at)), tx + used + 6,
                    f.y() + 8, room - used - 6, p.textDim(), f.alpha());
        }).flat();
        if (mayAnswer) {
            // Accept spans from w-112 to w-46 and deny from w-44 to w-4, leaving a 2-pixel gap
            // between them.
            card.add(new SlateButton(0, 0, 66, 16, TeamsText.t("action.accept"),
                    () -> TeamActions.acceptRequest(r.player))
                    .variant(SlateButton.Variant.PRIMARY).icon(Icon.CHECK).iconSize(8), w - 112, 4);
            card.add(new SlateButton(0, 0, 40, 16, TeamsText.t("action.deny"),
                    () -> TeamActions.denyRequest(r.player)).variant(SlateButton.Variant.GHOST), w - 44, 4);
        }
        return card;
    }
}
