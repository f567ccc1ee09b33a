/*
 * Shows one square chip per preset colour in a row and keeps one selected colour, an ARGB value
 * rather than an index. A click finds the chip under the pointer through chipAt, stores that
 * chip's colour and passes it to onPick, while setSelectedColor changes the mark without notifying
 * anyone. Drawing stops at the first chip that would cross the right edge, and rings the selected
 * chip at full alpha and the hovered one at 60%.
 */
package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A row of colour chips; clicking one picks its colour (told as opaque ARGB). */
public class SlateSwatches extends SlateWidget {

    private static final int CHIP = 14;
    private static final int GAP = 4;

    private final List<Palette.AccentPreset> presets;
    private final IntConsumer onPick;
    /**
     * Matched against the chips on RGB alone, so alpha bits never affect which chip is ringed.
     */
    private int selected;

    public SlateSwatches(int x, int y, int width, List<Palette.AccentPreset> presets, int selected, IntConsumer onPick) {
        super(x, y, width, CHIP + 2, Component.empty());
        this.presets = List.copyOf(presets);
        this.selected = selected;
        this.onPick = onPick;
    }

    public int selected() {
        return selected;
    }

    /** Marks the chip of that colour as chosen, without telling the listener. */
    public void setSelectedColor(int argb) {
        this.selected = argb;
    }

    /** The chip under the point, or -1. */
    private int chipAt(double mouseX, double mouseY) {
        if (mouseY < getY() || mouseY >= getY() + getHeight()) return -1;
        // Chips repeat every 18 pixels: 40 pixels in gives i=2 and an offset of 4, under 14, so
        // chip 2; 15 pixels in gives i=0 and an offset of 15, which lies in the gap and returns
        // -1; the left-edge check is needed because the cast truncates toward zero.
        int i = (int) ((mouseX - getX()) / (CHIP + GAP));
        return mouseX >= getX() && i < presets.size() && mouseX - getX() - i * (CHIP + GAP) < CHIP ? i : -1;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int i = chipAt(mouseX, mouseY);
        if (i < 0) return;
        selected = presets.get(i).color();
        onPick.accept(selected);
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, Theme.current().palette().text());
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, 0xFFFFFFFF);
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, int ring) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        int y = getY() + enterOffset() + 1;
        int hovered = chipAt(mouseX, mouseY);
        for (int i = 0; i < presets.size(); i++) {
            int cx = getX() + i * (CHIP + GAP);
            // This chip and all later ones are skipped once one would not fit.
            if (cx + CHIP > getX() + getWidth()) break;
            int c = presets.get(i).color();
            SlateDraw.rect(g, cx, y, CHIP, CHIP, Colors.scaleAlpha(0xFF000000 | c, a));
            if ((c & 0xFFFFFF) == (selected & 0xFFFFFF) || i == hovered) {
                SlateDraw.outline(g, cx - 1, y - 1, CHIP + 2, CHIP + 2, Colors.scaleAlpha(ring, i == hovered ? a * 0.6f : a), 0);
            }
        }
    }
}
