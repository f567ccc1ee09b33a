package dev.galvimex.slate.teams.server.platform;

import dev.galvimex.slate.core.platform.Services;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * The platform questions Teams needs that the engine does not already answer.
 */
public interface TeamsPlatform {

    /**
     * Each call goes through Services.load; callers that need the result often should keep the
     * instance.
     */
    static TeamsPlatform get() {
        return Services.load(TeamsPlatform.class);
    }

    /**
     * Whether this player is something other than a real connected human.
     */
    boolean isFakePlayer(class_1657 player);

    /**
     * Whether this specific position holds items.
     *
     * <p>Given the state and block entity a caller has already resolved rather than a world to
     * look them up in.
     */
    boolean holdsItems(class_1937 level, class_2338 pos, class_2680 state, class_2586 blockEntity);

    /**
     * Whether a player-initiated break of {@code state} at {@code pos} may proceed.
     */
    boolean breakAllowed(class_3222 player, class_3218 level, class_2338 pos, class_2680 state);
}
