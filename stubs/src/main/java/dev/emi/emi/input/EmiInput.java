// Stand-in for EMI's EmiInput: the modifier keys held, as EMI's bind masks.
package dev.emi.emi.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

public class EmiInput {
    public static final int CONTROL_MASK = 1;
    public static final int ALT_MASK = 2;
    public static final int SHIFT_MASK = 4;

    public static boolean isShiftDown() {
        return Screen.hasShiftDown();
    }

    public static boolean isControlDown() {
        return Screen.hasControlDown();
    }

    /** The mask of a modifier key's code, 0 for other keys. */
    public static int maskFromCode(int code) {
        return switch (code) {
            case InputConstants.KEY_LCONTROL, InputConstants.KEY_RCONTROL -> CONTROL_MASK;
            case InputConstants.KEY_LALT, InputConstants.KEY_RALT -> ALT_MASK;
            case InputConstants.KEY_LSHIFT, InputConstants.KEY_RSHIFT -> SHIFT_MASK;
            default -> 0;
        };
    }

    /** The mask of the modifiers held now. */
    public static int getCurrentModifiers() {
        // Alt is never added here, unlike EMI, whose mask also holds Alt.
        return (isControlDown() ? CONTROL_MASK : 0) | (isShiftDown() ? SHIFT_MASK : 0);
    }
}
