package dev.galvimex.slate.core.client;

import com.mojang.blaze3d.platform.Window;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.layout.editor.EditorOverlay;
import dev.galvimex.slate.core.layout.editor.LayoutEditor;
import dev.galvimex.slate.core.widget.popup.Popups;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Input over an open screen, offered to Slate before the screen sees it. The keyboard and mouse
 * hooks call in only while a screen is open and no overlay (a loading screen) is up; an answer of
 * {@code true} keeps the event from the screen.
 *
 * <p>The layout editor, when open, takes everything. Otherwise Slate's popups come first, and
 * {@link SlateClient#EDITOR_KEY} opens the editor while dev mode is on.
 */
public final class ScreenInput {

    /** The button a popup took the press of, until its release; -1 when none. */
    private static int held = -1;
    /** The pointer's last position while {@link #held}, in GUI pixels. */
    private static double lastX, lastY;

    private ScreenInput() {}

    public static boolean keyPressed(int key, int scancode, int modifiers) {
        EditorOverlay editor = LayoutEditor.overlay();
        // Whatever the editor answers is returned; popups and the editor key never see the key.
        if (editor != null) return editor.keyPressed(key, scancode, modifiers);
        if (Popups.keyPressed(key, scancode, modifiers)) return true;
        Screen screen = Minecraft.getInstance().screen;
        // Opens only with dev mode on, the key bound and matching, and a screen the editor can
        // edit.
        if (Slate.config().devMode && SlateClient.EDITOR_KEY.matches(key, scancode) && LayoutEditor.canEdit(screen)) {
            LayoutEditor.start(screen);
            return true;
        }
        return false;
    }

    public static boolean charTyped(char ch, int modifiers) {
        // While the editor is open, typed characters are kept from the screen.
        if (LayoutEditor.overlay() != null) return true;
        return Popups.charTyped(ch, modifiers);
    }

    public static boolean mousePressed(int button) {
        double x = mouseX(), y = mouseY();
        EditorOverlay editor = LayoutEditor.overlay();
        boolean used = editor != null ? editor.mouseClicked(x, y, button) : Popups.mouseClicked(x, y, button);
        // A press the popups took is followed to its release, for drags.
        if (used && editor == null) {
            // Presses the editor takes are not tracked, because the editor gets every move
            // directly.
            held = button;
            lastX = x;
            lastY = y;
        }
        return used;
    }

    public static boolean mouseReleased(int button) {
        // Cleared before the release is passed on, so the drag ends even if no popup uses the
        // release. A release of another button keeps it.
        if (button == held) held = -1;
        EditorOverlay editor = LayoutEditor.overlay();
        return editor != null ? editor.mouseReleased(mouseX(), mouseY(), button) : Popups.mouseReleased(mouseX(), mouseY(), button);
    }

    public static boolean mouseScrolled(double scrollX, double scrollY) {
        if (LayoutEditor.overlay() != null) return true;
        return Popups.mouseScrolled(mouseX(), mouseY(), scrollX, scrollY);
    }

    /** The pointer moved: the editor drags what it holds, or a popup what it was pressed on. */
    public static void mouseMoved() {
        Minecraft mc = Minecraft.getInstance();
        // This hook is not limited to open screens, so the check is made here.
        if (mc.screen == null || mc.getOverlay() != null) return;
        double x = mouseX(), y = mouseY();
        EditorOverlay editor = LayoutEditor.overlay();
        if (editor != null) {
            editor.mouseMoved(x, y);
        } else if (held >= 0) {
            // Deltas since the last move, e.g. from x 10 to x 13 gives dx 3.
            Popups.mouseDragged(x, y, held, x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        }
    }

    /** A button was released while no screen took input: a drag the popups followed ends. */
    public static void releasedElsewhere(int button) {
        // Without this, a drag released outside any screen would stay held and keep dragging on
        // the next move.
        if (button == held) held = -1;
    }

    /** The pointer's x in GUI pixels. */
    private static double mouseX() {
        Minecraft mc = Minecraft.getInstance();
        Window w = mc.getWindow();
        // Window pixels scaled to GUI pixels. For example, 1920 wide at GUI scale 3 is 640 GUI
        // wide, so window x 960 becomes 320.
        return mc.mouseHandler.xpos() * w.getGuiScaledWidth() / w.getScreenWidth();
    }

    /** The pointer's y in GUI pixels. */
    private static double mouseY() {
        Minecraft mc = Minecraft.getInstance();
        Window w = mc.getWindow();
        return mc.mouseHandler.ypos() * w.getGuiScaledHeight() / w.getScreenHeight();
    }
}
