package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateColorField;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.popup.Popup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.client.view.CanvasDraw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The shared skeleton of a Slate dialog: lay out a fixed rect, hold widgets, track the focused one,
 * and open and close through the popup framework.
 */
abstract class WidgetPopup implements Popup {

    protected final List<AbstractWidget> widgets = new ArrayList<>();

    @Nullable
    protected AbstractWidget focused;
    protected int x, y, w, h;

    private final Anim open = new Anim(0f, 180, Ease.OUT_CUBIC);
    private boolean closing;

    protected WidgetPopup() {
        // Start closed and animate open.
        open.snap(0f);
        open.set(1f);
    }

    // ─── subclass hooks ────────────────────────────────────────────────────

    /** Recompute {@link #x}/{@link #y}/{@link #w}/{@link #h} and place the widgets. */
    protected abstract void layout();

    /** Paints above the dialog surface, under the widgets. */
    protected void drawUnder(final GuiGraphics g, final int mouseX, final int mouseY, final float alpha) {
    }

    /** Paints over the widgets. */
    protected void drawOver(final GuiGraphics g, final int mouseX, final int mouseY, final float alpha) {
    }

    /** Dialog-local clicks, after the widgets have declined; {@code false} clears the focus. */
    protected boolean clicked(final double mouseX, final double mouseY, final int button) {
        return false;
    }

    /** Dialog-local binds, after the widgets have declined. */
    protected boolean key(final int keyCode, final int scanCode, final int modifiers) {
        return false;
    }

    protected void submit() {
    }

    // ─── widget ownership ──────────────────────────────────────────────────

