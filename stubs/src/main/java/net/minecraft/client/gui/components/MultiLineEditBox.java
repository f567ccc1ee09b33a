// Stand-in for Minecraft's MultiLineEditBox: a text field of several lines that scrolls. Typed characters go
// in at the end while it is focused, Enter adds a line break, Backspace takes the last character away, and
// the value listener hears each change. It draws its frame, its lines (or its placeholder while empty) and,
// when the text is taller than the box, a scroll bar.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class MultiLineEditBox extends AbstractWidget {
    private static final int LINE = 9;
    private static final int PADDING = 4;

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private Consumer<String> valueListener = text -> {
    };
    private double scrollAmount;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text;
        valueListener.accept(value);
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = listener;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !active || !visible || Character.isISOControl(codePoint)) return false;
        // In this stub characters always go at the end, since it keeps no cursor, selection or
        // length limit; Minecraft's box inserts at the cursor.
        setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active || !visible) return false;
        if (keyCode == 257 || keyCode == 335) {
            setValue(value + "\n");
            return true;
        }
        if (keyCode == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - scrollY * LINE);
        return true;
    }

    /** The text's lines, split at its line breaks. */
    private String[] lines() {
        return value.split("\n", -1);
    }

    protected int getInnerHeight() {
        return lines().length * LINE;
    }

    protected int innerPadding() {
        return PADDING;
    }

    protected double scrollAmount() {
        return scrollAmount;
    }

    protected void setScrollAmount(double amount) {
        scrollAmount = Mth.clamp(amount, 0.0, getMaxScrollAmount());
    }

    protected int getMaxScrollAmount() {
        return Math.max(0, getInnerHeight() - (height - 2 * PADDING));
    }

    protected boolean scrollbarVisible() {
        return getInnerHeight() > height - 2 * PADDING;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        renderBackground(guiGraphics);
        renderContents(guiGraphics, mouseX, mouseY, partialTick);
        renderDecorations(guiGraphics);
    }

    protected void renderBackground(GuiGraphics guiGraphics) {
        guiGraphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        guiGraphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
    }

    protected void renderContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX() + PADDING;
        int y = getY() + PADDING - (int) scrollAmount;
        if (value.isEmpty() && !isFocused()) {
            guiGraphics.drawString(font, placeholder, x, y, 0xFF808080);
            return;
        }
        for (String line : lines()) {
            // This stub cuts each line off at the inner width, where Minecraft wraps long lines
            // onto further rows.
            guiGraphics.drawString(font, font.plainSubstrByWidth(line, width - 2 * PADDING), x, y, 0xFFE0E0E0);
            y += LINE;
        }
    }

    protected void renderDecorations(GuiGraphics guiGraphics) {
        if (!scrollbarVisible()) return;
        int h = height;
        int bar = Math.max(8, h * h / Math.max(1, getInnerHeight() + 2 * PADDING));
        int top = getY() + (int) ((h - bar) * (scrollAmount / Math.max(1, getMaxScrollAmount())));
        guiGraphics.fill(getRight() + 1, top, getRight() + 5, top + bar, 0xFF808080);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), getValue()));
    }
}
