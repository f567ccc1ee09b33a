/*
 * Implements TeamLink by passing each call straight to the static TeamsApi, looking the team up by
 * holder id on every call. install keeps one shared instance and, on its first call only,
 * registers listeners that forward Slate Teams' member-joined, member-left and team-disbanded
 * events to QuestsServer by team id.
 */
package dev.galvimex.slate.quests.compat;

import dev.galvimex.slate.quests.server.QuestsServer;
import dev.galvimex.slate.quests.server.TeamLink;
import dev.galvimex.slate.teams.api.TeamsApi;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Slate Quests' link to Slate Teams, through the teams API and its events: who holds a
 * player's progress, the team's figures, and the team events passed on to
 * {@code QuestsServer}.
 */
public final class TeamsBridge implements TeamLink {

    /**
     * Set only inside the synchronized install, so the listeners are registered once however often
     * install runs.
     */
    private static TeamsBridge instance;

    /** The bridge, with the events wired on the first call only. */
    public static synchronized TeamLink install() {
        if (instance == null) {
            instance = new TeamsBridge();
            // The casts name which listener type each lambda stands for.
            TeamsApi.MEMBER_JOINED.register((TeamsApi.MemberListener) (team, player) -> QuestsServer.teamJoined(team.id, player));
            TeamsApi.MEMBER_LEFT.register((TeamsApi.MemberListener) (team, player) -> QuestsServer.teamLeft(team.id, player));
            TeamsApi.TEAM_DISBANDED.register((Consumer<TeamData>) team -> QuestsServer.teamDisbanded(team.id));
        }
        return instance;
    }

    private TeamsBridge() {}

    @Override
    public UUID holderOf(UUID player) {
        return TeamsApi.holderOf(player);
    }

    @Override
    public boolean isTeam(UUID holder) {
        return TeamsApi.team(holder) != null;
    }

    @Override
    public String name(UUID holder) {
        TeamData team = TeamsApi.team(holder);
        // A holder that is not a team gets an empty name.
        return team == null ? "" : team.name;
    }

    @Override
    public long figure(UUID holder, String what) {
        TeamData team = TeamsApi.team(holder);
        // A holder that is not a team falls back to the figures TeamLink.NONE gives.
        if (team == null) return TeamLink.NONE.figure(holder, what);
        return switch (what) {
            case "members" -> team.members.size();
            case "level" -> team.level;
            case "claims" -> TeamsApi.claimCount(team.id);
            // Any other name is read as one of the team's own counters, so "kills" returns
            // team.counter("kills").
            default -> team.counter(what);
        };
    }

    @Override
    public void addXp(UUID team, long amount) {
        TeamsApi.addXp(team, amount);
    }

    @Override
    public void count(UUID team, String counter, long delta) {
        TeamsApi.count(team, counter, delta);
    }

    @Override
    public void log(UUID team, String type, UUID actor, String actorName, String subject) {
        TeamsApi.log(team, type, actor, actorName, subject);
    }
}