    protected <T extends AbstractWidget> T add(final T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Moves focus to {@code widget}, blurring the previous one; {@code null} only blurs. */
    protected void focus(@Nullable final AbstractWidget widget) {
        // Refocusing the same widget is a no-op, so it is not blurred, which for a TextArea would
        // commit.
        if (focused == widget) return;
        if (focused != null) unfocus(focused);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    private static void unfocus(final AbstractWidget widget) {
        // Containers drop their inner focus first so a child does not stay focused once the
        // container is blurred.
        if (widget instanceof ContainerEventHandler c) c.setFocused((GuiEventListener) null);
        widget.setFocused(false);
    }

    /** Whether a text field wants the keyboard. */
    protected boolean typing() {
        return typing(focused);
    }

    /**
     * The leaf of a focus chain is what actually owns the keys: a color field's focus is its hex text
     * field. The walk is capped at six levels.
     */
    static boolean typing(@Nullable final GuiEventListener focus) {
        final GuiEventListener f = deep(focus);
        // A focus chain that ends in a text field only counts while that field still holds focus.
        return f instanceof EditBox e && e.isFocused()
                || f instanceof TextArea a && a.isFocused()
                || f instanceof SlateColorField color && color.hexField().isFocused();
    }

    @Nullable
    static GuiEventListener deep(@Nullable final GuiEventListener focus) {
        GuiEventListener f = focus;
        // Follows at most six levels, so a chain that loops back on itself still ends.
        for (int guard = 0; guard < 6 && f instanceof ContainerEventHandler c; guard++) f = c.getFocused();
        return f;
    }

    // ─── popup wiring ──────────────────────────────────────────────────────

    public void show() {
        Popups.open(this);
    }

    public void close() {
        Popups.close(this);
    }

    public boolean isShowing() {
        return Popups.isOpen(this);
    }

    protected boolean vanilla() {
        return Theme.current().isVanilla();
    }

    /** Opening animates UP from 8px below, so pointer interactions track that offset. */
    protected int rise() {
        // 0 when fully open, 8 pixels when closed; the same offset is taken off pointer
        // coordinates.
        return Math.round((1f - Math.min(1f, open.get())) * 8f);
    }

    public boolean contains(final double mouseX, final double mouseY) {
        // A closing dialog lets every point through.
        if (closing) return false;
        // Modal dialogs claim the whole screen.
        return isModal()
                || (mouseX >= x && mouseX < x + w && mouseY >= y + rise() && mouseY < y + h + rise());
    }

    // ─── paint ─────────────────────────────────────────────────────────────

    public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        // Layout runs on every frame, so the dialog recentres when the window resizes.
        layout();
        final Theme t = Theme.current();
        final Palette p = t.palette();
        // Alpha reaches full at two thirds of the open animation, clamped to 0..1.
        final float a = Math.min(1f, Math.max(0f, open.get()) * 1.5f);
        if (a <= 0.01f) return;

        final int dy = rise();
        // While closing the pointer is moved off-screen so nothing shows hover.
        final int mx = closing ? -1 : mouseX;
        // The rise is subtracted so hit tests match the translated drawing.
        final int my = closing ? -1 : mouseY - dy;

        g.pose().pushPose();
        g.pose().translate(0f, dy, 0f);
        if (t.isVanilla()) {
            // Black backing under the vanilla frame, fading with the dialog.
            SlateDraw.rect(g, x, y, w, h, Colors.withAlpha(0x000000, Math.round(255 * a)));
            SlateDraw.vanillaDialog(g, x, y, w, h, a);
        } else {
            SlateDraw.popupPlate(g, x, y, w, h, p.surface(), p.borderStrong(),
                    0.7f, a);
        }

        Theme.enterPanel();
        try {
            drawUnder(g, mx, my, a);
            for (final AbstractWidget widget : widgets) {
                if (!widget.visible) continue;
                widget.setAlpha(a);
                widget.render(g, mx, my, partialTick);
            }
            drawOver(g, mx, my, a);
        } finally {
            Theme.exitPanel();
        }
        g.pose().popPose();
        CanvasDraw.layer(g);
    }

    // ─── input ─────────────────────────────────────────────────────────────

    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        layout();
        final double my = mouseY - rise();
        // Walks back to front, so the widget drawn last takes the click.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            final AbstractWidget widget = widgets.get(i);
            if (widget.visible && widget.mouseClicked(mouseX, my, button)) {
                // A click can close the dialog; focus is only moved if it is still showing.
                if (isShowing()) focus(widget);
                return true;
            }
        }
        if (!clicked(mouseX, my, button)) focus(null);
        // Always consumes the click, so nothing behind the dialog receives it.
        return true;
    }

    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        final double my = mouseY - rise();
        // Goes over a copy, so a handler that adds widgets does not break the loop; every widget
        // is told, not only the one under the pointer.
        for (final AbstractWidget widget : new ArrayList<>(widgets)) widget.mouseReleased(mouseX, my, button);
        return true;
    }

    public boolean mouseDragged(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY) {
        // Only the focused widget gets drags, with the same rise offset as clicks.
        return focused != null && focused.mouseDragged(mouseX, mouseY - rise(), button, dragX, dragY);
    }

    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        final double my = mouseY - rise();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            final AbstractWidget widget = widgets.get(i);
            if (widget.visible && widget.isMouseOver(mouseX, my)
                    && widget.mouseScrolled(mouseX, my, scrollX, scrollY)) return true;
        }
        scrolled(mouseX, my, scrollY);
        return true;
    }

    /** Dialog-local wheel, after the widgets have declined. */
    protected boolean scrolled(final double mouseX, final double mouseY, final double amount) {
        return false;
    }

    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) return false; // left to the popup host
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // Tab walks the stops; Shift+Tab walks back.
            step((modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1);
            return true;
        }
        // Enter in a single-line field, or with nothing focused, commits the field and submits.
        final GuiEventListener at = deep(focused);
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && (at == null || at instanceof EditBox)) {
            // Single-line edits are committed before submit so it sees the typed value.
            if (at instanceof EditField f) f.commit();
            submit();
            return true;
        }
        // Other keys go to the focused widget first.
        if (focused != null && focused.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (key(keyCode, scanCode, modifiers)) return true;
        // Reached only when no widget and no bind took Enter.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) submit();
        return true;
    }

    /** {@code delta} stops from the focused widget, wrapping; with no focus, forward goes to the first. */
    protected void step(final int delta) {
        final List<AbstractWidget> stops = new ArrayList<>();
        for (final AbstractWidget widget : widgets) {
            if (!widget.visible || !widget.active) continue;
            if (!stoppable(widget)) continue;
            stops.add(widget);
        }
        if (stops.isEmpty()) return;
        // Starts from -1 going forward so the first stop is picked, and from 0 going back so it
        // wraps to the last; a focused widget that is not a stop also gives -1.
        int i = focused == null ? (delta > 0 ? -1 : 0) : stops.indexOf(focused);
        // floorMod keeps the index in range when stepping back from 0.
        i = Math.floorMod(i + delta, stops.size());
        focus(stops.get(i));
    }

    /** Labels and readers are not Tab stops. */
    protected boolean stoppable(final AbstractWidget widget) {
        return !(widget instanceof SlateLabel) && !(widget instanceof Bits.RichBox);
    }

    public boolean charTyped(final char c, final int modifiers) {
        if (focused != null) focused.charTyped(c, modifiers);
        return true;
    }

    // ─── close ─────────────────────────────────────────────────────────────

    public boolean beginClose() {
        // With motion turned off, returns false and leaves closing to the caller right away.
        if (Theme.current().motion() <= 0f) return false;
        closing = true;
        open.set(0f, 110);
        return true;
    }

    public boolean closeFinished() {
        // Treated as finished just above zero, since the easing may never quite reach it.
        return open.get() <= 0.02f;
    }
}
