package dev.galvimex.slate.shops.client.ui.kit;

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
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.net.ShopsNet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * A Slate popup dialog: title, a vertical column of rows, and a button bar. You don't position
 * anything by hand. Add rows with {@link #row(class_2561, class_339)}, add buttons with
 * {@link #buttons(class_2561, SlateButton.Variant, Runnable)}, and call {@link #show()}. The base draws
 * the card, fades and slides it in, keeps input on itself, turns Enter into the primary button and
 * Tab into a focus walk.
 *
 * <p>To send a command, use {@link #send(Consumer)}. When the server answers successfully the dialog
 * closes and calls {@link #onDone()}. On failure it stays open, keeps what you typed, and shows the
 * reason above the buttons for you to read and retry.
 */
public abstract class ShopDialog implements Popup {

    protected static final int PAD = 12;
    protected static final int TITLE_H = 18;
    protected static final int BUTTON_H = 20;
    protected static final int ERROR_H = 12;
    protected static final int ROW_GAP = 7;

    private record Placed(class_339 widget, int relX, int relY) {}

    private final class_2561 title;
    @Nullable private final Icon icon;
    private final int width;

    // A static text line placed in the column by the same cursor as the widgets.
    // Hint lines draw in the dimmer caption colour.
    private record Caption(class_2561 text, int relX, int relY, boolean hint) {}

    /* ------------------------------- construction & sizing ------------------------------- */

    private final List<Placed> placed = new ArrayList<>();
    private final List<Caption> captions = new ArrayList<>();
    private final List<class_339> widgets = new ArrayList<>();
    private final List<SlateButton> buttons = new ArrayList<>();

    private final Anim open = new Anim(0f, 200, Ease.OUT_BACK);
    private boolean closing;

    @Nullable private class_339 focused;
    @Nullable private class_339 firstFocus;

    /** The failure line shown above the buttons. Non-null shows it; null hides it. */
    @Nullable private class_2561 error;
    private long errorAtMs;

    /** True while a command you sent is in flight, so another send is ignored. */
    protected boolean waiting;

    // Geometry, set by layout() each frame and readable by subclasses.
    protected int x;
    protected int y;
    protected int w;
    protected int h;

    protected ShopDialog(class_2561 title, @Nullable Icon icon, int preferredWidth) {
        this.title = title;
        this.icon = icon;
        // The width is fixed here from the window width at construction, leaving a 6 px margin
        // each side; layout() clamps it again each frame in case the window has shrunk since.
        this.width = Math.min(preferredWidth, class_310.method_1551().method_22683().method_4486() - 12);
        // Snapping to 0 first and then targeting 1 makes every dialog start fully hidden and
        // animate in, even if the Anim began elsewhere.
        this.open.snap(0f);
        this.open.set(1f);
    }

    /** Your widget column's width. Use it as a row widget's preferred width. */
    protected int bodyWidth() {
        // This is PAD on both sides, so 2 * 12 = 24. A 300 px dialog gives a 276 px column.
        return width - 24;
    }

    /** The total height of the column you laid out. */
    protected int bodyHeight() {
        // The cursor always runs one ROW_GAP past the last row, so that gap is taken back off.
        // Max(0) keeps an empty column at height 0.
        return Math.max(0, cursor - ROW_GAP);
    }

    /**
     * Draw any non-widget content into the column, beneath the widgets. Coordinates are in layout
     * space; the slide offset is already applied to the pose.
     */
    protected void renderBody(class_332 g, int x, int y, int w, float alpha, int mouseX, int mouseY) {
    }

    /** Per-frame logic, run before layout. */
    protected void update() {
    }

    /* --------------------------------------- actions --------------------------------------- */

    /** Activates the first active primary or danger button. Enter lands here. */
    protected void submit() {
        for (SlateButton b : buttons) {
            // Only active buttons (field_22763) qualify, so Enter does nothing while the primary
            // is disabled. A secondary button is never chosen, even if it is the only one.
            if (b.field_22763 && (b.variant() == SlateButton.Variant.PRIMARY
                    || b.variant() == SlateButton.Variant.DANGER)) {
                b.activate();
                return;
            }
        }
    }

    private int rise() {
        // The offset runs from 10 px when closed down to 0 when fully open. The cap at 1 keeps
        // OUT_BACK overshoot from sliding the card upward, for example get() = 1.1 still gives 0.
        return Math.round((1f - Math.min(1f, this.open.get())) * 10f);
    }

    /**
     * Add a widget to the column and return it. For a raw widget like a checkbox. For text and a
     * labelled input use {@link #row(class_2561, class_339)}.
     */
    protected <T extends class_339> T add(T widget, int relX, int relY) {
        placed.add(new Placed(widget, relX, relY));
        widgets.add(widget);
        return widget;
    }

    /** Plain static text. {@code relX} and {@code relY} are offsets inside the column. */
    protected void caption(class_2561 text, int relX, int relY) {
        captions.add(new Caption(text, relX, relY, false));
    }

    /** Gray supporting text, like an empty reason or a helper note. */
    protected void hint(class_2561 text, int relX, int relY) {
        captions.add(new Caption(text, relX, relY, true));
    }

    /** A labelled row: caption above, widget full width below. Returns the widget. */
    protected <T extends class_339> T row(class_2561 caption, T widget) {
        // Caption and widget share the same cursor value, so the caption must be placed before the
        // cursor advances.
        caption(caption, 0, cursor);
        widget.method_25358(bodyWidth());
        add(widget, 0, cursor + 11);
        // 11 px caption line, then the widget, then the gap. A 20 px field advances the cursor by
        // 11 + 20 + 7 = 38.
        cursor += 11 + widget.method_25364() + ROW_GAP;
        return widget;
    }

    /** Place a widget at the current cursor with no caption. Use it for something already labelled. */
    protected <T extends class_339> T line(T widget) {
        add(widget, 0, cursor);
        // Two px tighter than a row gap. A 20 px widget advances the cursor by 25.
        cursor += widget.method_25364() + ROW_GAP - 2;
        return widget;
    }

    /** Wrap a long line of text and place it at the cursor. Keep it down to a line or two. */
    protected void words(class_2561 text) {
        List<class_5481> lines = SlateDraw.font().method_1728(text, bodyWidth());
        // Each wrapped line is 10 px tall. Offsets are kept in step with wrappedLines by index, so
        // both lists must always grow together.
        for (int i = 0; i < lines.size(); i++) wrapped.add(new int[]{cursor + i * 10});
        wrappedLines.addAll(lines);
        cursor += lines.size() * 10 + ROW_GAP;
    }

    private final List<int[]> wrapped = new ArrayList<>();
    private final List<class_5481> wrappedLines = new ArrayList<>();

    /** The widget that gets keyboard focus when the dialog opens. */
    protected void firstFocus(class_339 widget) {
        this.firstFocus = widget;
    }

    /** Add a button to the button bar. The last added is the rightmost. */
    protected SlateButton button(class_2561 label, SlateButton.Variant variant, Runnable action) {
        SlateButton b = new SlateButton(0, 0, 80, label, action).variant(variant);
        buttons.add(b);
        widgets.add(b);
        return b;
    }

    /** Cancel on the left, one more button to its right. The common pair. */
    protected SlateButton buttons(class_2561 okLabel, SlateButton.Variant variant, Runnable action) {
        // Cancel is added first so that it sits to the left. submit() skips it because it is
        // SECONDARY.
        button(class_2561.method_43471("gui.cancel"), SlateButton.Variant.SECONDARY, this::close);
        return button(okLabel, variant, action);
    }

    /* ---------------------------------- the server's answer --------------------------------- */

    /** Show a failure above the buttons and leave the dialog open with what was typed. */
    protected void fail(class_2561 reason) {
        this.error = reason;
        this.errorAtMs = Clock.nowMs();
    }

    /** Forget the failure, for example as soon as the player starts fixing the input. */
    protected void clearError() {
        this.error = null;
    }

    /**
     * Run a command you send to the server, with the answering handled for you: any old failure is
     * cleared, further sends are ignored until it lands, and on success the dialog closes and calls
     * {@link #onDone()}, while on failure it stays open and shows the reason.
     *
     * @param send sends the command, handing over the function to call with the result.
     */
    protected void send(Consumer<Consumer<ShopsNet.Result>> send) {
        // This guard is the only thing stopping a double send. The flag is cleared only in
        // answer(), so a callback that never fires leaves the dialog unable to send again.
        if (this.waiting) return;
        clearError();
        this.waiting = true;
        // The result callback may run synchronously inside accept; answer() has to cope with being
        // called before send() returns.
        send.accept(this::answer);
    }

    protected void answer(ShopsNet.Result result) {
        this.waiting = false;
        if (result.ok()) {
            // Close runs before onDone, so onDone sees the dialog already off the popup stack and
            // can open another popup.
            close();
            onDone();
            return;
        }
        fail(ShopsActions.describe(result));
    }

    /** Runs after the dialog has closed on a successful result. */
    protected void onDone() {
    }

    /* ------------------------------------- focus & lifetime ----------------------------------- */

    /** Move keyboard focus to {@code widget}, taking it off whatever had it. {@code null} clears it. */
    protected void focus(@Nullable class_339 widget) {
        // Avoid unfocusing the widget that is about to be refocused, so re-focusing the same
        // widget doesn't flicker its state.
        if (this.focused != null && this.focused != widget) this.focused.method_25365(false);
        this.focused = widget;
        if (widget != null) widget.method_25365(true);
    }

    public void show() {
        Popups.open(this);
        // Focus is applied after opening, so the widget gains focus while the dialog is already
        // showing.
        if (this.firstFocus != null) focus(this.firstFocus);
    }

    public void close() {
        Popups.close(this);
    }

    public boolean isShowing() {
        return Popups.isOpen(this);
    }

    /* ------------------------------------------ layout ---------------------------------------- */

    private void layout() {
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        this.w = Math.min(width, sw - 12);
        // Height is padding + title + column + padding + button bar (when any buttons exist) +
        // padding - 2. An empty column with buttons gives 12+18+0+12+20+12-2 = 72.
        this.h = PAD + TITLE_H + bodyHeight() + PAD + (buttons.isEmpty() ? 0 : BUTTON_H) + PAD - 2;
        this.x = (sw - w) / 2;
        // Clamped to 4 px from the top so a tall dialog never starts off screen. It may still run
        // off the bottom.
        this.y = Math.max(4, (sh - h) / 2);

        int bx = x + PAD;
        int by = y + PAD + TITLE_H;
        for (Placed p : placed) {
            p.widget().method_46421(bx + p.relX());
            p.widget().method_46419(by + p.relY());
        }

        // The button bar, right aligned, last added to the right.
        int right = x + w - PAD;
        // Walk right to left so the last added button sits flush to the right edge, with 6 px
        // between buttons.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            SlateButton b = buttons.get(i);
            // The minimum button width is 64, otherwise the label width plus 12 px of padding.
            b.method_25358(Math.max(64, b.preferredWidth() + 12));
            right -= b.method_25368();
            b.method_46421(right);
            b.method_46419(y + h - PAD - BUTTON_H + 2);
            right -= 6;
        }
    }

    /* ----------------------------------------- rendering -------------------------------------- */

    // A dialog does not cover the screen. It is a centred card floating over whatever is below it,
    // so the world stays visible around it.

    @Override
    public boolean isModal() {
        return true;
    }

    // Modal: every point counts as inside the dialog, so no input passes through it.
    public boolean contains(double mouseX, double mouseY) {
        return true;
    }

    public void render(class_332 g, int mouseX, int mouseY, float partialTick) {
        update();
        layout();
        Theme t = Theme.current();
        Palette p = t.palette();
        // Alpha reaches 1 at two thirds of the open progress, so the card is opaque while it is
        // still sliding. It is clamped to [0,1] because OUT_BACK overshoots.
        float a = Math.min(1f, Math.max(0f, this.open.get()) * 1.5f);
        // Nothing is drawn when nearly invisible. The pose push below comes after this return, so
        // the push and pop stay balanced.
        if (a <= 0.01f) return;

        // THE SLIDE. The whole card and its contents translate together. Offset the pose once,
        // here, and everything below draws as normal coordinates shifted by {dy}. Mouse hit tests
        // adjust by the same {dy}.
        int dy = rise();

        // While closing, the mouse is moved to -1 so no widget shows hover during the fade out.
        int mx = closing ? -1 : mouseX;
        int my = closing ? -1 : mouseY - dy;
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, dy, 0);

        if (t.isVanilla()) {
            // A black fill under the vanilla dialog frame.
            SlateDraw.rect(g, x, y, w, h, Colors.withAlpha(0, Math.round(255 * a)));
            SlateDraw.vanillaDialog(g, x, y, w, h, a);
        } else {
            // The theme's rounded card.
            SlateDraw.pixelRound(g, x, y, w, h, Colors.withAlpha(p.bg(), Math.round(255 * a)), t.radius());
            SlateDraw.popupPlate(g, x, y, w, h, p.surface(), p.borderStrong(), 0.7f, a);
        }

        // Title: the icon, then the heading across the dialog.
        int tx = x + PAD;
        if (icon != null) {
            Icons.draw(g, icon, tx, y + PAD - 2, 12,
                    Colors.scaleAlpha(icon == Icon.WARNING ? p.warning() : p.accentInk(), a));
            tx += 16;
        }
        g.method_51430(SlateDraw.font(), SlateDraw.truncate(Fonts.heading(title), x + w - PAD - tx),
                tx, y + PAD, Colors.scaleAlpha(Ui.strong(), a), t.isVanilla());

        // The column. The hit coordinates passed down are already in the slid space, because mouse
        // events adjust by {dy} too, so they line up with what was just drawn.
        int bx = x + PAD;
        int by = y + PAD + TITLE_H;
        // enterPanel/exitPanel are paired in try/finally so a throwing widget render cannot leave
        // the theme stuck in panel mode.
        Theme.enterPanel();
        try {
            for (Caption c : captions) {
                Ui.textFit(g, c.text(), bx + c.relX(), by + c.relY(),
                        bodyWidth() - c.relX(), c.hint() ? Ui.caption() : p.textMuted(), a);
            }
            for (int i = 0; i < wrappedLines.size(); i++) {
                Ui.text(g, wrappedLines.get(i), bx, by + wrapped.get(i)[0], p.text(), a);
            }
            renderBody(g, bx, by, bodyWidth(), a, mx, my);
            for (class_339 w : widgets) {
                if (!w.field_22764) continue;
                w.method_25350(a);     // fade with the dialog
                w.method_25394(g, mx, my, partialTick);
            }
        } finally {
            Theme.exitPanel();
        }

        // The failure line, only when something went wrong, sitting just above the button bar. It
        // shakes briefly when it appears so a refusal does not simply pop up.
        if (error != null) {
            float since = (Clock.nowMs() - errorAtMs) / 240f;
            // The shake lasts 240 ms: three half-sine swings of up to 3 px that decay linearly to
            // zero. It is skipped entirely when the theme's motion is 0.
            int nudge = t.motion() <= 0f || since >= 1f
                    ? 0
                    : Math.round((float) Math.sin(since * Math.PI * 3.0) * 3f * (1f - since));
            // The failure line sits one ERROR_H-sized line above the button bar, shifted down 3
            // px.
            int ey = y + h - PAD - BUTTON_H - 12 + 3;
            Icons.draw(g, Icon.WARNING, bx + nudge, ey, 8, Colors.scaleAlpha(p.danger(), a));
            g.method_51430(SlateDraw.font(), SlateDraw.truncate(error, bodyWidth() - 12),
                    bx + 9 + 2 + nudge, ey, Colors.scaleAlpha(p.danger(), a), t.isVanilla());
        }
        g.method_51448().method_22909();
    }

    /* ---------------------------------------- input ------------------------------------------- */

    // Input is forwarded into the widget column explicitly, so nothing leaks underneath.

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Layout runs again so hit tests use this frame's geometry even if render has not run
        // since a change.
        layout();
        double my = mouseY - rise(); // undo the drawn slide to get back to layout space
        // Iterate in reverse so the last added widget, drawn on top, gets the click first.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            class_339 w = widgets.get(i);
            if (w.field_22764 && w.method_25402(mouseX, my, button)) {
                // Checked because the click may have closed the dialog, for example Cancel.
                // Focusing a widget of a closed dialog is skipped.
                if (isShowing()) focus(w);
                return true;
            }
        }
        focus(null);
        return true; // modal: a click off any widget still lands here, never under the dialog
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double my = mouseY - rise(); // undo the drawn slide to get back to layout space
        for (class_339 w : widgets) w.method_25406(mouseX, my, button);
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag goes only to the focused widget, which a click has just set.
        return this.focused != null && this.focused.method_25403(mouseX, mouseY - rise(), button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Offered to the widget under the cursor; the scroll is consumed either way so the screen
        // underneath never sees it.
        double my = mouseY - rise(); // the click targets are drawn shifted, so the hit test follows
        for (int i = widgets.size() - 1; i >= 0; i--) {
            class_339 w = widgets.get(i);
            if (w.field_22764 && w.method_25405(mouseX, my) && w.method_25401(mouseX, my, scrollX, scrollY))
                return true;
        }
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Returning false lets the popup system handle Esc, presumably to close the dialog.
        if (keyCode == 256) return false; // Esc is left unhandled here
        // The focused widget sees keys first, so a field that consumes Enter or Tab keeps it.
        if (this.focused != null && this.focused.method_25404(keyCode, scanCode, modifiers)) return true;
        if (keyCode == 257 || keyCode == 335) { // Enter / numpad
            submit();
            return true;
        }
        if (keyCode == 258) { // Tab, walking the widgets that take focus
            List<class_339> stops = new ArrayList<>();
            for (class_339 w : widgets) if (w.field_22764 && w.field_22763) stops.add(w);
            if (stops.isEmpty()) return true;
            boolean back = (modifiers & 1) != 0; // shift held
            // With no focus, starting at -1 (forward) or 0 (back) makes the first step land on the
            // first or last stop.
            int i = this.focused == null ? (back ? 0 : -1) : stops.indexOf(this.focused);
            // This is a modulo that stays non-negative. Stepping back from index 0 among 3 stops
            // gives ((−1 % 3) + 3) % 3 = 2.
            i = ((i + (back ? -1 : 1)) % stops.size() + stops.size()) % stops.size();
            focus(stops.get(i));
            return true;
        }
        return true; // modal, so never let a key reach the screen underneath
    }

    public boolean charTyped(char c, int modifiers) {
        // A character goes to whatever widget has the focus, which is the only thing that reads it.
        return this.focused != null && this.focused.method_25400(c, modifiers);
    }

    public boolean beginClose() {
        // With motion off, false means close immediately with no fade.
        if (Theme.current().motion() <= 0f) return false;
        closing = true;
        open.ease(Ease.OUT_CUBIC);
        // The close animation runs in 120 ms, faster than the 200 ms open.
        open.set(0f, 120);
        return true;
    }

    public boolean closeFinished() {
        // A threshold is used rather than 0 so an eased value approaching zero still counts as
        // finished.
        return open.get() <= 0.02f;
    }

    // The column cursor: content flows top-down through here.
    protected int cursor;
}
