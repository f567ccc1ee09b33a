package dev.galvimex.slate.building.client.mode;

/**
 * The client's own building state: the block reach bonus granted to the local player, read by the
 * client reach mixin and by {@code FabricReach} on the client side.
 */
public final class ClientModeState {

    /**
     * volatile so a new bonus is seen by readers on other threads.
     */
    private static volatile int reachBonus;

    /** Extra blocks of reach the local player has; zero when none is granted. */
    public static int reachBonus() {
        return reachBonus;
    }

    /** Sets the local player's bonus; a non-positive value clears it. */
    public static void setReachBonus(int blocks) {
        // Negative values are stored as zero, so the getter never returns less than zero.
        reachBonus = Math.max(0, blocks);
    }

    private ClientModeState() {
    }
}
