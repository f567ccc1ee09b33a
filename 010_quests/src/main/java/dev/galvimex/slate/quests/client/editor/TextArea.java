package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The description editor: a {@link MultiLineEditBox} drawn with Slate's themed frame and scrollbar.
 * It keeps the last committed text and reports a change when it loses focus.
 */
final class TextArea extends MultiLineEditBox {

    private String committed = "";
    @Nullable
    private Consumer<String> onCommit;
    @Nullable
    private Consumer<String> onTyping;

    TextArea(final int width, final int height, final Component hint, final Component narration) {
        super(SlateDraw.font(), 0, 0, width, height, hint, narration);
        setValueListener(text -> {
            if (onTyping != null) onTyping.accept(text);
        });
    }

    /** Tall enough for {@code lines} lines of text plus the padding. */
    static int heightFor(final int lines) {
        // Four pixels of padding above and below plus nine per line; three lines give 8 + 27 = 35.
        return 8 + lines * 9;
    }

    /** The height of the most whole lines that fit in {@code room} pixels, never fewer than two. */
    static int heightIn(final int room) {
        // Inverse of heightFor, rounding down to whole lines; 60 pixels gives (60 - 8) / 9 = 5
        // lines, height 53, and anything under 26 still gives two lines.
        return heightFor(Math.max(2, (room - 8) / 9));
    }

    /** One paragraph per line — the format the description is stored in. */
    static String join(final List<String> lines) {
        return String.join("\n", lines);
    }

    static List<String> split(final String text) {
        // The limit of -1 keeps empty paragraphs between lines; carriage returns are dropped first
        // so Windows line ends split the same way.
        final List<String> out = new ArrayList<>(List.of(text.replace("\r", "").split("\n", -1)));
        while (!out.isEmpty() && out.get(out.size() - 1).isBlank()) out.remove(out.size() - 1);
        return out;
    }

    void set(final String text) {
        // Committed is set before setValue, so the change fires only the typing listener and the
        // new text is not dirty.
        committed = text;
        setValue(text);
        setScrollAmount(0);
    }

    TextArea onCommit(final Consumer<String> handler) {
        onCommit = handler;
        return this;
    }

    /** Every change, as typed — the preview listens here. */
    TextArea typing(final Consumer<String> handler) {
        onTyping = handler;
        return this;
    }

    boolean dirty() {
        return !getValue().equals(committed);
    }

    /** Stores the text, reporting only when it actually changed. */
    void commit() {
        if (!dirty()) return;
        committed = getValue();
        if (onCommit != null) onCommit.accept(committed);
    }

    /** Throws away whatever was typed since the last commit. */
    void revert() {
        if (dirty()) setValue(committed);
    }

    /**
     * Types words into the field as if from the keyboard; a newline presses Enter. Focus is only lent
     * for the moment if the field did not have it.
     */
    void type(final String words) {
        final boolean had = isFocused();
        // The base setFocused is called directly so lending and taking back focus never triggers
        // commit.
        if (!had) super.setFocused(true);
        for (int i = 0; i < words.length(); i++) {
            final char c = words.charAt(i);
            // Enter goes through keyPressed because the edit box inserts a line break on that key,
            // not on a typed newline character.
            if (c == '\n') keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0); else charTyped(c, 0);
        }
        if (!had) super.setFocused(false);
    }

    @Override
    public void setFocused(final boolean focused) {
        final boolean was = isFocused();
        super.setFocused(focused);
        // Commits only on the focused-to-unfocused edge, so blurring twice or gaining focus
        // reports nothing.
        if (was && !focused) commit();
    }

    /**
     * Declines the wheel when there is nothing to scroll or the text is already at that edge, so it
     * passes on to whatever is behind the field.
     */
    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        // Returning false lets the dialog offer the wheel to widgets further back or to its own
        // scroll handler.
        if (!scrollbarVisible()) return false;
        if (scrollY > 0 && scrollAmount() <= 0) return false;
        if (scrollY < 0 && scrollAmount() >= getMaxScrollAmount()) return false;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Clips the text to the inside of the frame, so scrolled lines don't paint over the border. */
    @Override
    protected void renderContents(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        // One pixel in from the sides to clear the border, and inset by the padding top and
        // bottom.
        g.enableScissor(getX() + 1, getY() + innerPadding(), getX() + getWidth() - 1, getY() + getHeight() - innerPadding());
        super.renderContents(g, mouseX, mouseY, partialTick);
        g.disableScissor();
    }

    /** Room to reserve beside the field for the vanilla scrollbar; themed fields draw theirs inside. */
    static int barRoom() {
        return Theme.current().isVanilla() ? 9 : 0;
    }

    @Override
    protected void renderDecorations(final GuiGraphics g) {
        final Theme t = Theme.current();
        if (t.isVanilla()) {
            super.renderDecorations(g);
            return;
        }
        if (!scrollbarVisible()) return;
        final int h = getHeight() - 4;
        final int content = getInnerHeight() + 8;
        // Thumb length is the visible share of the content, at least 10 pixels and no taller than
        // the track; Math.max(1, …) guards against dividing by zero.
        final int barH = Math.max(10, Math.min(h, h * h / Math.max(1, content)));
        // The thumb travels the track's free space in proportion to scroll; the divisor is at
        // least 1 so an empty max scroll does not divide by zero.
        final int barY = getY() + 2 + (int) ((h - barH) * (scrollAmount() / Math.max(1, getMaxScrollAmount())));
        SlateDraw.pixelRound(g, getX() + getWidth() - 4, barY, 2, barH, t.palette().borderStrong(), 1);
    }

    /**
     * The themed frame: a filled rounded box, then a border that shows accent while focused and the
     * strong edge while hovered.
     */
    @Override
    protected void renderBackground(final GuiGraphics g) {
        final Theme t = Theme.current();
        if (t.isVanilla()) {
            super.renderBackground(g);
            return;
        }
        final Palette p = t.palette();
        SlateDraw.pixelRound(g, getX(), getY(), getWidth(), getHeight(), p.bg2(), t.radius());
        SlateDraw.outline(g, getX(), getY(), getWidth(), getHeight(),
                isFocused() ? p.accent() : isHovered() ? p.borderStrong() : p.border(), t.radius());
    }
}
