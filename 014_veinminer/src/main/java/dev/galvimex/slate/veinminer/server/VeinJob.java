package dev.galvimex.slate.veinminer.server;

import dev.galvimex.slate.veinminer.vein.VeinFinder;
import dev.galvimex.slate.veinminer.vein.VeinPlanner;
import dev.galvimex.slate.veinminer.vein.VeinRules;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A vein in the middle of coming off. It is a list of positions that was taken once, at
 * the start, and then worked through a few blocks at a time from then on.
 *
 * <p>Every block is checked again before it is broken, since the world can change while
 * the vein runs.
 */
final class VeinJob {

    /** How far, squared, the player may get from the vein's origin before it stops. */
    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;

    /** Refused breaks in a row before the whole vein is given up on. */
    private static final int MAX_REFUSALS = 3;

    final ServerPlayer player;
    final ServerLevel level;
    final BlockPos origin;

    private final long[] positions;
    private final Block[] expected;
    private final int slot;
    private final Item item;

    private int next;
    private int refusals;
    int broken;

    /** Why it stopped, if it stopped before the end. */
    enum Stop { NONE, TOOL, HUNGRY, CHANGED, PROTECTED }

    Stop stop = Stop.NONE;

    VeinJob(ServerPlayer player, ServerLevel level, BlockPos origin,
            long[] positions, Block[] expected, int slot, Item item) {
        this.player = player;
        this.level = level;
        this.origin = origin;
        this.positions = positions;
        this.expected = expected;
        this.slot = slot;
        this.item = item;
    }

    boolean done() {
        return next >= positions.length || stop != Stop.NONE;
    }

    /** Blocks it would take. */
    int total() {
        return positions.length;
    }

    /**
     * Take up to {@code budget} more blocks off the vein.
     *
     * @return how many were taken
     */
    int run(int budget, VeinRules rules) {
        int went = 0;
        while (went < budget && !done()) {
            step(rules);
            went++;
        }
        return went;
    }

    /**
     * Each call uses up one position, or stops the job. Skipped positions still count toward the
     * budget in run().
     */
    private void step(VeinRules rules) {
        // A player who left, died, became a spectator or changed level ends the job for good.
        if (player.isRemoved() || player.hasDisconnected() || !player.isAlive()
                || player.isSpectator() || player.level() != level) {
            stop = Stop.CHANGED;
            return;
        }

        ItemStack held = player.getMainHandItem();
        // Switching the hotbar slot or the item ends the job, so another item never does the
        // mining.
        if (player.getInventory().selected != slot || held.getItem() != this.item) {
            stop = Stop.CHANGED;
            return;
        }
        // Distance is measured to the origin's centre. 96 blocks squared is 9216.
        if (player.distanceToSqr(origin.getX() + .5, origin.getY() + .5, origin.getZ() + .5)
                > MAX_DISTANCE_SQR) {
            stop = Stop.CHANGED;
            return;
        }

        var i = next++;
        BlockPos pos = BlockPos.of(positions[i]);
        BlockState state = level.getBlockState(pos);
        // The block was recorded when the list was built. If a different block is there now, it is
        // skipped rather than broken.
        if (state.getBlock() != expected[i]) {
            /* this one changed under us: skip it rather than break something else */
            return;
        }
        // Protected and out-of-border blocks are skipped without counting as refusals.
        if (!level.mayInteract(player, pos)) return;
        if (!level.getWorldBorder().isWithinBounds(pos)) return;
        /* check the block against the rules again, as it is now */
        if (VeinFinder.check(level, pos, state, rules, VeinPlanner.harvest(player, rules))
                != VeinFinder.Reason.OK) return;

        boolean free = VeinPlanner.free(player);
        if (!free) {
            /* keep the last point of durability so the tool does not break */
            if (rules.stopBeforeToolBreaks && held.isDamageableItem()
                    && held.getMaxDamage() - held.getDamageValue() <= 1) {
                stop = Stop.TOOL;
                return;
            }
            if (VeinPlanner.hungry(player, rules)) {
                stop = Stop.HUNGRY;
                return;
            }
        }

        boolean ok = VeinServer.breakExtra(this, pos, rules);
        if (!ok) {
            /* give up once too many breaks in a row were refused */
            if (++refusals >= MAX_REFUSALS) stop = Stop.PROTECTED;
            return;
        }
        refusals = 0;
        broken++;

        if (!free && rules.exhaustionPerBlock > 0) {
            player.causeFoodExhaustion(rules.exhaustionPerBlock);
        }

        /* show the player the break particles and sound for this block */
        player.connection.send(new ClientboundLevelEventPacket(
                LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state), false));
    }

    /** What to tell the player about why it stopped, if there is anything to say. */
    @Nullable
    Component stopMessage() {
        // Adds one for the block the player broke by hand. CHANGED and NONE give no message.
        return switch (stop) {
            case TOOL -> Component.translatable("slate_veinminer.stopped.tool", broken + 1);
            case HUNGRY -> Component.translatable("slate_veinminer.stopped.hungry", broken + 1);
            case PROTECTED -> Component.translatable("slate_veinminer.stopped.protected", broken + 1);
            default -> null;
        };
    }
}
