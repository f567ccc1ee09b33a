// Test double of BetterInventory's InventorySwap (a sibling mod, not in this repository): where its button sits on
// the survival inventory, the two members Slate Crafting's BetterInventoryCompat reads by reflection.
package dev.galvimex.betterinventory.client;

import net.minecraft.client.gui.screens.Screen;

public final class InventorySwap {
    /** When set, the lookup throws, as a BetterInventory that cannot place its button would. */
    public static boolean broken;

    private InventorySwap() {}

    public static int buttonX(Screen screen) {
        // Only buttonX throws. buttonY keeps answering, so a failed lookup is reported through the
        // X call alone.
        if (broken) throw new IllegalStateException("no button on " + screen);
        // The compat test expects the kept-clear square 4 pixels left of and above this point.
        // Changing either offset here changes its expected bounds.
        return screen.width / 2 + 90;
    }

    public static int buttonY(Screen screen) {
        return screen.height / 2 - 83;
    }
}
