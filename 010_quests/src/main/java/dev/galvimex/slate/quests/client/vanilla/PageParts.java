/*
 * Display-only widgets for the quest pages, plus one small close button. Every display widget
 * extends Still, which creates it at the origin, keeps it out of focus and click handling, and
 * sends both theme render paths to a single draw method. Words and Fact wrap text with the font
 * and shorten overflow through rest and SlateDraw.truncate. TaskRow and RewardRow each lay out an
 * icon slot, at most two label lines and their own extras. All text goes through text(), and Ink
 * colours are resolved on each call, so widgets must be positioned by the caller before drawing.
 */
package dev.galvimex.slate.quests.client.vanilla;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.quests.client.view.QuestIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Small page-content widgets shared by the quest pages: prose blocks, the task and reward rows,
 * a close cross and a small drawn check.
 */
final class PageParts {

    /** The ink colours page text uses, resolved against the theme. */
    enum Ink {
        TEXT, MUTED, DIM, GOOD, GOLD, SAID, SAID_CHALLENGE;

        /**
         * Reads the current theme on every call, so a theme switch recolours existing widgets
         * without rebuilding them. In non-vanilla themes MUTED, SAID and SAID_CHALLENGE all fall
         * through to textMuted; the vanilla branch uses fixed ARGB values, with GOOD and SAID
         * sharing one green.
         */
        int color() {
            Theme t = Theme.current();
            Palette p = t.palette();
            if (!t.isVanilla()) {
                return switch (this) {
                    case TEXT -> p.text();
                    case DIM -> p.textDim();
                    case GOOD -> p.success();
                    case GOLD -> p.warning();
                    default -> p.textMuted();
                };
            }
            // This switch names all seven constants, so it is exhaustive without a default branch.
            return switch (this) {
                case TEXT -> 0xFFFFFFFF;
                case MUTED -> 0xFFAAAAAA;
                case DIM -> 0xFF808080;
                case GOOD, SAID -> 0xFF55FF55;
                case GOLD -> 0xFFFFAA00;
                case SAID_CHALLENGE -> 0xFFAA00AA;
            };
        }
    }

    /** Renders one pre-split line faded by alpha (with a small floor). Shadowed in the vanilla theme. */
    static void text(GuiGraphics g, FormattedCharSequence text, int x, int y, int color, float a) {
        // Alpha at or below 0.004 draws nothing. Above that, alpha is raised to at least 0.03, so
        // a = 0.01 still draws at 0.03 instead of vanishing. The final argument turns on the text
        // shadow only in the vanilla theme.
        if (a <= 0.004f) return;
        g.drawString(
            SlateDraw.font(),
            text,
            x,
            y,
            Colors.scaleAlpha(color, Math.max(0.03f, a)),
            Theme.current().isVanilla()
        );
    }

    /**
     * The shared shell of every display-only widget: created at the origin and positioned later,
     * silent, inactive, never focusable, ignores clicks, and narrates its message as a title.
     */
    private abstract static class Still extends SlateWidget {

        Still(int w, int h, Component message) {
            super(0, 0, w, h, message);
            silent();
            // Inactive and silent, so the widget gives no press feedback and no sound.
            active = false;
        }

        @Override
        public ComponentPath nextFocusPath(FocusNavigationEvent event) {
            // A null path tells focus navigation to skip this widget, so tabbing never lands on
            // it.
            return null;
        }

        @Override
        public void onClick(double mouseX, double mouseY) {}

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            out.add(NarratedElementType.TITLE, getMessage());
        }

        /** Hover limited to the currently active scissor area. */
        boolean over(GuiGraphics g, int mouseX, int mouseY) {
            // isHovered alone can be true for a row scrolled outside the clipped area. The scissor
            // check stops tooltips from opening for content that is not visible.
            return isHovered() && g.containsPointInScissor(mouseX, mouseY);
        }

