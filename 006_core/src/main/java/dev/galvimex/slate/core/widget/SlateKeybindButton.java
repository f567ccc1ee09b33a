/*
 * Turns a button into a key-binding editor for one mapping. A click starts capture mode. The next
 * mouse button or key is then written to the mapping through KeyBinds. Pressing Escape clears the
 * binding. A modifier key is bound alone first, and capture stays open until that key is released.
 * Every path out of capture goes through finish(), which resets the state, updates the label and
 * notifies onChange.
 */
package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.client.KeyBinds;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;

import org.jetbrains.annotations.Nullable;

public class SlateKeybindButton extends SlateButton {

    private final class_304 mapping;
    /**
     * True between the opening click and finish(). While it is true, key and mouse input is taken
     * for binding instead of being passed to the superclass.
     */
    private boolean capturing;
    /**
     * Key code of a modifier pressed during capture, or 0 when there is none.
     */
    private int waitingOn;
    private boolean conflict;
    private final @Nullable Consumer<class_304> onChange;

    public SlateKeybindButton(int x, int y, int width, class_304 mapping,
                              @Nullable Consumer<class_304> onChange) {
        super(x, y, width, class_2561.method_43473(), null);
        this.mapping = mapping;
        this.onChange = onChange;
        refresh();
    }

    public class_304 mapping() {
        return mapping;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public SlateKeybindButton conflict(boolean conflicting) {
        this.conflict = conflicting;
        return this;
    }

    /**
     * While capturing, the label shows the mapping's text wrapped as "> text <". Otherwise it
     * shows the bare text.
     */
    public void refresh() {
        method_25355(capturing
                ? class_2561.method_43470("> ").method_10852(mapping.method_16007()).method_27693(" <")
                : mapping.method_16007());
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        pressAnim.snap(1f);
        // A second click during capture only replays the press animation.
        if (capturing) return;
        capturing = true;
        method_25365(true);
        refresh();
    }

    public boolean captureMouse(int button) {
        if (!capturing) return false;
        // The mouse button is combined with whatever modifiers KeyBinds.held() reports at the
        // moment of the press.
        KeyBinds.bind(mapping, class_3675.class_307.field_1672.method_1447(button), KeyBinds.held());
        finish();
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (capturing) {
            captureMouse(button);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (capturing) {
            class_3675.class_306 key = class_3675.method_15985(keyCode, scanCode);
            if (keyCode == 256) { // Escape clears the binding
                KeyBinds.bind(mapping, class_3675.field_16237, "");
            } else if (KeyBinds.supported() && !KeyBinds.modifierOf(keyCode).isEmpty()) {
                KeyBinds.bind(mapping, key, "");
                waitingOn = keyCode; // wait for release so Ctrl+C doesn't bind as Ctrl
                class_304.method_1426();
                refresh();
                return true;
            } else {
                KeyBinds.bind(mapping, key, KeyBinds.held());
            }
            finish();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // Only releasing the same modifier ends capture. Other key releases fall through to the
        // superclass.
        if (capturing && waitingOn != 0 && keyCode == waitingOn) {
            finish();
            return true;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    /**
     * capturing is cleared before refresh() so the label loses its arrows, and onChange sees the
     * final binding.
     */
    private void finish() {
        capturing = false;
        waitingOn = 0;
        class_304.method_1426();
        refresh();
        SlateSounds.tick();
        if (onChange != null) onChange.accept(mapping);
    }

    @Override
    protected void drawContent(class_332 g, int x, int y, int w, int h, int fg, boolean shadow) {
        // Polls the live key state on every frame.
        if (capturing && waitingOn != 0
                && !class_3675.method_15987(class_310.method_1551().method_22683().method_4490(), waitingOn)) {
            finish(); // modifier released without a release event reaching this widget
        }
        // Priority order: capture accent, then conflict warning, then the normal colour.
        int color = fg;
        if (capturing) {
            color = Colors.scaleAlpha(Theme.current().accent(), effectiveAlpha());
        } else if (conflict) {
            color = Colors.scaleAlpha(Theme.current().palette().warning(), effectiveAlpha());
        }
        super.drawContent(g, x, y, w, h, color, shadow);
    }
}
