/*
 * Guards claimed land through Forge game events. register subscribes one listener per event type,
 * and each listener passes the event's player, entity, level and position to a LandGuard check. By
 * the answer it cancels the event, denies part of it or leaves it alone. No state is kept here,
 * and every decision comes from LandGuard. register has to run before the events it covers fire,
 * since the listeners do nothing until then.
 */
package dev.galvimex.slate.teams.forge;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

final class NeoTeamsProtection {

    static void register() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        // Each listener is added at HIGH priority with receiveCanceled false. It runs before
        // NORMAL-priority listeners and is skipped for any event that a higher-priority listener
        // has already cancelled.
        bus.addListener(EventPriority.HIGH, false, BlockEvent.BreakEvent.class,
                NeoTeamsProtection::onBreak);
        bus.addListener(EventPriority.HIGH, false, BlockEvent.EntityPlaceEvent.class,
                NeoTeamsProtection::onPlace);
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.RightClickBlock.class,
                NeoTeamsProtection::onUseBlock);
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.LeftClickBlock.class,
                NeoTeamsProtection::onHitBlock);
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.RightClickItem.class,
                NeoTeamsProtection::onUseItem);
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.EntityInteract.class,
                NeoTeamsProtection::onUseEntity);
        bus.addListener(EventPriority.HIGH, false,
                PlayerInteractEvent.EntityInteractSpecific.class, NeoTeamsProtection::onUseEntityAt);
        bus.addListener(EventPriority.HIGH, false, AttackEntityEvent.class,
                NeoTeamsProtection::onAttackEntity);
        bus.addListener(EventPriority.HIGH, false, ExplosionEvent.Detonate.class,
                NeoTeamsProtection::onDetonate);
        bus.addListener(EventPriority.HIGH, false, EntityMobGriefingEvent.class,
                NeoTeamsProtection::onMobGriefing);
        bus.addListener(EventPriority.HIGH, false, LivingDestroyBlockEvent.class,
                NeoTeamsProtection::onMobDestroysBlock);
        bus.addListener(EventPriority.HIGH, false, BlockEvent.FarmlandTrampleEvent.class,
                NeoTeamsProtection::onTrample);
        bus.addListener(EventPriority.HIGH, false, BlockEvent.FluidPlaceBlockEvent.class,
                NeoTeamsProtection::onFluidPlacesBlock);
    }

    private static void onBreak(BlockEvent.BreakEvent e) {
        // getLevel() gives a LevelAccessor, and only a real Level is checked, so a break reported
        // through any other accessor passes.
        if (e.getLevel() instanceof Level level
                && LandGuard.breakRefused(e.getPlayer(), level, e.getPos())) {
            e.setCanceled(true);
        }
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getLevel() instanceof Level level)) {
            return;
        }
        // A multi-place, such as a two-block bed, is checked at each replaced snapshot's position,
        // and the first refused position cancels the whole placement.
        if (e instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                if (LandGuard.placeRefused(e.getEntity(), level, snapshot.getPos())) {
                    e.setCanceled(true);
                    return;
                }
            }
        } else if (LandGuard.placeRefused(e.getEntity(), level, e.getPos())) {
            e.setCanceled(true);
        }
    }

    private static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        Player player = e.getEntity();
        // A result of 0 means nothing was refused and the event is left as it is; with 3, both the
        // block's use and the item's use are denied.
        int refused = LandGuard.useBlock(player, e.getLevel(), e.getHand(), e.getHitVec());
        if (refused == 0) {
            return;
        }
        // Bit 1 refuses the block's own use, bit 2 the held item's.
        if ((refused & 1) != 0) {
            e.setUseBlock(Event.Result.DENY);
            // When m_5833_ holds for the player, the event is cancelled as well as having its
            // block use denied.
            if (player.m_5833_()) {
                e.setCanceled(true);
            }
        }
        if ((refused & 2) != 0) {
            e.setUseItem(Event.Result.DENY);
        }
    }

    private static void onHitBlock(PlayerInteractEvent.LeftClickBlock e) {
        // An ABORT action is let through without a LandGuard check, while every other left-click
        // action is checked.
        if (e.getAction() == PlayerInteractEvent.LeftClickBlock.Action.ABORT) {
            return;
        }
        if (LandGuard.attackBlockRefused(e.getEntity(), e.getLevel(), e.getPos())) {
            e.setCanceled(true);
        }
    }

    private static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (LandGuard.useItemRefused(e.getEntity(), e.getLevel(), e.getHand())) {
            // The FAIL result is set before cancelling, so the cancelled click reports FAIL.
            e.setCancellationResult(InteractionResult.FAIL);
            e.setCanceled(true);
        }
    }

    private static void onUseEntity(PlayerInteractEvent.EntityInteract e) {
        // The same LandGuard check guards both this plain interaction and the position-specific
        // one below.
        if (LandGuard.useEntityRefused(e.getEntity(), e.getTarget())) {
            e.setCancellationResult(InteractionResult.FAIL);
            e.setCanceled(true);
        }
    }

    private static void onUseEntityAt(PlayerInteractEvent.EntityInteractSpecific e) {
        if (LandGuard.useEntityRefused(e.getEntity(), e.getTarget())) {
            e.setCancellationResult(InteractionResult.FAIL);
            e.setCanceled(true);
        }
    }

    private static void onAttackEntity(AttackEntityEvent e) {
        // Cancelling stops the attack; unlike the interaction listeners, no cancellation result is
        // set.
        if (LandGuard.attackEntityRefused(e.getEntity(), e.getTarget())) {
            e.setCanceled(true);
        }
    }

    private static void onDetonate(ExplosionEvent.Detonate e) {
        // Nothing is cancelled here. The event's own affected-block and affected-entity lists go
        // to filterExplosion, which decides what the explosion still takes.
        LandGuard.filterExplosion(e.getLevel(), e.getAffectedBlocks(), e.getAffectedEntities());
    }

    private static void onMobGriefing(EntityMobGriefingEvent e) {
        Entity entity = e.getEntity();
        // Skips when there is no entity, when an earlier listener already chose DENY, or when
        // m_5776_ holds on the entity's m_9236_().
        if (entity == null || e.getResult() == Event.Result.DENY || entity.m_9236_().m_5776_()) {
            return;
        }
        // These types keep whatever result the event already has. Creepers, large fireballs and
        // wither skulls still pass through onDetonate when they explode.
        if (entity instanceof Zombie || entity instanceof AbstractPiglin
                || entity instanceof Creeper || entity instanceof LargeFireball
                || entity instanceof WitherSkull) {
            return;
        }
        if (LandGuard.monsterGriefRefused(entity)) {
            // Griefing is answered through the event result rather than by cancelling, and DENY
            // makes the mob's griefing check fail.
            e.setResult(Event.Result.DENY);
        }
    }

    private static void onMobDestroysBlock(LivingDestroyBlockEvent e) {
        // Players are skipped. For any other living entity the check uses only the entity's
        // m_9236_() and the block position, not which entity it is.
        if (e.getEntity() instanceof Player) {
            return;
        }
        if (LandGuard.mobGriefRefused(e.getEntity().m_9236_(), e.getPos())) {
            e.setCanceled(true);
        }
    }

    private static void onTrample(BlockEvent.FarmlandTrampleEvent e) {
        // As in onBreak, a level that is not a real Level lets the trample through unchecked.
        if (e.getLevel() instanceof Level level
                && LandGuard.trampleRefused(level, e.getPos(), e.getEntity())) {
            e.setCanceled(true);
        }
    }

    private static void onFluidPlacesBlock(BlockEvent.FluidPlaceBlockEvent e) {
        if (!(e.getLevel() instanceof Level level)) {
            return;
        }
        // Fire made by a fluid, as when lava ignites nearby blocks, is checked at the target
        // position alone. Any other new state is checked as a reach from the liquid's position to
        // the target.
        boolean refused = e.getNewState().m_60734_() instanceof BaseFireBlock
                ? LandGuard.fireRefused(level, e.getPos())
                : LandGuard.reachRefused(level, e.getLiquidPos(), e.getPos());
        if (refused) {
            // Resetting the new state to the original and cancelling together leave the target
            // block as it was.
            e.setNewState(e.getOriginalState());
            e.setCanceled(true);
        }
    }

    /**
     * No instances; every member is static.
     */
    private NeoTeamsProtection() {}
}
