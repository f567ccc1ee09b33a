package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.InviteView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.ServerInfo;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.model.TeammateState;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;

/** The client-side view panels read: the synced snapshot, plus what the viewer may do.
 *  Also owns the "pretend" toggle for previewing the no-team and no-server states. */
public final class TeamsView {
    /** Pretended situation, so the no-team and no-server states can be previewed on demand. */
    public enum Pretend { NOTHING, NO_TEAM, NO_SERVER }

    /**
     * Applied pretend mode; anything other than NOTHING hides the viewer's own teams, and
     * NO_SERVER also empties the directory, invites and requests.
     */
    private static Pretend pretend = Pretend.NOTHING;
    /** Chosen ahead of time, until taken by {@link #takePending()}. */
    private static Pretend pending = Pretend.NOTHING;

    /** Chooses a pretend mode to be applied later. */
    public static void pretendNext(final Pretend what) { pending = what; }
    /** Returns the pending pretend mode and resets it to NOTHING. */
    public static Pretend takePending() {
        // Read then reset, so a pending choice is handed out at most once; a second call returns
        // NOTHING.
        final var p = pending;
        pending = Pretend.NOTHING;
        return p;
    }
    /** Applies a pretend mode. */
    public static void apply(final Pretend what) { pretend = what; }
    /**
     * The applied mode, not the pending one.
     */
    public static Pretend pretending() { return pretend; }

    // reading -------------------------------------------------------------------------------

    /** The server runs the mod, and the no-server state isn't being pretended. */
    public static boolean available() {
        // Only NO_SERVER hides availability; pretending NO_TEAM keeps the server available.
        return pretend != Pretend.NO_SERVER && TeamsState.available();
    }

    /** Whether the current state is a preview, as reported by {@link TeamsState}. */
    public static boolean preview() {
        return TeamsState.preview();
    }

    /** What the server turned out to expose. */
    public static ServerInfo info() { return TeamsState.info(); }

    /**
     * The viewer's own team, or null under either pretend mode, so NO_TEAM and NO_SERVER both look
     * teamless.
     */
    public static @Nullable TeamData team() { return pretend != Pretend.NOTHING ? null : TeamsState.team(); }
    public static boolean hasTeam() { return team() != null; }

    /** The viewer's personal team, or null while pretending. */
    public static @Nullable TeamData personal() {
        return pretend != Pretend.NOTHING ? null : TeamsState.personal();
    }

    /** The team holding land for the viewer, or null while pretending. */
    public static @Nullable TeamData land() { return pretend != Pretend.NOTHING ? null : TeamsState.land(); }

    /** Whether the server is available and offers solo land. */
    public static boolean soloLand() { return available() && info().soloLand; }

    /** Whether the viewer has land: a land team, or solo land while without a team. */
    public static boolean claimsLand() { return land() != null || (!hasTeam() && soloLand()); }

    /**
     * The viewer's id comes straight from the synced state and ignores pretend modes.
     */
    public static UUID self() { return TeamsState.self(); }

    /** The viewer's current account name, straight from the game session. */
    public static String selfName() { return class_310.method_1551().method_1548().method_1676(); }

    /**
     * Null when there is no team (or while pretending); otherwise whatever the team reports for
     * the viewer.
     */
    public static @Nullable Rank rank() {
        final TeamData t = team();
        return t == null ? null : t.rankOf(self());
    }

    /** @return whether the viewer holds `permission` on their own team. */
    public static boolean may(final Permission permission) {
        // False without a team, so every permission check fails while pretending.
        final TeamData t = team();
        return t != null && t.may(self(), permission);
    }

    /** @return whether the viewer may claim for their land team, or solo land when there is none. */
    public static boolean mayClaim() {
        // With a land team its own claim rule decides; without one, solo land decides, even when
        // the viewer has a team.
        final TeamData t = land();
        return t != null ? t.mayClaim(self()) : soloLand();
    }

    /** @return whether the viewer holds `permission` on their land team. */
    public static boolean mayLand(final Permission permission) {
        // Unlike may(), this checks the land team, which need not be the viewer's own team.
        final TeamData t = land();
        return t != null && t.may(self(), permission);
    }

    // the world ------------------------------------------------------------------------------

    public static List<TeamSummary> directory() {
        // NO_TEAM still shows the directory; only NO_SERVER empties it.
        return pretend == Pretend.NO_SERVER ? List.of() : TeamsState.directory();
    }

    /**
     * A null id is passed on as is; its handling is left to TeamsState.
     */
    public static @Nullable TeamSummary summary(final @Nullable UUID team) {
        return pretend == Pretend.NO_SERVER ? null : TeamsState.summary(team);
    }

    public static List<InviteView> invites() {
        return pretend == Pretend.NO_SERVER ? List.of() : TeamsState.invites();
    }

    public static Set<UUID> requested() {
        return pretend == Pretend.NO_SERVER ? Set.of() : TeamsState.requested();
    }

    /**
     * Online means the viewer themself or a synced teammate entry; players outside the team never
     * count.
     */
    public static boolean online(final @Nullable UUID player) {
        if (player == null) return false;
        return player.equals(self()) || TeamsState.teammate(player) != null;
    }

