// Stand-in for Minecraft's Toast: a notice in the top-right corner that draws itself at its own origin
// and says, from how long it has shown, whether it stays.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Visibility render(GuiGraphics guiGraphics, ToastComponent toastComponent, long timeSinceLastVisible);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    /** Whether a toast stays up. */
    enum Visibility {
        SHOW,
        HIDE
    }
}
