package dev.galvimex.slate.teams.client;

import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.event.Event;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.model.ClaimsUpdate;
import dev.galvimex.slate.teams.model.InviteView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.PingData;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.ServerInfo;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.model.TeammateState;
import dev.galvimex.slate.teams.net.TeamsNet;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * What the server told about this player's team, the holders of the land and the pings in the air.
 * Every tab reads it - and on a development launch or by force, a sample team is filled in instead.
 */
public final class TeamsState {

    private TeamsState() {
    }

    /** When anything changed. */
    public static final Event<Runnable> CHANGED = new Event<>("TEAMS_CHANGED");
    /** When this player's own team changed. */
    public static final Event<Runnable> TEAM_CHANGED = new Event<>("TEAMS_TEAM_CHANGED");
    /** When the directory of the server came. */
    public static final Event<Runnable> DIRECTORY_CHANGED = new Event<>("TEAMS_DIRECTORY_CHANGED");
    /** When the invites came. */
    public static final Event<Runnable> INVITES_CHANGED = new Event<>("TEAMS_INVITES_CHANGED");
    /** When the claims of a dimension changed. */
    public static final Event<Consumer<String>> CLAIMS_CHANGED =
            new Event<>("TEAMS_CLAIMS_CHANGED");
    /** When anyone made a ping. */
    public static final Event<Consumer<PingData>> PING = new Event<>("TEAMS_PING");
    /** When the server has some news to say. */
    public static final Event<Consumer<NoticeView>> NOTICE = new Event<>("TEAMS_NOTICE");

    /** A claimed chunk, the holder and whether it is forced. */
    public record Claim(UUID team, boolean forced) {
    }

    /** A ping, when this client knew it. */
    public record ActivePing(PingData ping, long bornMs) {
        /** How far the ping has lived, reaching 1 after nine seconds. */
        public float age() {
            // Not clamped: past nine seconds it exceeds 1, e.g. 13.5 s gives 1.5, until pings()
            // drops it.
            return (System.currentTimeMillis() - bornMs) / 9000f;
        }
    }

    /** A notice the server made. */
    public record NoticeView(String key, List<String> args, int color) {
    }

    @Nullable
    private static ServerInfo info;
    @Nullable
    private static TeamData mine;

    /** The server teams the directory page shows - without personal land and the land of the server. */
    private static List<TeamSummary> directory = List.of();
    /** Every holder that was sent, by its id. */
    private static final Map<UUID, TeamSummary> BY_ID = new HashMap<>();

    private static List<InviteView> invites = List.of();
    private static Set<UUID> requested = Set.of();

    /** The teammates the server sent, ourselves aside. */
    private static final Map<UUID, TeammateState> MATES = new LinkedHashMap<>();
    private static long matesAt;

    /** What is claimed, per dimension. */
    private static final Map<String, Long2ObjectOpenHashMap<Claim>> CLAIMS = new HashMap<>();

    /** The pings in the air. */
    private static final List<ActivePing> PINGS = new ArrayList<>();

    /** Whether the state holds the sample team and not the real server. */
    private static boolean preview;

    /** Keeps the sample team and ignores what the server sends. */
    private static final boolean FORCE_PREVIEW = Boolean.getBoolean("slate.teams.forcePreview");

    /** Whether the real server answered. */
    public static boolean connected() {
        // The sample team sets info too, so info alone does not mean a server answered.
        return info != null && !preview;
    }

    /** Whether the state is drawing the sample team. */
    public static boolean preview() {
        return preview;
    }

    /** Whether the module is there at all - the own info came or the preview is shown. */
    public static boolean available() {
        // True in preview as well, unlike connected().
        return info != null;
    }

    /** The rules of the server we are on. */
    public static ServerInfo info() {
        // Never null: a default ServerInfo stands in before the server answers.
        return info != null ? info : new ServerInfo();
    }

    /** This player's id. */
    public static UUID self() {
        return class_310.method_1551().method_1548().method_44717();
    }

    /** This player's own team, when it is a real one - a solo one is no team page. */
    @Nullable
    public static TeamData team() {
        return mine != null && !mine.solo ? mine : null;
    }

