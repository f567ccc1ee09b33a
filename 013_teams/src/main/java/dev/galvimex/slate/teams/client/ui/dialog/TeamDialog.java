package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.popup.Popup;
import dev.galvimex.slate.core.widget.popup.Popups;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/**
 * The shared shell for titled modal dialogs: a header with an optional icon,
 * a body of placed widgets, a right-aligned button row and an inline error
 * line. The dialog centers itself on screen, eases in on open and routes
 * input to its own widgets.
 */
public abstract class TeamDialog implements Popup {

    protected static final int PAD = 12;
    protected static final int TITLE_H = 18;
    protected static final int BUTTON_H = 20;
    protected static final int ERROR_H = 12;

    private final class_2561 title;
    @Nullable
    private final Icon icon;
    private final int width;

    private record Placed(class_339 widget, int relX, int relY) {}

    private final List<Placed> placed = new ArrayList<>();
    private final List<class_339> widgets = new ArrayList<>();
    private final List<SlateButton> buttons = new ArrayList<>();

    private final Anim open = new Anim(0F, 200, Ease.OUT_BACK);
    private boolean closing;
    @Nullable
    private class_339 focused;

    @Nullable
    private class_2561 error;
    private long errorAtMs;

    /** Final (at-rest, post-bounce) rect, laid out each frame. */
    protected int x;
    protected int y;
    protected int w;
    protected int h;

    protected TeamDialog(class_2561 title, @Nullable Icon icon, int width) {
        this.title = title;
        this.icon = icon;
        this.width = width;
        // Starts fully closed and eases toward 1, so every dialog animates in on first render.
        open.snap(0F);
        open.set(1F);
    }

    // ---- the declared shape ---------------------------------------------------------------

    protected abstract int bodyHeight();

    /** Override to drop the error line; the dialog then reserves less height for it. */
    protected boolean hasErrorLine() {
        return true;
    }

    /** Painted behind the widgets. */
    protected void renderBody(class_332 g, int x, int y, int w, float alpha, int mouseX,
            int mouseY) {
    }

    /** Painted after the widgets — e.g. a dropdown that must float over the button row. */
    protected void renderOver(class_332 g, int x, int y, int w, float alpha, int mouseX,
            int mouseY) {
    }

    /** Per-frame state sync, run before the dialog is laid out and drawn. */
    protected void update() {
    }

    /**
     * Activates the dialog's commit action from the keyboard (Enter): the
     * first primary- or danger-variant button. A dialog whose commit button is
     * neither shape overrides this.
     */
    protected void submit() {
        for (SlateButton b : buttons) {
            if (b.variant() == SlateButton.Variant.PRIMARY || b.variant() == SlateButton.Variant.DANGER) {
                b.activate();
                return;
            }
        }
    }

    /** The body width layout guarantees ({@code w} minus margins). */
    protected int bodyWidth() {
        return w - PAD * 2;
    }

    /**
     * Places a body widget at body-relative coordinates; the dialog owns its
     * absolute position across re-layouts. Focus, Tab order, clicks, keys, and
     * scrolling are all routed by the dialog, not the screen.
     */
    protected <T extends class_339> T add(T widget, int relX, int relY) {
        placed.add(new Placed(widget, relX, relY));
        widgets.add(widget);
        return widget;
    }

    /** Adds a button to the right-aligned row at the bottom of the dialog. */
    protected SlateButton button(class_2561 label, SlateButton.Variant variant,
            Runnable action) {
        SlateButton b = new SlateButton(0, 0, 80, label, action).variant(variant);
        buttons.add(b);
        widgets.add(b);
        return b;
    }

    /** The standard cancel + commit pair. */
    protected SlateButton buttons(class_2561 okLabel, SlateButton.Variant variant,
            Runnable action) {
        button(class_2561.method_43471("gui.cancel"), SlateButton.Variant.SECONDARY, this::close);
        return button(okLabel, variant, action);
    }

    /** Shows an inline error line (replacement animates its shake). */
    protected void fail(class_2561 reason) {
        error = reason;
        errorAtMs = Clock.nowMs();
    }

    protected void clearError() {
        error = null;
    }

    /** Moves keyboard focus, unfocusing the previous widget (vanilla contract). */
    protected void focus(@Nullable class_339 widget) {
        if (focused != null && focused != widget) {
            focused.method_25365(false);
        }
        focused = widget;
        if (widget != null) {
            widget.method_25365(true);
        }
    }

    // ---- Popup ------------------------------------------------------------------------------

