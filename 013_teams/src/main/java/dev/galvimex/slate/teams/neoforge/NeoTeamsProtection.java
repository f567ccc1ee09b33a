/*
 * Turns NeoForge game-bus events into LandGuard checks and applies each refusal to the matching
 * event: cancelling it, denying block or item use, turning off mob griefing, or leaving explosions
 * to LandGuard's filtering of the affected lists. Calling register attaches all thirteen handlers
 * at HIGH priority, so they run before NORMAL and lower listeners on the same events. Handlers
 * that need a Level skip their check when the event's level is not one, which lets the action
 * through. No state is kept between events.
 */
package dev.galvimex.slate.teams.neoforge;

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
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * NeoForge adapters onto {@link LandGuard}. Each hook passes its event's data
 * to LandGuard and applies the answer to the event.
 */
final class NeoTeamsProtection {

    static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;

        // HIGH priority lets a refusal land before default-priority listeners act on the same
        // event.
        bus.addListener(EventPriority.HIGH, BlockEvent.BreakEvent.class, NeoTeamsProtection::onBreak);
        bus.addListener(EventPriority.HIGH, BlockEvent.EntityPlaceEvent.class, NeoTeamsProtection::onPlace);
        bus.addListener(EventPriority.HIGH, PlayerInteractEvent.RightClickBlock.class, NeoTeamsProtection::onUseBlock);
        bus.addListener(EventPriority.HIGH, PlayerInteractEvent.LeftClickBlock.class, NeoTeamsProtection::onHitBlock);
        bus.addListener(EventPriority.HIGH, PlayerInteractEvent.RightClickItem.class, NeoTeamsProtection::onUseItem);
        bus.addListener(EventPriority.HIGH, PlayerInteractEvent.EntityInteract.class, NeoTeamsProtection::onUseEntity);
        bus.addListener(EventPriority.HIGH, PlayerInteractEvent.EntityInteractSpecific.class, NeoTeamsProtection::onUseEntityAt);
        bus.addListener(EventPriority.HIGH, AttackEntityEvent.class, NeoTeamsProtection::onAttackEntity);
        bus.addListener(EventPriority.HIGH, ExplosionEvent.Detonate.class, NeoTeamsProtection::onDetonate);
        bus.addListener(EventPriority.HIGH, EntityMobGriefingEvent.class, NeoTeamsProtection::onMobGriefing);
        bus.addListener(EventPriority.HIGH, LivingDestroyBlockEvent.class, NeoTeamsProtection::onMobDestroysBlock);
        bus.addListener(EventPriority.HIGH, BlockEvent.FarmlandTrampleEvent.class, NeoTeamsProtection::onTrample);
        bus.addListener(EventPriority.HIGH, BlockEvent.FluidPlaceBlockEvent.class, NeoTeamsProtection::onFluidPlacesBlock);
    }

    // ── Block protection ────────────────────────────────────────────────

    private static void onBreak(BlockEvent.BreakEvent e) {
        // A refused break cancels the event so the block stays; if the event's level is not a
        // Level, the break is not checked.
        if (e.getLevel() instanceof Level level && LandGuard.breakRefused(e.getPlayer(), level, e.getPos())) {
            e.setCanceled(true);
        }
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getLevel() instanceof Level level)) return;
        if (e instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            // All cells or none: one refused cell cancels the whole placement.
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                if (LandGuard.placeRefused(e.getEntity(), level, snapshot.getPos())) {
                    // Returning at the first refusal skips checking the remaining snapshots.
                    e.setCanceled(true);
                    return;
                }
            }
        } else if (LandGuard.placeRefused(e.getEntity(), level, e.getPos())) {
            e.setCanceled(true);
        }
    }

    // ── Interaction ─────────────────────────────────────────────────────

    private static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        Player player = e.getEntity();
        // Bit 1 refuses the block use, bit 2 the item use.
        int refused = LandGuard.useBlock(player, e.getLevel(), e.getHand(), e.getHitVec());
        // Example: refused = 3 denies both the block and the held item; refused = 2 leaves the
        // block usable but stops the item; 0 changes nothing.
        if (refused == 0) return;
        if ((refused & 1) != 0) {
            e.setUseBlock(TriState.FALSE);
            // For a spectator the whole event is also cancelled, not only the block use.
            if (player.isSpectator()) e.setCanceled(true);
        }
        if ((refused & 2) != 0) {
            e.setUseItem(TriState.FALSE);
        }
    }

    private static void onHitBlock(PlayerInteractEvent.LeftClickBlock e) {
        // Only ABORT is exempt; every other stage of a left click goes through the attack-block
        // check.
        if (e.getAction() == PlayerInteractEvent.LeftClickBlock.Action.ABORT) return;
        if (LandGuard.attackBlockRefused(e.getEntity(), e.getLevel(), e.getPos())) {
            e.setCanceled(true);
        }
    }

    private static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (LandGuard.useItemRefused(e.getEntity(), e.getLevel(), e.getHand())) {
            // The FAIL result is what callers get back for the cancelled item use.
            e.setCancellationResult(InteractionResult.FAIL);
            e.setCanceled(true);
        }
    }

    private static void onUseEntity(PlayerInteractEvent.EntityInteract e) {
        if (LandGuard.useEntityRefused(e.getEntity(), e.getTarget())) {
            e.setCancellationResult(InteractionResult.FAIL);
            e.setCanceled(true);
        }
    }

    private static void onUseEntityAt(PlayerInteractEvent.EntityInteractSpecific e) {
        // Same check as onUseEntity, so a refusal applies whichever of the two entity-interaction
        // events fires.
        if (LandGuard.useEntityRefused(e.getEntity(), e.getTarget())) {
            e.setCancellationResult(InteractionResult.FAIL);
            e.setCanceled(true);
        }
    }

    private static void onAttackEntity(AttackEntityEvent e) {
        // Attacks are checked by attacker and target only, with no position passed.
        if (LandGuard.attackEntityRefused(e.getEntity(), e.getTarget())) {
            e.setCanceled(true);
        }
    }

    // ── Environment ─────────────────────────────────────────────────────

    private static void onDetonate(ExplosionEvent.Detonate e) {
        // The event itself is never cancelled, so the explosion always goes ahead; any protection
        // comes from LandGuard's handling of the affected block and entity lists it is given.
        LandGuard.filterExplosion(e.getLevel(), e.getAffectedBlocks(), e.getAffectedEntities());
    }

    private static void onMobGriefing(EntityMobGriefingEvent e) {
        Entity entity = e.getEntity();
        // Null entities, events already denied and client-side levels are skipped, so only
        // server-side griefing that would otherwise happen is checked.
        if (entity == null || !e.canGrief() || entity.level().isClientSide()) return;
        // These entities are left out of the monster grief check.
        if (entity instanceof Zombie || entity instanceof AbstractPiglin
                || entity instanceof Creeper || entity instanceof LargeFireball
                || entity instanceof WitherSkull) return;
        // This can only turn griefing off; it never re-enables an event another listener already
        // denied.
        if (LandGuard.monsterGriefRefused(entity)) {
            e.setCanGrief(false);
        }
    }

    private static void onMobDestroysBlock(LivingDestroyBlockEvent e) {
        if (e.getEntity() instanceof Player) return; // player-caused edits are the player's
        // Any non-player living entity breaking a block goes through the mob-grief check by level
        // and position only.
        if (LandGuard.mobGriefRefused(e.getEntity().level(), e.getPos())) {
            e.setCanceled(true);
        }
    }

    private static void onTrample(BlockEvent.FarmlandTrampleEvent e) {
        // Trampling by any entity is checked, with the entity passed along, at the farmland's
        // position.
        if (e.getLevel() instanceof Level level
                && LandGuard.trampleRefused(level, e.getPos(), e.getEntity())) {
            e.setCanceled(true);
        }
    }

    private static void onFluidPlacesBlock(BlockEvent.FluidPlaceBlockEvent e) {
        if (!(e.getLevel() instanceof Level level)) return;
        BlockState result = e.getNewState();
        // A fire block takes the fire check at the target cell only; any other block the fluid
        // places takes the two-cell reach check.
        boolean refused = result.getBlock() instanceof BaseFireBlock
                ? LandGuard.fireRefused(level, e.getPos())
                // Checks both the fluid's cell and the cell it places into.
                : LandGuard.reachRefused(level, e.getLiquidPos(), e.getPos());
        if (refused) {
            e.setCanceled(true);
        }
    }

    /**
     * Private constructor: the class only holds static handlers and is never instantiated.
     */
    private NeoTeamsProtection() {}
}
