package dev.galvimex.slate.teams.api;

import dev.galvimex.slate.core.event.Event;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * How other modules see the team systems. Every call returns a safe default
 * while no backend is installed, so other modules never need to check.
 */
public final class TeamsApi {

	private TeamsApi() {
	}

	public static @Nullable TeamData teamOf(UUID player) {
		// The volatile field is read once into a local so install cannot swap it between the null
		// check and the call.
		Backend b = backend;
		return b == null ? null : b.teamOf(player);
	}

	public static @Nullable TeamData team(UUID team) {
		Backend b = backend;
		return b == null ? null : b.team(team);
	}

	public static Collection<TeamData> teams() {
		Backend b = backend;
		return b == null ? List.of() : b.teams();
	}

	/** The team id of the player's team, or the player id when they have none. */
	public static UUID holderOf(UUID player) {
		TeamData team = teamOf(player);
		// Falls back to the player id, so solo claims and team claims share one holder id space.
		return team == null ? player : team.id;
	}

	/** Whether both players are on the same team. False when no team systems. */
	public static boolean sameTeam(UUID player, UUID other) {
		TeamData team = teamOf(player);
		// A player with no team is never on a team with anyone, not even themself.
		return team != null && team.isMember(other);
	}

	public static void addXp(UUID team, long amount) {
		Backend b = backend;
		// Zero or negative amounts are dropped, so xp only grows through this call.
		if (b != null && amount > 0) {
			b.addXp(team, amount);
		}
	}

	public static void count(UUID team, String counter, long delta) {
		Backend b = backend;
		// A zero delta is dropped before reaching the backend.
		if (b != null && delta != 0) {
			b.count(team, counter, delta);
		}
	}

	public static void log(UUID team, String type, UUID actor, String actorName, String subject) {
		Backend b = backend;
		if (b != null) {
			b.log(team, type, actor, actorName, subject);
		}
	}

	/** The holder that owns a chunk, or {@code null} when it is unclaimed. */
	public static @Nullable UUID claimOwner(String dimension, long chunk) {
		Backend b = backend;
		return b == null ? null : b.claimOwner(dimension, chunk);
	}

	public static int claimCount(UUID team) {
		Backend b = backend;
		return b == null ? 0 : b.claimCount(team);
	}

	/**
	 * Passing null uninstalls the backend; every call then returns its default again.
	 */
	public static void install(@Nullable Backend next) {
		backend = next;
	}

	public static boolean running() {
		return backend != null;
	}

	@FunctionalInterface
	public interface MemberListener {
		void changed(TeamData team, UUID player);
	}

	public static final Event<MemberListener> MEMBER_JOINED = new Event<>("TEAMS_MEMBER_JOINED");
	public static final Event<MemberListener> MEMBER_LEFT = new Event<>("TEAMS_MEMBER_LEFT");
	public static final Event<Consumer<TeamData>> TEAM_CREATED = new Event<>("TEAMS_TEAM_CREATED");
	public static final Event<Consumer<TeamData>> TEAM_DISBANDED = new Event<>("TEAMS_TEAM_DISBANDED");

	/** The implementation behind these calls. */
	public interface Backend {
		@Nullable TeamData teamOf(UUID player);
		@Nullable TeamData team(UUID team);
		Collection<TeamData> teams();

		void addXp(UUID team, long amount);
		void count(UUID team, String counter, long delta);
		void log(UUID team, String type, UUID actor, String actorName, String subject);

		@Nullable UUID claimOwner(String dimension, long chunk);
		int claimCount(UUID team);
	}

	/**
	 * Volatile so a backend installed on one thread is seen by callers on others.
	 */
	private static volatile @Nullable Backend backend;
}
