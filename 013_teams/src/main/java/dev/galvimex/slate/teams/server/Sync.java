package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.teams.TeamsServerConfig;
import dev.galvimex.slate.teams.model.ClaimsUpdate;
import dev.galvimex.slate.teams.model.InviteView;
import dev.galvimex.slate.teams.model.LandRules;
import dev.galvimex.slate.teams.model.ServerInfo;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.model.TeammateState;
import dev.galvimex.slate.teams.net.TeamsNet;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

import org.jetbrains.annotations.Nullable;

/** Server -> client sync. Changes are queued as dirty marks and sent out by {@link #flush}. */
final class Sync {
    /** coalesce directory churn (one debounced packet per batch) */
    private static final long DIRECTORY_LAZY_MS = 5_000L;
    /** cap on teammate entries in one payload */
    private static final int MAX_MATES = 512;

    private final TeamService teams;
    /**
     * Insertion-ordered so teams are resent in the order they were first marked within a tick; a
     * set, so repeated marks on one team cost one packet.
     */
    private final Set<TeamData> dirtyTeams = new LinkedHashSet<>();
    private final Set<TeamData> dirtyLimits = new HashSet<>();
    private final Set<UUID> dirtyPlayers = new HashSet<>();
    /** players whose pending/asked lists changed - only those lists are resent, not the hello */
    private final Set<UUID> dirtyInvites = new HashSet<>();
    private boolean directoryDirty;
    private long directoryDue;
    /** mate count last sent per online player - lets a player who is still alone be skipped */
    private final Object2IntOpenHashMap<UUID> lastMates = new Object2IntOpenHashMap<>();
    /** is-op value each player was last told in hello - resent only when it actually flips */
    private final Object2BooleanOpenHashMap<UUID> toldOperator = new Object2BooleanOpenHashMap<>();

    Sync(TeamService teams) { this.teams = teams; }

    void team(TeamData t) { dirtyTeams.add(t); }
    void limits(TeamData t) { dirtyLimits.add(t); }
    void player(UUID player) { dirtyPlayers.add(player); }
    void invites(UUID player) { dirtyInvites.add(player); }

    void directory(boolean now) {
        // debounced, but never starved: the earliest requested deadline wins, so a new team appears
        // within DIRECTORY_LAZY_MS of its creation even under constant unrelated churn
        long due = System.currentTimeMillis() + (now ? 0 : DIRECTORY_LAZY_MS);
        // Only moves the deadline earlier: a lazy request after an immediate one keeps the
        // immediate deadline, and the first mark after a send always sets it.
        if (!directoryDirty || due < directoryDue) directoryDue = due;
        directoryDirty = true;
    }

    /** sends everything queued since the last flush, deduplicated */
    void flush() {
        // While not live every queue is dropped rather than kept, so nothing queued before going
        // live is sent later.
        if (!teams.live) { dirtyTeams.clear(); dirtyLimits.clear(); dirtyPlayers.clear(); dirtyInvites.clear(); directoryDirty = false; return; }
        if (!dirtyPlayers.isEmpty()) {
            for (UUID id : dirtyPlayers) {
                class_3222 p = teams.online(id);
                // A dirty player gets hello, own team and invites in one go; the later passes
                // check dirtyPlayers to avoid sending these again.
                if (p != null && TeamsNet.has(p)) { hello(p); myTeam(p); invites(p); }
            }
            // dirtyPlayers stays filled so the passes below skip players already fully resent
        }
        if (!dirtyLimits.isEmpty()) {
            for (TeamData t : dirtyLimits) {
                // Skips a team that was removed or replaced in the store after being marked, so a
                // stale object is never sent.
                if (teams.store.get(t.id) != t) continue;
                for (TeamData.Member m : t.members) {
                    if (dirtyPlayers.contains(m.id)) continue;
                    class_3222 p = teams.online(m.id);
                    // Limits only change hello fields (claim and force-load caps), so the hello
                    // alone is resent, and only to online members.
                    if (p != null) hello(p);
                }
            }
            dirtyLimits.clear();
        }
        if (!dirtyTeams.isEmpty()) {
            for (TeamData t : dirtyTeams) {
                if (teams.store.get(t.id) != t) continue;
                TeamsNet.MyTeam payload = null;
                for (TeamData.Member m : t.members) {
                    if (dirtyPlayers.contains(m.id)) continue;
                    class_3222 p = teams.online(m.id);
                    if (p == null || !TeamsNet.has(p)) continue;
                    // Built lazily so a team with no connected member is never serialized; all
                    // members then share one payload object.
                    if (payload == null) payload = new TeamsNet.MyTeam(pack(t));
                    TeamsNet.send(p, payload);
                }
            }
            dirtyTeams.clear();
        }
        if (!dirtyInvites.isEmpty()) {
            for (UUID id : dirtyInvites) {
                if (dirtyPlayers.contains(id)) continue;
                class_3222 p = teams.online(id);
                if (p != null && TeamsNet.has(p)) invites(p);
            }
            dirtyInvites.clear();
        }
        // Cleared only after the team, limits and invite passes, since each of them reads it to
        // skip players already fully resent.
        dirtyPlayers.clear();
        // A directory mark still before its deadline stays pending and is checked again on a later
        // flush.
        if (directoryDirty && System.currentTimeMillis() >= directoryDue) {
            directoryDirty = false;
            all(new TeamsNet.Directory(directoryBytes()));
        }
        // pending claim changes go to everyone
        List<ClaimsUpdate> claims = teams.claims.drain();
        for (ClaimsUpdate u : claims) all(new TeamsNet.Claims(u));
    }

