// Stand-in for Forge's CustomizeGuiOverlayEvent: a chance for listeners to change or take over part of the HUD.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    private final Window window;
    private final GuiGraphics guiGraphics;

    protected CustomizeGuiOverlayEvent(Window window, GuiGraphics guiGraphics) {
        this.window = window;
        this.guiGraphics = guiGraphics;
    }

    public Window getWindow() {
        return this.window;
    }

    public GuiGraphics getGuiGraphics() {
        return this.guiGraphics;
    }

    /** One boss bar about to be drawn at x, y; cancelling takes it over; the increment is the step to the next. */
    public static class BossEventProgress extends CustomizeGuiOverlayEvent {
        private final LerpingBossEvent bossEvent;
        private final int x;
        private final int y;
        private int increment;

        public BossEventProgress(Window window, GuiGraphics guiGraphics, LerpingBossEvent bossEvent, int x, int y,
                                 int increment) {
            super(window, guiGraphics);
            this.bossEvent = bossEvent;
            this.x = x;
            this.y = y;
            this.increment = increment;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public int getIncrement() {
            return this.increment;
        }
    }

    /** The F3 screen's left and right text columns, which listeners may change before they are drawn. */
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final java.util.ArrayList<String> left;
        private final java.util.ArrayList<String> right;

        public DebugText(Window window, GuiGraphics guiGraphics, java.util.ArrayList<String> left,
                         java.util.ArrayList<String> right) {
            super(window, guiGraphics);
            this.left = left;
            this.right = right;
        }

        public java.util.ArrayList<String> getLeft() {
            return this.left;
        }

        public java.util.ArrayList<String> getRight() {
            return this.right;
        }
    }
}
