package dev.galvimex.slate.quests.server;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Who holds a player's team progress, and the team figures quests read and write.
 *
 * <p>{@link #NONE} is used when no team mod is present: every player is their own holder.
 */
public interface TeamLink {

    /** Nobody is in a team: each player holds their own progress. */
    TeamLink NONE = new TeamLink() {
        @Override public @Nullable UUID holderOf(UUID player) { return player; }
        @Override public boolean isTeam(UUID holder) { return false; }
        @Override public String name(UUID holder) { return ""; }
        // A holder without a team is one member; it has no level, claims or counters.
        @Override public long figure(UUID holder, String what) { return "members".equals(what) ? 1 : 0; }
        @Override public void addXp(UUID team, long amount) {}
        @Override public void count(UUID team, String counter, long delta) {}
        @Override public void log(UUID team, String type, UUID actor, String actorName, String subject) {}
    };

    /** The id whose progress the player shares: the team's, or null (or the player) when none. */
    @Nullable UUID holderOf(UUID player);

    /** Whether the holder is a team rather than a lone player. */
    boolean isTeam(UUID holder);

    /** The team's name, empty when the holder is not a team. */
    String name(UUID holder);

    /** A team figure: {@code members}, {@code level}, {@code claims} or a team counter by name. */
    long figure(UUID holder, String what);

    /** Adds experience to the team. */
    void addXp(UUID team, long amount);

    /** Moves a team counter by {@code delta}. */
    void count(UUID team, String counter, long delta);

    /** Writes a line to the team's log. */
    void log(UUID team, String type, UUID actor, String actorName, String subject);
}
