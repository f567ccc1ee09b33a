package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A raised panel holding widgets at places inside it. It may take a click (and a right click);
 * it eases in when first drawn and lifts a little while hovered, unless it is made flat.
 */
public class SlateCard extends AbstractWidget {

    /**
     * Durations in milliseconds of the entrance fade and of the hover lift.
     */
    private static final int ENTER_MS = 220;
    private static final int HOVER_MS = 120;

    /**
     * A widget and its offset from the card's top-left corner; the offsets let the widgets follow
     * the card wherever it moves.
     */
    private record Placed(AbstractWidget widget, int dx, int dy) {}

    private final List<Placed> placed = new ArrayList<>();
    private final Anim enter = new Anim(0f, ENTER_MS, Ease.OUT_CUBIC);
    private final Anim hoverAnim = new Anim(0f, HOVER_MS, Ease.OUT_CUBIC);
    private boolean flat;
    @Nullable private Runnable onClick;
    @Nullable private Runnable onRightClick;

    public SlateCard(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
        // With no click action the card takes no click of its own and never lifts on hover.
        this.active = false;
    }

    /** No raised face and no hover lift. */
    public SlateCard flat() {
        this.flat = true;
        return this;
    }

    /** Makes the whole card take a left click. */
    public SlateCard onClick(Runnable action) {
        this.onClick = action;
        this.active = true;
        return this;
    }

    public SlateCard onRightClick(Runnable action) {
        this.onRightClick = action;
        this.active = true;
        return this;
    }

    /** A colour (ARGB) the card's face is filled with instead of the theme's; 0 for the theme's. */
    private int fill;
    /** When a delayed entrance starts, in {@link dev.galvimex.slate.core.gfx.Clock#nowMs()} time; 0 when none is waiting. */
    private long enterAt;

    public SlateCard fill(int argb) {
        this.fill = argb;
        return this;
    }

    /** Takes every widget off the card. */
    public void clearChildren() {
        placed.clear();
    }

    /** Starts the card's entrance after {@code delayMs}: it fades in from nothing. */
    public void playEntrance(int delayMs) {
        // Snapping to 0 hides the card at once, even if it was already showing. The delay is at
        // least 1 ms so enterAt is never 0, which means nothing is waiting.
        enter.snap(0f);
        enterAt = dev.galvimex.slate.core.gfx.Clock.nowMs() + Math.max(1, delayMs);
    }

    /** Puts {@code widget} at ({@code dx}, {@code dy}) inside the card. */
    public <T extends AbstractWidget> T add(T widget, int dx, int dy) {
        placed.add(new Placed(widget, dx, dy));
        // Placed from where the card is now; place() keeps it following later moves.
        widget.setPosition(getX() + dx, getY() + dy);
        return widget;
    }

    /** The card's widgets, in the order they were added. */
    public List<AbstractWidget> widgets() {
        // A new list each call, so changing it does not change the card.
        List<AbstractWidget> out = new ArrayList<>(placed.size());
        for (Placed p : placed) out.add(p.widget());
        return out;
    }

    /** The entrance, 0 before it and 1 at rest. */
    public float enterProgress() {
        return enter.get();
    }

    /** How hovered the card looks, 0..1. */
    public float hover() {
        return hoverAnim.get();
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        place();
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        place();
    }

