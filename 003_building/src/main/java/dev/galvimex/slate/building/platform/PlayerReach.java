package dev.galvimex.slate.building.platform;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;

public final class PlayerReach {

    /** The player's block interaction range, as reported by the platform. */
    public static double blockInteractionRange(class_1657 player) {
        return BuildingPlatform.get().blockReach(player);
    }

    /** Whether the player can interact with the block at {@code pos}, with optional padding. */
    public static boolean canInteractWithBlock(class_1657 player, class_2338 pos, double padding) {
        // Padding is added to the range before squaring, so a negative padding shrinks the allowed
        // distance.
        double range = blockInteractionRange(player) + padding;
        // The squared distance is compared against the squared range, which avoids a sqrt. The
        // test is strict, so a distance exactly equal to the range fails.
        return new class_238(pos).method_49271(player.method_33571()) < range * range;
    }

    private PlayerReach() {
    }
}
