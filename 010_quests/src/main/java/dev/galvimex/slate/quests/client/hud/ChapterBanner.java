package dev.galvimex.slate.quests.client.hud;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.model.Chapter;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The chapter-complete banner: unfurls near the top of the screen with a
 * seal icon and embers, holds, then retracts.
 */
final class ChapterBanner {

    /**
     * Total lifetime is 420 + 3800 + 380 = 4600 ms; past that, render drops the chapter and the
     * banner is gone.
     */
    private static final int IN_MS = 420;
    private static final int HOLD_MS = 3800;
    private static final int OUT_MS = 380;
    private static final int HEIGHT = 34;

    @Nullable
    private static Chapter chapter;
    private static Component title = Component.empty();
    private static Component caption = Component.empty();
    private static long startMs;

    /**
     * A blank name means the completion is your own and the caption has no "by" part. Calling
     * again restarts the animation from zero.
     */
    static void show(Chapter c, String who) {
        chapter = c;
        title = Fonts.heading(QuestText.title(c));
        caption = Fonts.heading(who.isBlank()
                ? Component.translatable("slate_quests.banner.chapter")
                : Component.translatable("slate_quests.banner.chapter.by", who));
        startMs = Clock.nowMs();
    }

    static void clear() {
        chapter = null;
    }

