package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A 20 pixel high push button. A click, or Enter or Space while focused, runs its action. The
 * {@link Variant} picks the dark look's face; vanilla's look always draws vanilla's button.
 */
public class SlateButton extends SlateWidget {

    /** The button's height. */
    public static final int HEIGHT = 20;

    /** How a button's face is drawn in the dark look. */
    public enum Variant {
        /** Filled with the accent: the screen's main action. */
        PRIMARY,
        /** A plain face: the default. */
        SECONDARY,
        /** No face until hovered: for buttons that sit on other content. */
        GHOST,
        /** Filled with the danger colour: an action that destroys something. */
        DANGER
    }

    @Nullable private final Runnable onPress;
    private Variant variant = Variant.SECONDARY;

    public SlateButton(int x, int y, int width, Component label, @Nullable Runnable onPress) {
        super(x, y, width, HEIGHT, label);
        this.onPress = onPress;
    }

    /** Sets the face drawn in the dark look. */
    public SlateButton variant(Variant variant) {
        this.variant = variant;
        return this;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (onPress != null) onPress.run();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
            return false;
        }
        // A key press counts as a click in the middle, so subclasses that act on clicks act on it too.
        playDownSound(Minecraft.getInstance().getSoundManager());
        pressAnim.snap(1f);
        onClick(getX() + getWidth() / 2.0, getY() + getHeight() / 2.0);
        return true;
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        float hover = hover();
        float press = press();
        int x = getX();
        // A pressed button sinks by a pixel.
        int y = getY() + enterOffset() + Math.round(press);
        int w = getWidth();
        int h = getHeight();
        int fg;
        switch (variant) {
            case PRIMARY, DANGER -> {
                int base = variant == Variant.PRIMARY ? p.accent() : p.danger();
                int fill = active
                        ? Colors.lerp(Colors.brighten(base, 0.15f * hover), Colors.brighten(base, -0.15f), press)
                        : Colors.withAlpha(base, 0x60);
                SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(fill, a), t.radius());
                fg = active ? Colors.readableOn(base) : p.textDim();
            }
            case GHOST -> {
                float wash = Math.max(hover, press);
                if (wash > 0.004f) {
                    SlateDraw.pixelRound(g, x, y, w, h,
                            Colors.scaleAlpha(Colors.lerp(p.surfaceHover(), p.surfaceActive(), press), wash * a), t.radius());
                }
                fg = active ? Colors.lerp(p.textMuted(), p.text(), wash) : p.textDim();
            }
            default -> {
                SlateDraw.darkFace(g, x, y, w, h, hover, press, active, a);
                fg = active ? p.text() : p.textDim();
            }
        }
        drawContent(g, x, y, w, h, Colors.scaleAlpha(fg, a), false);
        // The ring marks keyboard focus; it gives way while the pointer is on the button.
        SlateDraw.focusRing(g, x, y, w, h, focus() * (1f - hover) * a);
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
        drawContent(g, x, y, w, h, Colors.scaleAlpha(active ? 0xFFFFFFFF : 0xFFA0A0A0, a), true);
    }

    /** Draws what the face carries, here the label centred; {@code fg} is the ink for it. */
    protected void drawContent(GuiGraphics g, int x, int y, int w, int h, int fg, boolean shadow) {
        // The font draws an ink of almost no alpha as opaque, so a faded-out label is skipped.
        if (Colors.alpha(fg) < 4) return;
        SlateDraw.drawScrollingTextCentered(g, getMessage(), x + 4, SlateDraw.textY(y, h), w - 8, fg, shadow);
    }
}
