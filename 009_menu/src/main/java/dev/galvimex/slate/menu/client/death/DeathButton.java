/*
 * Draws the two death-screen exits, reading the arming progress and the respawn state from the
 * owning screen on every frame. The themed and vanilla render paths follow the same split. While
 * arming, or while a respawn is busy, the button draws its own look. Once armed and not busy, it
 * hands drawing to SlateButton and fades out the underline it kept during arming. The `line`
 * animation carries that underline from one phase to the next.
 */
package dev.galvimex.slate.menu.client.death;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateSpinner;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/** One of the death-screen buttons. Before arming it draws its own muted look and the respawn button
 * fills an underline as arming progresses; once armed it renders as a normal button. The respawn
 * button shows a spinner while a respawn is in flight; the other one shows the draft-report marker. */
final class DeathButton extends SlateButton {
    private static final class_2960 DRAFT_REPORT = class_2960.method_60656("icon/draft_report");
    private static final class_2561 BUSY = class_2561.method_43471("menu.respawning");
    /**
     * Side of the spinner square in pixels; the busy layout also adds a 5-pixel gap between the
     * spinner and the label.
     */
    private static final int SPINNER = 10;

    private final DeathScreenBase screen;
    private final boolean respawn;
    /**
     * Alpha factor for the armed-state underline. It is held at 1 while arming and heads toward 0
     * once armed, over 240 ms.
     */
    private final Anim line = new Anim(1.0f, 240, Ease.OUT_CUBIC);

    DeathButton(DeathScreenBase screen, int x, int y, int w, int h, class_2561 label,
            Icon icon, boolean respawn, Runnable onPress) {
        super(x, y, w, h, label, onPress);
        this.screen = screen;
        this.respawn = respawn;
        this.icon = icon;
        this.variant = respawn ? SlateButton.Variant.PRIMARY : SlateButton.Variant.GHOST;
        // When the screen rebuilds after it is already armed, the underline starts at 0 so it does
        // not flash in and fade again.
        if (screen.armed()) this.line.snap(0.0f);
    }

    @Override
    protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Palette p = t.palette();
        final float arm = screen.arming();
        final boolean busy = respawn && screen.respawning();
        final float a = effectiveAlpha();
        final int x = method_46426();
        final int y = method_46427() + enterOffset();
        final int w = method_25368();
        final int h = method_25364();

        // A busy respawn keeps the custom look even after arming, because the busy state can only
        // begin once armed.
        if (arm >= 1.0f && !busy) {
            super.renderDark(g, mouseX, mouseY, partialTick);
            // Retargets the animation toward zero on each frame, so the full underline left by
            // arming fades out instead of vanishing.
            line.set(0.0f);
            if (respawn) {
                // The underline follows press() so it moves with the pressed button body.
                line(g, x + 4, y + Math.round(press()) + h - 4, w - 8, 1.0f, p.accentText(), a * line.get());
            } else {
                mark(g, x, y, w, h, a);
            }
            return;
        }
        if (a <= 0.02f) return; // nothing to draw while nearly invisible

        // Keeps the factor at 1 during arming so the fade later starts from full strength.
        line.snap(1.0f);
        if (!respawn) { // the way out stays quiet
            drawContent(g, x, y, w, h, Colors.scaleAlpha(Colors.lerp(p.textDim(), p.textMuted(), arm), a), false);
            mark(g, x, y, w, h, a);
            return;
        }

