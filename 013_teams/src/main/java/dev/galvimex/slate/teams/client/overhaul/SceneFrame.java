package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageWidget;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The frame the overhaul pages show their 3D scenes in: the plate under a scene, the small plates under
 * labels written over it, the shade at its foot that text sits on, the widget that draws the stage and
 * takes the pointer, and an overlay the page paints over the stage.
 */
final class SceneFrame {

    /** The plate a scene is drawn on: a dark ground with a one-pixel edge. */
    static void plate(GuiGraphics g, Rect r) {
        // Vanilla themes get a fixed black ground and grey edge; other themes take both from the
        // palette.
        Theme t = Theme.current();
        if (t.isVanilla()) {
            SlateDraw.rect(g, r.x(), r.y(), r.w(), r.h(), 0xFF000000);
            g.renderOutline(r.x(), r.y(), r.w(), r.h(), 0xFF555555);
            return;
        }
        Palette p = t.palette();
        SlateDraw.rect(g, r.x(), r.y(), r.w(), r.h(), p.bg());
        SlateDraw.outline(g, r.x(), r.y(), r.w(), r.h(), p.border(), 0);
    }

    /** A small see-through plate behind a label written over a scene, at {@code a}. */
    static void label(GuiGraphics g, int x, int y, int w, int h, float a) {
        // An alpha at or below 0.004 comes to about one step out of 255 or less, so the plate is
        // skipped rather than drawn nearly invisible.
        if (a <= 0.004f) return;
        Theme t = Theme.current();
        // The palette ground is reset to alpha 0xC8 before scaling, so the plate always shows some
        // of the scene through it.
        int fill = t.isVanilla() ? 0xA0000000 : Colors.withAlpha(t.palette().bg(), 0xC8);
        SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(fill, a));
    }

    /** A shade rising {@code height} pixels from the scene's foot, darkest at the bottom, at {@code a}. */
    static void footShade(GuiGraphics g, Rect view, int height, float a) {
        if (a <= 0.004f) return;
        // Clamped to the view's height, so a tall shade never rises past the top of the scene.
        int h = Math.min(height, view.h());
        int dark = Theme.current().isVanilla() ? 0xC0000000 : Colors.withAlpha(Theme.current().palette().bg(), 0xD8);
        // The gradient runs from fully clear at the top of the shade to the dark colour at the
        // foot.
        SlateDraw.vgradient(g, view.x(), view.bottom() - h, view.w(), h, 0x00000000, Colors.scaleAlpha(dark, a));
    }

    /** The stage, drawn just inside the frame; the mouse wheel over it turns through what it shows. */
    static final class View extends StageWidget {
        private final IntConsumer wheel;

        View(Rect r, Stage stage, Component title, IntConsumer wheel) {
            // Inset one pixel on every side so the stage never covers the plate's one-pixel edge;
            // a frame narrower than two pixels gives a zero-sized stage, not a negative one.
            super(r.x() + 1, r.y() + 1, Math.max(0, r.w() - 2), Math.max(0, r.h() - 2), stage, title);
            this.wheel = wheel;
        }

        /** A step down is the next ({@code 1}), a step up the one before ({@code -1}). */
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Scrolls outside the view and purely sideways scrolls are left unhandled so other
            // widgets can take them.
            if (!isMouseOver(mouseX, mouseY) || scrollY == 0) return false;
            wheel.accept(scrollY > 0 ? -1 : 1);
            return true;
        }
    }

    /** What a page paints over its scene (names, notes), given the pointer. */
    @FunctionalInterface
    interface Painter {
        void paint(GuiGraphics g, int mouseX, int mouseY);
    }

    /** Paints the page's overlay over the stage; it takes no input, so clicks reach the stage. */
    static final class Overlay extends AbstractWidget {
        private final Painter painter;

        Overlay(Rect r, Painter painter) {
            super(r.x(), r.y(), r.w(), r.h(), Component.empty());
            this.painter = painter;
            // Inactive, and never under the mouse, so every click and scroll passes through to the
            // stage beneath.
            this.active = false;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            painter.paint(g, mouseX, mouseY);
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return false;
        }

        /**
         * Left empty on purpose: the overlay has nothing of its own to narrate.
         */
        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
        }
    }

    private SceneFrame() {}
}