    static void render(GuiGraphics g, int sw) {
        Chapter c = chapter;
        if (c == null) return;
        // Age is measured from the last show call; it uses the same clock as show, so the two must
        // stay paired.
        long age = Clock.nowMs() - startMs;
        if (age > IN_MS + HOLD_MS + OUT_MS) {
            chapter = null;
            return;
        }
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Font f = SlateDraw.font();
        // Reduced motion keeps the banner but drops the elastic unfurl and
        // the embers.
        boolean still = t.motion() <= 0f;
        // Unfurl with a slight overshoot, hold, then retract. Reduced motion
        // shows the banner at full size and opacity throughout.
        float open = still ? 1f
                : age < IN_MS ? Ease.OUT_BACK.apply(age / (float) IN_MS)
                : age > IN_MS + HOLD_MS ? 1f - Ease.IN_OUT_CUBIC.apply((age - IN_MS - HOLD_MS) / (float) OUT_MS)
                : 1f;
        // Fade-in reaches full opacity after 210 ms, half the unfurl, so the plate is opaque
        // before the overshoot peaks.
        float alpha = still ? 1f
                : Mth.clamp(age < IN_MS ? age / 210f
                : age > IN_MS + HOLD_MS ? 1f - (age - IN_MS - HOLD_MS) / (float) OUT_MS : 1f, 0f, 1f);
        // Nearly invisible frames are skipped entirely, which also keeps the pose push below
        // unmatched by nothing.
        if (alpha <= 0.02f || open <= 0.02f) return;

        int accent = van ? 0xFFFFFF55 : QuestPainter.accentOf(c);
        FormattedCharSequence tl = SlateDraw.truncate(title, 230);
        int rawW = Math.max(f.width(tl), f.width(caption)) + 64;
        // Width stays between 170 and 310, but never wider than the screen minus a 12-pixel margin
        // each side; on a screen narrower than 194 the upper bound falls below 170.
        int fullW = Mth.clamp(rawW, 170, Math.min(310, sw - 24));
        // The 1.04 cap lets the overshoot widen the plate by at most 4%; e.g. fullW 250 peaks at
        // 260. It never shrinks below a square of HEIGHT.
        int w = Math.max(HEIGHT, Math.round(fullW * Math.min(1.04f, open)));
        int h = HEIGHT;
        int x = (sw - w) / 2;
        // While unfurling, the plate sits up to 8 pixels higher and drops into place at y = 26.
        int y = 26 - Math.round((1f - Math.min(1f, open)) * 8f);

        // Raise the banner in z above the other HUD elements.
        g.pose().pushPose();
        // Every return after this point must pop the pose first.
        g.pose().translate(0, 0, 380);
        // A thin streak of accent light on both sides of the plate, fading
        // away from it and growing with the unfurl.
        int streak = Math.round(70f * Math.min(1f, open));
        SlateDraw.hgradient(g, x - streak, y + h / 2, streak, 1,
                Colors.withAlpha(accent, 0), Colors.scaleAlpha(accent, alpha));
        SlateDraw.hgradient(g, x + w, y + h / 2, streak, 1,
                Colors.scaleAlpha(accent, alpha), Colors.withAlpha(accent, 0));
        if (van) {
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, Colors.scaleAlpha(0xFF000000, alpha));
            g.fill(x, y, x + w, y + h, Colors.scaleAlpha(0xF0181818, alpha));
            SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(accent, alpha), 0);
        } else {
            SlateDraw.popupPlate(g, x, y, w, h, p.surface(), Colors.mix(p.borderStrong(), accent, 0.7f), 0.7f, alpha);
            // A hairline of accent along the banner's underside.
            g.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, Colors.scaleAlpha(accent, alpha));
        }

        // Seal + text: visible only once the unfurl is wide enough, and
        // clipped to the plate mid-animation so nothing spills out.
        float textA = Mth.clamp((open - 0.6f) / 0.4f, 0f, 1f) * alpha;
        if (textA > 0.02f) {
            // Scissor is inset one pixel so the seal and text stay inside the border while the
            // plate is narrower than fullW.
            g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
            int cx = sw / 2;
            // Content is laid out against the full width, not the animated one, so text does not
            // slide as the plate opens; the scissor hides what is outside.
            int left = cx - fullW / 2;
            SlateDraw.pixelCircle(g, left + 20, y + h / 2, 12,
                    Colors.scaleAlpha(Colors.withAlpha(accent, van ? 0x40 : 0x34), textA));
            // The icon only appears once the seal backdrop is mostly faded in.
            if (textA > 0.6f) {
                QuestIcons.of(c.icon).draw(g, left + 20, y + h / 2, 16, accent);
            }
            g.drawString(f, caption, left + 40, y + 7, Colors.scaleAlpha(accent, textA), van);
            g.drawString(f, tl, left + 40, y + 19, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), textA), van);
            g.disableScissor();
        }

        // Embers burst from the top and bottom edges during the first seconds.
        if (still || age >= 2620) {
            g.pose().popPose();
            return;
        }
        float ts = age / 1000f;
        int[] em = {accent, 0xFFFFFFFF, van ? 0xFF55FF55 : p.warning()};
        for (int i = 0; i < 22; i++) {
            // Ember timings come from a fixed hash of the index, so every frame sees the same
            // particles without stored state.
            float born = 0.15f + rnd(i, 1) * 1.6f;
            float life = 0.7f + rnd(i, 2) * 0.6f;
            float tk = (ts - born) / life;
            if (tk <= 0 || tk >= 1) continue;
            boolean top = (i & 1) == 0;
            float sx = x + rnd(i, 3) * w + (rnd(i, 4) - 0.5f) * 30f * tk;
            // The ember rises or falls with ease-out, then gravity pulls it down by up to 8
            // pixels.
            float sy = (top ? y : y + h) + (top ? -1 : 1) * (4 + 16 * rnd(i, 5)) * (1 - (1 - tk) * (1 - tk)) + 8 * tk * tk;
            int sz = tk < 0.4f ? 2 : 1;
            g.fill(Math.round(sx), Math.round(sy), Math.round(sx) + sz, Math.round(sy) + sz,
                    Colors.withAlpha(em[i % em.length], Math.round(255f * (1 - tk) * alpha)));
        }
        g.pose().popPose();
    }

    /**
     * Deterministic hash of index and salt to [0, 1); the low 16 bits give steps of 1/65536.
     */
    private static float rnd(int i, int salt) {
        int h = i * 0x9E3779B1 + salt * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return (h & 0xFFFF) / 65536f;
    }

    private ChapterBanner() {}
}
