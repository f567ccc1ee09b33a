package dev.galvimex.slate.crafting.compat;

import dev.emi.emi.api.widget.Bounds;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.class_437;
import net.minecraft.class_490;

/**
 * Keeps EMI clear of BetterInventory's button on the survival inventory. The button's position is
 * asked of BetterInventory through reflection; if that is not possible, a fixed offset from the
 * screen's center is used.
 */
public final class BetterInventoryCompat {
    private static final String MOD = "betterinventory";
    private static final String SWAP = "dev.galvimex.betterinventory.client.InventorySwap";

    /** Fallback offsets of the button from the screen's center. */
    private static final int HALF_W = 175;
    /**
     * Fallback position: x = width/2 − 175 and y = height/2 + 115. On a 480x270 screen that gives
     * (65, 250).
     */
    private static final int BELOW = 115;

    /** The button's size and the margin kept around it. */
    private static final int SIZE = 18;
    /**
     * The excluded area is 26x26: the 18-pixel button plus 4 pixels on each side, starting 4
     * pixels up and left of the button.
     */
    private static final int FRAME = 4;

    /**
     * Null until the first check. After that it holds the cached result of the mod lookup.
     */
    private static Boolean present;
    /**
     * Resolution is attempted only once. If lookup fails, both methods stay null and the fallback
     * is always used.
     */
    private static boolean resolved;
    private static Method buttonX;
    private static Method buttonY;

    private BetterInventoryCompat() {
    }

    public static void exclusion(class_437 screen, Consumer<Bounds> out) {
        // Only the survival inventory screen gets an exclusion, and only when the mod is loaded.
        if (!(screen instanceof class_490) || !present()) {
            return;
        }
        int x = screen.field_22789 / 2 - HALF_W;
        int y = screen.field_22790 / 2 + BELOW;
        resolve();
        if (buttonX != null && buttonY != null) {
            try {
                // If buttonX succeeds and buttonY then fails, x keeps the reflected value while y
                // keeps the fallback.
                x = (int) buttonX.invoke(null, screen);
                y = (int) buttonY.invoke(null, screen);
            } catch (ReflectiveOperationException | RuntimeException e) {
                buttonX = null; // stop asking after a failure; the fallback is used from now on
            }
        }
        out.accept(new Bounds(x - FRAME, y - FRAME, SIZE + 2 * FRAME, SIZE + 2 * FRAME));
    }

    private static boolean present() {
        if (present == null) {
            present = SlatePlatform.get().isModLoaded(MOD);
        }
        return present;
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            Class<?> swap = Class.forName(SWAP);
            buttonX = swap.getMethod("buttonX", class_437.class);
            buttonY = swap.getMethod("buttonY", class_437.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            buttonX = null;
            buttonY = null;
        }
    }
}
