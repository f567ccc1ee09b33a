package dev.galvimex.slate.teams.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One team.
 *
 * <p>UUIDs default to zero and strings to "" everywhere, so incomplete or hand-edited data
 * remains readable.
 */
public final class TeamData {

	/** Minimum and maximum length of a team name. */
	public static final int NAME_MIN = 3;
	public static final int NAME_MAX = 24;
	/** Minimum and maximum length of a tag. */
	public static final int TAG_MIN = 2;
	/**
	 * These limits are not enforced by sanitize; text of any length survives it.
	 */
	public static final int TAG_MAX = 5;
	/** Maximum length of the motto. */
	public static final int MOTTO_MAX = 96;
	/** Maximum number of log entries kept. */
	public static final int LOG_MAX = 60;

	public UUID id = new UUID(0L, 0L);
	public String name = "";
	/** The short tag. */
	public String tag = "";
	/** The team color as 0xRRGGBB. */
	public int color = 0xD9805E;
	public String motto = "";
	public BannerData banner = new BannerData();
	public Privacy privacy = Privacy.INVITE;
	/** Whether members of the team can hurt each other. */
	public boolean friendlyFire = false;
	/** Milliseconds since epoch of the founding. */
	public long createdAt;
	/** Milliseconds since epoch of the team's last activity; 0 when never seen. */
	public long lastSeen;

	/** Whether this team serves one player alone. */
	public boolean solo;

	/** Members in no particular order. */
	public List<Member> members = new ArrayList<>();
	/** Allied team UUIDs. */
	public List<UUID> allies = new ArrayList<>();
	/** Open invites. */
	public List<Invite> invites = new ArrayList<>();
	/** Open join requests. */
	public List<Request> requests = new ArrayList<>();

	/** The team home place, {@code null} if never set. */
	@Nullable public Place home;
	/** The team's shared waypoints. */
	public List<Waypoint> waypoints = new ArrayList<>();

	/** The rules for this team's land. */
	public LandRules land = new LandRules();

	/** The team level. */
	public int level = 1;

	/** The experience within the current level. */
	public long xp;

	/** Lifetime progress counters by key. */
	public Map<String, Long> counters = new LinkedHashMap<>();

	/** The log content, newest last. */
	public List<LogEntry> log = new ArrayList<>();

	/** A member and their rank. */
	public static final class Member {
		public UUID id = new UUID(0L, 0L);
		/** Last known name. */
		public String name = "";
		public Rank rank = Rank.MEMBER;
		/** Milliseconds since epoch of the join. */
		public long joinedAt;
		/** Milliseconds since epoch of when last seen; 0 = never seen. */
		public long lastSeen;
	}

	/** An open invite. */
	public static final class Invite {
		public UUID player = new UUID(0L, 0L);
		/** Name at invite time. */
		public String playerName = "";
		public UUID by = new UUID(0L, 0L);
		public String byName = "";
		/** Milliseconds since epoch; after that the invite is invalid. */
		public long expiresAt;
	}

	/** An open join request of a player who asks to be let in. */
	public static final class Request {
		public UUID player = new UUID(0L, 0L);
		public String playerName = "";
		/** Milliseconds since epoch at request. */
		public long at;
	}

	/** A place in a dimension with a viewing direction (the home). */
	public static final class Place {
		public String dimension = "minecraft:overworld";
		public double x, y, z;
		public float yaw, pitch;
	}

	/** A shared waypoint. */
	public static final class Waypoint {
		/** The stable id. */
		public String id = "";
		public String name = "";
		public String dimension = "minecraft:overworld";
		public int x, y, z;
		/** The marker color as 0xRRGGBB. */
		public int color = 0xE0A458;
		/** An icon key. */
		public String icon = "flag";
		public UUID by = new UUID(0L, 0L);
		/** Milliseconds since epoch at creation. */
		public long at;
	}

	/** An event in the log. */
	public static final class LogEntry {
		/** Milliseconds since epoch. */
		public long at;
		/** The type key. */
		public String type = "";
		/** Who did it. */
		public UUID actor = new UUID(0L, 0L);
		public String actorName = "";
		/** Who it affects, name at time of action, may be empty. */
		public String subject = "";
	}

	/** The member entry of that player, or {@code null} if they are not a member. */
	@Nullable
	public Member member(@Nullable UUID player) {
		if (player == null) return null;
		for (Member member : members) {
			// The first matching entry wins, so a duplicate member id shadows the later entries.
			if (player.equals(member.id)) return member;
		}
		return null;
	}