    public void show() {
        Popups.open(this);
    }

    public void close() {
        Popups.close(this);
    }

    public boolean isShowing() {
        return Popups.isOpen(this);
    }

    private void layout() {
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        // Height from the pieces in order: PAD 12, title 18, body, error 12 (or 4 without it),
        // buttons 20, then PAD 12 minus 2. A body of 40 with an error line and buttons gives
        // 12+18+40+12+20+10 = 112.
        w = Math.min(width, sw - 12);
        h = PAD + TITLE_H + bodyHeight() + (hasErrorLine() ? ERROR_H : 4)
            + (buttons.isEmpty() ? 0 : BUTTON_H) + PAD - 2;
        x = (sw - w) / 2;
        // Clamped so a dialog taller than the screen starts 4 pixels from the top rather than
        // above it.
        y = Math.max(4, (sh - h) / 2);
        int bx = x + PAD;
        int by = y + PAD + TITLE_H;
        for (Placed p : placed) {
            p.widget().method_46421(bx + p.relX());
            p.widget().method_46419(by + p.relY());
        }
        // Button row right-aligned inside the plate, sized to their labels.
        int right = x + w - PAD;
        // Walks from the last button to the first so the last one added ends flush with the right
        // margin and earlier ones stack leftward, 6 pixels apart.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            SlateButton b = buttons.get(i);
            // Each button is at least 64 wide, or its label width plus 12 padding.
            b.method_25358(Math.max(64, b.preferredWidth() + 12));
            right -= b.method_25368();
            b.method_46421(right);
            b.method_46419(y + h - PAD - BUTTON_H + 2);
            right -= 6;
        }
    }

    private int rise() {
        // Maps the open value to a downward pixel offset: 0 at rest is 10 pixels, 1 or more is 0,
        // so the bounce overshoot never lifts the dialog above its rest place.
        return Math.round((1F - Math.min(1F, open.get())) * 10F);
    }

    @Override
    public boolean isModal() {
        return true;
    }

    public boolean contains(double mouseX, double mouseY) {
        return true; // modal: covers the whole screen
    }

    public void render(class_332 g, int mouseX, int mouseY, float partialTick) {
        // update runs before layout so body state changed this frame is reflected in the heights
        // and positions used below.
        update();
        layout();
        Theme t = Theme.current();
        Palette p = t.palette();
        // Alpha runs 1.5 times faster than the open value, so it is fully opaque at two thirds of
        // the way in; negative overshoot clamps to 0.
        float a = Math.min(1F, Math.max(0F, open.get()) * 1.5F);
        // Nearly invisible frames draw nothing, which also skips the pose push and pop.
        if (a <= 0.01F) {
            return;
        }
        int dy = rise();
        // A closing dialog ignores the mouse; hover is tested against the
        // at-rest layout, so the rise offset is taken out of the mouse y.
        int mx = closing ? -1 : mouseX;
        int my = closing ? -1 : mouseY - dy;

        // The whole dialog is translated by the rise offset; every pushed pose is popped at the
        // end of this method.
        g.method_51448().method_22903();
        g.method_51448().method_46416(0F, dy, 0F);
        if (t.isVanilla()) {
            SlateDraw.rect(g, x, y, w, h, Colors.withAlpha(0, Math.round(255 * a)));
            SlateDraw.vanillaDialog(g, x, y, w, h, a);
        } else {
            SlateDraw.popupPlate(g, x, y, w, h, p.surface(), p.borderStrong(), 0.7F, a);
        }

        // Title bar with a leading icon.
        int tx = x + PAD;
        if (icon != null) {
            Icons.draw(g, icon, tx, y + PAD - 2, 12,
                    Colors.scaleAlpha(icon == Icon.WARNING ? p.warning() : p.accentInk(), a));
            tx += 16;
        }
        g.method_51430(SlateDraw.font(), SlateDraw.truncate(Fonts.heading(title), x + w - PAD - tx), tx, y + PAD,
                Colors.scaleAlpha(t.isVanilla() ? -1 : p.text(), a), t.isVanilla());

        int bx = x + PAD;
        int by = y + PAD + TITLE_H;
        // The finally keeps the panel enter and exit paired even if a widget throws while
        // rendering.
        Theme.enterPanel();
        try {
            renderBody(g, bx, by, bodyWidth(), a, mx, my);
            // Widgets draw in insertion order, so later ones, including the button row, paint over
            // earlier ones.
            for (class_339 wd : widgets) {
                if (!wd.field_22764) {
                    continue;
                }
                wd.method_25350(a);
                wd.method_25394(g, mx, my, partialTick);
            }
            renderOver(g, bx, by, bodyWidth(), a, mx, my);
        } finally {
            Theme.exitPanel();
        }

        // Inline error — shakes briefly after each fail unless motion is off.
        if (error != null && hasErrorLine()) {
            // Normalised over 240 ms: 0 at fail, 1 when the shake ends. Three half-swings of up to
            // 3 pixels that decay linearly to 0.
            float since = (Clock.nowMs() - errorAtMs) / 240F;
            int nudge = (t.motion() <= 0 || since >= 1F) ? 0
                : Math.round((float) Math.sin(since * Math.PI * 3.0) * 3F * (1F - since));
            // The error line sits just above the button row, inside the reserved error height.
            int ey = y + h - PAD - BUTTON_H - PAD + 3;
            Icons.draw(g, Icon.WARNING, bx + nudge, ey, 8, Colors.scaleAlpha(p.danger(), a));
            g.method_51430(SlateDraw.font(), SlateDraw.truncate(error, bodyWidth() - 12), bx + 11 + nudge, ey,
                    Colors.scaleAlpha(p.danger(), a), t.isVanilla());
        }
        g.method_51448().method_22909();
    }

    // Modal: a click that hits no widget is still consumed and clears focus.
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Layout is refreshed first so hit tests use this frame's positions, and the mouse y is
        // shifted by the rise to match the drawn dialog.
        layout();
        double my = mouseY - rise();
        // Tested last to first so the widget drawn on top gets the click first.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            class_339 wd = widgets.get(i);
            if (wd.field_22764 && wd.method_25402(mouseX, my, button)) {
                // A widget's click action may close the dialog; focus is only moved while it is
                // still showing.
                if (isShowing()) {
                    focus(wd);
                }
                return true;
            }
        }
        focus(null);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double my = mouseY - rise();
        // Every widget receives the release, not just the one under the mouse, so a drag that ends
        // outside its widget still finishes.
        for (class_339 wd : widgets) {
            wd.method_25406(mouseX, my, button);
        }
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && focused.method_25403(mouseX, mouseY - rise(), button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double my = mouseY - rise();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            class_339 wd = widgets.get(i);
            if (wd.field_22764 && wd.method_25405(mouseX, my) && wd.method_25401(mouseX, my, scrollX, scrollY)) {
                return true;
            }
        }
        return true; // modal: the page under a dialog never scrolls
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Returning false lets the popup registry close the dialog on ESC.
        if (keyCode == 256) {
            return false; // ESC is left to the popup registry
        }
        // The focused widget sees keys before Enter and Tab, so a widget that consumes Enter never
        // triggers submit.
        if (focused != null && focused.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == 257 || keyCode == 335) { // Enter / numpad Enter
            submit();
            return true;
        }
        if (keyCode == 258) { // Tab cycle, wrapping
            // Tab stops are the visible, active widgets in insertion order, with buttons after the
            // body widgets added before them.
            List<class_339> stops = new ArrayList<>();
            for (class_339 wd : widgets) {
                if (wd.field_22764 && wd.field_22763) {
                    stops.add(wd);
                }
            }
            if (stops.isEmpty()) {
                return true;
            }
            // Bit 1 is Shift; Shift+Tab moves backwards.
            boolean back = (modifiers & 1) != 0;
            // With nothing focused, the start index makes forward land on stop 0 and backward land
            // on the last stop. A focused widget that is no longer a stop gives -1, so forward
            // goes to stop 0.
            int i = focused == null ? (back ? 0 : -1) : stops.indexOf(focused);
            // Double modulo keeps the index non-negative: -1 with 4 stops wraps to 3.
            i = ((i + (back ? -1 : 1)) % stops.size() + stops.size()) % stops.size();
            focus(stops.get(i));
            return true;
        }
        return false;
    }

    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.method_25400(c, modifiers);
    }

    public boolean beginClose() {
        // When motion is off the popup closes at once; otherwise the dialog fades out over 120 ms
        // and ignores the mouse meanwhile.
        if (Theme.current().motion() <= 0F) {
            return false; // no close animation
        }
        closing = true;
        open.ease(Ease.OUT_CUBIC);
        open.set(0F, 120);
        return true;
    }

    public boolean closeFinished() {
        // Treated as finished slightly above 0 so the close does not wait on the easing tail.
        return open.get() <= 0.02F;
    }
}
