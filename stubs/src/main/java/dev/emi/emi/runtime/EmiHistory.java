// Stand-in for EMI's EmiHistory: the screens the viewer came from, to go back to.
package dev.emi.emi.runtime;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class EmiHistory {
    private static final Deque<Screen> HISTORY = new ArrayDeque<>();

    /** Goes back to the last screen, or closes the open one when there is none. */
    public static void pop() {
        Minecraft.getInstance().setScreen(HISTORY.isEmpty() ? null : HISTORY.pop());
    }

    public static void clear() {
        HISTORY.clear();
    }
}
