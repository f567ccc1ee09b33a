package dev.galvimex.slate.veinminer.server;

import dev.galvimex.slate.veinminer.config.VeinServerConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Redirects or buffers item entities and experience orbs spawned while a capture is active.
 */
public final class DropCollector {

    /**
     * With sink set, every item drop goes to the list; otherwise drops are moved by mode around
     * the origin center.
     */
    private record Capture(ServerLevel level, @Nullable ServerPlayer player, Vec3 at, VeinServerConfig.Drops mode,
                           @Nullable List<ItemStack> sink) {
    }

    /**
     * A single slot, so only one capture can be active at a time and a new begin or collect
     * overwrites it.
     */
    @Nullable private static Capture active;

    /**
     * IN_PLACE needs no redirection, so it leaves no capture at all.
     */
    public static void begin(ServerLevel level, ServerPlayer player, BlockPos origin, VeinServerConfig.Drops mode) {
        active = mode == VeinServerConfig.Drops.IN_PLACE ? null
                : new Capture(level, player, Vec3.atCenterOf(origin), mode, null);
    }

    /** Capture every item drop into {@code sink}, regardless of drop mode. */
    static void collect(ServerLevel level, List<ItemStack> sink) {
        // The mode is ignored when sink is set, so IN_PLACE and the zero position are only
        // placeholders.
        active = new Capture(level, null, Vec3.ZERO, VeinServerConfig.Drops.IN_PLACE, sink);
    }

    /**
     * Callers must pair this with begin or collect, or later drops in that level keep being
     * captured.
     */
    public static void end() {
        active = null;
    }

    /** @return true if the drop was captured and the vanilla spawn should be cancelled */
    public static boolean intercept(ServerLevel level, Entity entity) {
        Capture c = active;
        // Drops in any other level spawn normally.
        if (c == null || c.level != level) {
            return false;
        }
        if (c.sink != null) {
            if (entity instanceof ItemEntity item) {
                c.sink.add(item.getItem().copy());
                return true;
            }
            // A sink collects items only; orbs and other entities still spawn.
            return false;
        }
        if (entity instanceof ItemEntity item) {
            // A removed player falls through to the origin-center relocation below.
            if (c.mode == VeinServerConfig.Drops.INVENTORY && c.player != null && !c.player.isRemoved()) {
                ItemStack stack = item.getItem().copy();
                // Drop the capture across our own pickup so any overflow spawn falls through normally.
                active = null;
                try {
                    // add shrinks the stack by what fit, so what remains afterwards is the
                    // overflow.
                    c.player.getInventory().add(stack);
                } finally {
                    // Restored in finally so an exception inside add cannot leave the capture
                    // cleared.
                    active = c;
                }
                if (stack.isEmpty()) {
                    return true; // fully absorbed: the entity never enters the world
                }
                item.setItem(stack);
                item.setPos(c.player.getX(), c.player.getY(), c.player.getZ());
                item.setNoPickUpDelay();
                return false; // remainder spawns at the player with no pickup delay
            }
            item.setPos(c.at.x, c.at.y, c.at.z);
        } else if (entity instanceof ExperienceOrb orb) {
            // Orbs go to the player in INVENTORY mode; unlike items, a removed player is not
            // checked here.
            Vec3 to = c.mode == VeinServerConfig.Drops.INVENTORY && c.player != null ? c.player.position() : c.at;
            orb.setPos(to.x, to.y, to.z);
        }
        return false;
    }

    private DropCollector() {
    }
}
