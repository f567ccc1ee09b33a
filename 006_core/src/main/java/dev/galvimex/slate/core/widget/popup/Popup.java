package dev.galvimex.slate.core.widget.popup;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Something drawn over the open screen that takes the input first while it is open: a menu, a
 * dialog. {@link Popups} opens, draws, feeds and closes popups; Escape not taken by the popup
 * closes it.
 */
public interface Popup {

    /** Whether the point belongs to the popup; clicks elsewhere close a popup that is not modal. */
    boolean contains(double mouseX, double mouseY);

    /** Draws the popup over the screen. */
    void render(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** A click inside the popup; whether it was used. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The defaults answer false: the popup takes no input of that kind.
        return false;
    }

    /**
     * Popups treats a release or drag as used when this answers true or the popup is modal.
     */
    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /**
     * Answering false to Escape lets Popups close the popup.
     */
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char c, int modifiers) {
        return false;
    }

    /** Whether the popup claims the whole screen: nothing behind it takes input while it is open. */
    default boolean isModal() {
        return false;
    }

    /** Starts a closing animation and answers true, or answers false to be removed at once. */
    default boolean beginClose() {
        // After true, Popups keeps drawing the popup, without input, until closeFinished answers
        // true.
        return false;
    }

    /** Whether a closing animation has finished. */
    default boolean closeFinished() {
        // Only asked of popups whose beginClose answered true.
        return true;
    }
}