    /** Whether we are in a team. */
    public static boolean hasTeam() {
        return team() != null;
    }

    /** This player's personal land, when the module has one for them. */
    @Nullable
    public static TeamData personal() {
        return mine != null && mine.solo ? mine : null;
    }

    /** What this player may build on - the team, or the personal land they were given. */
    @Nullable
    public static TeamData land() {
        return mine;
    }

    /** This player's rank in their team. */
    @Nullable
    public static Rank rank() {
        TeamData t = team();
        return t == null ? null : t.rankOf(self());
    }

    /** Whether this player's rank may do that. */
    public static boolean may(Permission permission) {
        TeamData t = team();
        return t != null && t.may(self(), permission);
    }

    /** Whether this player may claim - their team, or their own land where that is on. */
    public static boolean mayClaim() {
        // Without any land, claiming depends only on whether the server offers solo land.
        return mine != null ? mine.mayClaim(self()) : soloLand();
    }

    /** Whether there is a land of one's own to claim, without a team. */
    public static boolean soloLand() {
        return info != null && info.soloLand;
    }

    /** The teams to pick from. */
    public static List<TeamSummary> directory() {
        return directory;
    }

    /** Every holder we know of, personal land and the land of the server included. */
    public static Collection<TeamSummary> holders() {
        return BY_ID.values();
    }

    /** The summary of a holder we know, by its id. */
    @Nullable
    public static TeamSummary summary(@Nullable UUID teamId) {
        return teamId == null ? null : BY_ID.get(teamId);
    }

    /** The summary of the land of the server. */
    @Nullable
    public static TeamSummary serverLand() {
        return BY_ID.get(TeamSummary.SERVER_LAND);
    }

    /** Whether a holder is the land of the server. */
    public static boolean isServerLand(@Nullable UUID teamId) {
        return TeamSummary.SERVER_LAND.equals(teamId);
    }

    /** The invites this player may accept. */
    public static List<InviteView> invites() {
        return invites;
    }

    /** The teams this player asked to join. */
    public static Set<UUID> requested() {
        return requested;
    }

    /** Our teammates, ourselves aside. */
    public static Collection<TeammateState> teammates() {
        return MATES.values();
    }

    /** One teammate by their id, when we know of them. */
    @Nullable
    public static TeammateState teammate(UUID player) {
        return MATES.get(player);
    }

    /** When the teammates came last. */
    public static long teammatesAt() {
        return matesAt;
    }

    /** Whether a team is this player's own. */
    public static boolean isOwn(@Nullable UUID teamId) {
        return mine != null && mine.id.equals(teamId);
    }

    /** Whether a team is an ally of ours. */
    public static boolean isAlly(@Nullable UUID teamId) {
        TeamData t = team();
        return t != null && t.isAlly(teamId);
    }

    /** Who owns a chunk, when anyone. */
    @Nullable
    public static Claim claimAt(String dimension, int chunkX, int chunkZ) {
        Long2ObjectOpenHashMap<Claim> map = CLAIMS.get(dimension);
        return map == null ? null : map.get(class_1923.method_8331(chunkX, chunkZ));
    }

    /** Every claim of one dimension. */
    public static Long2ObjectMap<Claim> claims(String dimension) {
        Long2ObjectOpenHashMap<Claim> map = CLAIMS.get(dimension);
        // A fresh empty map is returned for an unknown dimension and is not stored, so writes to
        // it are lost.
        return map == null ? new Long2ObjectOpenHashMap<>() : map;
    }

    /** Chunks one team holds, over all dimensions. */
    public static int claimCount(@Nullable UUID teamId) {
        // Counts walk every claim of every dimension, so cost grows with the total number of
        // claims.
        if (teamId == null) return 0;
        int n = 0;
        for (Long2ObjectOpenHashMap<Claim> map : CLAIMS.values())
            for (Claim c : map.values())
                if (teamId.equals(c.team())) n++;
        return n;
    }

    /** How many of one team's chunks are forced. */
    public static int forcedCount(@Nullable UUID teamId) {
        if (teamId == null) return 0;
        int n = 0;
        for (Long2ObjectOpenHashMap<Claim> map : CLAIMS.values())
            for (Claim c : map.values())
                if (c.forced() && teamId.equals(c.team())) n++;
        return n;
    }

