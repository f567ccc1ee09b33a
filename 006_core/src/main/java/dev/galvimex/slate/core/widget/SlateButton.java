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

    /**
     * The action given to the constructor; it may be null, and then a click runs nothing unless
     * onPress(Runnable) has set one.
     */
    @Nullable private final Runnable onPress;
    protected Variant variant = Variant.SECONDARY;

    public SlateButton(int x, int y, int width, Component label, @Nullable Runnable onPress) {
        this(x, y, width, HEIGHT, label, onPress);
    }

    public SlateButton(int x, int y, int width, int height, Component label, @Nullable Runnable onPress) {
        super(x, y, width, height, label);
        this.onPress = onPress;
    }

    /** Sets the face drawn in the dark look. */
    public SlateButton variant(Variant variant) {
        this.variant = variant;
        return this;
    }

    // The action set after the button was made; it replaces the one given to the constructor.
    @Nullable private Runnable pressAction;

    /** Sets what a click does. */
    public SlateButton onPress(Runnable action) {
        this.pressAction = action;
        return this;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A locked button takes the click but runs neither action.
        if (locked) return;
        // An action set through onPress(Runnable) wins over the one given to the constructor.
        if (pressAction != null) pressAction.run();
        else if (onPress != null) onPress.run();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Returning false lets a disabled or hidden button's keys go on to other handlers.
        if (!active || !visible) return false;
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
            return false;
        }
        // A key press counts as a click in the middle, so subclasses that act on clicks act on it too.
        playDownSound(Minecraft.getInstance().getSoundManager());
        // The press look jumps straight to fully pressed, since a key press gives no hold for it
        // to ease along.
        pressAnim.snap(1f);
        onClick(getX() + getWidth() / 2.0, getY() + getHeight() / 2.0);
        return true;
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float a = effectiveAlpha();
        // At or below about 1/255 nothing would show, so the whole face is skipped.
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
                // Hover brightens the base by up to 15% and press moves it toward a shade 15%
                // darker; a disabled face is the base at alpha 0x60, about 38%.
                int fill = active
                        ? Colors.lerp(Colors.brighten(base, 0.15f * hover), Colors.brighten(base, -0.15f), press)
                        : Colors.withAlpha(base, 0x60);
                SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(fill, a), t.radius());
                // The ink is picked against the plain base, not the hovered or pressed shade.
                fg = active ? Colors.readableOn(base) : p.textDim();
            }
            case GHOST -> {
                // The face shows as strongly as the larger of hover and press, and is not drawn at
                // all while both are near 0.
                float wash = Math.max(hover, press);
                if (wash > 0.004f) {
                    SlateDraw.pixelRound(g, x, y, w, h,
                            Colors.scaleAlpha(Colors.lerp(p.surfaceHover(), p.surfaceActive(), press), wash * a), t.radius());
                }
                fg = active ? Colors.lerp(p.textMuted(), p.text(), wash) : p.textDim();
            }
            default -> {
                // SECONDARY, the default variant, lands here.
                SlateDraw.darkFace(g, x, y, w, h, hover, press, active, a);
                fg = active ? p.text() : p.textDim();
            }
        }
        // The content gets the sunk y, so the label moves down with a pressed face.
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
        // Vanilla's look has one highlighted face, so keyboard focus shows as hover; it draws no
        // press sink.
        SlateDraw.vanillaButton(g, x, y, w, h, Math.max(hover(), focus()), active, a);
        drawContent(g, x, y, w, h, Colors.scaleAlpha(active ? 0xFFFFFFFF : 0xFFA0A0A0, a), true);
    }

    /** A locked button shows a padlock and does nothing when pressed. */
    private boolean locked;

    public SlateButton locked(boolean locked) {
        this.locked = locked;
        return this;
    }

    protected boolean isLocked() {
        return locked;
    }

    /** A small padlock in {@code argb}, centred in the rectangle. */
    protected void drawLock(GuiGraphics g, int x, int y, int w, int h, int argb) {
        // The padlock fills a 9 by 9 square from cx - 4 to cx + 4 and from cy - 4 to cy + 4.
        int cx = x + w / 2, cy = y + h / 2;
        // The shackle: an arch of three lines over the body.
        SlateDraw.rect(g, cx - 2, cy - 4, 5, 1, argb);
        SlateDraw.rect(g, cx - 3, cy - 3, 1, 3, argb);
        SlateDraw.rect(g, cx + 3, cy - 3, 1, 3, argb);
        // The body.
        SlateDraw.rect(g, cx - 4, cy, 9, 5, argb);
    }

    /** Draws what the face carries, here the label centred; {@code fg} is the ink for it. */
    protected void drawContent(GuiGraphics g, int x, int y, int w, int h, int fg, boolean shadow) {
        // The font draws an ink of almost no alpha as opaque, so a faded-out label is skipped.
        if (Colors.alpha(fg) < 4) return;
        if (icon != null) {
            int labelW = SlateDraw.width(getMessage());
            // With an empty label only the icon is centred; otherwise the icon, a 4 pixel gap and
            // the label are centred together. For example, a 12 pixel icon and a 40 pixel label
            // total 56, so on a 100 wide button the icon starts 22 pixels in.
            int total = getMessage().getString().isEmpty() ? iconSize : iconSize + 4 + labelW;
            // When the content is wider than the button it starts 4 pixels in from the left edge
            // rather than left of the button.
            int ix = x + Math.max(4, (w - total) / 2);
            dev.galvimex.slate.core.gfx.Icons.draw(g, icon, ix, y + (h - iconSize) / 2, iconSize, fg);
            if (total > iconSize) SlateDraw.text(g, getMessage(), ix + iconSize + 4, SlateDraw.textY(y, h), fg, shadow);
            return;
        }
        // The label keeps 4 pixels clear on each side.
        SlateDraw.drawScrollingTextCentered(g, getMessage(), x + 4, SlateDraw.textY(y, h), w - 8, fg, shadow);
    }

    // An icon drawn before the label, and its size.
    @Nullable protected dev.galvimex.slate.core.gfx.Icon icon;
    private int iconSize = 12;

    /** The face drawn in the dark look. */
    public Variant variant() {
        return variant;
    }

    /** Shows {@code icon} before the label. */
    public SlateButton icon(@Nullable dev.galvimex.slate.core.gfx.Icon icon) {
        this.icon = icon;
        return this;
    }

    public SlateButton iconSize(int size) {
        this.iconSize = size;
        return this;
    }

    @Override
    public SlateButton tip(@Nullable Component tip) {
        super.tip(tip);
        return this;
    }

    /** Makes the button take clicks (or not); a disabled button is drawn dim. */
    public SlateButton enabled(boolean enabled) {
        // This is the widget's active flag, which keyPressed and activate check before acting.
        this.active = enabled;
        return this;
    }

    /** The width the label (and icon) need, with the padding around them. */
    public int preferredWidth() {
        // Allows 8 pixels on each side of the label; an icon adds its size and the 4 pixel gap
        // drawContent leaves. For example, a 40 pixel label needs 56, or 72 with a 12 pixel icon.
        int w = dev.galvimex.slate.core.gfx.SlateDraw.width(getMessage()) + 16;
        return icon == null ? w : w + iconSize + 4;
    }

    /** Runs the button's action as a click would, when it is enabled. */
    public void activate() {
        // Unlike a key press, this plays no sound and shows no press; a locked button still does
        // nothing, since onClick checks that.
        if (active && visible) onClick(getX() + getWidth() / 2.0, getY() + getHeight() / 2.0);
    }
}
