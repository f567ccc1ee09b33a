package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.dialog.TeamDialogs;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.net.TeamsNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.jetbrains.annotations.Nullable;

/// Shared interactions used by several panes, such as promoting a member or
/// hiding a waypoint.
///
/// A view fills in the widget, a flow decides what that widget means: which actions
/// are open to the player and what asking for them involves.
public final class TeamFlows {
    private final TeamDialogs dialogs;

    public enum Join {
        /** Already on it. */
        OWN,
        /** Joining directly. */
        JOIN,
        /** Sending a request to join. */
        ASK,
        /** Already asked for. */
        WITHDRAW,
        /** Not taking on outsiders. */
        CLOSED,
        /** Accepting a pending invite. */
        INVITED,
        /** Already on another team. */
        ELSEWHERE,
        /** At their limit. */
        FULL
    }

    public TeamFlows(TeamDialogs dialogs) { this.dialogs = dialogs; }

    public TeamDialogs dialogs() { return dialogs; }

    /**
     * True for every member except the player viewing, so none of the member actions below is ever
     * offered against oneself.
     */
    private static boolean other(TeamData.Member m) { return !m.id.equals(TeamsView.self()); }

    // --- Acting on a member -------------------------------------------

    /// Whether promoting them is open to us.
    public boolean canPromote(TeamData.Member m) {
        var mine = TeamsView.rank();
        var up = m.rank.promoted();
        // The rank a member would be promoted to must sit below ours, not just their current rank,
        // so nobody can lift a member to their own rank or above. A member with no higher rank is
        // never promotable.
        return mine != null && other(m) && up != null
            && TeamsView.may(Permission.RANKS) && mine.above(up);
    }

    public boolean canDemote(TeamData.Member m) {
        var mine = TeamsView.rank();
        // Unlike promotion, this compares against the member's current rank, so we may demote
        // anyone ranked below us who has a lower rank to drop to.
        return mine != null && other(m) && m.rank.demoted() != null
            && TeamsView.may(Permission.RANKS) && mine.above(m.rank);
    }

    public boolean canKick(TeamData.Member m) {
        var mine = TeamsView.rank();
        return mine != null && other(m) && TeamsView.may(Permission.KICK) && mine.above(m.rank);
    }

    /**
     * Only the ownership permission is checked here; rank is not compared.
     */
    public boolean canTransfer(TeamData.Member m) { return other(m) && TeamsView.may(Permission.OWN); }

    /// Whether anything can be done about a row.
    public boolean canAct(TeamData.Member m) {
        // A row offers nothing when every one of the four checks fails.
        return canPromote(m) || canDemote(m) || canKick(m) || canTransfer(m);
    }

    public void promote(TeamData.Member m) {
        var up = m.rank.promoted();
        // No rank above theirs, so there is nothing to confirm.
        if (up == null) return;
        dialogs.confirm(TeamsText.t("ask.promote.title"), TeamsText.t("ask.promote", m.name, TeamsText.rank(up)),
            TeamsText.t("action.promote"), false, () -> TeamActions.promote(m.id));
    }

    public void demote(TeamData.Member m) {
        var down = m.rank.demoted();
        // No rank below theirs, so there is nothing to confirm.
        if (down == null) return;
        dialogs.confirm(TeamsText.t("ask.demote.title"), TeamsText.t("ask.demote", m.name, TeamsText.rank(down)),
            TeamsText.t("action.demote"), false, () -> TeamActions.demote(m.id));
    }

    public void kick(TeamData.Member m) {
        dialogs.confirm(TeamsText.t("ask.kick.title"), TeamsText.t("ask.kick", m.name),
            TeamsText.t("action.kick"), true, () -> TeamActions.kick(m.id));
    }

    public void transfer(TeamData.Member m) {
        dialogs.confirm(TeamsText.t("ask.transfer.title"), TeamsText.t("ask.transfer", m.name),
            TeamsText.t("action.transfer"), true, () -> TeamActions.transfer(m.id, null));
    }

    /// Transferring needs someone to give it to, so this lets the player pick among
    /// the other members.
    public void transferPick() {
        var t = TeamsView.team();
        if (t == null) return;
        var others = new ArrayList<TeamData.Member>();
        // The pick list leaves out the player themselves; with no one else on the team, a notice
        // appears in place of an empty picker.
        for (var m : t.members) if (other(m)) others.add(m);
        if (others.isEmpty()) { tell(TeamsText.t("transfer.nobody")); return; }
        dialogs.pickMember(TeamsText.t("ask.transfer.title"), others, this::transfer);
    }

    // --- Leaving ------------------------------------------------------

    /// Owners are not offered leaving.
    public boolean canLeave() { return TeamsView.hasTeam() && TeamsView.rank() != Rank.OWNER; }

    public void leave() {
        var t = TeamsView.team();
        if (t == null) return;
        dialogs.confirm(TeamsText.t("ask.leave.title"), TeamsText.t("ask.leave", t.name),
            TeamsText.t("action.leave"), true, () -> TeamActions.leave(null));
    }

