package dev.galvimex.slate.menu.client.creative;

import dev.galvimex.slate.menu.mixin.MouseHandlerPosAccessor;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_481;
import net.minecraft.class_490;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/// Puts the pointer back where it was when an inventory screen is closed and an inventory screen is opened again
/// shortly after.
public final class InventoryPointer {

    /**
     * Six hundred milliseconds.
     */
    private static final long WINDOW_NS = 600_000_000L;

    private static double x, y;
    private static long closedAt;

    private InventoryPointer() {
    }

    /**
     * Records the raw mouse handler position and the time, for opened to check.
     */
    public static void leaving(@Nullable class_437 current, @Nullable class_437 next) {
        // Only closing to no screen counts, not switching to another screen.
        if (next == null && inventory(current)) {
            var mc = class_310.method_1551();
            x = mc.field_1729.method_1603();
            y = mc.field_1729.method_1604();
            closedAt = System.nanoTime();
        }
    }

    public static void opened() {
        // Zero means nothing is pending; every call past this point clears the mark, so a position
        // is restored once at most.
        if (closedAt == 0) return;
        var mc = class_310.method_1551();
        var now = mc.field_1755;
        if (now == null) return;
        long since = System.nanoTime() - closedAt;
        closedAt = 0;
        // An inventory closed and a different screen opened still uses up the mark.
        if (since > WINDOW_NS || !inventory(now)) return;
        // Moves the real cursor and the position the mouse handler last saw.
        GLFW.glfwSetCursorPos(mc.method_22683().method_4490(), x, y);
        if (mc.field_1729 instanceof MouseHandlerPosAccessor pos) {
            pos.slate$setXpos(x);
            pos.slate$setYpos(y);
        }
    }

    private static boolean inventory(@Nullable class_437 screen) {
        if (screen == null) return false;
        return screen instanceof class_490
                || screen instanceof class_481
                // Matched by name so that BetterInventory is not a dependency.
                || screen.getClass().getName().startsWith("dev.galvimex.betterinventory.")
                && screen.getClass().getName().endsWith("BetterInventoryScreen");
    }
}