    private void place() {
        for (Placed p : placed) p.widget().setPosition(getX() + p.dx(), getY() + p.dy());
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Once no delayed entrance is waiting, the entrance is aimed at 1 every frame; a card
        // never given playEntrance still eases in from 0 on its first draw.
        if (enterAt == 0 || dev.galvimex.slate.core.gfx.Clock.nowMs() >= enterAt) {
            enterAt = 0;
            enter.set(1f);
        }
        // Only a raised card that takes clicks lifts on hover.
        hoverAnim.set(!flat && active && isHovered());
        // The widgets are placed again each frame before they are drawn.
        place();
        // The card's own alpha times its entrance; its widgets are faded by the same amount.
        float a = alpha * enter.get();
        if (a > 0.004f) {
            Theme t = Theme.current();
            Palette p = t.palette();
            // Hover runs 0..1, so the lift is 0 or 1 pixel and flips past the half-way point.
            int lift = Math.round(hover());
            // Any fill whose alpha byte is 0 counts as none. In vanilla's look a custom fill gets
            // square corners.
            if ((fill >>> 24) != 0) {
                SlateDraw.pixelRound(g, getX(), getY() - lift, getWidth(), getHeight(), Colors.scaleAlpha(fill, a),
                        t.isVanilla() ? 0 : t.radius());
            } else if (t.isVanilla()) {
                // Vanilla's look: black at 0xC0 alpha, about 75%, with a grey outline.
                SlateDraw.rect(g, getX(), getY() - lift, getWidth(), getHeight(), Colors.scaleAlpha(0xC0000000, a));
                SlateDraw.outline(g, getX(), getY() - lift, getWidth(), getHeight(), Colors.scaleAlpha(0xFF555555, a), 0);
            } else if (!flat) {
                int fill = Colors.lerp(p.surface(), p.surfaceHover(), hover());
                SlateDraw.pixelRound(g, getX(), getY() - lift, getWidth(), getHeight(), Colors.scaleAlpha(fill, a), t.radius());
                SlateDraw.outline(g, getX(), getY() - lift, getWidth(), getHeight(), Colors.scaleAlpha(p.border(), a), t.radius());
            }
        }
        // Drawing order: plate, the card's own content, its widgets, then the overlay on top.
        if (a > 0.004f) renderContent(g, getX(), getY() - Math.round(hover()), getWidth(), getHeight(), mouseX, mouseY, partialTick);
        for (Placed p : placed) {
            // Hidden widgets are skipped, and their alpha is left as it was.
            if (!p.widget().visible) continue;
            p.widget().setAlpha(a);
            p.widget().render(g, mouseX, mouseY, partialTick);
        }
        if (a > 0.004f) renderOverlay(g, getX(), getY() - Math.round(hover()), getWidth(), getHeight(), mouseX, mouseY, partialTick);
    }

    /** Draws over the card's widgets; nothing unless a card adds it. */
    protected void renderOverlay(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The bounds alone, not isMouseOver: a card that takes no click itself (inactive) still
        // passes clicks to its widgets.
        if (!visible || mouseX < getX() || mouseY < getY() || mouseX >= getX() + getWidth()
                || mouseY >= getY() + getHeight()) return false;
        // Widgets are asked in the order they were added, and the first to take the click wins.
        for (Placed p : placed) {
            if (p.widget().visible && p.widget().mouseClicked(mouseX, mouseY, button)) {
                // The widget that took the click takes the keys, as a screen gives its child focus.
                for (Placed q : placed) q.widget().setFocused(q == p);
                return true;
            }
        }
        // The card's own actions run only when none of its widgets took the click.
        if (button == 1 && onRightClick != null) {
            onRightClick.run();
            return true;
        }
        if (button == 0 && onClick != null) {
            playDownSound(net.minecraft.client.Minecraft.getInstance().getSoundManager());
            onClick.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Every widget hears the release, wherever the pointer is. Returning false leaves the
        // release to other handlers too.
        for (Placed p : placed) p.widget().mouseReleased(mouseX, mouseY, button);
        return false;
    }

    /** Draws what the card shows of its own, over its plate and under its widgets; none unless a card adds it. */
    protected void renderContent(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
    }

    /** The widget on the card that has keyboard focus, or null. */
    @Nullable
    public AbstractWidget getFocused() {
        for (Placed p : placed) {
            if (p.widget().isFocused()) return p.widget();
        }
        return null;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (Placed p : placed) {
            // Keys go only to a focused widget, and stop at the first one that uses them.
            if (p.widget().isFocused() && p.widget().keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        for (Placed p : placed) {
            if (p.widget().isFocused() && p.widget().charTyped(codePoint, modifiers)) return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // The widgets inside narrate themselves when focused.
    }
}
