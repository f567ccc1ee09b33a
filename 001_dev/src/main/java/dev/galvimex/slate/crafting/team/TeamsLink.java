package dev.galvimex.slate.crafting.team;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The bridge to Slate Teams.
 */
public interface TeamsLink {

	/** @return the team the player is on, or null when they are solo */
	@Nullable TeamInfo teamOf(UUID player);

	/** @return the team with this id, or null */
	@Nullable TeamInfo team(UUID team);

	/**
	 * Hook team membership changes.
	 *
	 * @param joined    team, player
	 * @param left      team, player
	 * @param disbanded team
	 */
	void listen(BiConsumer<UUID, UUID> joined, BiConsumer<UUID, UUID> left, Consumer<UUID> disbanded);

	/**
	 * A team as pins see it.
	 *
	 * @param id       the team's id
	 * @param name     the display name
	 * @param members  everyone on the team
	 * @param officers the members ranked moderator or higher
	 */
	record TeamInfo(UUID id, String name, List<UUID> members, Set<UUID> officers) {

		/**
		 * Membership is checked by id alone; rank plays no part in it.
		 */
		public boolean isMember(UUID player) {
			return members.contains(player);
		}

		/**
		 * True only for members ranked moderator or higher at the time this TeamInfo was built.
		 */
		public boolean isOfficer(UUID player) {
			return officers.contains(player);
		}
	}
}
