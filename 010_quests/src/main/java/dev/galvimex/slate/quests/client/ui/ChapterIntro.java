package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.text.RichText;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.model.Chapter;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The chapter intro card: the chapter's description, laid over the bottom edge of the tree area.
 * It opens by itself on the first arrival at a chapter that has a description, and on
 * {@link #toggle} after that.
 */
final class ChapterIntro {

    /**
     * Layout constants in GUI pixels; HEAD is the title strip above the text.
     */
    private static final int PAD = 8;
    private static final int HEAD = 20;
    private static final int MAX_W = 460;
    private static final int MARGIN = 8;

    private @Nullable Chapter chapter;
    private @Nullable RichText.Layout layout;
    private final Anim shown = new Anim(0, 240, Ease.OUT_CUBIC);
    /** Whether the card should be shown; render's hold can still fade it out. */
    private boolean wanted;

    private int x;
    private int y;
    private int w;
    private int h;
    private int scroll;
    private Rect tree = new Rect(0, 0, 0, 0);
    private RichText.Host host;
    // Frame state for paint, set only while render batches it.
    private @Nullable GuiGraphics frameG;
    private int frameMouseX;
    private int frameMouseY;

    void host(RichText.Host h) {
        this.host = h;
    }

    /** Where the card may sit: the tree area of the screen. */
    void place(Rect treeRect) {
        tree = treeRect;
        if (chapter != null) lay();
    }

    /**
     * A chapter was just entered. The first arrival opens the card and remembers the chapter, so
     * it doesn't open by itself again; a chapter without a description never opens it.
     */
    void arrive(Chapter c) {
        List<String> seen = QuestsConfig.get().seenChapters;
        if (!c.description.isEmpty() && !seen.contains(c.id)) {
            seen.add(c.id);
            open(c);
        } else {
            dismiss();
            // keep the chapter so toggle can still open its card
            this.chapter = c;
            this.layout = null;
        }
    }

    /** Opens the card if closed and closes it if open; another chapter replaces it. */
    void toggle(@Nullable Chapter c) {
        if (c == null) return;
        if (wanted && chapter == c) dismiss();
        else open(c);
    }

    private void open(Chapter c) {
        chapter = c;
        lay();
        wanted = true;
    }

    void dismiss() {
        wanted = false;
    }

    boolean isOpen() {
        return wanted;
    }

    /** Height the card takes from the bottom of the tree area while it is open. */
    int cover() {
        // MARGIN twice: the gap below the card plus the same gap above it.
        return wanted && layout != null ? h + MARGIN * 2 : 0;
    }

    private void lay() {
        Chapter c = chapter;
        if (c == null) return;
        // Width stays between 160 and 460 px, even when the tree area is narrower.
        w = Math.max(160, Math.min(MAX_W, tree.w() - MARGIN * 2));
        x = tree.x() + (tree.w() - w) / 2;
        layout = RichText.of(c.description).layout(w - PAD * 2);
        // Height fits the text but never exceeds two fifths of the tree area, with 48 px as the
        // floor; a 300 px tall area caps it at 120, and text beyond that scrolls.
        h = Math.min(Math.max(48, tree.h() * 2 / 5), HEAD + PAD / 2 + layout.height() + 5);
        y = tree.bottom() - MARGIN - h;
        scroll = 0;
    }

    private int maxScroll() {
        // The text height plus its top and bottom padding, minus the room under the head; 0 when
        // it all fits.
        return layout == null ? 0 : Math.max(0, layout.height() + PAD / 2 + 5 - (h - HEAD));
    }

    boolean contains(double mx, double my) {
        return wanted && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** A click on a link opens the link; any other click dismisses the card. */
    boolean mouseClicked(double mx, double my, int button) {
        if (!wanted) return false;
        // A click outside closes the card but isn't consumed, so the canvas still gets it.
        if (!contains(mx, my)) { dismiss(); return false; }
        if (button == 0 && layout != null && host != null && my >= y + HEAD
                && layout.click(mx - x - PAD, my - y - HEAD - PAD / 2 + scroll, host)) {
            return true;
        }
        dismiss();
        return true;
    }

    /** The wheel scrolls the card's text while over it, instead of the canvas behind it. */
    boolean mouseScrolled(double mx, double my, double amount) {
        if (!contains(mx, my)) return false;
        // One wheel notch moves the text 12 px.
        scroll = Mth.clamp(scroll - (int) Math.round(amount * 12), 0, maxScroll());
        return true;
    }

    /** Painted inside the canvas batch, from the frame state set by render. */
    private final Runnable paint = this::paint;

    void render(GuiGraphics g, int mouseX, int mouseY, boolean hold) {
        // hold fades the card out without clearing wanted, so it comes back once hold ends.
        shown.set(wanted && !hold ? 1 : 0);
        // Below 2% opacity nothing is drawn.
        if (shown.get() <= 0.02f || chapter == null || layout == null) return;
        frameG = g;
        frameMouseX = mouseX;
        frameMouseY = mouseY;
        CanvasDraw.layer(g);
        CanvasDraw.batch(g, paint);
        // Cleared so paint can't draw with a stale graphics context outside this call.
        frameG = null;
    }

    private void paint() {
        GuiGraphics g = frameG;
        Chapter c = chapter;
        RichText.Layout text = layout;
        if (c == null || text == null) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Font font = SlateDraw.font();
        float o = Mth.clamp(shown.get(), 0, 1);
        // Alpha reaches full at about 77% of the animation, ahead of the slide.
        float a = Math.min(1f, o * 1.3f);
        // The card slides up 10 px while it fades in.
        int yy = y + Math.round((1 - o) * 10);
        int accent = van ? 0xFFFFFFFF : QuestPainter.accentOf(c);

        // Clipped to the tree area; paired with the final disableScissor.
        g.enableScissor(tree.x(), tree.y(), tree.right(), tree.bottom());
        if (van) {
            g.fill(x - 1, yy - 1, x + w + 1, yy + h + 1, Colors.scaleAlpha(0xFF000000, a));
            g.fill(x, yy, x + w, yy + h, Colors.scaleAlpha(0xF0101010, a));
            SlateDraw.outline(g, x, yy, w, h, Colors.scaleAlpha(0xFF8B8B8B, a), 0);
        } else {
            SlateDraw.popupPlate(g, x, yy, w, h, p.surface(),
                    Colors.mix(p.borderStrong(), accent, 0.4f), 0.6f, a);
            g.fill(x + 3, yy, x + w - 3, yy + 2, Colors.scaleAlpha(accent, a));
        }
        // The icon is drawn only once the card is mostly opaque.
        if (a > 0.6f) QuestIcons.of(c.icon).draw(g, x + PAD + 7, yy + 11, 14, accent);
        Component title = Fonts.heading(QuestText.title(c));
        FormattedCharSequence hint = Component.translatable("slate_quests.intro.hint")
                .getVisualOrderText();
        int left = x + PAD + 18;
        int right = x + w - PAD;
        // The hint is dropped entirely when it would take more than half the title row.
        int hintW = font.width(hint) <= (right - left) / 2 ? font.width(hint) : 0;
        int titleW = Math.min(font.width(title), right - left - (hintW > 0 ? hintW + PAD : 0));
        g.drawString(font, SlateDraw.truncate(title, titleW), left, yy + 7,
                Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a), van);
        if (hintW > 0) {
            g.drawString(font, hint, right - hintW, yy + 7,
                    Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a), van);
        }
        if (!c.subtitle.isBlank()) {
            int room = right - left - titleW - PAD - (hintW > 0 ? hintW + 10 : 0);
            // The subtitle is left out when there are 40 px or fewer to show it.
            if (room > 40) {
                g.drawString(font, SlateDraw.truncate(QuestText.text(c.subtitle), room),
                        left + titleW + PAD, yy + 7,
                        Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textMuted(), a), van);
            }
        }
        int ty = yy + HEAD;
        g.fill(x + PAD, ty, x + w - PAD, ty + 1,
                Colors.scaleAlpha(van ? 0xFF505050 : p.border(), a));

        g.enableScissor(x + 1, ty + 2, x + w - 1, yy + h - 2);
        text.draw(g, x + PAD, ty + PAD / 2 - scroll, frameMouseX, frameMouseY, a);
        g.disableScissor();
        int more = maxScroll();
        if (more > 0) {
            int track = h - HEAD - 6;
            // The bar length follows the visible share of the text, never under 8 px.
            int bar = Math.max(8, track * (h - HEAD) / (h - HEAD + more));
            int by = ty + 3 + Math.round((track - bar) * ((float) scroll / more));
            g.fill(x + w - 4, by, x + w - 3, by + bar,
                    Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textDim(), a));
        }
        g.disableScissor();
    }
}
