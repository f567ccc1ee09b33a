package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * An on/off row: the label on the left and a switch on the right in the dark look, vanilla's
 * "Label: ON" button in vanilla's. A click, Enter or Space flips it and reports the new state.
 */
public class SlateToggle extends SlateWidget {

    private static final int TRACK_W = 22;
    private static final int TRACK_H = 12;
    private static final int KNOB = 8;

    private Consumer<Boolean> onChange;
    /** Eases between 0 (off) and 1 (on): where the knob sits. */
    private final Anim knob;
    private boolean value;
    @Nullable private Component tip;

    public SlateToggle(int x, int y, int width, Component label, boolean value, Consumer<Boolean> onChange) {
        super(x, y, width, 20, label);
        this.value = value;
        this.onChange = onChange;
        this.knob = new Anim(value ? 1f : 0f, 120, Ease.OUT_CUBIC);
    }

    /** Sets the tooltip shown while the row is hovered. */
    public SlateToggle tip(Component tip) {
        this.tip = tip;
        return this;
    }

    /**
     * The knob eases to the new state, and the listener is told on every flip, including flips
     * from keys.
     */
    private void flip() {
        value = !value;
        knob.set(value);
        onChange.accept(value);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        flip();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Disabled or hidden toggles ignore keys and let them pass on.
        if (!active || !visible) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            SlateSounds.click();
            flip();
            return true;
        }
        // Right switches it on and Left off, as the switch is drawn.
        if ((keyCode == GLFW.GLFW_KEY_RIGHT && !value) || (keyCode == GLFW.GLFW_KEY_LEFT && value)) {
            // The arrow keys only flip the toggle toward the side they point to; pressed again,
            // they pass the key on.
            flip();
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick);
        // Waits until the hover easing is nearly full, so the tooltip does not show on a passing
        // mouse.
        if (tip != null && isHovered() && hover() > 0.9f) {
            SlateTooltips.request(List.of(tip), this);
        }
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        Palette p = Theme.current().palette();
        int x = getX();
        int y = getY() + enterOffset();
        int w = getWidth();
        int h = getHeight();
        float on = knob.get();

        // The label brightens with hover or while on; a disabled toggle uses the dim colour.
        int fg = Colors.scaleAlpha(active ? Colors.lerp(p.textMuted(), p.text(), Math.max(hover(), on)) : p.textDim(), a);
        // The label is cut short so it stops 8 px before the switch.
        g.drawString(SlateDraw.font(), SlateDraw.truncate(getMessage(), w - TRACK_W - 8), x, SlateDraw.textY(y, h), fg, false);

        // The track is flush with the right edge. The knob's 10 px of travel (22 - 8 - 4) puts it
        // at tx + 2 when off and tx + 12 when on.
        int tx = x + w - TRACK_W;
        int ty = y + (h - TRACK_H) / 2;
        int track = active ? Colors.lerp(p.surfaceActive(), p.accent(), on) : Colors.withAlpha(p.surfaceActive(), 0x80);
        SlateDraw.pixelRound(g, tx, ty, TRACK_W, TRACK_H, Colors.scaleAlpha(track, a), TRACK_H / 2);
        // The knob travels from two pixels inside the left end to two inside the right end.
        int kx = tx + 2 + Math.round((TRACK_W - KNOB - 4) * on);
        int knobColor = active ? Colors.lerp(p.textMuted(), p.text(), Math.max(hover(), on)) : p.textDim();
        SlateDraw.pixelRound(g, kx, ty + (TRACK_H - KNOB) / 2, KNOB, KNOB, Colors.scaleAlpha(knobColor, a), KNOB / 2);
        SlateDraw.focusRing(g, tx, ty, TRACK_W, TRACK_H, focus() * a);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        int x = getX();
        int y = getY() + enterOffset();
        int w = getWidth();
        int h = getHeight();
        SlateDraw.vanillaButton(g, x, y, w, h, Math.max(hover(), focus()), active, a);
        int fg = Colors.scaleAlpha(active ? 0xFFFFFFFF : 0xFFA0A0A0, a);
        // Skips the text once it would be nearly invisible; the button face is still drawn.
        if (Colors.alpha(fg) < 4) return;
        SlateDraw.drawScrollingTextCentered(g, labelled(), x + 4, SlateDraw.textY(y, h), w - 8, fg, true);
    }

    /** "Label: ON" or "Label: OFF", as vanilla's option buttons read. */
    private Component labelled() {
        // Narration reads the same "Label: ON/OFF" text that vanilla's look shows.
        return Component.translatable("options.generic_value", getMessage(),
                Component.translatable(value ? "options.on" : "options.off"));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, labelled());
    }

    /** Whether the switch is drawn before the label rather than after it. */
    private boolean switchFirst;

    public SlateToggle switchFirst() {
        this.switchFirst = true;
        return this;
    }

    public boolean value() {
        return value;
    }

    /** Sets the value without telling the listener. */
    public void setValue(boolean value) {
        // The knob eases to the new value here too; only the listener call is skipped.
        this.value = value;
        knob.set(value);
    }

    /** Replaces what is told of each change. */
    public SlateToggle onChange(Consumer<Boolean> listener) {
        this.onChange = listener;
        return this;
    }

    /** Lets the toggle be flipped, or greys it out. */
    public SlateToggle enabled(boolean enabled) {
        // A disabled toggle draws dimmed and ignores keys.
        this.active = enabled;
        return this;
    }
}
