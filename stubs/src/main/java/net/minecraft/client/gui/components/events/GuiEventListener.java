// Stand-in for Minecraft's GuiEventListener: something on a screen that can take mouse and keyboard
// input and focus. Every input method answers "not handled" unless overridden.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default void mouseMoved(double mouseX, double mouseY) {
    }

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    void setFocused(boolean focused);

    /** Where keyboard navigation goes next within this element: here, unless it already has focus. */
    default net.minecraft.client.gui.ComponentPath nextFocusPath(net.minecraft.client.gui.navigation.FocusNavigationEvent event) {
        // Minecraft's default gives null; this stub, like Minecraft's widgets, offers any
        // unfocused element.
        return isFocused() ? null : net.minecraft.client.gui.ComponentPath.leaf(this);
    }

    boolean isFocused();
}