        @Override
        protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Both render paths share one draw method; subclasses that need to differ by theme
            // check the theme themselves.
            draw(g, mouseX, mouseY);
        }

        @Override
        protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g, mouseX, mouseY);
        }

        abstract void draw(GuiGraphics g, int mouseX, int mouseY);
    }

    /**
     * Body prose word-wrapped to the widget width, cut to maxLines with the last kept line
     * truncated when there is more.
     */
    static final class Words extends Still {

        private final List<FormattedCharSequence> lines;
        private final Ink ink;

        Words(int w, Component words, Ink ink, int maxLines) {
            super(w, 9, words);
            this.ink = ink;
            // Wrapping width is at least 30, so a very narrow widget still wraps into usable
            // lines.
            List<FormattedCharSequence> all = SlateDraw.font().split(words, Math.max(30, w));
            // The lines are copied into an ArrayList so that the set below changes the widget's
            // own list.
            lines = new ArrayList<>(all.size() > maxLines ? all.subList(0, maxLines) : all);
            if (all.size() > maxLines && maxLines > 0) {
                lines.set(maxLines - 1, SlateDraw.truncate(rest(words, all, maxLines - 1), Math.max(30, w)));
            }
            // Each line is 9 px tall; an empty list still reserves one line, so the height is 9.
            setHeight(Math.max(1, lines.size()) * 9);
        }

        @Override
        void draw(GuiGraphics g, int mouseX, int mouseY) {
            float a = effectiveAlpha();
            int y = getY() + enterOffset();
            for (FormattedCharSequence line : lines) {
                text(g, line, getX(), y, ink.color(), a);
                y += 9;
            }
        }
    }

    /** A caption: the title drawn as a section rule, an optional note at the right edge. */
    static final class Caption extends Still {

        private final @Nullable Component note;

        Caption(int w, Component title, @Nullable Component note) {
            super(w, 12, title);
            this.note = note;
        }

        @Override
        void draw(GuiGraphics g, int mouseX, int mouseY) {
            float a = effectiveAlpha();
            int y = getY() + enterOffset();
            // The note's width plus a 6 px gap is taken off the rule, so the rule ends before the
            // right-aligned note.
            int noteW = note == null ? 0 : SlateDraw.width(note) + 6;
            SlateDraw.sectionRule(g, getMessage(), getX(), y, getWidth() - noteW, a);
            if (note != null) {
                int ny = y + 1;
                // The note is right-aligned: its x is the widget's right edge minus the note
                // width.
                int nx = getX() + getWidth() - SlateDraw.width(note);
                text(g, note.getVisualOrderText(), nx, ny, Ink.MUTED.color(), a);
            }
        }
    }

    /**
     * A task row: the icon on its slot, up to two label lines, an optional count at the right,
     * an optional animated progress bar, and a tooltip on hover.
     */
    static final class TaskRow extends Still {

        private final QuestIcons.Drawable icon;
        private final List<FormattedCharSequence> label;
        private final String count;
        private final boolean done;
        private final boolean locked;
        private final boolean bar;
        private final int reserve;
        /** The bar fill, sliding from the previous share to the current one. */
        private final Anim fill;
        private final long movedAtMs;
        private final List<Component> tip;

        TaskRow(
            int w,
            QuestIcons.Drawable icon,
            Component words,
            String count,
            float from,
            float fraction,
            boolean done,
            boolean locked,
            boolean bar,
            int reserve,
            List<Component> tip
        ) {
            super(w, 22, words);
            this.icon = icon;
            this.count = count;
            this.done = done;
            this.locked = locked;
            this.bar = bar;
            this.reserve = reserve;
            this.fill = new Anim(0f, 480, Ease.OUT_CUBIC);
            this.tip = tip;
            // The count column is the count's width plus a 6 px gap, or 0 when there is no count.
            int countW = count.isEmpty() ? 0 : SlateDraw.width(count) + 6;
            // Label width is the row width minus the 24 px icon column, the reserved right area
            // and the count column, with a floor of 40. Example: w = 200, reserve 0 and a 20 px
            // count give 200 - 24 - 0 - 26 = 150.
            List<FormattedCharSequence> lines = SlateDraw.font().split(words, Math.max(40, w - 24 - reserve - countW));
            label = lines.size() > 2 ? lines.subList(0, 2) : lines;
            // Snapping to from and then setting fraction makes the bar slide from the previous
            // share to the current one instead of starting from zero.
            fill.snap(from);
            fill.set(fraction);
            // A time is recorded only when progress rose by more than 0.001. Zero means no rise,
            // and the label then never flashes.
            movedAtMs = fraction > from + 0.001f ? Clock.nowMs() : 0L;
            // Each label line is 10 px, plus 10 for a bar or 2 without one, with a minimum of 22.
            // Example: two lines with a bar give max(22, 30) = 30.
            setHeight(Math.max(22, label.size() * 10 + (bar ? 10 : 2)));
        }

        @Override
        void draw(GuiGraphics g, int mouseX, int mouseY) {
            Theme t = Theme.current();
            boolean van = t.isVanilla();
            float a = effectiveAlpha();
            if (a <= 0.004f) return;
            int x = getX();
            int y = getY() + enterOffset();
            int w = getWidth() - reserve;
            // The icon sits on a slot square.
            WindowArt.slot(g, x, y + 2, a);
            // The icon is skipped while the row is more than half faded.
            if (a > 0.5f) {
                int iconTint = van ? 0xFF404040 : (locked ? t.palette().textDim() : t.palette().textMuted());
                icon.draw(g, x + 9, y + 11, 16f, Colors.scaleAlpha(iconTint, a));
            }

            // After progress moved, the label briefly flashes toward white.
            long since = movedAtMs == 0L ? 9999L : Clock.nowMs() - movedAtMs;
            // The flash falls linearly from 1 to 0 over 700 ms and is off when motion is 0.
            // Example: 350 ms after the move, flash is 0.5, so the colour is lerped 0.3 of the way
            // to white.
            float flash = since < 700L && t.motion() > 0f ? 1f - since / 700f : 0f;
            int ink = Colors.lerp((done ? Ink.GOOD : locked ? Ink.DIM : Ink.TEXT).color(), 0xFFFFFFFF, flash * 0.6f);
            // A single label line with no bar sits 7 px down to centre it in the 22 px row;
            // otherwise text starts 2 px down.
            int ty = y + (bar || label.size() > 1 ? 2 : 7);
            for (FormattedCharSequence line : label) {
                text(g, line, x + 24, ty, ink, a);
                ty += 10;
            }
            if (!count.isEmpty()) {
                int cw = SlateDraw.width(count);
                // The count is right-aligned against w, which already excludes the reserved area,
                // and uses the same top as the first label line.
                text(g, Component.literal(count).getVisualOrderText(), x + w - cw, y + (bar || label.size() > 1 ? 2 : 7), (done ? Ink.GOOD : Ink.MUTED).color(), a);
            }
            if (bar) {
                // The bar animates toward the current share.
                WindowArt.progress(g, x + 24, ty + 1, w - 24, fill.get(), done, a);
            }
            // The tooltip is requested only while the pointer is visibly over the row and left of
            // the reserved column.
            if (!tip.isEmpty() && over(g, mouseX, mouseY) && mouseX < x + w) {
                SlateTooltips.request(tip, this);
            }
        }
    }

    /**
     * A reward row: the icon on its slot, up to two label lines, an optional note line, a pulsing
     * gold outline while waiting, a check when claimed, and a tooltip on hover.
     */
    static final class RewardRow extends Still {

        private final QuestIcons.Drawable icon;
        private final List<FormattedCharSequence> label;
        private final @Nullable Component note;
        private final boolean claimed;
        private final boolean waiting;
        private final int reserve;
        private final int indent;
        private final java.util.function.Supplier<List<Component>> tip;

        RewardRow(
            int w,
            QuestIcons.Drawable icon,
            Component words,
            @Nullable Component note,
            boolean claimed,
            boolean waiting,
            int reserve,
            int indent,
            java.util.function.Supplier<List<Component>> tip
        ) {
            super(w, 22, words);
            this.icon = icon;
            this.note = note;
            this.claimed = claimed;
            this.waiting = waiting;
            this.reserve = reserve;
            this.indent = indent;
            this.tip = tip;
            // Label width also subtracts the indent, and a further 12 px when claimed, leaving
            // room for the check at the right.
            List<FormattedCharSequence> lines = SlateDraw.font().split(words, Math.max(40, w - indent - 24 - reserve - (claimed ? 12 : 0)));
            label = lines.size() > 2 ? lines.subList(0, 2) : lines;
            // The label and note lines count 10 px each, plus 4, with a minimum of 22. Example:
            // two label lines plus a note give max(22, 34) = 34.
            setHeight(Math.max(22, (label.size() + (note == null ? 0 : 1)) * 10 + 4));
        }

        @Override
        void draw(GuiGraphics g, int mouseX, int mouseY) {
            Theme t = Theme.current();
            boolean van = t.isVanilla();
            float a = effectiveAlpha();
            if (a <= 0.004f) return;
            int x = getX() + indent;
            int y = getY() + enterOffset();
            int w = getWidth() - indent - reserve;
            WindowArt.slot(g, x, y + 2, a);
            if (a > 0.5f) {
                icon.draw(g, x + 9, y + 11, 16f, Colors.scaleAlpha(van ? 0xFF404040 : t.palette().textMuted(), a));
            }
            if (waiting) {
                // A waiting reward pulses a gold outline around its slot.
                float breath = t.motion() > 0f ? 0.5f + 0.5f * (float) Math.sin(Clock.nowMs() / 260.0) : 1f;
                SlateDraw.outline(
                    g,
                    x - 1,
                    y + 1,
                    20,
                    20,
                    Colors.scaleAlpha(Colors.withAlpha(Ink.GOLD.color(), Math.round(112f + 143f * breath)), a),
                    van ? 0 : 2
                );
            }
            int lines = label.size() + (note == null ? 0 : 1);
            // One line in total is centred 7 px down; two or more lines start 2 px down.
            int ty = y + (lines == 1 ? 7 : 2);
            for (FormattedCharSequence line : label) {
                text(g, line, x + 24, ty, (claimed ? Ink.DIM : Ink.TEXT).color(), a);
                ty += 10;
            }
            if (note != null) {
                // The note is cut to the row width minus the icon column.
                text(g, SlateDraw.truncate(note, w - 24), x + 24, ty, Ink.DIM.color(), a);
            }
            if (claimed) {
                // Dim the icon under a veil and mark the row with a check at the right.
                g.pose().pushPose();
                g.pose().translate(0f, 0f, 200f);
                g.fill(x + 1, y + 3, x + 17, y + 19, Colors.scaleAlpha(van ? 0x90212121 : Colors.withAlpha(t.palette().bg(), 160), a));
                g.pose().popPose();
                if (van) {
                    WindowArt.sprite(g, WindowArt.CHECKMARK, x + w - 10, y + 7, 9, 8, a);
                } else {
                    check(g, x + w - 9, y + 8, Ink.GOOD.color(), a);
                }
            }
            // The supplier is called only while the row is hovered, so tooltip lines are built
            // each frame on demand rather than stored.
            if (over(g, mouseX, mouseY) && mouseX < getX() + getWidth() - reserve) {
                List<Component> said = tip.get();
                if (!said.isEmpty()) SlateTooltips.request(said, this);
            }
        }
    }

    /**
     * Each string is one pixel row of the mark, with 'X' as a filled pixel.
     */
    private static final String[] CHECK = { "......X", ".....XX", "X...XX.", "XX.XX..", ".XXX...", "..X....", };

    /** A small check mark drawn from pixel rows in the given colour. */
    static void check(GuiGraphics g, int x, int y, int color, float alpha) {
        int ink = Colors.scaleAlpha(color, alpha);
        for (int row = 0; row < CHECK.length; row++) {
            String s = CHECK[row];
            int from = -1;
            // The loop runs one step past the end so that a run touching the right edge is closed
            // at i == length. Example: row "XX.XX.." produces two fills, covering columns 0 to 2
            // and 3 to 5.
            for (int i = 0; i <= s.length(); i++) {
                boolean on = i < s.length() && s.charAt(i) == 'X';
                if (on && from < 0) {
                    from = i;
                } else if (!on && from >= 0) {
                    g.fill(x + from, y + row, x + i, y + row + 1, ink);
                    from = -1;
                }
            }
        }
    }

    /**
     * A live text block of at most three word-wrapped lines, laid out again only when its string
     * changes. Its line limit and height are fixed at construction.
     */
    static final class Fact extends Still {

        private final java.util.function.Supplier<Component> words;
        private final Ink ink;
        private final List<FormattedCharSequence> lines = new ArrayList<>();
        private String laidOut = "";
        private final int maxLines;

        Fact(int w, Ink ink, java.util.function.Supplier<Component> words) {
            // The 10 px height is only a placeholder until the first layout below sets the real
            // height.
            super(w, 10, Component.empty());
            this.words = words;
            this.ink = ink;
            // The first layout allows up to 3 lines. Its line count becomes the permanent limit
            // (at least 1) and fixes the height at lines * 9 + 1.
            lay(words.get(), 3);
            this.maxLines = Math.max(1, lines.size());
            setHeight(lines.size() * 9 + 1);
        }

        private void lay(Component c, int max) {
            // The plain string laid out is kept so that draw can tell when the supplier's text has
            // changed.
            laidOut = c.getString();
            lines.clear();
            Font font = SlateDraw.font();
            // Past the limit, the last kept line is replaced by a truncated one.
            List<FormattedCharSequence> all = font.split(c, Math.max(30, getWidth()));
            for (int i = 0; i < all.size() && i < max; i++) {
                lines.add(all.get(i));
            }
            if (all.size() > max && !lines.isEmpty()) {
                lines.set(lines.size() - 1, SlateDraw.truncate(rest(c, all, lines.size() - 1), Math.max(30, getWidth())));
            }
        }

        @Override
        void draw(GuiGraphics g, int mouseX, int mouseY) {
            float a = effectiveAlpha();
            if (a <= 0.004f) return;
            Component now = words.get();
            // Layout is redone only when the plain string differs, and is capped at the first
            // layout's line count so the widget never outgrows its height. A change in style alone
            // does not trigger a new layout.
            if (!laidOut.equals(now.getString())) lay(now, maxLines);
            int y = getY() + enterOffset();
            for (FormattedCharSequence line : lines) {
                text(g, line, getX(), y, ink.color(), a);
                y += 9;
            }
        }
    }

    /** A small close cross button, activated by click, Enter, numpad Enter or Space. */
    static final class Cross extends SlateWidget {

        private final Runnable onPress;

        Cross(Component label, Runnable onPress) {
            // A fixed 14 by 14 widget, created at the origin like the others; the label also
            // serves as its tooltip.
            super(0, 0, 14, 14, label);
            this.onPress = onPress;
            tip(label);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            super.onClick(mouseX, mouseY);
            // The callback runs after the base click handling.
            onPress.run();
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Only a focused cross reacts. Enter, Space and numpad Enter play a click and run the
            // action, and returning true consumes the key.
            if (isFocused() && (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_SPACE || keyCode == InputConstants.KEY_NUMPADENTER)) {
                SlateSounds.click();
                onPress.run();
                return true;
            }
            return false;
        }

        @Override
        protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g);
        }

        @Override
        protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g);
        }

        private void draw(GuiGraphics g) {
            // The press amount shifts the cross down, and the highlight uses whichever of hover
            // and focus is stronger.
            WindowArt.cross(g, getX(), getY() + Math.round(press()), Math.max(hover(), focus()), effectiveAlpha());
        }
    }

    /** The wrapped lines from index from onward, joined by spaces, in the style of the whole text. */
    private static Component rest(Component text, List<FormattedCharSequence> all, int from) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < all.size(); i++) {
            if (i > from) out.append(' ');
            // accept visits each code point of the line; returning true keeps the visit going.
            all.get(i).accept((index, style, cp) -> {
                out.appendCodePoint(cp);
                return true;
            });
        }
        // The joined text is plain, with only the root style of the whole text applied. Example:
        // wrapped lines "one two", "three", "four" with from 1 give "three four".
        return Component.literal(out.toString()).withStyle(text.getStyle());
    }

    /**
     * A private constructor, so this holder of static widgets cannot be instantiated.
     */
    private PageParts() {}
}
