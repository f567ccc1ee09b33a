// Stand-in for Minecraft's MouseHandler: keeps the pointer position (in window pixels) and hands presses,
// releases, drags and scrolls to the open screen in GUI coordinates, as the real one does.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isLeftPressed() {
        // This reads the last pressed button, so pressing another while the left is held gives
        // false; the game tracks the left button on its own.
        return activeButton == 0;
    }

    /** A button going down ({@code action} 1) or up (0). */
    public void onPress(long window, int button, int action, int mods) {
        if (window != minecraft.getWindow().getWindow()) return;
        boolean down = action == 1;
        activeButton = down ? button : -1;
        Screen screen = minecraft.screen;
        if (screen == null || minecraft.getOverlay() != null) return;
        double x = guiX();
        double y = guiY();
        if (down) {
            screen.mouseClicked(x, y, button);
        } else {
            screen.mouseReleased(x, y, button);
        }
    }

    public void onScroll(long window, double xoffset, double yoffset) {
        if (window != minecraft.getWindow().getWindow()) return;
        Screen screen = minecraft.screen;
        if (screen == null || minecraft.getOverlay() != null) return;
        boolean discrete = minecraft.options.discreteMouseScroll().get();
        double sensitivity = minecraft.options.mouseWheelSensitivity().get();
        double dx = (discrete ? Math.signum(xoffset) : xoffset) * sensitivity;
        double dy = (discrete ? Math.signum(yoffset) : yoffset) * sensitivity;
        screen.mouseScrolled(guiX(), guiY(), dx, dy);
    }

    /** The pointer moved to ({@code xpos}, {@code ypos}) window pixels; with a button held that is a drag. */
    public void onMove(long window, double xpos, double ypos) {
        if (window != minecraft.getWindow().getWindow()) return;
        Window w = minecraft.getWindow();
        double dx = (xpos - this.xpos) * w.getGuiScaledWidth() / w.getScreenWidth();
        double dy = (ypos - this.ypos) * w.getGuiScaledHeight() / w.getScreenHeight();
        this.xpos = xpos;
        this.ypos = ypos;
        Screen screen = minecraft.screen;
        if (screen == null || minecraft.getOverlay() != null) return;
        screen.mouseMoved(guiX(), guiY());
        if (activeButton != -1) {
            screen.mouseDragged(guiX(), guiY(), activeButton, dx, dy);
        }
    }

    private double guiX() {
        Window w = minecraft.getWindow();
        return xpos * w.getGuiScaledWidth() / w.getScreenWidth();
    }

    private double guiY() {
        Window w = minecraft.getWindow();
        return ypos * w.getGuiScaledHeight() / w.getScreenHeight();
    }
}