	/** Whether that player is a member of this team. */
	public boolean isMember(@Nullable UUID player) {
		return member(player) != null;
	}

	/** The rank of that player, or {@code null} if not a member. */
	@Nullable
	public Rank rankOf(@Nullable UUID player) {
		Member member = member(player);
		return member == null ? null : member.rank;
	}

	/** Whether that player may do it. */
	public boolean may(@Nullable UUID player, Permission permission) {
		return permission.allows(rankOf(player));
	}

	/** Whether that player may claim land under this team's current rules (members only). */
	public boolean mayClaim(@Nullable UUID player) {
		Rank rank = rankOf(player);
		// Unlike may(), the threshold comes from the team's own editable rules rather than a fixed
		// permission.
		return rank != null && rank.atLeast(land.claimRank);
	}

	/** The owner entry, else the first member, or {@code null} when there are no members. */
	@Nullable
	public Member owner() {
		for (Member member : members) {
			if (member.rank == Rank.OWNER) return member;
		}
		// With no OWNER rank present, the list order decides the fallback owner.
		return members.isEmpty() ? null : members.get(0);
	}

	/** Whether the other team is allied. */
	public boolean isAlly(@Nullable UUID team) {
		return team != null && allies.contains(team);
	}

	/** The waypoint of that id, or {@code null}. */
	@Nullable
	public Waypoint waypoint(@Nullable String waypointId) {
		if (waypointId == null) return null;
		for (Waypoint waypoint : waypoints) {
			if (waypointId.equals(waypoint.id)) return waypoint;
		}
		return null;
	}

	/** The lifetime counter value, 0 when never raised. */
	public long counter(String key) {
		Long value = counters == null ? null : counters.get(key);
		return value == null ? 0L : value;
	}

	/** The xp needed to complete the given level; grows quadratically. */
	public static long xpForLevel(int level) {
		long l = Math.max(1, level);
		// Level 1 needs 100 xp, level 2 needs 175 (100+60+15), and level 3 needs 280 (100+120+60).
		return 100L + 60L * (l - 1) + 15L * (l - 1) * (l - 1);
	}

	/** The progress within the current level, 0..1. */
	public float levelProgress() {
		// The clamp keeps an xp value above the level requirement (for example, after a level
		// change) showing as full rather than overflowing.
		return Math.max(0f, Math.min(1f, (float) xp / xpForLevel(level)));
	}

	/** Restores defaults over corrupt or hand-edited values and lists. */
	public TeamData sanitize() {
		// Unlike the other ids, a missing team id gets a fresh random UUID, so each load of the
		// same broken data yields a different id.
		if (id == null) id = UUID.randomUUID();
		if (name == null) name = "";
		if (tag == null) tag = "";
		if (motto == null) motto = "";
		if (banner == null) banner = new BannerData();
		banner.sanitize();
		if (privacy == null) privacy = Privacy.INVITE;
		if (members == null) members = new ArrayList<>();
		// Members without an id are dropped, while members with a missing name or rank are kept
		// and given defaults.
		members.removeIf(member -> member == null || member.id == null);
		for (Member member : members) {
			if (member.name == null) member.name = "";
			if (member.rank == null) member.rank = Rank.MEMBER;
		}
		if (allies == null) allies = new ArrayList<>();
		allies.removeIf(ally -> ally == null);
		if (invites == null) invites = new ArrayList<>();
		invites.removeIf(invite -> invite == null || invite.player == null);
		if (requests == null) requests = new ArrayList<>();
		requests.removeIf(request -> request == null || request.player == null);
		if (waypoints == null) waypoints = new ArrayList<>();
		waypoints.removeIf(waypoint -> waypoint == null || waypoint.id == null);
		for (Waypoint waypoint : waypoints) {
			if (waypoint.name == null) waypoint.name = "";
			if (waypoint.dimension == null) waypoint.dimension = "minecraft:overworld";
			if (waypoint.icon == null) waypoint.icon = "flag";
		}
		// A null home stays null because null means the home was never set.
		if (home != null && home.dimension == null) home.dimension = "minecraft:overworld";
		if (land == null) land = new LandRules();
		land.sanitize();
		// This keeps xpForLevel's input at 1 or above and keeps levelProgress from dividing by a
		// level-0 requirement.
		if (level < 1) level = 1;
		if (xp < 0) xp = 0;
		if (counters == null) counters = new LinkedHashMap<>();
		if (log == null) log = new ArrayList<>();
		log.removeIf(entry -> entry == null);
		while (log.size() > LOG_MAX) log.remove(0);
		return this;
	}
}
