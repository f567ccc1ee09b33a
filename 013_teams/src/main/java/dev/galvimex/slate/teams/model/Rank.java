package dev.galvimex.slate.teams.model;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A member's rank; the comparison is always by ordinal.
 */
public enum Rank {
	/** An ordinary member. */
	MEMBER,
	/** Moderator: invites, waypoints, kicking members. */
	MODERATOR,
	/** Admin: ranks, settings, allies, the home. */
	ADMIN,
	/** The owner: everything, including ownership. */
	OWNER;

	/** Whether this rank is at least as high as {@code other}. */
	public boolean atLeast(Rank other) {
		// Comparison follows declaration order, so new ranks must be placed by seniority;
		// reordering them changes every permission check.
		return ordinal() >= other.ordinal();
	}

	/** Whether this rank strictly outranks {@code other}. */
	public boolean above(Rank other) {
		return ordinal() > other.ordinal();
	}

	/** The next rank up for promotion, or {@code null} for admins and the owner. */
	@Nullable
	public Rank promoted() {
		// An admin cannot be promoted to owner here; ownership only changes through some other
		// path.
		return switch (this) {
			case MEMBER -> MODERATOR;
			case MODERATOR -> ADMIN;
			default -> null;
		};
	}

	/** The next rank down for demotion, or {@code null} for members and the owner. */
	@Nullable
	public Rank demoted() {
		// The owner returns null even though ADMIN sits below it, so an owner is never demoted by
		// one step.
		return switch (this) {
			case ADMIN -> MODERATOR;
			case MODERATOR -> MEMBER;
			default -> null;
		};
	}

	/** Lower-case key. */
	public String key() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Parses a key case-insensitively, {@code fallback} when unknown. */
	public static Rank parse(@Nullable String key, Rank fallback) {
		if (key == null) return fallback;
		try {
			return Rank.valueOf(key.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			return fallback;
		}
	}
}