    /** The dimension we are standing in, by id. */
    public static String currentDimension() {
        class_310 client = class_310.method_1551();
        // Falls back to the overworld when no world is loaded.
        return client.field_1687 == null ? "minecraft:overworld"
                : client.field_1687.method_27983().method_29177().toString();
    }

    /** The pings that are still in the air. */
    public static List<ActivePing> pings() {
        long now = System.currentTimeMillis();
        // Expires pings older than nine seconds on every read, matching ActivePing.age reaching 1.
        PINGS.removeIf(p -> now - p.bornMs() > 9000);
        return PINGS;
    }

    // ---- What the server said ----

    /** The rules of the server arrive. */
    public static void onHello(TeamsNet.Hello packet) {
        // With the forced preview every server packet is ignored, so the sample stays.
        if (FORCE_PREVIEW) return;

        ServerInfo decoded = JsonWire.decode(packet.info(), ServerInfo.class);
        if (decoded == null) return;
        // The first real hello wipes the sample before the server's data is kept.
        if (preview) clear();
        preview = false;
        info = decoded.sanitize();
        CHANGED.invoke(Runnable::run);
    }

    /** This player's own team arrives. */
    public static void onMyTeam(TeamsNet.MyTeam packet) {
        if (FORCE_PREVIEW) return;

        // An empty payload means no team or land at all.
        TeamData decoded = packet.team().length == 0 ? null
                : JsonWire.decode(packet.team(), TeamData.class);
        mine = decoded == null ? null : decoded.sanitize();
        // Leaving a real team, or holding only solo land, drops the teammates.
        if (team() == null) MATES.clear();
        TEAM_CHANGED.invoke(Runnable::run);
        CHANGED.invoke(Runnable::run);
    }

    /** The directory arrives. */
    public static void onDirectory(TeamsNet.Directory packet) {
        if (FORCE_PREVIEW) return;

        TeamSummary[] teams = JsonWire.decode(packet.teams(), TeamSummary[].class);
        setDirectory(teams == null ? List.of() : List.of(teams));
    }

    /** The invites arrive. */
    public static void onInvites(TeamsNet.Invites packet) {
        if (FORCE_PREVIEW) return;

        InviteView[] in = JsonWire.decode(packet.invites(), InviteView[].class);
        UUID[] out = JsonWire.decode(packet.requested(), UUID[].class);
        List<InviteView> decoded = new ArrayList<>();
        if (in != null) for (InviteView i : in) if (i != null) decoded.add(i.sanitize());
        invites = List.copyOf(decoded);
        Set<UUID> asked = new HashSet<>();
        if (out != null) for (UUID id : out) if (id != null) asked.add(id);
        requested = Set.copyOf(asked);
        INVITES_CHANGED.invoke(Runnable::run);
        CHANGED.invoke(Runnable::run);
    }

    /** The teammates arrive. */
    public static void onTeammates(TeamsNet.Teammates packet) {
        if (FORCE_PREVIEW) return;

        MATES.clear();
        UUID self = self();
        for (TeammateState mate : packet.states())
            if (!mate.id().equals(self)) MATES.put(mate.id(), mate);
        matesAt = System.currentTimeMillis();
    }

    /** The claims of one dimension arrive, as a change to what is known. */
    public static void onClaims(TeamsNet.Claims packet) {
        if (FORCE_PREVIEW) return;

        ClaimsUpdate update = packet.update();
        // The map for a dimension is made on its first update and kept from then on.
        Long2ObjectOpenHashMap<Claim> claims = CLAIMS.computeIfAbsent(update.dimension(),
                k -> new Long2ObjectOpenHashMap<>());

        /* A reset drops everything known for the dimension before the chunks are applied. */
        if (update.reset()) claims.clear();

        // Removals apply before the new chunks, so a chunk in both lists ends up claimed.
        for (long removed : update.removed()) claims.remove(removed);

        // chunks, owners and flags are parallel arrays; owners index into teams, and bit 0 of a
        // flag marks a forced chunk.
        for (int i = 0; i < update.chunks().length; i++)
            claims.put(update.chunks()[i], new Claim(update.teams().get(update.owners()[i]),
                    (update.flags()[i] & 1) != 0));

        CLAIMS_CHANGED.invoke(d -> d.accept(update.dimension()));
        CHANGED.invoke(Runnable::run);
    }

