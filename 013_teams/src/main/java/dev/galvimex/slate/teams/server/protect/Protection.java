package dev.galvimex.slate.teams.server.protect;

import dev.galvimex.slate.teams.model.Access;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.server.ClaimMap;
import dev.galvimex.slate.teams.server.LandPins;
import dev.galvimex.slate.teams.server.Msg;
import dev.galvimex.slate.teams.server.TeamService;
import dev.galvimex.slate.teams.server.platform.TeamsPlatform;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

/**
 * Answers whether an actor may act on claimed land, resolving fake players and spacing out refusal
 * messages.
 */
public final class Protection {

    private final TeamService teams;

    public Protection(final TeamService teams) {
        this.teams = teams;
    }

    // ------------------------------------------------------------- What the land allows
    public Access.Relation relation(final TeamData land, final UUID actor) {
        // Server land treats everyone as an outsider, so only access open to outsiders lets anyone
        // act there.
        if (this.teams.isServerLand(land)) return Access.Relation.OUTSIDER;

        final TeamData own = this.teams.store().ofPlayer(actor);
        // Reference comparison: membership means the actor's own team is the very object that owns
        // the land.
        if (own == land) return Access.Relation.MEMBER;
        // A player with no team is never an ally, only an outsider.
        if (own != null && land.isAlly(own.id)) return Access.Relation.ALLY;

        return Access.Relation.OUTSIDER;
    }

    /** Would {@code actor} be refused {@code kind} at this spot? Returns the owning team if so. */
    public @Nullable TeamData refuses(
        final UUID actor,
        final class_5321<class_1937> dimension,
        final int chunkX,
        final int chunkZ,
        final Kind kind
    ) {
        final ClaimMap.Claim claim = this.teams.claims().at(dimension, chunkX, chunkZ);
        if (claim == null) return null; // unowned land refuses nobody
        return refuses(actor, claim.team, kind);
    }

    public @Nullable TeamData refuses(final UUID actor, final TeamData land, final Kind kind) {
        final LandPins pins = this.teams.pins();
        final Access access = switch (kind) {
            case BUILD -> pins.build(land);
            case INTERACT -> pins.interact(land);
            case CONTAINERS -> pins.containers(land);
            case ENTITIES -> pins.entities(land);
        };

        // The owning team is returned rather than a flag so the caller can name it when telling
        // the player.
        return access.allows(this.relation(land, actor)) ? null : land;
    }

    /**
     * Would {@code player} be refused {@code kind} on {@code land}? Same answer as {@link #refuses(UUID, TeamData, Kind)}, except that a fake player
     * standing in the refusing team's own claimed chunk is let through.
     */
    public @Nullable TeamData refuses(final class_1657 player, final TeamData land, final Kind kind) {
        final TeamData refusing = this.refuses(this.identity(player), land, kind);
        // The fake player exception applies only after a refusal, so it can widen access but never
        // narrow it.
        return refusing != null && this.isMachineOf(player, refusing) ? null : refusing;
    }

    /**
     * True only for a fake player that stands inside a chunk claimed by the refusing team, and
     * only when the config lets fake players follow their owner.
     */
    private boolean isMachineOf(final class_1657 player, final TeamData land) {
        if (this.teams.isServerLand(land)) return false;
        if (!this.teams.cfg().fakePlayersFollowOwner) return false;
        if (!TeamsPlatform.get().isFakePlayer(player)) return false;

        // Shifting block coordinates right by 4 gives the chunk index, rounding toward negative:
        // block -1 lands in chunk -1, block 17 in chunk 1.
        final ClaimMap.Claim at = this.teams.claims().at(
            player.method_37908().method_27983(),
            player.method_31477() >> 4,
            player.method_31479() >> 4
        );

        return at != null && at.team == land;
    }

    /** Is {@code to} a place {@code from} is allowed to reach into: their own land, or land that opens its build to anyone/allies? */
    public boolean mayReachInto(final @Nullable ClaimMap.Claim from, final ClaimMap.Claim to) {
        // A null source is unclaimed land, which counts as neither the same team nor an ally.
        if (from != null && from.team == to.team) return true;

        final Access build = this.teams.pins().build(to.team);
        if (build == Access.EVERYONE) return true;
        return build == Access.ALLIES && from != null && to.team.isAlly(from.team.id);
    }

    public boolean bypasses(final class_1657 player) {
        if (!this.teams.cfg().operatorsBypass) return false;
        if (!(player instanceof final class_3222 serverPlayer)) return false;
        // Operators need creative or spectator mode as well as permission level 2, so an operator
        // in survival is still protected against.
        return (serverPlayer.method_7337() || serverPlayer.method_7325()) && serverPlayer.method_5687(2);
    }

    // ------------------------------------------------------------- Identity
    // Fake players act as nobody unless the config lets them follow their owner.

    private static final java.util.UUID NOBODY = new java.util.UUID(0, 0);

    /**
     * Fake players get the fixed all-zero UUID when not following their owner, which belongs to no
     * team and so is always an outsider.
     */
    public java.util.UUID identity(final class_1657 player) {
        if (!this.teams.cfg().fakePlayersFollowOwner && TeamsPlatform.get().isFakePlayer(player)) {
            return NOBODY;
        }

        return player.method_5667();
    }

    // ------------------------------------------------------------- Telling the player

    private static final long TELL_EVERY_MS = 2000;

    /** Last time each player was told off, to space out repeated messages. */
    private final Object2LongOpenHashMap<UUID> lastTold = new Object2LongOpenHashMap<>();

    public void tell(final class_1657 player, final TeamData land) {
        if (!(player instanceof final class_3222 serverPlayer)) return;
        // Players without a network handler cannot receive messages.
        if (serverPlayer.field_13987 == null) return;
        if (TeamsPlatform.get().isFakePlayer(player)) return;

        final long now = System.currentTimeMillis();
        final UUID who = serverPlayer.method_5667();

        // Each player gets at most one message every two seconds; a refusal inside that window is
        // silent.
        if (this.lastTold.containsKey(who) && now - this.lastTold.getLong(who) < TELL_EVERY_MS) return;
        this.lastTold.put(who, now);

        serverPlayer.method_7353(
            Msg.tr(this.teams.isServerLand(land) ? "slate_teams.protect.server" : "slate_teams.protect.denied", Msg.team(land)),
            true
        );
    }

    /**
     * Drops the player's message timestamp so the map does not grow with every player ever told.
     */
    public void forget(final UUID player) {
        this.lastTold.removeLong(player);
    }

    public enum Kind {
        BUILD,
        INTERACT,
        CONTAINERS,
        ENTITIES
    }
}
