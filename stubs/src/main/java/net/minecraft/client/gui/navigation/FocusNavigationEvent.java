// Stand-in for Minecraft's FocusNavigationEvent: a keyboard move of the GUI focus (Tab, arrows, first focus).
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
    /** Tab or Shift+Tab. */
    record TabNavigation(boolean forward) implements FocusNavigationEvent {
    }

    /** The first focus a screen gives. */
    record InitialFocus() implements FocusNavigationEvent {
    }
}
