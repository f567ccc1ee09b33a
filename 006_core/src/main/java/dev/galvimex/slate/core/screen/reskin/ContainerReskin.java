package dev.galvimex.slate.core.screen.reskin;

/**
 * The container screens' backgrounds under the reskin. A screen that paints its own panel says so from
 * its background pass instead of drawing vanilla's.
 */
public final class ContainerReskin {

    /**
     * Called from a container screen's background pass: the screen paints its panel itself. The reskin
     * draws no container panels of its own, so there is nothing to hold back.
     */
    public static void ownBackground() {
    }

    /**
     * Only static members; never instantiated.
     */
    private ContainerReskin() {}
}
