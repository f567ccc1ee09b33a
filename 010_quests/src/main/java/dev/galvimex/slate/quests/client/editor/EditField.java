package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateTooltips;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A field that reports its value as changed only once it is committed: on Enter or
 * when focus leaves it. That is the difference from {@link SlateTextField}, whose
 * responder runs on every keystroke.
 * <p>
 * {@link #typing} still fires per key, for state that is wanted live.
 */
class EditField extends SlateTextField {
    /** The controls are a row tall, so everything shares this. */
    static final int HEIGHT = 18;

    /** Last committed value: what {@link #revert} returns to, and what {@link #dirty} measures by. */
    private String committed = "";

    @Nullable private Consumer<String> onCommit;
    @Nullable private Consumer<String> onTyping;
    @Nullable private Predicate<String> valid;
    @Nullable private List<Component> tip;
    private long hoverSinceMs;

    // Number mode: adjustable by keyboard, forgiving of a comma typed as the point.
    private boolean number, decimal;
    /**
     * Unbounded until whole or decimal narrows the range.
     */
    private double min = -Double.MAX_VALUE, max = Double.MAX_VALUE;

    EditField(int width, Component narration, @Nullable String value) {
        super(0, 0, width, HEIGHT, narration);
        setMaxLength(256);
        setResponder(text -> {
            if (valid != null) setInvalid(!valid.test(text));
            if (onTyping != null) onTyping.accept(text);
        });
        set(value);
    }

    /** Adopts {@code value} as the committed one and shows it from the start. */
    final void set(@Nullable String value) {
        // Null is taken as empty, so committed is never null.
        committed = value == null ? "" : value;
        setValue(committed);
        moveCursorToStart(false);
    }

    /** Sets the length limit, restoring the committed text if the shown text differs. */
    EditField max(int length) {
        setMaxLength(length);
        // Changing the limit may alter the shown text, so an edit in progress is dropped back to
        // the committed value.
        if (!getValue().equals(committed)) { setValue(committed); moveCursorToStart(false); }
        return this;
    }

    EditField onCommit(Consumer<String> c) { onCommit = c; return this; }

    EditField typing(Consumer<String> c) { onTyping = c; return this; }

    EditField valid(Predicate<String> ok) {
        valid = ok;
        setInvalid(!ok.test(getValue()));
        return this;
    }

    EditField hint(Component placeholder) { placeholder(placeholder); return this; }

    EditField tooltip(@Nullable Component text) {
        tip = text == null || text.getString().isEmpty() ? null : List.of(text);
        return this;
    }

    EditField whole(long min, long max) {
        number = true;
        this.min = min;
        this.max = max;
        // Allows a lone "-" only when negatives are in range, so a negative number can be typed
        // one key at a time; at most 12 digits.
        setFilter(s -> s.isEmpty()
                || (min < 0 && s.equals("-"))
                || s.matches(min < 0 ? "-?\\d{1,12}" : "\\d{1,12}"));
        return this;
    }

    EditField decimal(double min, double max) {
        decimal = true;
        number = true;
        this.min = min;
        this.max = max;
        // Up to 7 whole digits and 2 decimals, with either a point or a comma.
        setFilter(s -> s.isEmpty() || s.matches("-?\\d{0,7}([.,]\\d{0,2})?"));
        return this;
    }

    /** The current text as a number, kept in range; {@code fallback} when it is no
     * number at all. */
    double number(double fallback) {
        try {
            // Values outside the range are clamped: with a range of 0 to 100, "250" reads as 100.
            return Math.max(min, Math.min(max,
                    Double.parseDouble(getValue().trim().replace(',', '.'))));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    boolean dirty() { return !getValue().equals(committed); }

    /** Takes the text for the new value, once. A no-op when nothing has changed. */
    void commit() {
        if (!dirty()) return;
        if (number) {
            // NaN marks text that is not a number, such as "-" alone, which reverts the field
            // instead of committing.
            double v = number(Double.NaN);
            if (Double.isNaN(v)) { revert(); return; }
            // The text is rewritten in tidy form; with whole numbers, "007" becomes "7", and if
            // that equals the committed text, nothing is reported.
            String tidy = decimal ? EditorTool.fmt((float) v) : Long.toString(Math.round(v));
            if (!tidy.equals(getValue())) setValue(tidy);
            if (tidy.equals(committed)) return;
        }
        committed = getValue();
        if (onCommit != null) onCommit.accept(committed);
    }

    /** Throws the edit away, returning to the committed text. */
    void revert() {
        if (dirty()) setValue(committed);
    }

    @Override
    public void setFocused(boolean focused) {
        boolean was = isFocused();
        super.setFocused(focused);
        // Commits only when focus is actually lost, not on every call with false.
        if (was && !focused) {
            commit();
            // Drops any selection left over from editing.
            setHighlightPos(getCursorPosition());
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (isFocused() && active) {
            // 257 and 335 are Enter and keypad Enter in the GLFW key codes.
            if (keyCode == 257 || keyCode == 335) { commit(); return true; }   // Enter
            if (number && (keyCode == 264 || keyCode == 265)) {                // Down / Up
                // Shift steps by ten; decimals step by tenths, so Shift with Up adds 1.0.
                double by = (keyCode == 265 ? 1 : -1) * ((modifiers & 1) != 0 ? 10 : 1)
                        * (decimal ? 0.1 : 1);
                // Text that is not a number counts as 0 before stepping.
                double v = Math.max(min, Math.min(max, number(0) + by));
                setValue(decimal ? EditorTool.fmt((float) v) : Long.toString(Math.round(v)));
                commit();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        return false;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick);
        // The tooltip shows after a short hover, and not while editing.
        if (tip == null || !visible) return;
        if (isHovered() && g.containsPointInScissor(mouseX, mouseY)) {
            // Zero means not hovering; the time is taken on the first hovered frame.
            if (hoverSinceMs == 0) hoverSinceMs = Clock.nowMs();
            // Waits 350 ms of steady hover before the tooltip is requested.
            if (Clock.nowMs() - hoverSinceMs > 350 && !isFocused()) {
                SlateTooltips.request(tip, this);
            }
        } else {
            hoverSinceMs = 0;
        }
    }
}
