package dev.galvimex.slate.teams.model;

/**
 * The rules that apply to the land a team holds.
 */
public final class LandRules {

	/** Who may place and break blocks. */
	public Access build = Access.MEMBERS;
	/** Who may use buttons, levers, doors and the like. */
	public Access interact = Access.ALLIES;
	/** Who may open chests and other containers. */
	public Access containers = Access.MEMBERS;
	/** Who may use entities. */
	public Access entities = Access.MEMBERS;

	/** Whether explosions damage blocks inside claims. */
	public boolean explosions = false;
	/** Whether mobs may change blocks inside claims. */
	public boolean mobGriefing = false;
	/** Whether fire may spread inside claims. */
	public boolean fireSpread = false;

	/** Whether players may hurt each other inside this team's land. */
	public boolean pvp = true;
	/** The lowest rank allowed to claim. */
	public Rank claimRank = Rank.MODERATOR;

	/** Restores defaults over corrupt or hand-edited values. */
	public void sanitize() {
		// These fallbacks repeat the field initialisers; changing a default means changing both
		// places.
		if (build == null) build = Access.MEMBERS;
		if (interact == null) interact = Access.ALLIES;
		if (containers == null) containers = Access.MEMBERS;
		if (entities == null) entities = Access.MEMBERS;
		// The boolean rules need no repair because a primitive cannot be null.
		if (claimRank == null) claimRank = Rank.MODERATOR;
	}
}
