// Stand-in for Minecraft's AbstractWidget: a widget with bounds, a message, active and visible flags,
// alpha, hover and focus. It works out hover when drawn and turns a left click inside it into onClick,
// as the real one does.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    protected float alpha = 1.0F;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Works out hover (inside the bounds and the scissor area), then draws the widget when visible. */
    @Override
    public final void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = guiGraphics.containsPointInScissor(mouseX, mouseY)
                && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        // The game shows the tooltip after this call while the widget is hovered or focused; this
        // stub never shows it.
        renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    /** Draws the message centred in the widget, cut to fit. */
    public void renderString(GuiGraphics guiGraphics, Font font, int color) {
        renderScrollingString(guiGraphics, font, 2, color);
    }

    protected void renderScrollingString(GuiGraphics guiGraphics, Font font, int margin, int color) {
        renderScrollingString(guiGraphics, font, getMessage(), getX() + margin, getY(),
                getX() + getWidth() - margin, getY() + getHeight(), color);
    }

    /** Draws {@code text} centred in the box, or from its left edge cut at the right when it is too wide. */
    public static void renderScrollingString(GuiGraphics guiGraphics, Font font, Component text,
                                             int minX, int minY, int maxX, int maxY, int color) {
        int textWidth = font.width(text);
        int textY = (minY + maxY - 9) / 2 + 1;
        // Text too wide is cut at the right edge here; the game scrolls it back and forth over
        // time inside the box.
        if (textWidth > maxX - minX) {
            guiGraphics.enableScissor(minX, minY, maxX, maxY);
            guiGraphics.drawString(font, text, minX, textY, color);
            guiGraphics.disableScissor();
        } else {
            guiGraphics.drawString(font, text, (minX + maxX - textWidth) / 2, textY, color);
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRectangle(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        setPosition(x, y);
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isHovered() {
        return isHovered;
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    public boolean isActive() {
        return visible && active;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public void onRelease(double mouseX, double mouseY) {
    }

    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
    }

    /** A click with a button the widget answers to, inside it, plays the click sound and calls onClick. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !visible || !isValidClickButton(button) || !clicked(mouseX, mouseY)) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!isValidClickButton(button)) return false;
        onRelease(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!isValidClickButton(button)) return false;
        onDrag(mouseX, mouseY, dragX, dragY);
        return true;
    }

    protected boolean isValidClickButton(int button) {
        return button == 0;
    }

    protected boolean clicked(double mouseX, double mouseY) {
        return active && visible && isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void playDownSound(SoundManager handler) {
        handler.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public NarrationPriority narrationPriority() {
        if (focused) return NarrationPriority.FOCUSED;
        return isHovered ? NarrationPriority.HOVERED : NarrationPriority.NONE;
    }

    @Override
    public final void updateNarration(NarrationElementOutput output) {
        updateWidgetNarration(output);
    }

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        // Only the bare message as title; the game wraps it as a button narration and adds a usage
        // hint when the widget is active and focused or hovered.
        output.add(NarratedElementType.TITLE, getMessage());
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    // The tooltip shown while the widget is hovered.
    private Tooltip tooltip;

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }
}
