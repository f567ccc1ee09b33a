package dev.galvimex.slate.server.client.ui.kit;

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
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The base for the server plugin's small dialogs: a box centred on screen, shown through
 * {@link Popups}, animating open, holding captioned rows and a button row at its foot.
 */
public abstract class ServerDialog implements Popup {
    protected static final int PAD = 12;
    protected static final int TITLE_H = 18;
    protected static final int BUTTON_H = 20;
    protected static final int ERROR_H = 12;
    protected static final int ROW_GAP = 7;

    private final class_2561 title;
    private final @Nullable Icon icon;
    private final int width;

    private final List<class_339> widgets = new ArrayList<>();
    private final List<SlateButton> buttons = new ArrayList<>();
    private final Anim open = new Anim(0f, 200, Ease.OUT_BACK);

    // Set once the closing animation has started
    private boolean closing;

    private @Nullable class_339 focused;
    /**
     * The widget given focus when the dialog opens. Set it and the player is typing without first
     * having reached for the mouse.
     */
    private @Nullable class_339 firstFocus;
    private @Nullable class_2561 error;
    private long errorAtMs;

    protected boolean waiting;

    // Everything is described in body coordinates, and laid out against wherever the dialog actually
    // sits on screen when the dialog paints, so it fits any resolution and any GUI scale.
    private final class Placed {
        final class_339 widget;
        final int x, y; // relative to the body's top-left
        Placed(class_339 widget, int x, int y) { this.widget = widget; this.x = x; this.y = y; }
    }
    private final class Caption {
        final class_2561 text;
        final int x, y;
        final boolean dim;
        Caption(class_2561 text, int x, int y, boolean dim) { this.text = text; this.x = x; this.y = y; this.dim = dim; }
    }
    private final List<Placed> placed = new ArrayList<>();
    private final List<Caption> captions = new ArrayList<>();

    protected int cursor;            // next free body y - where the next row goes
    protected int x, y, w, h;        // absolute, for whatever draws itself

    protected ServerDialog(class_2561 title, @Nullable Icon icon, int preferredWidth) {
        this.title = title;
        this.icon = icon;
        // The dialog never asks for more than the screen width less 6 pixels a side, so a 400-wide
        // dialog on a 300-wide screen gets 288.
        this.width = Math.min(preferredWidth, class_310.method_1551().method_22683().method_4486() - 12);
        // Start closed and animate in
        this.open.snap(0f);
        this.open.set(1f);
    }

    /** How wide the body may be. */
    protected int bodyWidth() {
        return this.width - 2 * PAD;
    }

    /** The height taken by everything placed in the body so far. */
    protected int bodyHeight() {
        // Each row leaves ROW_GAP after itself, so the last gap is taken back; an empty body is 0,
        // not negative.
        return Math.max(0, this.cursor - ROW_GAP);
    }

    /**
     * Draw into the body, whose top-left is at (bodyX, bodyY). Rows and captions are placed for you;
     * this is for the rest.
     */
    protected void renderBody(class_332 g, int bodyX, int bodyY, int bodyW, float alpha, int mouseX, int mouseY) {
    }

    /** Called once a frame before layout, for dialogs that rebuild as they're used. */
    protected void update() {
    }

    /** Enter, wherever focus is. A dialog answers it by whatever its primary button does. */
    protected void submit() {
        for (SlateButton b : this.buttons) {
            // Only an enabled primary or danger button answers Enter; the first such one in the
            // order added wins, and a secondary Cancel is never pressed by it.
            if (b.field_22763 && (b.variant() == SlateButton.Variant.PRIMARY || b.variant() == SlateButton.Variant.DANGER)) {
                b.activate();
                return;
            }
        }
    }

    /** Put a widget at (x, y) within the body. */
    protected <T extends class_339> T add(T widget, int x, int y) {
        this.placed.add(new Placed(widget, x, y));
        this.widgets.add(widget);
        return widget;
    }

    /** A caption drawn at (x, y) within the body. */
    protected void caption(class_2561 text, int x, int y) {
        this.captions.add(new Caption(text, x, y, false));
    }

    /** A line of dimmed supporting text, drawn at (x, y) within the body. */
    protected void hint(class_2561 text, int x, int y) {
        this.captions.add(new Caption(text, x, y, true));
    }

