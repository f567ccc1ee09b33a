// Stand-in for Minecraft's Scoreboard: a level's objectives and teams: which team a player is in, which
// objective each display slot shows, and the scores kept in each objective.
package net.minecraft.world.scores;

import java.util.Map;
import java.util.List;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.EnumMap;
import java.util.Collection;
import java.util.ArrayList;

public class Scoreboard {

    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, List<PlayerScoreEntry>> scores = new HashMap<>();

    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return this.teamsByName.get(name);
    }

    public Collection<PlayerTeam> getPlayerTeams() {
        return this.teamsByName.values();
    }

    /** A new team of that name; the name must be free. */
    public PlayerTeam addPlayerTeam(String name) {
        if (this.teamsByName.containsKey(name)) {
            throw new IllegalArgumentException("A team named '" + name + "' already exists");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        this.teamsByName.put(name, team);
        return team;
    }

    /** Removes the team and takes its players off it. */
    public void removePlayerTeam(PlayerTeam team) {
        this.teamsByName.remove(team.getName());
        for (String player : new ArrayList<>(team.getPlayers())) {
            removePlayerFromTeam(player, team);
        }
    }

    /** Takes the player off the team; the player must be on it. */
    public void removePlayerFromTeam(String playerName, PlayerTeam team) {
        if (this.teamsByPlayer.get(playerName) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        }
        this.teamsByPlayer.remove(playerName);
        team.getPlayers().remove(playerName);
    }

    public PlayerTeam getPlayersTeam(String playerName) {
        return this.teamsByPlayer.get(playerName);
    }

    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        PlayerTeam before = this.teamsByPlayer.put(playerName, team);
        if (before != null) before.getPlayers().remove(playerName);
        team.getPlayers().add(playerName);
        return true;
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        // Nothing here sets a display objective, so every slot gives null.
        return this.displayObjectives.get(slot);
    }

    /** The scores kept in the objective, in the order they were set. */
    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        // Nothing here adds scores, so this list is always empty.
        return new ArrayList<>(this.scores.getOrDefault(objective, List.of()));
    }

    /** The holder's score in the objective, or null when it has none. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        for (PlayerScoreEntry e : this.scores.getOrDefault(objective, List.of())) {
            if (e.owner().equals(holder.getScoreboardName())) return e::value;
        }
        return null;
    }
}
