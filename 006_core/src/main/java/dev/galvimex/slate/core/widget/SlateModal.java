package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.popup.Popup;
import dev.galvimex.slate.core.widget.popup.Popups;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A dialog in the middle of the screen that holds the input until it is answered: a title, some
 * text, an optional text field, and Cancel beside the action. Enter answers with the action,
 * Escape cancels, Tab moves between the controls.
 *
 * <p>A dialog made with the constructor is built up instead: its buttons, left to right, by
 * {@link #button}, then {@link #show}. Each button closes it, then runs its action; Enter presses
 * the last one.
 */
public final class SlateModal implements Popup {

    /**
     * The dialog's width unless width() sets another; also the prompt field's width is figured
     * from it.
     */
    private static final int WIDTH = 220;
    private static final int PAD = 10;
    private static final int LINE = 10;
    private static final int BUTTON_W = 80;

    private final Component title;
    @Nullable private final Component body;
    @Nullable private final SlateTextField field;
    @Nullable private final Icon icon;
    /** The buttons, left to right, and what each runs once the dialog is closed. */
    private final List<SlateButton> buttons = new ArrayList<>();
    /**
     * Same index as buttons; an entry is null for a button that only closes the dialog.
     */
    private final List<Runnable> actions = new ArrayList<>();
    private int width = WIDTH;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    @Nullable private AbstractWidget focused;
    private int x;
    private int y;
    private int height;

    private SlateModal(Component title, @Nullable Component body, @Nullable SlateTextField field, Component okLabel,
                       SlateButton.Variant okVariant, Runnable onOk) {
        this.title = title;
        this.body = body;
        this.field = field;
        this.icon = null;
        if (field != null) widgets.add(field);
        // Cancel goes in first so it sits on the left, and Enter, which presses the last button,
        // gives the action.
        button(Component.translatable("gui.cancel"), SlateButton.Variant.SECONDARY, null);
        button(okLabel, okVariant, onOk);
        // Each button() call has already focused its button; this moves the focus to the field
        // when there is one.
        focus(field != null ? field : buttons.get(buttons.size() - 1));
    }

    /** A dialog with a title, a text and an optional glyph, whose buttons are added by {@link #button}. */
    public SlateModal(Component title, @Nullable Component body, @Nullable Icon icon) {
        this.title = title;
        this.body = body;
        this.field = null;
        this.icon = icon;
    }

    /** Adds a button right of the others: it closes the dialog, then runs {@code action} (when not null). */
    public SlateModal button(Component label, SlateButton.Variant variant, @Nullable Runnable action) {
        // At least 80 wide, else the label plus 8 on each side: a label 90 px wide gives 106.
        int w = Math.max(BUTTON_W, SlateDraw.width(label) + 16);
        // Read before the add, so the lambda presses the slot this button is about to take.
        int index = buttons.size();
        SlateButton b = new SlateButton(0, 0, w, label, () -> press(index)).variant(variant);
        buttons.add(b);
        actions.add(action);
        widgets.add(b);
        // Every new button takes the focus, so the last one added holds it once the dialog is
        // built.
        focus(b);
        return this;
    }

    /** Sets the dialog's width. */
    public SlateModal width(int width) {
        // Never under 120, whatever is asked.
        this.width = Math.max(120, width);
        return this;
    }

    /** Opens the dialog. */
    public SlateModal show() {
        Popups.open(this);
        return this;
    }

    /**
     * Asks for a line of text, starting from {@code initial}; OK hands it to {@code onOk}.
     * {@code label} (optional) says what is asked for.
     */
    public static SlateModal prompt(Component title, @Nullable Component label, String initial, Consumer<String> onOk) {
        // Sized for the default width: 220 - 2 * 10 = 200.
        SlateTextField field = new SlateTextField(0, 0, WIDTH - 2 * PAD, 20, title);
        field.setMaxLength(256);
        field.setValue(initial);
        SlateModal modal = new SlateModal(title, label, field, Component.translatable("gui.ok"),
                SlateButton.Variant.PRIMARY, () -> onOk.accept(field.getValue()));
        Popups.open(modal);
        return modal;
    }

    /** Asks to confirm something; {@code confirm} labels the OK button. */
    public static SlateModal confirm(Component title, Component body, Component confirm, Runnable onConfirm) {
        SlateModal modal = new SlateModal(title, body, null, confirm, SlateButton.Variant.PRIMARY, onConfirm);
        Popups.open(modal);
        return modal;
    }

    /** Asks to confirm something that cannot be undone; {@code confirm} labels the danger button. */
    public static SlateModal confirmDanger(Component title, Component body, Component confirm, Runnable onConfirm) {
        SlateModal modal = new SlateModal(title, body, null, confirm, SlateButton.Variant.DANGER, onConfirm);
        Popups.open(modal);
        return modal;
    }

    private void close() {
        Popups.close(this);
    }

    /** Enter: the last button. */
    private void submit() {
        // A dialog with no buttons does nothing on Enter.
        if (!buttons.isEmpty()) press(buttons.size() - 1);
    }

    private void press(int index) {
        // Closed first, so an answer that opens another dialog keeps it open.
        close();
        Runnable action = actions.get(index);
        if (action != null) action.run();
    }

    private void focus(@Nullable AbstractWidget widget) {
        // Refocusing the same widget would blink its focus off and on; nothing to do.
        if (focused == widget) return;
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    private List<FormattedCharSequence> bodyLines() {
        // Wrapped afresh on each call, to the width inside the padding.
        return body == null ? List.of() : SlateDraw.font().split(body, width - 2 * PAD);
    }

    /** Centres the dialog on the screen and places its controls. */
    private void layout() {
        var window = Minecraft.getInstance().getWindow();
        int lines = bodyLines().size();
        // Top padding, title line and a 4 px gap, the body lines, 6 more below a body, 26 for a
        // field, the buttons, bottom padding. Two body lines and no field give 60 plus the button
        // height.
        height = PAD + LINE + 4 + lines * LINE + (lines > 0 ? 6 : 0) + (field != null ? 26 : 0) + SlateButton.HEIGHT + PAD;
        x = (window.getGuiScaledWidth() - width) / 2;
        y = (window.getGuiScaledHeight() - height) / 2;
        // The top of the field or the buttons; it must sum the same parts as the height above.
        int below = y + PAD + LINE + 4 + lines * LINE + (lines > 0 ? 6 : 0);
        if (field != null) {
            field.setPosition(x + PAD, below);
            below += 26;
        }
        int right = x + width - PAD;
        // Placed from the last, right-aligned, with 6 px between; the last button sits on the
        // right edge.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            SlateButton b = buttons.get(i);
            right -= b.getWidth();
            b.setPosition(right, below);
            right -= 6;
        }
    }

    @Override
    public boolean contains(double mouseX, double mouseY) {
        // Every point counts as inside, so the dialog claims the whole screen and not only its
        // plate.
        return true;
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Laid out on every frame, so a resized window re-centres it.
        layout();
        Theme t = Theme.current();
        Palette p = t.palette();
        var window = Minecraft.getInstance().getWindow();
        // A veil over everything behind the dialog.
        SlateDraw.rect(g, 0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), Colors.withAlpha(p.bg(), 0x90));
        SlateDraw.popupPlate(g, x, y, width, height, p.surface(), p.borderStrong(), 0.7f, 1f);
        // Text casts a shadow only under the vanilla theme.
        boolean shadow = t.isVanilla();
        int tx = x + PAD;
        if (icon != null) {
            Icons.draw(g, icon, tx, y + PAD, 8, p.accent());
            // The 8 px glyph and a 4 px gap before the title.
            tx += 12;
        }
        // The title is cut to the room between the glyph and the right padding.
        g.drawString(SlateDraw.font(), SlateDraw.truncate(Fonts.heading(title), x + width - PAD - tx), tx, y + PAD, p.text(), shadow);
        int ly = y + PAD + LINE + 4;
        for (FormattedCharSequence line : bodyLines()) {
            g.drawString(SlateDraw.font(), line, x + PAD, ly, p.textMuted(), shadow);
            ly += LINE;
        }
        for (AbstractWidget widget : widgets) {
            widget.render(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Laid out first, so clicks hit the controls where the current window puts them.
        layout();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AbstractWidget widget = widgets.get(i);
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                // The click may have answered the dialog; focus only moves while it is open.
                if (Popups.isOpen(this)) focus(widget);
                return true;
            }
        }
        // A click that hits no control is still taken, so nothing behind the dialog sees it.
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Every widget hears the release, not only the focused one.
        for (AbstractWidget widget : widgets) {
            widget.mouseReleased(mouseX, mouseY, button);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is left to the popup host, which closes the dialog.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) return false;
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // indexOf gives -1 when nothing is focused; floorMod wraps, so Tab past the last goes
            // to the first and Shift+Tab from the first to the last.
            int at = widgets.indexOf(focused);
            int step = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1;
            focus(widgets.get(Math.floorMod(at + step, widgets.size())));
            return true;
        }
        // Enter answers with the action unless a button has the focus, which then acts itself.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !(focused instanceof SlateButton)) {
            submit();
            return true;
        }
        // Other keys reach only the focused widget, and are taken either way so nothing behind
        // sees them.
        if (focused != null) focused.keyPressed(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (focused != null) focused.charTyped(c, modifiers);
        return true;
    }
}
