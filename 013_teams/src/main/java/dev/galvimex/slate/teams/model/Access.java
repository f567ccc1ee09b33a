package dev.galvimex.slate.teams.model;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Who is allowed by a land rule.
 *
 * <p>Ordered narrow → wide, so {@link #allows} is a simple cut.
 */
public enum Access {
	/** Team members only. */
	MEMBERS,
	/** Members and allies. */
	ALLIES,
	/** Anyone, including outsiders. */
	EVERYONE;

	/** Whether this level allows someone of the given relation. */
	public boolean allows(Relation relation) {
		// An unrecognised relation value fails the switch, so a new Relation constant must get its
		// own case here.
		return switch (relation) {
			case MEMBER -> true;
			case ALLY -> this != MEMBERS;
			case OUTSIDER -> this == EVERYONE;
		};
	}

	/** Someone's relation to a team. */
	public enum Relation {
		MEMBER, ALLY, OUTSIDER
	}

	/** Lower-case key. */
	public String key() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Parses a key case-insensitively, {@code fallback} when unknown. */
	public static Access parse(@Nullable String key, Access fallback) {
		if (key == null) return fallback;
		try {
			// Trimming and ROOT upper-casing make " Allies " parse the same as "ALLIES" under any
			// default locale.
			return Access.valueOf(key.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			return fallback;
		}
	}
}
