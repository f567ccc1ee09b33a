/*
 * Corrects drops when a break event was cancelled but the block still changed in place, as happens
 * when only part of a block is removed. For shape blocks that lost units, it deletes the fresh
 * shape and material drops if the player may not harvest here. For a double slab reduced to a
 * single slab, it turns slab drops into the unified material item when the variant registry
 * unifies slabs. Both cases only touch item entities spawned this tick next to the position.
 */
package dev.galvimex.slate.building.forge.compat;

import dev.galvimex.slate.building.block.ShapeBehaviour;
import dev.galvimex.slate.building.variant.Shape;
import dev.galvimex.slate.building.variant.ShapeBlock;
import dev.galvimex.slate.building.variant.Variant;
import dev.galvimex.slate.building.variant.VariantRegistry;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;

final class KleeSlabsCompat {

    static volatile boolean enabled = true;

    static void register() {
        // LOWEST priority with receiveCanceled true makes this run after the listener that
        // cancelled the break, and lets it see cancelled events at all.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, BlockEvent.BreakEvent.class, KleeSlabsCompat::afterBreak);
    }

    private static void afterBreak(BlockEvent.BreakEvent event) {
        // Only cancelled events matter here; an uncancelled break is left to vanilla drop
        // handling.
        if (!enabled || !event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Player player = event.getPlayer();
        // Returns for a null player and for a player whose f_35937_ ability flag is set.
        if (player == null || player.m_150110_().f_35937_) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState before = event.getState();
        BlockState after = level.m_8055_(pos);
        // If the same block is no longer there, the break was complete, and there is no partial
        // result to correct.
        if (!after.m_60713_(before.m_60734_())) {
            return;
        }
        if (before.m_60734_() instanceof ShapeBlock shape) {
            // Drops are kept when no units were lost, or when the player is allowed to harvest at
            // this position.
            if (shape.units(after) >= shape.units(before) || ShapeBehaviour.canHarvest(level, pos, player)) {
                return;
            }
            BlockState material = ShapeBlock.material(level, pos);
            // f_41852_ stands for no material, and in that case the predicate below matches only
            // the shape item.
            Item materialItem = material == null ? Items.f_41852_ : material.m_60734_().m_5456_();
            Item shapeItem = before.m_60734_().m_5456_();
            forFreshDrops(level, pos, stack -> stack.m_150930_(shapeItem)
                            || (materialItem != Items.f_41852_ && stack.m_150930_(materialItem)),
                    Entity::m_146870_);
            return;
        }
        // The before state is checked for the slab type property before it is read; the after
        // state is known to have it, since its block matched before.
        if (before.m_60734_() instanceof SlabBlock && before.m_61138_(SlabBlock.f_56353_)
                && before.m_61143_(SlabBlock.f_56353_) == SlabType.DOUBLE
                && after.m_61143_(SlabBlock.f_56353_) != SlabType.DOUBLE) {
            VariantRegistry registry = VariantRegistry.get();
            if (!registry.unifies()) {
                return;
            }
            Item slabItem = before.m_60734_().m_5456_();
            // The slab's own item is identified, and only a SLAB-shaped variant with a real
            // material item is converted.
            Optional<Variant> variant = registry.identify(new ItemStack(slabItem));
            if (variant.isEmpty() || variant.get().shape() != Shape.SLAB) {
                return;
            }
            Item materialItem = variant.get().material().m_5456_();
            if (materialItem == Items.f_41852_) {
                return;
            }
            // Each matching drop keeps its count but changes item; for example, a stack of one
            // slab becomes one material item.
            forFreshDrops(level, pos, stack -> stack.m_150930_(slabItem),
                    item -> item.m_32045_(new ItemStack(materialItem,
                            item.m_32055_().m_41613_())));
        }
    }

    // Applies the action to matching item entities spawned this tick around the position.
    private static void forFreshDrops(ServerLevel level, BlockPos pos,
                                      Predicate<ItemStack> match, Consumer<ItemEntity> action) {
        // Candidates come from the unit cube at pos expanded by 0.5. They must have f_19797_ equal
        // to 0, pass m_6084_ and satisfy match before action runs on them.
        for (ItemEntity drop : level.m_6443_(ItemEntity.class,
                new AABB(pos).m_82400_(0.5),
                entity -> entity.f_19797_ == 0
                        && entity.m_6084_()
                        && match.test(entity.m_32055_()))) {
            action.accept(drop);
        }
    }

    private KleeSlabsCompat() {}
}
