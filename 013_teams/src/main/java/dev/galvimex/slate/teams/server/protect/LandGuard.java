package dev.galvimex.slate.teams.server.protect;

import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.server.ClaimMap;
import dev.galvimex.slate.teams.server.TeamService;
import dev.galvimex.slate.teams.server.TeamsServer;
import dev.galvimex.slate.teams.server.platform.TeamsPlatform;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The static checks the loader listeners and mixins call: each one answers whether the land at a
 * spot refuses what is being tried there, by the rules of the team that holds it.
 *
 * <p>Every check asks the running {@link TeamService} (or the one standing in for it); with none
 * running, on the client side, or on land nobody holds, nothing is refused.
 */
public final class LandGuard {

    /**
     * Holds only static checks and is never instantiated.
     */
    private LandGuard() {}

    // ------------------------------------------------------------- Players acting

    /** A player breaking the block at {@code pos}; the player is told. */
    public static boolean breakRefused(final Player player, final Level level, final BlockPos pos) {
        return refused(player, level, pos, Protection.Kind.BUILD, true);
    }

    /** A player starting to mine the block at {@code pos}; the player is told. */
    public static boolean attackBlockRefused(final Player player, final Level level, final BlockPos pos) {
        return refused(player, level, pos, Protection.Kind.BUILD, true);
    }

    /**
     * Something placing a block at {@code pos}: a player needs the build rule, any other entity
     * the mob griefing rule; a placement without an entity is let through.
     */
    public static boolean placeRefused(final @Nullable Entity entity, final Level level, final BlockPos pos) {
        // A placement with no entity behind it is never refused.
        if (entity instanceof final Player player) return refused(player, level, pos, Protection.Kind.BUILD, true);
        return entity != null && mobGriefRefused(level, pos);
    }

    /**
     * A player's right click on a block. Bit 1: the block's own use is refused (containers need
     * the containers rule, anything else the interact rule). Bit 2: using the held item on it is
     * refused (the build rule, asked only with something in that hand).
     */
    public static int useBlock(final Player player, final Level level, final InteractionHand hand, final BlockHitResult hit) {
        final TeamService s = service(level);
        if (s == null) return 0;
        final BlockPos pos = hit.getBlockPos();
        final TeamData land = landAt(s, level, pos);
        // Bypassing players are never refused, not even for the cell in front.
        if (s.protection.bypasses(player)) return 0;

        final BlockState state = level.getBlockState(pos);
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        // Only asked when a block entity exists; a plain block counts as interact, never as
        // containers.
        final boolean container = blockEntity != null && TeamsPlatform.get().holdsItems(level, pos, state, blockEntity);
        int refused = 0;
        // Open land refuses nothing for the block itself, but the cell in front may still refuse
        // the held item.
        TeamData refusing = land == null ? null : s.protection.refuses(player, land, container ? Protection.Kind.CONTAINERS : Protection.Kind.INTERACT);
        if (refusing != null) refused |= 1;
        if (!player.getItemInHand(hand).isEmpty()) {
            // The item works on the block's face, so the build rule of the cell in front counts too.
            final TeamData build = land == null ? null : s.protection.refuses(player, land, Protection.Kind.BUILD);
            // Example: clicking the east face of open block x 1279 puts the item at x 1280. If
            // that cell is claimed and the build rule refuses this player, the result is 2; if
            // both are refused, it is 3.
            final TeamData front = landAt(s, level, pos.relative(hit.getDirection()));
            final TeamData frontBuild = front == null ? null : s.protection.refuses(player, front, Protection.Kind.BUILD);
            if (build != null || frontBuild != null) {
                refused |= 2;
                // The block's own refusal comes first, so the player is told about one team only,
                // once per click.
                if (refusing == null) refusing = build != null ? build : frontBuild;
            }
        }
        if (refusing != null) s.protection.tell(player, refusing);
        return refused;
    }

