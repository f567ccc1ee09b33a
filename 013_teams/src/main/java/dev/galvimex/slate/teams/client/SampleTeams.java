/*
 * Builds a complete, made-up teams state on the client and hands it to TeamsState.preview in a
 * single call at the end of fill. fill takes the viewing player's id and name from the client,
 * builds that player's own team with them as owner, then builds a directory of team summaries, one
 * incoming invite, teammate positions and overworld claims. Player and team ids all come from
 * name-based UUIDs, so the same name used in ally lists, claim owners, log actors and summaries
 * always resolves to the same id. Every timestamp is an offset from one captured now, so relative
 * ages stay consistent with each other.
 */
package dev.galvimex.slate.teams.client;

import dev.galvimex.slate.teams.model.Access;
import dev.galvimex.slate.teams.model.BannerData;
import dev.galvimex.slate.teams.model.InviteView;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.ServerInfo;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.model.TeammateState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_310;

/**
 * Client-local sample data for the teams preview. Every player id is the
 * offline-mode uuid of a made-up name.
 */
final class SampleTeams {

    /**
     * Millisecond units used for every time offset in fill; for example, 64 * DAY is 5,529,600,000
     * ms before now.
     */
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 86_400_000L;

    /**
     * nameUUIDFromBytes gives the same name-based UUID for the same bytes on every call, which is
     * what lets log actors, waypoint authors and summary owners line up with member ids built from
     * the same name.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Team ids use a different prefix than player ids, so a team and a player sharing a name still
     * get different UUIDs.
     */
    private static UUID team(String name) {
        return UUID.nameUUIDFromBytes(("SlateSampleTeam:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static TeamData.Member member(String name, Rank rank,
                                          long joined, long seen) {
        TeamData.Member m = new TeamData.Member();
        m.id = id(name);
        m.name = name;
        m.rank = rank;
        m.joinedAt = joined;
        m.lastSeen = seen;
        return m;
    }

    /**
     * The actor is stored both as a derived id and as the plain name. The subject is free text
     * whose meaning depends on the type: a number for claimed and level, a waypoint, quest,
     * chapter, player or team name, or empty for joined.
     */
    private static TeamData.LogEntry log(long at, String type, String actor, String subject) {
        TeamData.LogEntry e = new TeamData.LogEntry();
        e.at = at;
        e.type = type;
        e.actor = id(actor);
        e.actorName = actor;
        e.subject = subject;
        return e;
    }

    /**
     * The id is the lowercased name with spaces replaced by underscores, so "Iron farm" becomes
     * "iron_farm". Two names that differ only in case, or in space versus underscore, would get
     * the same id.
     */
    private static TeamData.Waypoint waypoint(String name, int x, int y, int z, String dimension,
                                              int color, String icon, String by, long at) {
        TeamData.Waypoint w = new TeamData.Waypoint();
        w.id = name.toLowerCase(Locale.ROOT).replace(' ', '_');
        w.name = name;
        w.x = x;
        w.y = y;
        w.z = z;
        w.dimension = dimension;
        w.color = color;
        w.icon = icon;
        w.by = id(by);
        w.at = at;
        return w;
    }

    /**
     * Builds a summary for a team other than the player's own. Its id comes from team(name), so
     * ally lists and claims built with the same name point at it, and the owner id comes from
     * id(owner).
     */
    private static TeamSummary other(String name, String tag, int color, BannerData banner, String motto,
                                     Privacy privacy, int members, int online, int level, int claims,
                                     String owner, long quests, long created) {
        TeamSummary s = new TeamSummary();
        s.id = team(name);
        s.name = name;
        s.tag = tag;
        s.color = color;
        s.banner = banner;
        s.motto = motto;
        s.privacy = privacy;
        s.members = members;
        s.online = online;
        s.level = level;
        s.claims = claims;
        s.owner = id(owner);
        s.ownerName = owner;
        s.quests = quests;
        s.createdAt = created;
        return s;
    }

    /** Installs the full sample state into {@link TeamsState}. */
    static void fill() {
        // self and selfName come from the client and are reused as the owner entry, the invite
        // sender, a waypoint author and several log actors, so the preview shows the viewing
        // player in those roles.
        class_310 mc = class_310.method_1551();
        // Captured once so that every offset below is measured from the same instant.
        long now = System.currentTimeMillis();
        UUID self = mc.method_1548().method_44717();
        String selfName = mc.method_1548().method_1676();

        // ---- the player's own team ----
        TeamData t = new TeamData();
        t.id = team("Emberwatch");
        t.name = "Emberwatch";
        t.tag = "EMB";
        t.color = 0xD9805E;
        t.motto = "We keep the fires lit.";
        t.banner = new BannerData("black")
                .layer("minecraft:gradient_up", "orange")
                .layer("minecraft:flow", "yellow")
                .layer("minecraft:border", "orange");
        t.privacy = Privacy.REQUEST;
        t.createdAt = now - 64 * DAY;

        // The owner entry is built by hand rather than through member() because its id is the
        // session id, not a name-derived UUID.
        TeamData.Member me = new TeamData.Member();
        me.id = self;
        me.name = selfName;
        me.rank = Rank.OWNER;
        me.joinedAt = t.createdAt;
        me.lastSeen = now;
        t.members.add(me);
        t.members.add(member("Mossback", Rank.ADMIN,
                now - 63 * DAY, now));
        t.members.add(member("Quillfeather", Rank.MODERATOR,
                now - 50 * DAY, now));
        t.members.add(member("TinLantern", Rank.MEMBER,
                now - 31 * DAY, now));
        t.members.add(member("Brackenfoot", Rank.MEMBER,
                now - 20 * DAY, now - 3 * HOUR));
        t.members.add(member("Saltwick", Rank.MEMBER,
                now - 12 * DAY, now - 2 * DAY));
        t.members.add(member("Fennelseed", Rank.MEMBER,
                now - 5 * DAY, now - 9 * DAY));

        // Ally ids are derived from the same names as the directory summaries added below, so
        // these entries match those summaries' ids.
        t.allies.add(team("Hollowpine Rail"));
        t.allies.add(team("Saltmarsh"));

        TeamData.Invite invite = new TeamData.Invite();
        invite.player = id("Cindermoth");
        invite.playerName = "Cindermoth";
        invite.by = self;
        invite.byName = selfName;
        // The outgoing invite expires 22 minutes from now, while the join request was made 40
        // minutes ago.
        invite.expiresAt = now + 22 * MINUTE;
        t.invites.add(invite);

        TeamData.Request request = new TeamData.Request();
        request.player = id("Waxwing");
        request.playerName = "Waxwing";
        request.at = now - 40 * MINUTE;
        t.requests.add(request);

        // Home keeps the fractional .5 coordinates, while the Keep waypoint below uses the whole
        // block coordinates 118, 71, -42.
        t.home = new TeamData.Place();
        t.home.x = 118.5;
        t.home.y = 71;
        t.home.z = -42.5;

        t.waypoints.add(waypoint("Keep", 118, 71, -42, "minecraft:overworld", 0xD9805E, "home",
                selfName, now - 60 * DAY));
        t.waypoints.add(waypoint("Iron farm", 240, 64, 96, "minecraft:overworld", 0x9AA5B4, "farm",
                "Mossback", now - 30 * DAY));
        t.waypoints.add(waypoint("Deep mine", -60, -32, 130, "minecraft:overworld", 0x5BA8E0, "mine",
                "TinLantern", now - 14 * DAY));
        t.waypoints.add(waypoint("Fortress", 31, 68, -12, "minecraft:the_nether", 0xE5484D, "danger",
                "Quillfeather", now - 6 * DAY));
        t.waypoints.add(waypoint("Stronghold", -912, 34, 1460, "minecraft:overworld", 0x9B86E0, "portal",
                "Quillfeather", now - 2 * DAY));

        // Only the interact rule is set here; the other land rules keep whatever a new TeamData
        // starts with.
        t.land.interact = Access.ALLIES;

        t.level = 7;
        t.xp = 310;
        t.counters.put("quests", 86L);
        t.counters.put("chapters", 4L);

        t.log.add(log(now - 3 * DAY, "claimed", "Mossback", "6"));
        t.log.add(log(now - 2 * DAY, "waypoint", "Quillfeather", "Stronghold"));
        t.log.add(log(now - 30 * HOUR, "quest", "TinLantern", "Into the Deep"));
        t.log.add(log(now - 26 * HOUR, "promoted", selfName, "Quillfeather"));
        t.log.add(log(now - 9 * HOUR, "ally", selfName, "Saltmarsh"));
        t.log.add(log(now - 5 * HOUR, "joined", "Fennelseed", ""));
        t.log.add(log(now - 70 * MINUTE, "chapter", "Mossback", "The Nether"));
        t.log.add(log(now - 12 * MINUTE, "level", "Mossback", "7"));
        // Called once, after every field has been filled in, so it sees the complete team.
        t.sanitize();

        // ---- the directory: Emberwatch first (own team), then strangers ----
        List<TeamSummary> teams = new ArrayList<>();
        // The own team's summary is derived from t rather than built with other(), and it sits at
        // index 0 of the directory list.
        teams.add(TeamSummary.of(t, 4, 23));
        teams.add(other("Hollowpine Rail", "RAIL", 0x5BA8E0,
                new BannerData("light_blue").layer("minecraft:stripe_center", "white")
                        .layer("minecraft:stripe_middle", "white").layer("minecraft:border", "blue"),
                "End of the line is just the start.", Privacy.OPEN, 9, 3, 9, 41,
                "OldHarrow", 132, now - 120 * DAY));
        teams.add(other("Saltmarsh", "SALT", 0x5CC8A8,
                new BannerData("cyan").layer("minecraft:triangles_bottom", "white")
                        .layer("minecraft:globe", "lime"),
                "Tide in, tide out.", Privacy.REQUEST, 5, 2, 5, 18,
                "Saltwick", 61, now - 44 * DAY));
        teams.add(other("The Long Night", "NGHT", 0x9B86E0,
                new BannerData("purple").layer("minecraft:gradient", "black")
                        .layer("minecraft:skull", "white"),
                "", Privacy.INVITE, 12, 5, 12, 77,
                "Cindermoth", 188, now - 200 * DAY));
        teams.add(other("Bramble & Co", "BRMB", 0x7BB36A,
                new BannerData("green").layer("minecraft:flower", "pink")
                        .layer("minecraft:bricks", "lime"),
                "Farms, mostly.", Privacy.OPEN, 3, 0, 2, 6,
                "Waxwing", 17, now - 9 * DAY));
        teams.add(other("Redwake", "RED", 0xE5484D,
                new BannerData("red").layer("minecraft:cross", "black")
                        .layer("minecraft:rhombus", "white"),
                "Ask first. Then run.", Privacy.INVITE, 7, 1, 6, 30,
                "Brackenfoot", 95, now - 71 * DAY));
        // Hollowpine already allied with Emberwatch (reciprocity shows).
        teams.get(1).allies.add(t.id);

        // ---- invites addressed to me ----
        List<InviteView> invites = new ArrayList<>();
        InviteView iv = new InviteView();
        iv.team = team("Hollowpine Rail");
        iv.teamName = "Hollowpine Rail";
        iv.tag = "RAIL";
        iv.color = 0x5BA8E0;
        // Assigns the same BannerData object the directory summary holds, so the invite and the
        // summary share one instance.
        iv.banner = teams.get(1).banner;
        iv.members = 9;
        iv.byName = "OldHarrow";
        iv.expiresAt = now + 14 * MINUTE;
        invites.add(iv);

        // ---- player positions ----
        List<TeammateState> mates = new ArrayList<>();
        mates.add(new TeammateState(id("Mossback"), "minecraft:overworld", 131, 70, -38, 40, 17, 20, 15, 18, 0));
        mates.add(new TeammateState(id("Quillfeather"), "minecraft:the_nether", 28, 68, -9, 180, 8.5f, 20, 20, 12, 0));
        mates.add(new TeammateState(id("TinLantern"), "minecraft:overworld", -52, -30, 126, 270, 20, 24, 7, 20, 2));
        mates.add(new TeammateState(id("OldHarrow"), "minecraft:overworld", 204, 66, 150, 0, 20, 20, 10, 20, 4));

        // ---- claims: a blob of own territory plus rival neighbours ----
        Map<Long, TeamsState.Claim> overworld = new HashMap<>();
        // Order matters, because blob skips chunks that are already taken. The own patch is placed
        // first, growing its 23 chunks from (7, -3) into empty space, and each later patch routes
        // around whatever earlier calls claimed. Each call has its own seed, so each patch has its
        // own shape.
        blob(overworld, t.id, 7, -3, 23, 11, 2);          // own (2 forceloaded)
        blob(overworld, team("Hollowpine Rail"), 13, 7, 41, 12, 0);
        blob(overworld, team("Saltmarsh"), -4, 9, 18, 13, 0);
        blob(overworld, team("Redwake"), -9, -8, 30, 14, 0);
        blob(overworld, team("The Long Night"), 20, -10, 40, 15, 0);

        // Claims are keyed by dimension id and then by packed chunk key; only the overworld has
        // entries.
        Map<String, Map<Long, TeamsState.Claim>> claims = new HashMap<>();
        claims.put("minecraft:overworld", overworld);

        ServerInfo info = new ServerInfo();
        info.maxClaims = 110;
        info.maxForceLoads = 8;

        // Everything is handed over in one call, and fill keeps no reference to any of it
        // afterwards.
        TeamsState.preview(info, t, teams, invites, mates, claims);
    }

    /**
     * Grows a contiguous, seeded patch of up to {@code count} free chunks from (cx, cz);
     * the first {@code forced} placed are force-loaded.
     */
    private static void blob(Map<Long, TeamsState.Claim> into, UUID team, int cx, int cz,
                             int count, long seed, int forced) {
        // A fixed seed makes each patch come out with the same shape on every run.
        Random rnd = new Random(seed);
        // The frontier of candidate chunks. It can hold duplicates and chunks that are already
        // claimed; those are filtered out when an entry is taken.
        List<long[]> edge = new ArrayList<>();
        edge.add(new long[]{cx, cz});
        int placed = 0;
        while (placed < count && !edge.isEmpty()) {
            // The pick is made among only the first four frontier entries, or fewer when the
            // frontier is smaller (with one entry, nextInt(1) is always 0). This favours older
            // candidates, so the patch stays compact while its outline still varies.
            long[] c = edge.remove(rnd.nextInt(Math.min(edge.size(), 4)));
            long key = class_1923.method_8331((int) c[0], (int) c[1]);
            // Occupied chunks, whether taken by this patch or an earlier one, are dropped without
            // counting. The loop ends after count placements or when the frontier empties, so a
            // hemmed-in patch can end up smaller than count.
            if (into.containsKey(key)) continue;
            // The first forced placements are force-loaded; for example, forced = 2 marks
            // placements 0 and 1.
            into.put(key, new TeamsState.Claim(team, placed < forced));
            placed++;
            // All four neighbours are queued, even ones already claimed, since the containsKey
            // check discards those when they are picked.
            edge.add(new long[]{c[0] + 1, c[1]});
            edge.add(new long[]{c[0] - 1, c[1]});
            edge.add(new long[]{c[0], c[1] + 1});
            edge.add(new long[]{c[0], c[1] - 1});
        }
    }

    private SampleTeams() { }
}
