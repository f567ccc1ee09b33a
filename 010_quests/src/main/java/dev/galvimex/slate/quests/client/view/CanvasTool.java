package dev.galvimex.slate.quests.client.view;

import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * A modal canvas interaction. Each input method returns true when the tool handled the event;
 * every default does nothing and returns false.
 */
public interface CanvasTool {

    /**
     * node is null when the click lands on empty canvas.
     */
    default boolean mouseClicked(QuestCanvas canvas, @Nullable NodeView node,
                                 double mx, double my, int button) { return false; }

    /**
     * dx and dy are the mouse movement since the last drag event.
     */
    default boolean mouseDragged(QuestCanvas canvas, double mx, double my, int button,
                                 double dx, double dy) { return false; }

    default boolean mouseReleased(QuestCanvas canvas, double mx, double my, int button) { return false; }

    /**
     * Returning true stops the canvas from applying its own handling of the key.
     */
    default boolean keyPressed(QuestCanvas canvas, int key, int scan, int modifiers) { return false; }

    /** Drawing done by the tool beneath the canvas's own overlay content. */
    default void renderUnder(GuiGraphics g, QuestCanvas canvas, int mouseX, int mouseY) {}

    /** Drawing done by the tool above the canvas's own content. */
    default void renderOver(GuiGraphics g, QuestCanvas canvas, int mouseX, int mouseY) {}

    /** Whether the tool is quiet; false by default. */
    default boolean quiet() { return false; }
}
