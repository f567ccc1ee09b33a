// Stand-in for Minecraft's EditBox: a one-line text field holding its value. Typed characters go in at
// the end while it is focused, Backspace takes the last one away, and the responder hears each change.
// It draws its frame (unless told not to), its text, or its hint while empty and unfocused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // The same text again is dropped silently; Minecraft filters the uncut text and calls the
        // responder each time.
        if (next.equals(value)) return;
        if (filter != null && !filter.test(next)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    private boolean editable = true;

    /** Whether typing changes the text. */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        setValue(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** The width the text may take: inside the border when there is one. */
    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isVisible() {
        return visible;
    }

    private String suggestion;

    /** Grey text shown after the value; null or empty shows none. */
    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    /** Whether typed keys go to the box: it is shown, focused and editable. */
    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !active || !visible || !editable || Character.isISOControl(codePoint)) return false;
        setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active || !visible) return false;
        // Only Backspace is handled; Minecraft also takes arrows, Delete, Home and End.
        if (keyCode == 259 && editable && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        int textX = getX();
        int textY = getY();
        if (bordered) {
            guiGraphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            guiGraphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
            textX += 4;
            textY += (getHeight() - 8) / 2;
        }
        int room = bordered ? getWidth() - 8 : getWidth();
        if (hint != null && value.isEmpty() && !isFocused()) {
            guiGraphics.drawString(font, hint, textX, textY, 0xFF808080);
        } else {
            // No cursor and no scrolling; Minecraft scrolls the text to keep its cursor in view.
            guiGraphics.drawString(font, font.plainSubstrByWidth(value, room), textX, textY, active ? textColor : 0x707070);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }

    // What a new value must pass to be taken; typed text that fails it is refused.
    private java.util.function.Predicate<String> filter;

    public void setFilter(java.util.function.Predicate<String> filter) {
        this.filter = filter;
    }

    /** Puts the cursor at the start; the stand-in keeps no cursor (typing appends), so nothing moves. */
    public void moveCursorToStart(boolean selecting) {
    }

    /** Puts the cursor at the end, where the stand-in's cursor always is. */
    public void moveCursorToEnd(boolean selecting) {
    }

    /** Where the cursor is: at the end of the text, since typing appends. */
    public int getCursorPosition() {
        return value.length();
    }

    /** Sets the other end of the selection; the stand-in keeps no selection. */
    public void setHighlightPos(int position) {
    }
}
