// Stand-in for Minecraft's PlayerTeam: a scoreboard team, with its name and colour.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A team whose settings sit in plain fields; it does not keep the scoreboard passed in, unlike
 * Minecraft's team.
 */
public class PlayerTeam extends Team {
    private final String name;
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    private final java.util.Set<String> players = new java.util.LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private boolean allowFriendlyFire = true;

    /** The names of the players on the team (the scoreboard keeps it). */
    public java.util.Collection<String> getPlayers() {
        return this.players;
    }

    public Component getDisplayName() {
        return this.displayName == null ? Component.literal(this.name) : this.displayName;
    }

    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public Component getPlayerPrefix() {
        return this.playerPrefix;
    }

    public void setPlayerPrefix(@Nullable Component prefix) {
        this.playerPrefix = prefix == null ? Component.empty() : prefix;
    }

    public boolean isAllowFriendlyFire() {
        return this.allowFriendlyFire;
    }

    public void setAllowFriendlyFire(boolean allowFriendlyFire) {
        this.allowFriendlyFire = allowFriendlyFire;
    }

    public ChatFormatting getColor() {
        return this.color;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    /** The name in the team's colour. */
    @Override
    public MutableComponent getFormattedName(Component name) {
        // Minecraft puts the team's prefix and suffix around the name before colouring it; this
        // stub colours only the name.
        MutableComponent out = name.copy();
        return color == ChatFormatting.RESET ? out : out.withStyle(color);
    }

    public static MutableComponent formatNameForTeam(@Nullable Team team, Component name) {
        return team == null ? name.copy() : team.getFormattedName(name);
    }

    private Team.Visibility nameTagVisibility = Team.Visibility.ALWAYS;

    public Team.Visibility getNameTagVisibility() {
        return this.nameTagVisibility;
    }

    public void setNameTagVisibility(Team.Visibility visibility) {
        this.nameTagVisibility = visibility;
    }
}
