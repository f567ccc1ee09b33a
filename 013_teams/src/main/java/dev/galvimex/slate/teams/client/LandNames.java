package dev.galvimex.slate.teams.client;

import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Writes who owns claimed land: a team by its bare name, a personal claim by
 * a translatable phrase built from the owner's name.
 */
public final class LandNames {

	private LandNames() {
	}

	/** A personal claim's name, built from the owner alone. */
	public static class_5250 personal(String player) {
		return class_2561.method_43469("slate_teams.land.personal", player);
	}

	/** Who owns the land: the bare name for a team, a phrase for a player. */
	public static class_5250 of(TeamSummary holder) {
		if (holder.solo) {
			// A summary with an empty owner name falls back to the holder's name.
			return personal(holder.ownerName.isEmpty() ? holder.name : holder.ownerName);
		}
		return class_2561.method_43470(holder.name);
	}

	/** Same, from a full team record. */
	public static class_5250 of(TeamData holder) {
		if (!holder.solo) {
			return class_2561.method_43470(holder.name);
		}
		TeamData.Member owner = holder.owner();
		// With no owner record, or an unnamed owner, the holder's name is used.
		return personal(owner == null || owner.name.isEmpty() ? holder.name : owner.name);
	}

	/** A holder looked up by id, from the cached team or a summary. */
	public static @Nullable class_5250 of(@Nullable UUID holder) {
		TeamData mine = TeamsState.land();
		// The player's own cached land is checked first because it holds the full record; a null
		// holder never matches it.
		if (mine != null && mine.id.equals(holder)) {
			return of(mine);
		}
		TeamSummary s = TeamsState.summary(holder);
		// Returns null when the holder is neither the cached land nor a known summary.
		return s == null ? null : of(s);
	}

	/** The plain-string form of {@link #of(UUID)}, empty when unknown. */
	public static String plain(@Nullable UUID holder) {
		class_5250 name = of(holder);
		return name == null ? "" : name.getString();
	}

	/** Whether a holder is someone's personal land rather than a team. */
	public static boolean isPersonal(@Nullable UUID holder) {
		TeamData mine = TeamsState.land();
		if (mine != null && mine.id.equals(holder)) {
			return mine.solo;
		}
		TeamSummary s = TeamsState.summary(holder);
		// Unknown holders count as not personal.
		return s != null && s.solo;
	}
}