    /** One ping from the server. */
    public static void onPing(TeamsNet.Ping packet) {
        // Pings are taken even under the forced preview.
        addPing(packet.ping());
    }

    /** A notice from the server. */
    public static void onNotice(TeamsNet.Notice packet) {
        NoticeView notice = new NoticeView(packet.key(), packet.args(), packet.color());
        NOTICE.invoke(d -> d.accept(notice));
    }

    /** Puts a ping into the air. */
    static void addPing(PingData ping) {
        //One ping per player at a time - a new one replaces the old.
        PINGS.removeIf(p -> p.ping().by().equals(ping.by()));
        PINGS.add(new ActivePing(ping, System.currentTimeMillis()));
        PING.invoke(d -> d.accept(ping));
    }

    // ---- The directory ----

    private static void setDirectory(List<TeamSummary> all) {
        List<TeamSummary> teams = new ArrayList<>();
        // BY_ID is rebuilt from each directory, so holders missing from it become unknown.
        BY_ID.clear();
        for (TeamSummary team : all) {
            if (team == null) continue;
            // Sanitized in place; the same object goes into both BY_ID and the directory.
            team.sanitize();

            //Every holder is findable by its id, even those the directory leaves out.
            BY_ID.put(team.id, team);

            //The directory is the teams a player can join - never the land of the server,
            //nor personal land.
            if (team.server || team.solo) continue;
            teams.add(team);
        }
        directory = List.copyOf(teams);
        DIRECTORY_CHANGED.invoke(Runnable::run);
        CHANGED.invoke(Runnable::run);
    }

    // ---- Preview and disconnect ----

    /** Fills the state with a sample - the sample team of the module. */
    static void preview(ServerInfo i, @Nullable TeamData t, List<TeamSummary> d,
                        List<InviteView> in, List<TeammateState> mates,
                        Map<String, Map<Long, Claim>> claims) {
        // Clearing first keeps no server or earlier sample data alongside the sample.
        clear();
        preview = true;
        info = i;
        mine = t;
        invites = List.copyOf(in);
        // Unlike onTeammates, the given list is kept as is, without dropping this player.
        for (TeammateState mate : mates) MATES.put(mate.id(), mate);
        matesAt = System.currentTimeMillis();
        for (Map.Entry<String, Map<Long, Claim>> dim : claims.entrySet()) {
            Long2ObjectOpenHashMap<Claim> dimClaims = new Long2ObjectOpenHashMap<>();
            dimClaims.putAll(dim.getValue());
            CLAIMS.put(dim.getKey(), dimClaims);
        }
        // Fills BY_ID and the directory and fires DIRECTORY_CHANGED and CHANGED; TEAM_CHANGED
        // follows once all is in place.
        setDirectory(d);
        TEAM_CHANGED.invoke(Runnable::run);
    }

    /** We left the server - the state is cleared and the sample filled again where it is wanted. */
    static void disconnected() {
        // Under the forced preview the sample survives leaving a server.
        if (FORCE_PREVIEW) return;

        clear();
        TEAM_CHANGED.invoke(Runnable::run);
        CHANGED.invoke(Runnable::run);
        ensurePreview();
    }

    private static void clear() {
        info = null;
        mine = null;
        directory = List.of();
        BY_ID.clear();
        invites = List.of();
        requested = Set.of();
        MATES.clear();
        CLAIMS.clear();
        PINGS.clear();
        // Clearing also ends the preview, so connected() stays false until a new hello.
        preview = false;
    }

    static void ensurePreview() {
        // Only fills when nothing is known yet, so a live server's data is never replaced.
        if (info != null) return;
        // The sample is made only on a development launch or under the force flag.
        if (!DevHarness.sampleData() && !FORCE_PREVIEW) return;
        try {
            SampleTeams.fill();
        } catch (Exception e) {
            SlateTeams.LOGGER.warn("[Slate Teams] the sample team could not be made: {}", e.toString());
        }
    }
}