    /** the full state for a joining (or rejoining) player */
    void everything(class_3222 p) {
        if (teams.live && TeamsNet.has(p)) {
            hello(p);
            myTeam(p);
            TeamsNet.send(p, new TeamsNet.Directory(directoryBytes()));
            invites(p);
            for (ClaimsUpdate u : teams.claims.whole()) TeamsNet.send(p, new TeamsNet.Claims(u));
            // Dropping the stored count makes the next teammates pass send to this player even
            // when alone, since before no longer matches.
            lastMates.removeInt(p.method_5667()); // fresh snapshot - let the next tick re-prime
            return;
        }
    }

    void forget(UUID player) { lastMates.removeInt(player); toldOperator.removeBoolean(player); }

    private void all(class_8710 payload) {
        for (class_3222 p : teams.server.method_3760().method_14571()) TeamsNet.send(p, payload);
    }

    void hello(class_3222 p) { var i = info(p); toldOperator.put(p.method_5667(), i.admin); TeamsNet.send(p, new TeamsNet.Hello(JsonWire.encode(i))); }

    /** op status can change without a reconnect - {@link #info} recomputes `admin` per call, and this
     *  resends hello only to players whose op status flipped */
    void operators() {
        // No player has been sent a hello yet, so there is no op status to compare.
        if (!teams.live || toldOperator.isEmpty()) return;
        for (class_3222 p : teams.server.method_3760().method_14571()) {
            UUID id = p.method_5667();
            if (!toldOperator.containsKey(id)) continue;
            // Permission level 2 here must match the one used for admin in info, or hello would be
            // resent on every call.
            if (toldOperator.getBoolean(id) != p.method_5687(2)) hello(p);
        }
    }

    private void myTeam(class_3222 p) {
        TeamData t = teams.store.ofPlayer(p.method_5667());
        // An empty byte array, not an empty JSON object, tells the client it has no team.
        TeamsNet.send(p, new TeamsNet.MyTeam(t == null ? new byte[0] : pack(t)));
    }

    private void invites(class_3222 p) {
        UUID id = p.method_5667();
        var views = teams.invitesOf(id);
        UUID[] asked = teams.store.askedBy(id).toArray(new UUID[0]);
        TeamsNet.send(p, new TeamsNet.Invites(JsonWire.encode(views.toArray(new InviteView[0])), JsonWire.encode(asked)));
    }

    /** serializes the team with its effective land rules in place, then restores its own rules */
    private byte[] pack(TeamData t) {
        LandRules own = t.land;
        // Temporarily replaces the team's own rules with the effective ones for the encode;
        // finally restores them even if encoding throws, so stored data never keeps the effective
        // rules.
        t.land = teams.pins().effective(t);
        try { return JsonWire.encode(t); }
        finally { t.land = own; }
    }

    private byte[] directoryBytes() { return JsonWire.encode(summaries().toArray(new TeamSummary[0])); }

    /** the listing, server land included */
    List<TeamSummary> summaries() {
        // One extra slot for the server land row.
        List<TeamSummary> out = new ArrayList<>(teams.store.size() + 1);
        for (TeamData t : teams.store.all()) out.add(TeamSummary.of(t, teams.onlineCount(t, null), teams.claims.count(t.id)));
        TeamSummary land = serverLand();
        if (land != null) out.add(land);
        return out;
    }

    /** the server land row, or null while no server land is claimed */
    @Nullable TeamSummary serverLand() {
        int chunks = teams.claims.count(TeamSummary.SERVER_LAND);
        // A count of zero or less leaves the server land row out of the listing.
        if (chunks <= 0) return null;
        TeamSummary s = TeamSummary.of(teams.serverLand.data, 0, chunks);
        s.server = true;
        return s;
    }