    /**
     * Null for unknown or offline players as well as for a null id.
     */
    public static @Nullable TeammateState where(final @Nullable UUID player) {
        return player == null ? null : TeamsState.teammate(player);
    }

    /**
     * `team` must be non-null; counts members that online() accepts, including the viewer.
     */
    public static int onlineCount(final TeamData team) {
        int n = 0;
        for (final var m : team.members) if (online(m.id)) n++;
        return n;
    }

    /** The alliance relation between the viewer's team and `other`. */
    public enum Relation {
        /** The viewer's own land team. */
        OWN,
        /** Allied both ways. */
        MUTUAL,
        /** You list them; they haven't returned it. */
        OURS,
        /** They list you; you haven't returned it. */
        THEIRS,
        /** Nothing between you, or the viewer has no team. */
        NONE;

        /** Whether the viewer's team lists them as an ally. */
        public boolean ally() { return this == MUTUAL || this == OURS; }
    }

    /**
     * OWN is checked against the land team before the pretend-aware own team, so a land team that
     * differs from the viewer's team still reads as OWN.
     */
    public static Relation relation(final @Nullable TeamSummary other) {
        if (other == null) return Relation.NONE;
        final TeamData own = land();
        // Comparing ids, not objects, so a stale summary of the own team still matches.
        if (own != null && own.id.equals(other.id)) return Relation.OWN;
        final TeamData mine = team();
        if (mine == null) return Relation.NONE;
        final boolean ours = mine.isAlly(other.id);
        final boolean theirs = other.allies.contains(mine.id);
        // Example: we list them and they list us gives MUTUAL; only we list them gives OURS.
        return ours && theirs ? Relation.MUTUAL
            : ours ? Relation.OURS
            : theirs ? Relation.THEIRS : Relation.NONE;
    }

    /** The relation to the team with id `other`, using its summary when one is known. */
    public static Relation relation(final @Nullable UUID other) {
        // Same order as the summary overload: OWN first, then NONE without a team.
        if (other == null) return Relation.NONE;
        final TeamData own = land();
        if (own != null && own.id.equals(other)) return Relation.OWN;
        final TeamData mine = team();
        if (mine == null) return Relation.NONE;
        final TeamSummary s = summary(other);
        if (s != null) return relation(s);
        // Without a summary the other side's list is unknown, so THEIRS and MUTUAL can't be told
        // apart; only our side is reported.
        return mine.isAlly(other) ? Relation.OURS : Relation.NONE;
    }

    /** Chunks claimed by the viewer's land team. */
    public static int held() {
        final TeamData t = land();
        // Zero without a land team, including while pretending.
        return t == null ? 0 : TeamsState.claimCount(t.id);
    }

    /** The forced chunk count of the viewer's land team. */
    public static int forced() {
        final TeamData t = land();
        return t == null ? 0 : TeamsState.forcedCount(t.id);
    }

    // local player --------------------------------------------------------------------------

    /** The viewer's current dimension id. */
    public static String dimension() { return TeamsState.currentDimension(); }

    /**
     * True only while a local player entity exists, not merely while a level is loaded.
     */
    public static boolean inWorld() { return class_310.method_1551().field_1724 != null; }

    /** The name of a team mate from their member record or, failing that, their player-list
     *  entry on this server; empty when neither is known. */
    public static String nameOf(final @Nullable UUID player) {
        // Reads TeamsState directly, so names resolve even while a pretend mode hides the team.
        if (player == null) return "";
        final TeamData t = TeamsState.team();
        final TeamData.Member m = t == null ? null : t.member(player);
        // An empty recorded name counts as unknown and falls through to the player list.
        if (m != null && !m.name.isEmpty()) return m.name;
        final class_310 mc = class_310.method_1551();
        // The network handler is absent outside a server connection; then only the member record
        // can help.
        if (mc.method_1562() != null) {
            final class_640 info = mc.method_1562().method_2871(player);
            if (info != null) return info.method_2966().getName();
        }
        return "";
    }

    /** Where the viewer stands: the live player while they're in the world, the team's home
     *  during a preview, otherwise nothing. */
    public static @Nullable class_243 position() {
        final class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) return mc.field_1724.method_19538();

        // Without a player, a preview falls back to the team's home.
        final TeamData t = TeamsState.team();
        // The home is used only in previews and only when one is set; otherwise a missing player
        // means no position.
        if (TeamsState.preview() && t != null && t.home != null) {
            return new class_243(t.home.x, t.home.y, t.home.z);
        }
        return null;
    }

    /** Straight-line distance to `waypoint`, or -1 without a position or across dimensions. */
    public static double distanceTo(final TeamData.Waypoint waypoint) {
        final class_243 me = position();
        if (me == null || !waypoint.dimension.equals(dimension())) return -1;
        // Waypoints are block coordinates; +0.5 aims at the block's centre horizontally, while y
        // stays at the block's base.
        final double dx = waypoint.x + 0.5 - me.field_1352;
        final double dy = waypoint.y - me.field_1351;
        final double dz = waypoint.z + 0.5 - me.field_1350;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private TeamsView() {}
}
