/*
 * Shows a small popup listing the alternatives of a choice reward and reports the picked index
 * through the callback. The constructor sizes the box to its widest label and anchors it under a
 * point, or above it when it would run off the bottom of the screen. Mouse movement and the arrow
 * keys share one hovered row. A click or Enter/Space plays a click, closes the popup through
 * Popups and only then calls the callback. One animation drives both the opening slide and fade
 * and, reversed by beginClose, the closing fade that closeFinished waits on.
 */
package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.popup.Popup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.text.RichTextView;
import dev.galvimex.slate.quests.client.view.ItemSpecs;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.model.Reward;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class RewardChoicePopup implements Popup {
    private static final int ROW = 22, PAD = 4, HEAD = 15, WIDTH = 156;

    private final Reward reward;
    private final IntConsumer onPick;
    private final int x, y, w, h;
    private final boolean upward;
    /**
     * Index into reward.choices, or -1 for none; mouse and arrow keys both write it.
     */
    private int hovered = -1;
    /**
     * Start at an impossible position so the first render counts as movement; later the hover only
     * follows the mouse when it moves, so a keyboard selection survives a still cursor.
     */
    private int lastMouseX = Integer.MIN_VALUE, lastMouseY = Integer.MIN_VALUE;
    private final Anim open = new Anim(0, 150, Ease.OUT_CUBIC);
    private boolean closing;

    /** Anchored with its right edge at {@code right}; flips above {@code top} when it would run off the screen. */
    RewardChoicePopup(int right, int top, Reward reward, IntConsumer onPick) {
        this.reward = reward;
        this.onPick = onPick;
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        int widest = SlateDraw.width(Fonts.heading(Component.translatable("slate_quests.sheet.choose.title")));
        for (Reward c : reward.choices)
            widest = Math.max(widest, 26 + SlateDraw.width(QuestText.label(c)));
        // Example: a widest label of 120 gives 120 + 8 + 6 = 134, inside the 110 to 216 range.
        w = Mth.clamp(widest + PAD * 2 + 6, 110, Math.min(216, sw - 8));
        // Example: three choices give 15 + 66 + 8 = 89 pixels.
        h = HEAD + reward.choices.size() * ROW + PAD * 2;
        // Keeps 4 pixels from both screen edges.
        x = Mth.clamp(right - w, 4, Math.max(4, sw - 4 - w));
        upward = top + h > sh - 4;
        // When flipped, the box ends 20 pixels above the anchor so it clears the anchor's own row.
        y = upward ? Math.max(4, top - 20 - h) : top;
        // Snapping to 0 first makes every new popup play the full opening animation.
        open.snap(0);
        open.set(1);
    }

    @Override public boolean contains(double mouseX, double mouseY) {
        return !closing && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private int rowAt(double mouseY) {
        // Rows start below the header and padding. Example: with y = 100, mouseY 130 gives
        // floor(11 / 22) = 0, the first row.
        int i = (int) Math.floor((mouseY - y - HEAD - PAD) / (double) ROW);
        return i >= 0 && i < reward.choices.size() ? i : -1;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Font font = SlateDraw.font();
        float o = Mth.clamp(open.get(), 0, 1);
        // Opacity reaches full at about 0.71 of the animation, ahead of the slide.
        float a = Math.min(1f, o * 1.4f);
        if (a <= 0.02f) return;

        if (!closing && (mouseX != lastMouseX || mouseY != lastMouseY)) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            if (contains(mouseX, mouseY)) hovered = rowAt(mouseY);
        }
        // Slides 4 pixels toward its final place: from below when it opens upward, from above
        // otherwise.
        int yy = y + Math.round((1 - o) * (upward ? 4 : -4));

        if (van) {
            g.fill(x, yy, x + w, yy + h, Colors.withAlpha(0, Math.round(0xF0 * a)));
            SlateDraw.outline(g, x, yy, w, h, Colors.withAlpha(0xFFFFFF, Math.round(0xFF * a)), 0);
        } else {
            SlateDraw.popupPlate(g, x, yy, w, h, p.surface(), p.borderStrong(), 0.6f, a);
        }
        g.drawString(font, Fonts.heading(Component.translatable("slate_quests.sheet.choose.title")),
            x + PAD + 3, yy + PAD + 1, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.textMuted(), a), van);

        for (int i = 0; i < reward.choices.size(); i++) {
            Reward c = reward.choices.get(i);
            int ry = yy + HEAD + PAD + i * ROW;
            boolean hov = i == hovered;
            if (hov) SlateDraw.pixelRound(g, x + 2, ry, w - 4, ROW - 1,
                Colors.scaleAlpha(van ? 0xFF404040 : p.surfaceHover(), a), van ? 0 : 2);
            SheetParts.slot(g, x + PAD + 1, ry + 2, van, a);
            // The icon draw takes no alpha, so icons wait until the fade is mostly done.
            if (a > 0.6f)
                QuestIcons.of(c).draw(g, x + PAD + 10, ry + 11, 16, van ? 0xFFFFFFFF : p.textMuted());
            g.drawString(font, SlateDraw.truncate(QuestText.label(c), w - PAD * 2 - 26), x + PAD + 24, ry + 7,
                Colors.scaleAlpha(hov ? (van ? 0xFFFFFFA0 : p.text()) : (van ? 0xFFE0E0E0 : p.textMuted()), a), van);
        }

        // The tooltip needs the cursor on the hovered row itself, so a row chosen by keys shows
        // none.
        if (!closing && hovered >= 0 && contains(mouseX, mouseY) && rowAt(mouseY) == hovered) {
            Reward c = reward.choices.get(hovered);
            if (c.is("item") && !c.item.isBlank()) {
                List<Component> tip = RichTextView.itemTip(ItemSpecs.stack(c.item), ItemSpecs.name(c.item));
                if (!tip.isEmpty()) SlateTooltips.request(tip, null);
            }
        }
    }

    private void pick(int i) {
        if (i < 0 || i >= reward.choices.size()) return;
        SlateSounds.click();
        // Closing comes before the callback, so the callback runs with the popup already closed.
        Popups.close(this);
        onPick.accept(i);
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any click off the rows gives -1 from rowAt, which pick ignores.
        if (button == 0) pick(rowAt(mouseY));
        return true;                    // swallow: a choice chip is not the map behind it
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        int n = reward.choices.size();
        if (n == 0) return false;
        if (keyCode == 264) { hovered = Math.floorMod(hovered + 1, n); return true; }        // down
        // With no row hovered, up wraps to the last choice; down from -1 lands on the first.
        if (keyCode == 265) { hovered = Math.floorMod(hovered < 0 ? n - 1 : hovered - 1, n); return true; } // up
        if ((keyCode == 257 || keyCode == 335 || keyCode == 32) && hovered >= 0) { pick(hovered); return true; }
        return false;
    }

    @Override public boolean beginClose() {
        // With motion off, returning false means no closing animation is started.
        if (Theme.current().motion() <= 0f) return false;
        closing = true;
        // Fades out over 100 instead of the 150 used to open.
        open.set(0, 100);
        return true;
    }

    @Override public boolean closeFinished() {
        // Same cutoff render uses to stop drawing.
        return open.get() <= 0.02f;
    }
}