    ServerInfo info(class_3222 p) {
        TeamsServerConfig c = teams.cfg();
        TeamData t = teams.store.ofPlayer(p.method_5667());
        ServerInfo i = new ServerInfo();
        i.maxMembers = c.maxMembers;
        i.maxAllies = c.maxAllies;
        i.maxWaypoints = c.maxWaypoints;
        i.claims = c.claims;
        i.soloLand = c.soloLand;
        i.maxClaims = teams.claimLimit(t);
        i.maxForceLoads = teams.forceLimit(t);
        i.claimDimensions = new ArrayList<>(c.claimDimensions == null ? List.of() : c.claimDimensions);
        i.claimReach = Math.max(0, c.claimReach);
        i.pinnedLandRules = new ArrayList<>(teams.pins().names());
        i.homeTeleport = c.homeTeleport;
        i.homeCooldownSeconds = c.homeCooldownSeconds;
        i.stash = c.stash;
        i.pings = c.pings;
        i.playersCreateTeams = c.playersCreateTeams;
        i.admin = p.method_5687(2);
        return i;
    }

    /** every online member of every team, sent to the online members of that team - plus the online
     *  members of mutual allies when alliance locations are enabled */
    void teammates() {
        if (!teams.live) return;
        List<class_3222> players = teams.server.method_3760().method_14571();
        if (players.isEmpty()) return;
        // Keyed by identity, so each TeamData instance is one group whatever its equals does.
        Map<TeamData, List<class_3222>> online = new IdentityHashMap<>();
        for (class_3222 p : players) {
            TeamData t = teams.teamOf(p.method_5667());
            if (t != null) online.computeIfAbsent(t, k -> new ArrayList<>(4)).add(p);
        }
        if (online.isEmpty()) return;
        boolean allies = teams.cfg().allyLocations;
        // one payload shared by every recipient of a team
        for (var e : online.entrySet()) {
            TeamData t = e.getKey();
            List<TeammateState> states = new ArrayList<>(e.getValue().size());
            // Own members come first, so with MAX_MATES reached the cap drops allies before
            // teammates.
            for (class_3222 p : e.getValue()) if (states.size() < MAX_MATES) states.add(state(p, 0));
            if (allies) for (UUID allyId : t.allies) {
                TeamData ally = teams.store.get(allyId);
                // Only mutual alliances count: the ally must also list this team, and a missing
                // ally id is skipped.
                if (ally == null || !ally.isAlly(t.id)) continue;
                List<class_3222> theirs = online.get(ally);
                if (theirs == null) continue;
                // Flag 4 marks an ally entry; flags 1 and 2 are set in state from the player.
                for (class_3222 p : theirs) if (states.size() < MAX_MATES) states.add(state(p, 4));
            }
            TeamsNet.Teammates payload = null;
            for (class_3222 p : e.getValue()) {
                if (!TeamsNet.has(p)) continue;
                int before = lastMates.put(p.method_5667(), states.size());
                // A lone player (list of one, themselves) is skipped only if the last count sent
                // was the same; the first tick after a join or a change still sends.
                if (states.size() <= 1 && before == states.size()) continue; // alone and still alone
                if (payload == null) payload = new TeamsNet.Teammates(states);
                TeamsNet.send(p, payload);
            }
        }
    }

    private static TeammateState state(class_3222 p, int extraFlags) {
        int flags = extraFlags;
        if (p.method_29504()) flags |= 1;
        if (p.method_5715()) flags |= 2;
        return new TeammateState(p.method_5667(), p.method_37908().method_27983().method_29177().toString(),
                (float) p.method_23317(), (float) p.method_23318(), (float) p.method_23321(), p.method_36454(),
                p.method_6032(), p.method_6063(), p.method_6096(), p.method_7344().method_7586(), flags);
    }

    static TeamsNet.Notice notice(String key, int color, Object... args) {
        List<String> out = new ArrayList<>(args.length);
        for (Object a : args) {
            // At most 8 arguments, each cut to 256 characters, so a notice carries at most 2048
            // argument characters.
            if (out.size() >= 8) break;
            String s = String.valueOf(a);
            // arguments go over as plain strings; cap length to bound packet size
            out.add(s.length() > 256 ? s.substring(0, 256) : s);
        }
        // Only the low 24 bits of the color are kept.
        return new TeamsNet.Notice(key, out, color & 0xFFFFFF);
    }
}
