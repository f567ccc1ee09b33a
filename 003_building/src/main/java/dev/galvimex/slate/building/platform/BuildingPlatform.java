package dev.galvimex.slate.building.platform;

import dev.galvimex.slate.core.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What the building module needs from the mod loader: permission checks and placements that
 * protection mods see, menus, fake players, creative tabs and the extended block reach.
 */
public interface BuildingPlatform {

    /** The implementation for the running loader, listed in {@code META-INF/services}. */
    static BuildingPlatform get() {
        // Holder's field is set on first access, so the service lookup waits until the first
        // get().
        return Holder.INSTANCE;
    }

    /**
     * The state shown to protection listeners when asking whether a block may be broken. The
     * state itself is reported, so listeners judge the block that is really there.
     */
    static BlockState permissionProbe(BlockState state) {
        return state;
    }

    /** Whether the player may break the block at {@code pos}. */
    boolean canBreak(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state);

    /** Places {@code state} at {@code pos} as the player; false when it was not placed or was undone. */
    boolean tryPlace(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state,
                     Direction side, int flags);

    void openMenu(ServerPlayer player, MenuProvider provider);

    /**
     * Lets callers tell fake players from real ones.
     */
    boolean isFakePlayer(Player player);

    CreativeModeTab.Builder creativeTabBuilder();

    /** The player's block interaction range, any granted bonus included. */
    double blockReach(Player player);

    /** Grants the player {@code blocks} of extra block reach, replacing an earlier grant. */
    void setReachBonus(Player player, double blocks);

    /**
     * Removes any grant, so blockReach falls back to the base range.
     */
    void clearReachBonus(Player player);

    /** Looks the implementation up once, on first use. */
    final class Holder {
        /**
         * Set once during class initialisation; every get() returns this same instance.
         */
        static final BuildingPlatform INSTANCE = Services.load(BuildingPlatform.class);

        private Holder() {
        }
    }
}
