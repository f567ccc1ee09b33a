/*
 * Adapts the server's TeamService to the TeamsApi backend interface. Reads pass straight through
 * to TeamService and its claim map. Each write first resolves the team id through TeamService.team
 * and does nothing when that id is unknown, so callers never get an error for a stale id.
 */
package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.api.TeamsApi;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * {@link TeamsApi}, served by the running server through {@link TeamService}.
 */
final class Backend implements TeamsApi.Backend {
    private final TeamService teams;

    Backend(TeamService teams) {
        this.teams = teams;
    }

    @Override
    @Nullable
    public TeamData teamOf(UUID player) {
        return teams.teamOf(player);
    }

    @Override
    @Nullable
    public TeamData team(UUID team) {
        return teams.team(team);
    }

    @Override
    public Collection<TeamData> teams() {
        return teams.teams();
    }

    @Override
    public void addXp(UUID team, long amount) {
        // An unknown team id is ignored and the call still returns normally.
        TeamData t = teams.team(team);
        if (t != null)
            teams.addXp(t, amount);
    }

    @Override
    public void count(UUID team, String counter, long delta) {
        TeamData t = teams.team(team);
        if (t != null)
            teams.count(t, counter, delta);
    }

    @Override
    public void log(UUID team, String type, UUID actor, String actorName, String subject) {
        TeamData t = teams.team(team);
        // A null or empty type is dropped too, and a null actor is passed on as a UUID with both
        // halves zero.
        if (t != null && type != null && !type.isEmpty())
            teams.log(t, type, actor == null ? new UUID(0L, 0L) : actor, actorName, subject);
    }

    @Override
    @Nullable
    public UUID claimOwner(String dimension, long chunk) {
        // Both an unknown dimension id and an unclaimed chunk give null here, so the owner lookup
        // returns null in either case.
        ClaimMap.Claim c = teams.claims.at(dimension, chunk);
        return c == null ? null : c.team.id;
    }

    @Override
    public int claimCount(UUID team) {
        return teams.claims.count(team);
    }
}