    /**
     * A captioned full-width row - a caption above {@code widget}, placed at the next free y - and
     * returns the widget so a caller can hang a value off it.
     */
    protected <T extends class_339> T row(class_2561 caption, T widget) {
        caption(caption, 0, this.cursor);
        widget.method_25358(bodyWidth());
        // The widget starts 11 pixels below the caption's y, leaving room for the caption's line
        // of text above it.
        add(widget, 0, this.cursor + TITLE_H - 7);
        // A 20-high widget advances the cursor by 11 + 20 + 7 = 38.
        this.cursor += TITLE_H - 7 + widget.method_25364() + ROW_GAP;
        return widget;
    }

    /** A widget at the next free y with nothing to caption it - an icon grid, say. */
    protected <T extends class_339> T line(T widget) {
        add(widget, 0, this.cursor);
        // An uncaptioned line sits 2 pixels tighter to the next row than a captioned one.
        this.cursor += widget.method_25364() + ROW_GAP - 2;
        return widget;
    }

    /**
     * Prose that has to wrap. A single line doesn't - it overruns the body, and an overrun drags every
     * widget after it past the edge with it. Wrap it to the body's width and take the room it needs.
     */
    protected void words(class_2561 text) {
        List<class_5481> lines = SlateDraw.font().method_1728(text, bodyWidth());
        for (int i = 0; i < lines.size(); i++) {
            // Lines are 10 pixels apart; wrapped and wrappedLines stay index-aligned, one y offset
            // per line.
            this.wrapped.add(new int[]{this.cursor + i * 10}); // y offset only; x goes at the body edge
        }
        this.wrappedLines.addAll(lines);
        // Three wrapped lines take 3 * 10 + 7 = 37 pixels of body.
        this.cursor += lines.size() * 10 + ROW_GAP;
    }

    private final List<int[]> wrapped = new java.util.ArrayList<>();
    private final List<class_5481> wrappedLines = new java.util.ArrayList<>();

    /** Give this widget focus when the dialog opens, and the player never needs the mouse. */
    protected void firstFocus(class_339 widget) {
        this.firstFocus = widget;
    }

    /** A right-aligned button row widget, anchored to the dialog's foot. */
    protected SlateButton button(class_2561 label, SlateButton.Variant variant, Runnable action) {
        SlateButton b = new SlateButton(0, 0, 80, label, action).variant(variant);
        this.buttons.add(b);
        this.widgets.add(b);
        return b;
    }

    /** Cancel, plus a primary action - the common footer. */
    protected SlateButton buttons(class_2561 okLabel, SlateButton.Variant variant, Runnable action) {
        button(class_2561.method_43471("gui.cancel"), SlateButton.Variant.SECONDARY, this::close);
        return button(okLabel, variant, action);
    }

    /** Show something the player can act on, above the button row. Nothing resets it but {@link #clearError}. */
    protected void fail(class_2561 reason) {
        this.error = reason;
        this.errorAtMs = Clock.nowMs();
    }

    protected void clearError() {
        this.error = null;
    }

    /**
     * Send an action to the proxy and wait: disables nothing itself, but ignores a second press while
     * the first is outstanding, shows the failure inline, and closes the dialog on success. This is
     * the whole round trip a dialog exists to run.
     */
    protected void send(Consumer<Consumer<ServerNet.Result>> action) {
        // A second send while one is outstanding is dropped, not queued.
        if (this.waiting) return;
        clearError();
        this.waiting = true;
        // The action is handed answer as its callback and must call it exactly once, or waiting
        // stays set and every later send is ignored.
        action.accept(this::answer);
    }

    /** The reply to {@link #send}: closes the dialog on success, shows the reason otherwise. */
    protected void answer(ServerNet.Result result) {
        this.waiting = false;
        if (result.ok()) {
            // Close comes before onDone, so onDone may open another dialog without this one still
            // on top.
            close();
            onDone();
        } else {
            fail(ServerActions.describe(result));
        }
    }

    /** Called after a successful round trip, once the dialog has closed itself. */
    protected void onDone() {
    }

    protected void focus(@Nullable class_339 widget) {
        // The old widget loses focus only when it differs from the new one, so refocusing the same
        // widget leaves it focused.
        if (this.focused != null && this.focused != widget) this.focused.method_25365(false);
        this.focused = widget;
        if (widget != null) widget.method_25365(true);
    }

