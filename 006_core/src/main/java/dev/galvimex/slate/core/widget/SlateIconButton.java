package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A square button showing an {@link Icon}; its tip is the tooltip and the narrated name. */
public class SlateIconButton extends SlateButton {

    private Icon icon;

    private boolean toggled;

    @Override
    public SlateIconButton variant(Variant variant) {
        super.variant(variant);
        return this;
    }

    /** Marks the button as switched on (drawn as the primary face) or off. */
    public SlateIconButton toggled(boolean on) {
        this.toggled = on;
        // Being toggled is shown through the variant; a later variant(...) call replaces the look.
        variant(on ? Variant.PRIMARY : Variant.SECONDARY);
        return this;
    }

    /** Shows another glyph. */
    public SlateIconButton setIcon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public SlateIconButton(int x, int y, int size, Icon icon, Component tip, Runnable onPress) {
        // The tip is passed as the message, and the square's height is set after the 20 pixel
        // default.
        super(x, y, size, tip, onPress);
        setHeight(size);
        this.icon = icon;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick);
        // The tip waits for the hover to settle, so a pointer passing over does not flash it.
        if (isHovered() && hover() > 0.9f && !getMessage().getString().isEmpty()) {
            SlateTooltips.request(List.of(getMessage()), this);
        }
    }

    @Override
    protected void drawContent(GuiGraphics g, int x, int y, int w, int h, int fg, boolean shadow) {
        // The glyph keeps two pixels clear on each side, and is never drawn above its 16 pixels.
        int glyph = Math.max(1, Math.min(16, Math.min(w, h) - 4));
        Icons.draw(g, icon, x + (w - glyph) / 2, y + (h - glyph) / 2, glyph, fg);
    }

    // The action set after the button was made; it replaces the one given to the constructor.
    @org.jetbrains.annotations.Nullable private Runnable pressAction;

    /** Sets what a click does. */
    public SlateIconButton onPress(Runnable action) {
        this.pressAction = action;
        return this;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // When set, this runs in place of the button's own click handling.
        if (pressAction != null) pressAction.run();
        else super.onClick(mouseX, mouseY);
    }

    @Override
    public SlateIconButton enabled(boolean enabled) {
        super.enabled(enabled);
        return this;
    }

    @Override
    public SlateIconButton tip(java.util.List<Component> lines) {
        super.tip(lines);
        return this;
    }

    @Override
    public SlateIconButton tip(@org.jetbrains.annotations.Nullable Component tip) {
        // The tip is the message here, so it is both the tooltip and the narrated name.
        setMessage(tip == null ? Component.empty() : tip);
        return this;
    }
}
