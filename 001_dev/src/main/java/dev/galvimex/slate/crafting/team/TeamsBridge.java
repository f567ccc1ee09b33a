/*
 * Adapts the teams API to TeamsLink by turning lookups by player or team id into immutable
 * TeamInfo snapshots, null when no team is found. listen forwards join, leave and disband events
 * as plain UUIDs, with the team id first.
 */
package dev.galvimex.slate.crafting.team;

import dev.galvimex.slate.teams.api.TeamsApi;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * {@link TeamsLink} backed by the Slate Teams API.
 */
final class TeamsBridge implements TeamsLink {

	static TeamsLink create() {
		return new TeamsBridge();
	}

	private TeamsBridge() {}

	@Override
	public @Nullable TeamInfo teamOf(UUID player) {
		return info(TeamsApi.teamOf(player));
	}

	@Override
	public @Nullable TeamInfo team(UUID team) {
		return info(TeamsApi.team(team));
	}

	@Override
	public void listen(BiConsumer<UUID, UUID> joined, BiConsumer<UUID, UUID> left, Consumer<UUID> disbanded) {
		// The casts choose the listener type that each register call expects.
		TeamsApi.MEMBER_JOINED.register((TeamsApi.MemberListener) (team, player) -> joined.accept(team.id, player));
		TeamsApi.MEMBER_LEFT.register((TeamsApi.MemberListener) (team, player) -> left.accept(team.id, player));
		TeamsApi.TEAM_DISBANDED.register((Consumer<TeamData>) team -> disbanded.accept(team.id));
	}

	private static @Nullable TeamInfo info(@Nullable TeamData team) {
		if (team == null) return null;

		// Members keep the API's order; a member with a null rank is listed but never counted as
		// an officer.
		List<UUID> members = new ArrayList<>(team.members.size());
		Set<UUID> officers = new HashSet<>();
		for (TeamData.Member m : team.members) {
			members.add(m.id);
			// Moderators and above count as officers.
			if (m.rank != null && m.rank.atLeast(Rank.MODERATOR)) officers.add(m.id);
		}
		// List.copyOf and Set.copyOf make the snapshot unmodifiable.
		return new TeamInfo(team.id, team.name, List.copyOf(members), Set.copyOf(officers));
	}
}