    /** Open this dialog over whatever is on screen. */
    public void show() {
        Popups.open(this);
        // Focus is given after the popup opens, so first focus set before show takes effect.
        if (this.firstFocus != null) focus(this.firstFocus);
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

        this.w = Math.min(this.width, sw - 12);
        // The button row's height is added only when there are buttons; with no body and no
        // buttons the box is 12 + 18 + 12 + 12 - 2 = 52 high.
        this.h = PAD + TITLE_H + bodyHeight() + PAD + (this.buttons.isEmpty() ? 0 : BUTTON_H) + PAD - 2;
        this.x = (sw - this.w) / 2;
        // A dialog taller than the screen is pinned 4 pixels from the top rather than pushed off
        // it.
        this.y = Math.max(4, (sh - this.h) / 2);

        int bx = this.x + PAD;
        int by = this.y + PAD + TITLE_H;
        for (Placed p : this.placed) {
            p.widget.method_46421(bx + p.x);
            p.widget.method_46419(by + p.y);
        }

        int right = this.x + this.w - PAD;
        // Buttons are placed from the right edge leftwards, last added rightmost, each at least 64
        // wide and 6 pixels apart; so Cancel from buttons() lands left of the primary.
        for (int i = this.buttons.size() - 1; i >= 0; i--) {
            SlateButton b = this.buttons.get(i);
            b.method_25358(Math.max(64, b.preferredWidth() + 12));
            right -= b.method_25368();
            b.method_46421(right);
            b.method_46419(this.y + this.h - PAD - BUTTON_H + 2);
            right -= 6;
        }
    }

    /**
     * How far below its resting place the dialog sits while it animates. The whole dialog is drawn
     * and hit-tested at this offset, so no part of it moves on its own.
     */
    private int rise() {
        // At open = 0.5 the dialog sits 5 pixels low; OUT_BACK overshoot above 1 is clamped so it
        // never rises above rest.
        return Math.round((1f - Math.min(1f, this.open.get())) * 10f);
    }

    @Override public boolean isModal() {
        return true;
    }

    public boolean contains(double mouseX, double mouseY) {
        // Modal: every point on screen belongs to the dialog.
        return true;
    }

