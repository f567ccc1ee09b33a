package dev.galvimex.slate.teams.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The entry of the team overview.
 */
public final class TeamSummary {

	/** The fixed id of the server's own land entry. */
	public static final UUID SERVER_LAND = UUID.fromString("5e7ae7ea-51a7-4000-8000-00005e7a1a2d");

	public UUID id = new UUID(0L, 0L);
	public String name = "";
	public String tag = "";
	public int color = 0xD9805E;
	public String motto = "";
	public BannerData banner = new BannerData();
	public Privacy privacy = Privacy.INVITE;
	public int members;
	/** Online members. */
	public int online;
	public int level = 1;
	/** The owned claims in chunks. */
	public int claims;
	/** The owner's UUID and last known name. */
	public UUID owner = new UUID(0L, 0L);
	public String ownerName = "";
	/** Milliseconds since epoch at founding. */
	public long createdAt;
	/** Allied team UUIDs. */
	public List<UUID> allies = new ArrayList<>();
	/** The team's lifetime quest counter. */
	public long quests;

	/** The team serves one player alone (see {@link TeamData#solo}). */
	public boolean solo;

	/** Whether this entry is the server's own land ({@link #SERVER_LAND}). */
	public boolean server;

	/** Builds the summary of the team; {@code online} and {@code claims} are provided externally. */
	public static TeamSummary of(TeamData team, int online, int claims) {
		TeamSummary summary = new TeamSummary();
		summary.id = team.id;
		summary.name = team.name;
		summary.tag = team.tag;
		summary.color = team.color;
		summary.motto = team.motto;
		// The banner object is shared with the team, not copied, so editing one changes the other;
		// allies is copied.
		summary.banner = team.banner;
		summary.privacy = team.privacy;
		summary.members = team.members.size();
		summary.online = online;
		summary.level = team.level;
		summary.claims = claims;
		// With no members, owner and ownerName keep their zero and empty defaults.
		TeamData.Member owner = team.owner();
		if (owner != null) {
			summary.owner = owner.id;
			summary.ownerName = owner.name;
		}
		summary.createdAt = team.createdAt;
		summary.allies = new ArrayList<>(team.allies);
		// This reads the "quests" key from the team's counters; a team that never raised it shows
		// 0.
		summary.quests = team.counter("quests");
		summary.solo = team.solo;
		return summary;
	}

	/** Restores defaults over corrupt fields. */
	public TeamSummary sanitize() {
		if (id == null) id = new UUID(0L, 0L);
		if (name == null) name = "";
		if (tag == null) tag = "";
		if (motto == null) motto = "";
		if (banner == null) banner = new BannerData();
		banner.sanitize();
		if (privacy == null) privacy = Privacy.INVITE;
		if (owner == null) owner = new UUID(0L, 0L);
		if (ownerName == null) ownerName = "";
		if (allies == null) allies = new ArrayList<>();
		return this;
	}
}
