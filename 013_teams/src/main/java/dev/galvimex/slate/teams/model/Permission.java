package dev.galvimex.slate.teams.model;

/**
 * An action in a team and the lowest rank allowed to do it.
 */
public enum Permission {
	INVITE(Rank.MODERATOR),
	KICK(Rank.MODERATOR),
	WAYPOINTS(Rank.MODERATOR),
	RANKS(Rank.ADMIN),
	SETTINGS(Rank.ADMIN),
	ALLIES(Rank.ADMIN),
	HOME(Rank.ADMIN),
	OWN(Rank.OWNER);

	private final Rank min;

	Permission(Rank min) {
		this.min = min;
	}

	/** The lowest rank allowed. */
	public Rank min() {
		return min;
	}

	/** Whether a member of this rank may do it; {@code false} for {@code null}. */
	public boolean allows(Rank rank) {
		// A null rank means the player is not a member, and a non-member is allowed nothing,
		// including MEMBER-level actions.
		return rank != null && rank.atLeast(min);
	}
}
