package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;

import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A "#rrggbb" text field with a chip of the colour; each valid entry is told as opaque ARGB. */
public class SlateColorField extends SlateTextField {

    private static final int CHIP = 12;

    private int color;

    public SlateColorField(int x, int y, int width, int color, IntConsumer onPick) {
        super(x, y, width, Component.empty());
        // The alpha is forced opaque; only the low 24 bits are written as hex.
        this.color = 0xFF000000 | color;
        // Seven characters: "#" and six hex digits.
        setMaxLength(7);
        setValue(String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF));
        onChange(text -> {
            // The "#" is optional. For example, "#ff8800" and "ff8800" both give 0xFFFF8800.
            String hex = text.startsWith("#") ? text.substring(1) : text;
            boolean ok = hex.matches("[0-9a-fA-F]{6}");
            // While the text is invalid, color keeps its last valid value and the listener is not
            // told.
            setInvalid(!ok);
            if (ok) {
                this.color = 0xFF000000 | Integer.parseInt(hex, 16);
                onPick.accept(this.color);
            }
        });
    }

    public int color() {
        return color;
    }

    /** Shows {@code color} (its alpha made opaque) and writes it as hex. */
    public void setColor(int color) {
        this.color = 0xFF000000 | color;
        setValue(String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF));
    }

    /** The field the hex is typed into: this one. */
    public SlateTextField hexField() {
        return this;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick);
        if (!isVisible()) return;
        // A 12 pixel chip, 4 pixels in from the right edge and centred vertically.
        SlateDraw.rect(g, getX() + getWidth() - CHIP - 4, getY() + (getHeight() - CHIP) / 2, CHIP, CHIP,
                Colors.scaleAlpha(color, alpha));
    }
}