    public void disband() {
        var t = TeamsView.team();
        if (t == null) return;
        int land = TeamsView.held();
        // Disbanding asks the player to type the team name to confirm. The wording mentions the
        // land held only when it is above zero.
        dialogs.confirmTyped(TeamsText.t("ask.disband.title"),
            land > 0 ? TeamsText.t("ask.disband", t.name, TeamsText.chunks(land))
                     : TeamsText.t("ask.disband.no_land", t.name),
            t.name, TeamsText.t("action.disband"), () -> TeamActions.disband(null));
    }

    /// Gives up the personal claim after asking.
    public void giveUpLand() {
        var p = TeamsView.personal();
        // Only offered when a personal claim exists. Giving it up sends the same leave action that
        // leaving a team uses.
        if (p == null) return;
        dialogs.confirm(TeamsText.t("ask.give_up.title"),
            TeamsText.t("ask.give_up", TeamsText.chunks(TeamsView.held())),
            TeamsText.t("action.give_up"), true, () -> TeamActions.leave(null));
    }

    // --- Diplomacy ----------------------------------------------------

    public void unally(TeamSummary other) {
        dialogs.confirm(TeamsText.t("ask.unally.title"), TeamsText.t("ask.unally", other.name),
            TeamsText.t("action.unally"), true, () -> TeamActions.unally(other.id));
    }

    public void ally(TeamSummary other) { TeamActions.ally(other.id); }

