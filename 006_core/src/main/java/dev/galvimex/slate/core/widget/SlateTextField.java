package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field on vanilla's {@link EditBox}, framed in the theme's look, with an
 * optional glyph on the left, a clear button on the right and a placeholder while empty.
 *
 * <p>The edit box itself draws without its frame; while it draws, it is narrowed and moved to
 * the space between the glyph and the clear button, and clicks are moved the same way.
 */
public class SlateTextField extends EditBox {

    private static final int PAD = 4;
    private static final int GLYPH = 12;
    private static final int CLEAR = 10;

    @Nullable private Icon icon;
    private boolean clearButton;
    @Nullable private Runnable onEscape;

    public SlateTextField(int x, int y, int width, Component message) {
        this(x, y, width, 20, message);
    }

    public SlateTextField(int x, int y, int width, int height, Component message) {
        super(SlateDraw.font(), x, y, width, height, message);
        // The edit box draws no frame of its own; renderWidget draws the frame in either look.
        setBordered(false);
    }

    /** Shows {@code icon} at the field's left. */
    public SlateTextField icon(@Nullable Icon icon) {
        this.icon = icon;
        return this;
    }

    /** Shows a button at the right that empties the field while it holds text. */
    public SlateTextField clearButton(boolean on) {
        this.clearButton = on;
        return this;
    }

    /** The text shown while the field is empty. */
    public SlateTextField placeholder(Component text) {
        setHint(text);
        return this;
    }

    /** Calls {@code listener} with the text after every change. */
    public SlateTextField onChange(Consumer<String> listener) {
        setResponder(listener);
        return this;
    }

    /** Runs {@code action} when Escape is pressed in the focused field, instead of passing the key on. */
    public SlateTextField onEscape(Runnable action) {
        this.onEscape = action;
        return this;
    }

    /** Where the text starts, from the field's left edge. */
    private int textLeft() {
        return icon != null ? PAD + GLYPH + PAD : PAD;
    }

    /** How much room the right end keeps free of text. */
    private int textRight() {
        return clearButton ? PAD + CLEAR + PAD : PAD;
    }

    private boolean showsClear() {
        return clearButton && !getValue().isEmpty();
    }

    private boolean onClear(double mouseX, double mouseY) {
        // The clear area only counts while the button shows; otherwise a click there goes to the
        // text.
        int cx = getX() + getWidth() - PAD - CLEAR;
        return showsClear() && mouseX >= cx && mouseX < cx + CLEAR && mouseY >= getY() && mouseY < getY() + getHeight();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (onClear(mouseX, mouseY)) {
            setValue("");
            SlateSounds.tick();
            return;
        }
        // The text is drawn shifted right by textLeft(), so the click is shifted back to match the
        // edit box's own coordinates.
        super.onClick(mouseX - textLeft(), mouseY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter is taken only when an action is set and the field has focus; otherwise it goes to
        // the edit box.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && onEnter != null && isFocused()) {
            onEnter.run();
            return true;
        }
        // Without an action, Escape passes on to the edit box and its parents as usual.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && onEscape != null && isFocused()) {
            onEscape.run();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean vanilla = t.isVanilla();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        // The frame: vanilla's grey (white when focused) line round black, or Slate's plate.
        if (vanilla) {
            SlateDraw.rect(g, x, y, w, h, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            SlateDraw.rect(g, x + 1, y + 1, w - 2, h - 2, 0xFF000000);
            setTextColor(0xFFE0E0E0);
        } else {
            SlateDraw.pixelRound(g, x, y, w, h, p.bg2(), t.radius());
            int edge = isFocused() ? p.accentInk() : isHovered() ? p.borderStrong() : p.border();
            SlateDraw.outline(g, x, y, w, h, edge, t.radius());
            setTextColor(p.text());
        }
        int muted = vanilla ? 0xFFA0A0A0 : p.textMuted();
        if (icon != null) {
            Icons.draw(g, icon, x + PAD, y + (h - GLYPH) / 2, GLYPH, muted);
        }
        if (showsClear()) {
            boolean hot = onClear(mouseX, mouseY);
            Icons.draw(g, Icon.CLOSE, x + w - PAD - CLEAR, y + (h - CLEAR) / 2, CLEAR,
                    hot ? (vanilla ? 0xFFFFFFFF : p.text()) : muted);
        }

        // The text, drawn by the edit box at its own origin, moved and narrowed into its span.
        int left = textLeft();
        // Centres the 8 px text line: in a 20 px field, (20 - 8) / 2 = 6 px down.
        int top = (h - 8) / 2;
        int full = getWidth();
        // The edit box draws at its own origin, so moving the pose places the text after the
        // glyph. The mouse is moved the same way below so hover tests line up.
        g.pose().pushPose();
        g.pose().translate((float) left, (float) top, 0f);
        // Narrowed so the text stays clear of the clear button; kept at least 1 px wide.
        setWidth(Math.max(1, full - left - textRight()));
        try {
            super.renderWidget(g, mouseX - left, mouseY - top, partialTick);
        } finally {
            // Restored in finally so layout and hit tests outside drawing always see the full
            // width, even if drawing throws.
            setWidth(full);
            g.pose().popPose();
        }
    }

    @Nullable private Runnable onEnter;
    /** Whether the text is marked as not acceptable (drawn with the danger colour's edge). */
    private boolean invalid;

    /** Limits the text to {@code length} characters. */
    /** The text in the field. */
    public String text() {
        return getValue();
    }

    /** Puts the text in the field. */
    public SlateTextField text(String text) {
        setValue(text);
        return this;
    }

    public SlateTextField maxLength(int length) {
        setMaxLength(length);
        return this;
    }

    /** Runs {@code action} when Enter is pressed in the focused field. */
    public SlateTextField onEnter(Runnable action) {
        this.onEnter = action;
        return this;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isInvalid() {
        return invalid;
    }

    /** Sets the tooltip shown while the field is hovered; null for none. */
    public SlateTextField tip(@Nullable Component tip) {
        setTooltip(tip == null ? null : net.minecraft.client.gui.components.Tooltip.create(tip));
        return this;
    }
}
