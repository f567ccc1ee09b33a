/*
 * Shows the team's members, pending invites and join requests in one RowList, with an invite
 * button and three shared action buttons in the footer. build() creates the list with update() as
 * its selection callback. fill() then builds rows from TeamsView.team(): sorted members first,
 * then a caption and rows for invites, then a caption and rows for requests, each row carrying its
 * model object as its value. update() relabels and enables the three buttons for the kind of
 * object chosen, and act() dispatches a press by that kind and the button index.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_7919;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;

/**
 * Members: one list of who is here, who is invited and who asked to join, an invite button, and the
 * actions for whoever is selected.
 */
final class MembersTab extends TeamsTab {
    @Nullable
    private RowList list;
    @Nullable
    //  Three slots, because the same buttons mean different things over different rows: a member is
    //  promoted, an invite is cancelled, a request is accepted. The label follows the chosen row.
    private class_4185 first;
    @Nullable
    private class_4185 second;
    @Nullable
    private class_4185 third;

    MembersTab(VanillaTeamsScreen screen) {
        super(screen, "members");
    }

    @Override
    protected void build() {
        // fill() has to come last: rows() runs update(), which does nothing until all three
        // buttons exist.
        list = add(new RowList(mc, 26)).onSelect(this::update);
        // Disabled without the INVITE permission; the third argument is a text naming the lowest
        // rank that holds it.
        enable(footButton(TeamsText.t("members.invite"), () -> flows().dialogs().invite()),
                TeamsView.may(Permission.INVITE),
                TeamsText.t("members.invite.rank", TeamsText.rank(Permission.INVITE.min())));
        // These starting labels match a member row; update() replaces them for whatever row is
        // chosen.
        first = footButton(TeamsText.t("action.promote"), () -> act(0));
        second = footButton(TeamsText.t("action.demote"), () -> act(1));
        third = footButton(TeamsText.t("vanilla.cancel_invite"), () -> act(2));
        fill();
    }

    private void fill() {
        // Nothing to fill without a team or before build has created the list.
        TeamData t = TeamsView.team();
        if (t == null || list == null) {
            return;
        }
        RowList l = list;

        List<RowList.Row> rows = new ArrayList<>();
        // Sorted on a copy, so the order of the team data's own list is left alone.
        List<TeamData.Member> members = new ArrayList<>(t.members);
        //  Highest rank first, online before offline, then by name.
        members.sort(Comparator.<TeamData.Member>comparingInt(m -> -m.rank.ordinal())
                .thenComparing(m -> !TeamsView.online(m.id))
                .thenComparing(m -> m.name, String.CASE_INSENSITIVE_ORDER));
        for (TeamData.Member m : members) {
            // Each key is a kind prefix plus the player id, so RowList keeps the selection across
            // refills only for the same kind of row.
            rows.add(l.row("member:" + m.id, m, class_2561.method_43470(m.name),
                    (g, x, y, w, h, hovered, selected, mouseX, mouseY) ->
                            Rows.member(g, m, TeamsText.where(m), x, y, w, h)));
        }
        // A caption appears only when there are entries, and its text carries their count.
        if (!t.invites.isEmpty()) {
            rows.add(l.caption("invited", TeamsText.t("members.invited", t.invites.size())));
            for (TeamData.Invite invite : t.invites) {
                rows.add(l.row("invite:" + invite.player, invite,
                        class_2561.method_43470(invite.playerName),
                        (g, x, y, w, h, hovered, selected, mouseX, mouseY) ->
                                Rows.player(g, invite.player, invite.playerName,
                                        TeamsText.t("members.invited_by", invite.byName,
                                                TeamsText.until(invite.expiresAt)), null, x, y, w, h)));
            }
        }
        if (!t.requests.isEmpty()) {
            rows.add(l.caption("requests", TeamsText.t("overview.requests", t.requests.size())));
            for (TeamData.Request r : t.requests) {
                rows.add(l.row("request:" + r.player, r, class_2561.method_43470(r.playerName),
                        (g, x, y, w, h, hovered, selected, mouseX, mouseY) ->
                                Rows.player(g, r.player, r.playerName,
                                        TeamsText.t("overview.asked", TeamsText.ago(r.at)), null, x, y, w, h)));
            }
        }
        // rows() keeps the previous choice when its key is still present, then runs update().
        l.rows(rows);
    }