    /// Teams in the directory not yet allied with ours, sorted by name.
    public List<TeamSummary> allyCandidates() {
        var mine = TeamsView.team();
        var out = new ArrayList<TeamSummary>();
        if (mine == null) return out;
        for (var s : TeamsView.directory()) {
            // Our own team and teams already allied are skipped.
            if (!s.id.equals(mine.id) && !mine.isAlly(s.id)) out.add(s);
        }
        // Sorting ignores case, so "alpha" and "Beta" sort as they would read.
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    public void allyPick() {
        var from = allyCandidates();
        if (from.isEmpty()) { tell(TeamsText.t("allies.nobody")); return; }
        dialogs.pickTeam(TeamsText.t("allies.declare"), from, this::ally);
    }

    // --- Waypoints ----------------------------------------------------

    /// Your own waypoint, or any with the waypoints permission.
    public boolean canEdit(TeamData.Waypoint w) {
        // Those with the waypoints permission may edit anyone's waypoint. Others may edit only the
        // ones they placed themselves.
        return TeamsView.hasTeam() && (TeamsView.self().equals(w.by) || TeamsView.may(Permission.WAYPOINTS));
    }

    public void removeWaypoint(TeamData.Waypoint w) {
        dialogs.confirm(TeamsText.t("ask.waypoint.title"), TeamsText.t("ask.waypoint", w.name),
            TeamsText.t("action.remove"), true, () -> TeamActions.removeWaypoint(w.id));
    }

    /// Whether a marker is drawn. Kept in the local config.
    public boolean shows(TeamData.Waypoint w) { return TeamsConfig.get().showsWaypoint(w.id); }

    public void setShown(TeamData.Waypoint w, boolean shown) {
        var c = TeamsConfig.get();
        // The config may come back with no list, so one is created before use.
        if (c.hiddenWaypoints == null) c.hiddenWaypoints = new ArrayList<>();
        if (shown) c.hiddenWaypoints.remove(w.id);
        else if (!c.hiddenWaypoints.contains(w.id)) c.hiddenWaypoints.add(w.id);
        TeamsConfig.save();
    }

    // --- Browsing -----------------------------------------------------

    /// How the caller stands towards joining a given team.
    public Join joinState(TeamSummary s) {
        var mine = TeamsView.team();
        // Membership anywhere settles the answer first: a player on a team is never offered
        // joining, asking or accepting an invite.
        if (mine != null) return mine.id.equals(s.id) ? Join.OWN : Join.ELSEWHERE;
        if (TeamsView.requested().contains(s.id)) return Join.WITHDRAW;
        for (var invite : TeamsView.invites()) if (invite.team.equals(s.id)) return Join.INVITED;
        // Fullness is checked only after an existing request or invite, so a player can still
        // withdraw a request or accept an invite from a team that has since filled up.
        if (s.members >= TeamsView.info().maxMembers) return Join.FULL;
        // Any privacy other than open or request counts as closed.
        return s.privacy == Privacy.OPEN ? Join.JOIN : s.privacy == Privacy.REQUEST ? Join.ASK : Join.CLOSED;
    }

    /// Wording for an action, or null when there is nothing to offer.
    public @Nullable class_2561 joinLabel(Join state) {
        return switch (state) {
            case JOIN -> TeamsText.t("browse.join");
            case ASK -> TeamsText.t("browse.ask");
            case WITHDRAW -> TeamsText.t("browse.withdraw");
            case INVITED -> TeamsText.t("browse.accept");
            default -> null;
        };
    }

    /// Why nothing is offered, or null where nothing needs saying.
    public @Nullable class_2561 joinWhyNot(Join state) {
        return switch (state) {
            case OWN -> TeamsText.t("browse.own");
            case CLOSED -> TeamsText.t("browse.closed");
            case ELSEWHERE -> TeamsText.t("browse.elsewhere");
            case FULL -> TeamsText.t("browse.full");
            default -> null;
        };
    }

    public void join(TeamSummary s) {
        switch (joinState(s)) {
            // Open and request-only teams go through the same call; the join and ask labels
            // differ, but the action sent is the same.
            case JOIN, ASK -> TeamActions.join(s.id, null);
            case WITHDRAW -> TeamActions.cancelRequest(s.id);
            case INVITED -> TeamActions.acceptInvite(s.id, null);
            default -> { /* nothing to react to */ }
        }
    }

    // --- Going somewhere ----------------------------------------------

    public void teamChat() {
        var mc = class_310.method_1551();
        // Team chat needs a player in a world. Without one, the player sees a notice that the
        // feature is unavailable.
        if (mc.field_1724 == null) { unavailable(); return; }
        // Opens the chat screen with the team chat command already typed in.
        mc.method_1507(new class_408("/tc "));
    }

    public void stash() { TeamActions.openStash(); }

    /// On success, closes the screen that asked if it is still the one open.
    public void goHome() {
        var mc = class_310.method_1551();
        // Captured before sending, since the reply arrives later and the open screen may have
        // changed by then.
        var asked = mc.field_1755;
        TeamActions.send("go_home", new class_2487(), result -> {
            if (!result.ok()) { refused(result); return; }
            // Closes only when the screen that started the request is still the one shown, so a
            // reply arriving after the player moved to another screen leaves that screen open. The
            // world check keeps a screen from being closed while no world is loaded.
            if (asked != null && mc.field_1755 == asked && mc.field_1687 != null) mc.method_1507(null);
        });
    }

    /// Overwriting an existing home asks first.
    public void setHome() {
        var t = TeamsView.team();
        // With no team, or no home set yet, the home is set at once and no overwrite question is
        // asked.
        if (t == null || t.home == null) { TeamActions.setHome(); return; }
        dialogs.confirm(TeamsText.t("ask.home.title"), TeamsText.t("ask.home"),
            TeamsText.t("action.set_home"), false, TeamActions::setHome);
    }

    public void clearHome() {
        dialogs.confirm(TeamsText.t("ask.clear_home.title"), TeamsText.t("ask.clear_home"),
            TeamsText.t("action.clear_home"), true, TeamActions::clearHome);
    }

    // --- Results ------------------------------------------------------

    /// Sends a change; on refusal shows why and runs onRefused so the widget can
    /// restore what was showing.
    public static void set(String op, class_2487 args, Runnable onRefused) {
        TeamActions.send(op, args, result -> {
            // Success needs no handling here, because the widget already shows the new value.
            // onRefused runs only after the refusal toast.
            if (result.ok()) return;
            refused(result);
            onRefused.run();
        });
    }

    public static void setLandRule(String rule, String value, Runnable onRefused) {
        var args = new class_2487();
        args.method_10582("rule", rule);
        args.method_10582("value", value);
        set("set_land_rule", args, onRefused);
    }

    /// Shows a refusal as a toast.
    public static void refused(TeamsNet.Result result) {
        SlateToasts.show(class_2561.method_43471("slate_teams.result.failed"),
            TeamActions.describe(result), Icon.WARNING);
    }

    public static void unavailable() {
        SlateToasts.show(class_2561.method_43471("slate_teams.result.failed"),
            class_2561.method_43471("slate_teams.result.disabled"), Icon.WARNING);
    }

    public static void tell(class_2561 what) { SlateToasts.show(what, null, Icon.INFO); }

    public static class_2561 reason(TeamsNet.Result result) { return TeamActions.describe(result); }

    /// What makes a team name: 3 to 24 letters, digits, spaces, underscores,
    /// apostrophes or hyphens once trimmed.
    public static boolean validName(String name) {
        // Surrounding whitespace is ignored, so "  ab  " trims to two characters and fails.
        var s = name.trim();
        if (s.length() < 3 || s.length() > 24) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Character.isLetterOrDigit accepts letters and digits from any script, not only
            // ASCII.
            if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_' && c != '\'' && c != '-') return false;
        }
        return true;
    }

    public static boolean validTag(String tag) {
        var s = tag.trim();
        // Blank or whitespace-only input means no tag and is accepted. Otherwise the tag must be 2
        // to 5 letters or digits after trimming.
        if (s.isEmpty()) return true; // a team without one is allowed
        if (s.length() < 2 || s.length() > 5) return false;
        for (int i = 0; i < s.length(); i++) if (!Character.isLetterOrDigit(s.charAt(i))) return false;
        return true;
    }
}