    public void render(class_332 g, int mouseX, int mouseY, float partialTick) {
        update();
        layout();

        Theme theme = Theme.current();
        Palette palette = theme.palette();
        // Alpha reaches full at two thirds of the open animation, so the box is opaque before the
        // motion settles.
        float fade = Math.min(1f, Math.max(0f, this.open.get()) * 1.5f);
        if (fade <= 0.01f) return;

        int dy = rise();
        // While closing, nothing reacts to the cursor.
        int mx = this.closing ? -1 : mouseX;
        // Widgets are drawn shifted down by dy, so the mouse is shifted up by dy to hit-test in
        // their coordinates; -1 while closing keeps anything from showing hover.
        int my = this.closing ? -1 : mouseY - dy;

        g.method_51448().method_22903();
        g.method_51448().method_46416(0, dy, 0);

        if (theme.isVanilla()) {
            SlateDraw.rect(g, this.x, this.y, this.w, this.h, Colors.withAlpha(0, Math.round(255f * fade)));
            SlateDraw.vanillaDialog(g, this.x, this.y, this.w, this.h, fade);
        } else {
            SlateDraw.pixelRound(g, this.x, this.y, this.w, this.h,
                    Colors.withAlpha(palette.bg(), Math.round(255f * fade)), theme.radius());
            SlateDraw.popupPlate(g, this.x, this.y, this.w, this.h, palette.surface(), palette.borderStrong(), 0.7f, fade);
        }

        // Header: icon + title, left-aligned
        int tx = this.x + PAD;
        if (this.icon != null) {
            Icons.draw(g, this.icon, tx, this.y + PAD - 2, 12,
                    Colors.scaleAlpha(this.icon == Icon.WARNING ? palette.warning() : palette.accentInk(), fade));
            tx += 16;
        }
        g.method_51430(SlateDraw.font(), SlateDraw.truncate(Fonts.heading(this.title), this.x + this.w - PAD - tx),
                tx, this.y + PAD, Colors.scaleAlpha(Ui.strong(), fade), theme.isVanilla());

        // Body: captions and widgets take the open animation in their alpha
        int bx = this.x + PAD;
        int by = this.y + PAD + TITLE_H;
        // enterPanel and exitPanel pair in try/finally so a throwing widget cannot leave the theme
        // in panel mode.
        Theme.enterPanel();
        try {
            for (Caption c : this.captions) {
                Ui.textFit(g, c.text, bx + c.x, by + c.y, bodyWidth() - c.x,
                        c.dim ? Ui.caption() : palette.textMuted(), fade);
            }
            for (int i = 0; i < this.wrappedLines.size(); i++) {
                Ui.text(g, this.wrappedLines.get(i), bx, by + this.wrapped.get(i)[0], palette.text(), fade);
            }
            renderBody(g, bx, by, bodyWidth(), fade, mx, my);
            for (class_339 w : this.widgets) {
                if (!w.field_22764) continue;
                w.method_25350(fade);
                w.method_25394(g, mx, my, partialTick);
            }
        } finally {
            Theme.exitPanel();
        }

        // Error line, just above the buttons, with a short shake when it appears
        if (this.error != null) {
            // The shake lasts 240 ms: one and a half sine periods, up to 3 pixels, dying away
            // linearly; with motion off it never moves.
            float since = (Clock.nowMs() - this.errorAtMs) / 240f;
            int nudge = theme.motion() <= 0f || since >= 1f
                    ? 0 : Math.round((float) Math.sin(since * Math.PI * 3f) * 3f * (1f - since));
            int ey = this.y + this.h - PAD - BUTTON_H - ERROR_H + 3;
            Icons.draw(g, Icon.WARNING, bx + nudge, ey, 8, Colors.scaleAlpha(palette.danger(), fade));
            g.method_51430(SlateDraw.font(), SlateDraw.truncate(this.error, bodyWidth() - 12),
                    bx + 11 + nudge, ey, Colors.scaleAlpha(palette.danger(), fade), theme.isVanilla());
        }

        g.method_51448().method_22909();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Layout runs before picking so widget positions match the latest frame even if none has
        // been drawn since rows changed.
        layout();
        // Widgets are laid out at rest; pick against the same coordinates they are drawn in
        double cy = mouseY - rise();
        // Widgets are tested last-added first, the same order in which the later ones are drawn on
        // top.
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            class_339 w = this.widgets.get(i);
            if (!w.field_22764) continue;
            if (w.method_25402(mouseX, cy, button)) {
                // A click that closed the dialog leaves focus alone.
                if (isShowing()) focus(w);
                return true;
            }
        }
        focus(null);
        return true; // modal: nothing beneath sees it
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double cy = mouseY - rise();
        // Every widget hears the release, not only the one under the cursor, so a drag started
        // inside ends even when released outside.
        for (class_339 w : this.widgets) w.method_25406(mouseX, cy, button);
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.focused != null && this.focused.method_25403(mouseX, mouseY - rise(), button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double cy = mouseY - rise();
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            class_339 w = this.widgets.get(i);
            if (!w.field_22764) continue;
            if (w.method_25405(mouseX, cy) && w.method_25401(mouseX, cy, scrollX, scrollY)) return true;
        }
        return true; // never passes through a dialog
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape alone is returned unhandled so the popup host can close the dialog.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) return false; // left to whatever hosts the popup
        // The focused widget sees keys before Enter and Tab, so a text field that consumes Enter
        // is not overridden by submit.
        if (this.focused != null && this.focused.method_25404(keyCode, scanCode, modifiers)) return true;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            submit();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // Cycle the visible, enabled widgets; a disabled one has no business holding focus.
            List<class_339> stops = new java.util.ArrayList<>();
            for (class_339 w : this.widgets) if (w.field_22764 && w.field_22763) stops.add(w);
            if (stops.isEmpty()) return true;
            boolean back = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
            // With nothing focused, forward starts at -1 so it lands on the first stop, and back
            // starts at 0 so it lands on the last.
            int i = this.focused == null ? (back ? 0 : -1) : stops.indexOf(this.focused);
            // Adding size before the second modulo keeps a step back from 0 non-negative: with 3
            // stops, (-1 % 3 + 3) % 3 = 2.
            i = ((i + (back ? -1 : 1)) % stops.size() + stops.size()) % stops.size();
            focus(stops.get(i));
            return true;
        }
        return true; // modal: swallow the rest rather than letting it reach a hidden screen
    }

    public boolean charTyped(char c, int modifiers) {
        return this.focused != null && this.focused.method_25400(c, modifiers);
    }

    /**
     * Start the closing animation. Returns false when motion is off, so the dialog goes at once.
     */
    public boolean beginClose() {
        if (Theme.current().motion() <= 0f) return false;
        this.closing = true;
        // No overshoot while leaving
        this.open.ease(Ease.OUT_CUBIC);
        this.open.set(0f, 120);
        return true;
    }

    public boolean closeFinished() {
        // The close counts as finished just short of 0 so the easing tail does not hold the dialog
        // on screen.
        return this.open.get() <= 0.02f;
    }
}
