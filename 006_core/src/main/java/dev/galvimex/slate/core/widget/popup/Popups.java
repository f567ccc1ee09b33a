package dev.galvimex.slate.core.widget.popup;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The open popups, a stack over the screen they were opened on. The newest is on top and takes
 * the input first; a screen change closes them all.
 *
 * <p>The screen host calls {@link #render} after the screen has drawn, and hands its input to the
 * input methods here before the screen sees it; each answers whether the popups used it.
 */
public final class Popups {

    /** Depth the popups draw at, over the screen's items and widgets. */
    private static final float Z = 400f;

    /**
     * Oldest first: the last entry is the top popup.
     */
    private static final List<Popup> OPEN = new ArrayList<>();
    /** Popups playing their closing animation; they draw, but take no input. */
    private static final List<Popup> CLOSING = new ArrayList<>();
    /** The screen the popups belong to. */
    @Nullable private static Screen owner;

    /** Opens {@code popup} on top of the others; opening an open popup does nothing. */
    public static void open(Popup popup) {
        live();
        if (OPEN.contains(popup)) return;
        // The owner is taken only when the first popup opens. Later ones belong to the same
        // screen.
        if (OPEN.isEmpty()) owner = Minecraft.getInstance().screen;
        // Reopening a popup that is still closing takes it out of CLOSING, so it is not drawn
        // twice.
        CLOSING.remove(popup);
        OPEN.add(popup);
    }

    /** Closes {@code popup}, with its closing animation when it has one. */
    public static void close(Popup popup) {
        // Closing a popup that is not open, or is already closing, does nothing.
        if (!OPEN.remove(popup)) return;
        if (popup.beginClose()) CLOSING.add(popup);
    }

    /** Closes every popup at once. */
    public static void closeAll() {
        OPEN.clear();
        CLOSING.clear();
    }

    /** Whether {@code popup} is open. */
    public static boolean isOpen(Popup popup) {
        live();
        return OPEN.contains(popup);
    }

    /** Whether any popup is open. */
    public static boolean any() {
        live();
        return !OPEN.isEmpty();
    }

    /** The popup on top, or null. */
    @Nullable
    public static Popup top() {
        live();
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    /** Drops the popups when the screen they were opened on is gone. */
    private static void live() {
        // Compared by identity. Any screen change, including to no screen, drops every popup at
        // once, with no closing animation.
        if ((!OPEN.isEmpty() || !CLOSING.isEmpty()) && Minecraft.getInstance().screen != owner) closeAll();
    }

    // =========================================================================
    // From the screen host
    // =========================================================================

    /** Draws the popups, oldest first, and drops the closing ones that have finished. */
    public static void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        live();
        if (OPEN.isEmpty() && CLOSING.isEmpty()) return;
        // Finished popups are dropped before drawing, so they are never drawn a frame too long.
        CLOSING.removeIf(Popup::closeFinished);
        g.pose().pushPose();
        // Lifted to depth 400 so popups draw over the screen's items and widgets.
        g.pose().translate(0f, 0f, Z);
        // Closing popups draw first, under the open ones, with the pointer at (-1, -1) so they
        // show no hover. Copies are iterated so a render that opens or closes a popup does not
        // change the list being walked.
        for (Popup p : new ArrayList<>(CLOSING)) {
            p.render(g, -1, -1, partialTick);
        }
        List<Popup> open = new ArrayList<>(OPEN);
        for (int i = 0; i < open.size(); i++) {
            // Only the top popup sees the pointer, so nothing under it shows hover.
            boolean top = i == open.size() - 1;
            open.get(i).render(g, top ? mouseX : -1, top ? mouseY : -1, partialTick);
        }
        g.pose().popPose();
    }

    /**
     * A click: the top popup takes it when it is inside (or the popup is modal); a click outside a
     * popup that is not modal closes it and is used up.
     */
    public static boolean mouseClicked(double mouseX, double mouseY, int button) {
        Popup top = top();
        if (top == null) return false;
        if (top.isModal() || top.contains(mouseX, mouseY)) {
            // The popup's answer is ignored: a click inside is always used.
            top.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        // Only the top popup closes. Popups below stay open, and the click never reaches the
        // screen.
        close(top);
        return true;
    }

    public static boolean mouseReleased(double mouseX, double mouseY, int button) {
        Popup top = top();
        // Passed to the top popup wherever the pointer is.
        return top != null && (top.mouseReleased(mouseX, mouseY, button) || top.isModal());
    }

    public static boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        Popup top = top();
        return top != null && (top.mouseDragged(mouseX, mouseY, button, dragX, dragY) || top.isModal());
    }

    public static boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        Popup top = top();
        if (top == null) return false;
        if (top.isModal() || top.contains(mouseX, mouseY)) {
            top.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
        // A scroll outside a popup that is not modal goes to the screen and closes nothing.
        return false;
    }

    /** A key for the top popup; Escape it does not take closes it. Keys are used up while a popup is open. */
    public static boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        Popup top = top();
        if (top == null) return false;
        if (top.keyPressed(keyCode, scanCode, modifiers)) return true;
        // Escape closes only the top popup. Every other key is swallowed.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) close(top);
        return true;
    }

    /** Typed text for the top popup; used up while a popup is open. */
    public static boolean charTyped(char c, int modifiers) {
        Popup top = top();
        if (top == null) return false;
        top.charTyped(c, modifiers);
        return true;
    }

    private Popups() {}
}
