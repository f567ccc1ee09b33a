package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The head of a group of rows: its title, how many rows it holds, and, when it can fold, a chevron
 * that shows whether the group is folded. A click (or Enter) on a foldable header runs its toggle.
 */
public class SlateSectionHeader extends SlateWidget {

    private static final int HEIGHT = 20;

    private final int count;
    private final boolean folded;
    @Nullable private final Runnable onToggle;

    /**
     * {@code count} rows (no count shown when 0); {@code folded} says which way the chevron points;
     * {@code onToggle} (null for a header that does not fold) runs on a click.
     */
    public SlateSectionHeader(int x, int y, int width, Component title, int count, boolean folded,
                              @Nullable Runnable onToggle) {
        super(x, y, width, HEIGHT, title);
        this.count = count;
        this.folded = folded;
        this.onToggle = onToggle;
        // Without a toggle the header is inactive, so it neither takes clicks nor brightens on
        // hover.
        this.active = onToggle != null;
    }

    @Override
    public SlateSectionHeader tip(@Nullable Component tip) {
        super.tip(tip);
        return this;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (onToggle != null) onToggle.run();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only while focused and foldable; 257, 32 and 335 are the GLFW codes of Enter, Space and
        // keypad Enter.
        if (onToggle == null || !isFocused() || (keyCode != 257 && keyCode != 32 && keyCode != 335)) return false;
        onToggle.run();
        return true;
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Palette p = Theme.current().palette();
        int ink = active && isHovered() ? p.text() : p.textMuted();
        draw(g, ink, p.border(), p.surface(), false);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, active && isHovered() ? 0xFFFFFFFF : 0xFFA0A0A0, 0xFF555555, 0xFF2B2B2B, true);
    }

    private void draw(GuiGraphics g, int ink, int line, int chipFill, boolean shadow) {
        float a = effectiveAlpha();
        // Skips drawing when all but invisible.
        if (a <= 0.004f) return;
        int x = getX();
        int y = getY() + enterOffset();
        int textY = SlateDraw.textY(y, getHeight());
        int right = x + getWidth();
        if (onToggle != null) {
            // The chevron points down while the group is open, right while it is folded.
            Icons.draw(g, folded ? Icon.CHEVRON_RIGHT : Icon.CHEVRON_DOWN, right - 12, y + (getHeight() - 10) / 2, 10,
                    Colors.scaleAlpha(ink, a));
            // 16 px kept clear for the 10 px chevron and its gaps.
            right -= 16;
        }
        if (count > 0) {
            Component n = Component.literal(Integer.toString(count));
            // The count plus 4 px on each side: a 12 px count gives a 20 px chip.
            int cw = SlateDraw.width(n) + 8;
            right -= cw;
            SlateDraw.rect(g, right, y + (getHeight() - 12) / 2, cw, 12, Colors.scaleAlpha(chipFill, a));
            SlateDraw.text(g, n, right + 4, textY, Colors.scaleAlpha(ink, a), shadow);
            // A 4 px gap between the title and the chip.
            right -= 4;
        }
        // The title is cut to what is left of the width, never below zero.
        SlateDraw.text(g, Component.literal(SlateDraw.font().plainSubstrByWidth(getMessage().getString(),
                Math.max(0, right - x))), x, textY, Colors.scaleAlpha(ink, a), shadow);
        // The rule runs along the bottom pixel row, the full width.
        SlateDraw.hline(g, x, y + getHeight() - 1, getWidth(), Colors.scaleAlpha(line, a));
    }
}