    /** Whether the game skips the block's own use for this click: sneaking with something in hand. */
    public static boolean skipsBlockUse(final Player player) {
        return player.isSecondaryUseActive()
                && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
    }

    /** A player using the held item where they stand (not on a block): the interact rule. */
    public static boolean useItemRefused(final Player player, final Level level, final InteractionHand hand) {
        if (player.getItemInHand(hand).isEmpty()) return false;
        return refused(player, level, player.blockPosition(), Protection.Kind.INTERACT, true);
    }

    /** A player using an entity: the entities rule where the entity stands; players are not guarded. */
    public static boolean useEntityRefused(final Player player, final Entity entity) {
        if (entity instanceof Player) return false;
        return refused(player, entity.level(), entity.blockPosition(), Protection.Kind.ENTITIES, true);
    }

    /**
     * A player hitting an entity. Hitting a player is refused on land whose pvp rule is off, and
     * between members of a team without friendly fire; other entities need the entities rule.
     */
    public static boolean attackEntityRefused(final Player player, final Entity target) {
        return hitRefused(player, target, true);
    }

    /** A player using an item on a block ({@code ItemStack.useOn}): the build rule there. */
    public static boolean useOnRefused(final UseOnContext context) {
        final Player player = context.getPlayer();
        if (player == null) return false;
        return refused(player, context.getLevel(), context.getClickedPos(), Protection.Kind.BUILD, true);
    }

    /** The game's "may this player change that block": the build rule, without telling the player. */
    public static boolean buildRefusedQuietly(final ServerPlayer player, final Level level, final BlockPos pos) {
        return refused(player, level, pos, Protection.Kind.BUILD, false);
    }

    // ------------------------------------------------------------- The world and mobs

    /** Fire spreading or burning at {@code pos}: refused on land whose fire spread rule is off. */
    public static boolean fireRefused(final Level level, final BlockPos pos) {
        final TeamService s = service(level);
        final TeamData land = s == null ? null : landAt(s, level, pos);
        // A non-null land means s was non-null, so the rule lookup cannot meet a null service.
        return land != null && !s.pins().fireSpread(land);
    }

    /**
     * Something (a fluid, a piston) reaching from {@code from} into {@code to}: refused when
     * {@code to} is claimed and the land at {@code from} may not reach into it.
     */
    public static boolean reachRefused(final Level level, final BlockPos from, final BlockPos to) {
        final TeamService s = service(level);
        if (s == null) return false;
        final ClaimMap.Claim into = claimAt(s, level, to);
        if (into == null) return false;
        // The land at from may be unclaimed (null), and then it is up to mayReachInto whether open
        // land may reach a claim. A target on unclaimed land is never refused.
        return !s.protection.mayReachInto(claimAt(s, level, from), into);
    }

    /** A mob changing the block at {@code pos}: refused on land whose mob griefing rule is off. */
    public static boolean mobGriefRefused(final Level level, final BlockPos pos) {
        final TeamService s = service(level);
        final TeamData land = s == null ? null : landAt(s, level, pos);
        return land != null && !s.pins().mobGriefing(land);
    }

    /** A monster griefing where it stands. */
    public static boolean monsterGriefRefused(final Entity entity) {
        // The spot is where the monster stands, not the block it changes.
        return mobGriefRefused(entity.level(), entity.blockPosition());
    }

    /**
     * An entity trampling farmland: a player needs the build rule; any other entity the mob
     * griefing rule.
     */
    public static boolean trampleRefused(final Level level, final BlockPos pos, final Entity entity) {
        // Players are judged quietly here and are not told.
        if (entity instanceof final Player player) return refused(player, level, pos, Protection.Kind.BUILD, false);
        return mobGriefRefused(level, pos);
    }

    /**
     * An entity stepping on a plate, a tripwire or into a button: a player, or a projectile a
     * player shot, needs the interact rule; nothing else is refused.
     */
    public static boolean stepRefused(final Level level, final BlockPos pos, final Entity entity) {
        final Player player = playerBehind(entity);
        // Entities with no player behind them, such as mobs or unowned projectiles, are never
        // refused.
        return player != null && refused(player, level, pos, Protection.Kind.INTERACT, false);
    }