        // The fill starts 40% of the way toward the accent colour and reaches it at full arming;
        // at arm 0.5 the blend is 0.7.
        int fill = busy ? p.surface() : Colors.lerp(p.surface(), p.accent(), 0.4f + 0.6f * arm);
        int border = busy ? p.border() : Colors.lerp(p.border(), Colors.brighten(p.accent(), 0.15f), arm);
        SlateDraw.shadow(g, x, y, w, h, 0.35f * a);
        SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(fill, a), t.radius());
        SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(border, a), t.radius());
        if (busy) {
            busy(g, x, y, w, h, Colors.scaleAlpha(p.textMuted(), a),
                    Colors.scaleAlpha(p.accentInk(), a), false);
        } else {
            drawContent(g, x, y, w, h, Colors.scaleAlpha(Colors.lerp(p.textMuted(), p.accentText(), arm), a), false);
            // The underline grows with arming; with w = 100 at arm 0.5 it is round(92 × 0.5) = 46
            // pixels wide.
            line(g, x + 4, y + h - 4, w - 8, arm, p.accentText(), a);
        }
    }

    @Override
    protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
        final float arm = screen.arming();
        final boolean busy = respawn && screen.respawning();
        final float a = effectiveAlpha();
        final int x = method_46426();
        final int y = method_46427() + enterOffset();
        final int w = method_25368();
        final int h = method_25364();

        if (arm >= 1.0f && !busy) {
            super.renderVanilla(g, mouseX, mouseY, partialTick);
            line.set(0.0f);
            if (respawn) {
                // The vanilla insets are 3 pixels at the sides and 5 at the bottom, against 4 and
                // 4 on the themed path.
                line(g, x + 3, y + Math.round(press()) + h - 5, w - 6, 1.0f, 0xFFFFFFFF, a * line.get());
            } else {
                mark(g, x, y, w, h, a);
            }
            return;
        }
        if (a <= 0.02f) return;

        line.snap(1.0f);
        if (!respawn) {
            drawContent(g, x, y, w, h,
                    Colors.scaleAlpha(Colors.lerp(0xFF909090, 0xFFE0E0E0, arm), a), true);
            mark(g, x, y, w, h, a);
            return;
        }

        SlateDraw.vanillaButton(g, x, y, w, h, 0.0f, !busy, a);
        if (busy) {
            busy(g, x, y, w, h, Colors.scaleAlpha(0xFFA0A0A0, a), Colors.scaleAlpha(0xFFE0E0E0, a), true);
        } else {
            // The tint has alpha 90, scaled again by both the fade and the arming progress, so it
            // is absent at arm 0.
            if (variant() == SlateButton.Variant.PRIMARY) { // accent tint that grows with arming
                SlateDraw.rect(g, x + 1, y + 1, w - 2, h - 2,
                        Colors.scaleAlpha(Colors.withAlpha(Theme.current().palette().accent(), 90), a * arm));
            }
            drawContent(g, x, y, w, h, Colors.scaleAlpha(Colors.lerp(0xFFB0B0B0, 0xFFFFFFFF, arm), a), true);
            line(g, x + 3, y + h - 5, w - 6, arm, 0xFFFFFFFF, a);
        }
    }

    private static void line(class_332 g, int x, int y, int width, float progress, int color, float alpha) {
        // The progress is clamped to 0..1 and the bar is 2 pixels tall; its alpha tops out at 200,
        // so alpha 0.5 gives 100.
        if (alpha <= 0.01f) return;
        SlateDraw.rect(g, x, y, Math.round(width * class_3532.method_15363(progress, 0.0f, 1.0f)), 2,
                Colors.withAlpha(color, Math.round(200 * class_3532.method_15363(alpha, 0.0f, 1.0f))));
    }

    /** Busy state: spinner plus the truncated {@code menu.respawning} label, centred together. */
    private void busy(class_332 g, int x, int y, int w, int h, int fg, int spinner, boolean shadow) {
        // The label budget leaves 12 pixels of padding plus the spinner and its gap; for w = 120
        // that is 93 pixels.
        class_5481 words = SlateDraw.truncate(BUSY, w - 12 - SPINNER - 5);
        // Centres the spinner, gap and text as one group: cx = x + (w − 15 − textWidth) / 2.
        int cx = x + (w - SPINNER - 5 - SlateDraw.width(words)) / 2;
        SlateSpinner.draw(g, cx, y + (h - SPINNER) / 2, SPINNER, spinner);
        // Text whose alpha byte is below 4 is skipped, the same cutoff the screen's own text
        // helper uses.
        if (fg >>> 24 >= 4) {
            g.method_51430(SlateDraw.font(), words, cx + SPINNER + 5, SlateDraw.textY(y, h), fg, shadow);
        }
    }

    /** Draws the draft-report icon at the right edge while an unsent report draft exists. */
    private void mark(class_332 g, int x, int y, int w, int h, float alpha) {
        // Nothing is drawn when nearly invisible or when the client's report-draft check is false.
        if (alpha <= 0.02f || !class_310.method_1551().method_44377().method_46556()) return;
        RenderSystem.enableBlend();
        // Blending must be on for the shader alpha to fade the icon. The colour is reset to opaque
        // white afterwards so later draws are not tinted.
        g.method_51422(1.0f, 1.0f, 1.0f, alpha);
        // The 15×15 icon sits 2 pixels in from the right edge and is centred vertically, one pixel
        // low.
        g.method_52706(DRAFT_REPORT, x + w - 17, y + (h - 15) / 2 + 1, 15, 15);
        g.method_51422(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.disableBlend();
    }
}
