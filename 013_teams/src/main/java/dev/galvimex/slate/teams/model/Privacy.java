package dev.galvimex.slate.teams.model;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Who may join a team without an invitation.
 */
public enum Privacy {
	/** Anyone may join. */
	OPEN,
	/** Players ask to join and a moderator admits them. */
	REQUEST,
	/** Only invited players may join. */
	INVITE;

	/** Lower-case key, used for command literals and {@code slate_teams.privacy.<key>}. */
	public String key() {
		// Root locale keeps the keys the same whatever the default locale is, so command literals
		// and translation keys always match.
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Parses either the enum name (what the screens send) or the key (what commands use),
	 * case-insensitively; {@code fallback} when unknown.
	 */
	@Nullable
	public static Privacy parse(@Nullable String key, @Nullable Privacy fallback) {
		// The fallback may itself be null, so callers must handle a null result.
		if (key == null) return fallback;
		// Surrounding spaces are dropped, so " Request " parses as REQUEST.
		String k = key.trim();
		for (Privacy p : values()) {
			if (p.name().equalsIgnoreCase(k) || p.key().equals(k.toLowerCase(Locale.ROOT))) return p;
		}
		return fallback;
	}
}