    /** Damage to {@code target}: refused when a player is behind it and may not hit it there. */
    public static boolean damageRefused(final Entity target, final DamageSource source) {
        final Player attacker = playerBehind(source.getEntity());
        // Damage a player deals to themself is never refused; this path never tells the attacker.
        return attacker != null && attacker != target && hitRefused(attacker, target, false);
    }

    /**
     * Takes out of an explosion the blocks, and the entities other than players, that stand on
     * land whose explosions rule is off. The lists are changed in place.
     */
    public static void filterExplosion(final Level level, final List<BlockPos> blocks, final @Nullable List<Entity> entities) {
        final TeamService s = service(level);
        if (s == null) return;
        // Blocks are pruned first. Either list must accept removeIf.
        blocks.removeIf(pos -> {
            final TeamData land = landAt(s, level, pos);
            return land != null && !s.pins().explosions(land);
        });
        if (entities != null) {
            entities.removeIf(e -> {
                // Players are never taken out, so explosions on such land still hurt them.
                if (e instanceof Player) return false;
                final TeamData land = landAt(s, level, e.blockPosition());
                return land != null && !s.pins().explosions(land);
            });
        }
    }

    // ------------------------------------------------------------- Shared

    private static boolean refused(final Player player, final Level level, final BlockPos pos,
            final Protection.Kind kind, final boolean tell) {
        final TeamService s = service(level);
        if (s == null) return false;
        final TeamData land = landAt(s, level, pos);
        // The land is checked before the bypass, so unclaimed spots never ask the protection
        // rules.
        if (land == null || s.protection.bypasses(player)) return false;
        final TeamData refusing = s.protection.refuses(player, land, kind);
        if (refusing == null) return false;
        // The refusal stands whether or not the player is told.
        if (tell) s.protection.tell(player, refusing);
        return true;
    }

    private static boolean hitRefused(final Player player, final Entity target, final boolean tell) {
        final Level level = target.level();
        final TeamService s = service(level);
        if (s == null || s.protection.bypasses(player)) return false;
        if (target instanceof final Player victim) {
            final TeamData mine = s.store().ofPlayer(s.protection.identity(player));
            // The same-team check comes before any land check, so members without friendly fire
            // cannot hit each other even on open land. A player with no team skips it. Refusals
            // between players never tell the attacker.
            if (mine != null && mine == s.store().ofPlayer(victim.getUUID()) && !mine.friendlyFire) return true;
            final TeamData land = landAt(s, level, target.blockPosition());
            // Hits between players never consult the entities rule; only pvp on the victim's land
            // counts.
            return land != null && !s.pins().pvp(land);
        }
        return refused(player, level, target.blockPosition(), Protection.Kind.ENTITIES, tell);
    }

    /** The player behind an entity: the entity itself, or the player who shot a projectile. */
    private static @Nullable Player playerBehind(final @Nullable Entity entity) {
        if (entity instanceof final Player player) return player;
        // A projectile owned by a non-player counts as having no player behind it.
        if (entity instanceof final Projectile projectile && projectile.getOwner() instanceof final Player owner) return owner;
        return null;
    }

    private static @Nullable TeamService service(final Level level) {
        // On the client side no service is ever returned, so every check there answers "not
        // refused".
        return level.isClientSide() ? null : TeamsServer.service();
    }

    private static @Nullable ClaimMap.Claim claimAt(final TeamService s, final Level level, final BlockPos pos) {
        // The shift by four gives chunk coordinates and floors negatives: x 321 falls in chunk 20,
        // x -1 in chunk -1.
        return s.claims().at(level.dimension(), pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static @Nullable TeamData landAt(final TeamService s, final Level level, final BlockPos pos) {
        final ClaimMap.Claim claim = claimAt(s, level, pos);
        return claim == null ? null : claim.team;
    }
}