    /** Name the actions for the chosen row, and switch on the ones its aim permits. */
    private void update() {
        if (list == null || first == null || second == null || third == null) {
            return;
        }
        // At most one of these is non-null, because chosen() tests the single chosen row's value.
        // With no choice, all three are null and the member branch below disables every button.
        TeamData.Member m = list.chosen(TeamData.Member.class);
        TeamData.Invite invite = list.chosen(TeamData.Invite.class);
        TeamData.Request request = list.chosen(TeamData.Request.class);
        boolean mayInvite = TeamsView.may(Permission.INVITE);
        // An invite allows only cancelling, and only with the INVITE permission.
        if (invite != null) {
            label(first, TeamsText.t("action.promote"), false);
            label(second, TeamsText.t("action.demote"), false);
            label(third, TeamsText.t("vanilla.cancel_invite"), mayInvite);
        } else if (request != null) {
            label(first, TeamsText.t("action.accept"), mayInvite);
            label(second, TeamsText.t("action.deny"), mayInvite);
            label(third, TeamsText.t("vanilla.remove"), false);
        } else {
            // Next ranks up and down are looked up only to name them in the tooltips below.
            Rank up = m == null ? null : m.rank.promoted();
            Rank down = m == null ? null : m.rank.demoted();
            label(first, TeamsText.t("action.promote"), m != null && flows().canPromote(m));
            label(second, TeamsText.t("action.demote"), m != null && flows().canDemote(m));
            label(third, TeamsText.t("vanilla.remove"), m != null && flows().canKick(m));
            // Rank tooltips go only on enabled buttons, after label() has cleared the old ones.
            if (first.field_22763 && up != null) {
                first.method_47400(class_7919.method_47407(TeamsText.t("members.promote", TeamsText.rank(up))));
            }
            if (second.field_22763 && down != null) {
                second.method_47400(class_7919.method_47407(TeamsText.t("members.demote", TeamsText.rank(down))));
            }
        }
    }

    /**
     * Clears the tooltip so that a rank tooltip from a member row does not stay on a relabelled
     * button.
     */
    private static void label(class_4185 button, class_2561 text, boolean active) {
        button.method_25355(text);
        button.field_22763 = active;
        button.method_47400(null);
    }

    /**
     * Reads the chosen row again when the button is pressed and dispatches by kind and index.
     * Pairs that update() shows as disabled, such as index 0 on an invite or index 2 on a request,
     * do nothing here either.
     */
    private void act(int which) {
        if (list == null) {
            return;
        }
        TeamData.Member m = list.chosen(TeamData.Member.class);
        TeamData.Invite invite = list.chosen(TeamData.Invite.class);
        TeamData.Request request = list.chosen(TeamData.Request.class);
        if (invite != null) {
            if (which == 2) {
                TeamActions.cancelInvite(invite.player);
            }
        } else if (request != null) {
            if (which == 0) {
                TeamActions.acceptRequest(request.player);
            } else if (which == 1) {
                TeamActions.denyRequest(request.player);
            }
        } else if (m != null) {
            if (which == 0) {
                flows().promote(m);
            } else if (which == 1) {
                flows().demote(m);
            } else {
                // For a member, index 2 is removal, done through kick.
                flows().kick(m);
            }
        }
    }

    @Override
    void refresh() {
        // Refills in place while a team exists; without one, the superclass handles the change.
        if (list != null && TeamsView.hasTeam()) {
            fill();
        } else {
            super.refresh();
        }
    }

    @Override
    protected void layout(class_8030 area) {
        if (list != null) {
            // The list takes the whole area it is given.
            list.place(area.method_49620(), area.method_49618(), area.comp_1196(), area.comp_1197());
        }
    }
}
