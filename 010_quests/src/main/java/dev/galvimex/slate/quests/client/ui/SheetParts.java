/*
 * Builds the inspector sheet's row widgets: section captions, objective and reward rows, tag
 * pills, clickable quest chips, chapter tree cards and live text lines. Each widget measures and
 * wraps its text in its constructor and sets its own height, so a caller can stack rows right
 * after building them. Every widget paints in two styles through renderDark and renderVanilla,
 * scales each colour by effectiveAlpha and shifts down by enterOffset. Widgets built on Still
 * refuse focus and ignore clicks; QuestChip and TreeCard run a callback when clicked, and
 * QuestChip also on a few keys. flow positions chips through a Placer callback, and Fact re-wraps
 * only when its supplied text changes.
 */
package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.GraphModel;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.client.view.SlateQuestPainter;
import dev.galvimex.slate.quests.client.view.TreeThumb;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The inspector's widgets: static text rows, reward tiles and quest-link chips.
 * Each fades in with its tab and states its own height after layout; {@link Fact}
 * re-lays out only when the text under it changes.
 */
final class SheetParts {

    /** Shared shell for the widgets that can never hold focus: silent, inert, with a
     * single narration line. Subclasses paint themselves. */
    private abstract static class Still extends SlateWidget {
        /**
         * Sets active to false; together with the null focus path and the empty onClick below,
         * these rows can't be reached by focus navigation and don't react to clicks.
         */
        Still(int w, int h, Component message) {
            super(0, 0, w, h, message);
            silent();
            active = false;
        }

        @Override
        public @Nullable ComponentPath nextFocusPath(FocusNavigationEvent event) {
            // Returning null makes focus navigation skip this widget entirely.
            return null;
        }

        @Override
        public void onClick(double mouseX, double mouseY) {}

        @Override protected void updateWidgetNarration(NarrationElementOutput out) {
            // The message given to the constructor is the only line narrated.
            out.add(NarratedElementType.TITLE, getMessage());
        }

        /**
         * Hover alone is not enough: the point must also lie inside the current scissor, so a row
         * clipped out of a scrolled list raises no tooltip.
         */
        boolean over(GuiGraphics g, int mouseX, int mouseY) {
            return isHovered() && g.containsPointInScissor(mouseX, mouseY);
        }
    }

    /** Section rule with an optional right-aligned note. */
    static final class Caption extends Still {
        private final @Nullable Component note;

        Caption(int w, Component title, @Nullable Component note) {
            super(w, 12, title);
            this.note = note;
            active = false;
        }

        @Override protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g, false);
        }

        @Override protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g, true);
        }

        private void draw(GuiGraphics g, boolean van) {
            float a = effectiveAlpha();
            int y = getY() + enterOffset();
            // The rule stops short by the note's width plus a 6 px gap, leaving room for the
            // right-aligned note; with no note it spans the full width.
            int noteW = note == null ? 0 : SlateDraw.width(note) + 6;
            SlateDraw.sectionRule(g, getMessage(), getX(), y, getWidth() - noteW, a);
            if (note != null) {
                // The note is right-aligned to the widget's right edge, one pixel below the rule's
                // top, in a fixed grey in vanilla style.
                SlateDraw.textRight(g, note, getX() + getWidth(), y + 1,
                        Colors.scaleAlpha(van ? 0xFFA0A0A0 : Theme.current().palette().textDim(), a),
                        van);
            }
        }
    }

    /** One objective: icon slot, wrapped label, count and check pinned right, and a
     *  progress bar that flashes briefly when it moves. */
    static final class TaskRow extends Still {
        private final QuestIcons.Drawable icon;
        private final List<FormattedCharSequence> label;
        private final String count;
        private final boolean done;
        private final boolean locked;
        /**
         * Pixels kept free at the right edge for the caller; label wrap, count, check, bar and
         * tooltip area all end at width minus reserve.
         */
        private final int reserve;
        private final Anim fill = new Anim(0, 480, Ease.OUT_CUBIC);
        /**
         * Time the progress rose, or 0 when it did not rise, which disables the flash.
         */
        private final long movedAtMs;
        private final List<Component> tip;

        TaskRow(int w, QuestIcons.Drawable icon, Component words, String count,
                float from, float fraction, boolean done, boolean locked, int reserve,
                List<Component> tip) {
            super(w, 22, words);
            this.icon = icon;
            this.count = count;
            this.done = done;
            this.locked = locked;
            this.reserve = reserve;
            this.tip = tip;
            // Width claimed at the right: the count plus a 6 px gap (0 if empty) and 11 px for the
            // check when done. Example: count 20 px wide and done gives 26 + 11 = 37, so with w
            // 200 and reserve 0 the label wraps at 200 - 24 - 0 - 37 = 139, never below 40.
            int countW = (count.isEmpty() ? 0 : SlateDraw.width(count) + 6) + (done ? 11 : 0);
            List<FormattedCharSequence> lines =
                    SlateDraw.font().split(words, Math.max(40, w - 24 - reserve - countW));
            // Only the first two wrapped lines are kept; later lines are dropped with no ellipsis.
            label = lines.size() > 2 ? lines.subList(0, 2) : lines;
            // Snapping to the old value first makes the bar animate from the previous progress to
            // the new one over 480 ms instead of starting from zero.
            fill.snap(from);
            fill.set(fraction);
            // The flash starts only when progress rose by more than 0.001; an unchanged or falling
            // value leaves movedAtMs at 0.
            movedAtMs = fraction > from + 1e-3f ? Clock.nowMs() : 0L;
            // One label line gives max(22, 18) = 22; two lines give 28.
            setHeight(Math.max(22, label.size() * 10 + 8));
        }

        @Override protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g, mouseX, mouseY, false);
        }

        @Override protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g, mouseX, mouseY, true);
        }

        private void draw(GuiGraphics g, int mouseX, int mouseY, boolean van) {
            Theme t = Theme.current();
            Palette p = t.palette();
            Font font = SlateDraw.font();
            float a = effectiveAlpha();
            // A nearly invisible row draws nothing at all.
            if (a <= 0.004f) return;
            int x = getX(), y = getY() + enterOffset(), w = getWidth() - reserve;
            slot(g, x, y + 1, van, a);
            // The icon appears only once the row is more than half faded in.
            if (a > 0.5f) {
                icon.draw(g, x + 9, y + 10, 16, Colors.scaleAlpha(
                        van ? 0xFFFFFFFF : (locked ? p.textDim() : p.textMuted()), a));
            }
            int good = van ? 0xFF55FF55 : p.success();
            // Done wins over locked: a done row is green even if it is also locked.
            int text = done ? good : (locked ? (van ? 0xFFA0A0A0 : p.textDim())
                    : (van ? 0xFFFFFFFF : p.text()));
            int ty = y + 2;
            for (FormattedCharSequence line : label) {
                g.drawString(font, line, x + 24, ty, Colors.scaleAlpha(text, a), van);
                ty += 10;
            }
            if (done) Icons.draw(g, Icon.CHECK, x + w - 9, y + 2, 8, Colors.scaleAlpha(good, a));
            if (!count.isEmpty()) {
                // The count moves 11 px left when the check occupies the rightmost slot.
                g.drawString(font, count, x + w - font.width(count) - (done ? 11 : 0), y + 2,
                        Colors.scaleAlpha(done ? good : (van ? 0xFFA0A0A0 : p.textMuted()), a), van);
            }
            float f = fill.get();
            // With no recorded rise, since is set to 9999, well past the 700 ms window, so flash
            // stays 0.
            long since = movedAtMs == 0 ? 9999 : Clock.nowMs() - movedAtMs;
            // Flash falls linearly from 1 to 0 over 700 ms and is 0 when theme motion is off.
            // Example: 350 ms after the rise, flash is 0.5.
            float flash = since < 700 && t.motion() > 0 ? 1 - since / 700f : 0;
            int lit = done ? good : (van ? 0xFF7FD67F : t.accent());
            // The bar sits just below the last label line; its fill is blended toward white by up
            // to 70 percent while flashing.
            UiBits.bar(g, x + 24, ty + 1, w - 24, 2, f,
                    van ? 0xFF000000 : p.surfaceActive(),
                    Colors.lerp(lit, 0xFFFFFFFF, flash * 0.7f), a);
            if (flash > 0) {
                int px = x + 24, py = ty, pw = w - 24;
                // A 4 px glow band covers only the filled part, its alpha scaled by the remaining
                // flash.
                g.fill(px, py, px + Math.round(pw * f), py + 4,
                        Colors.scaleAlpha(Colors.withAlpha(lit, 80), a * flash));
            }
            // The tooltip needs a non-empty tip and a pointer left of the reserved strip.
            if (!tip.isEmpty() && over(g, mouseX, mouseY) && mouseX < x + w) {
                SlateTooltips.request(tip, this);
            }
        }
    }

    /** Inset well for an inspector listing: row icons sit on this, not floating loose. */
    static void slot(GuiGraphics g, int x, int y, boolean van, float a) {
        // Draws an 18 by 18 well. In vanilla style a grey square gets dark top and left edges and
        // white bottom and right edges for a sunken bevel; in dark style it is a rounded fill of
        // the background darkened by 25 percent, outlined in the border colour.
        Palette p = Theme.current().palette();
        if (van) {
            g.fill(x, y, x + 18, y + 18, Colors.scaleAlpha(0xFF8B8B8B, a));
            g.fill(x, y, x + 17, y + 1, Colors.scaleAlpha(0xFF373737, a));
            g.fill(x, y, x + 1, y + 17, Colors.scaleAlpha(0xFF373737, a));
            g.fill(x + 1, y + 17, x + 18, y + 18, Colors.scaleAlpha(0xFFFFFFFF, a));
            g.fill(x + 17, y + 1, x + 18, y + 18, Colors.scaleAlpha(0xFFFFFFFF, a));
        } else {
            SlateDraw.pixelRound(g, x, y, 18, 18,
                    Colors.scaleAlpha(Colors.mix(p.bg(), 0xFF000000, 0.25f), a), 2);
            SlateDraw.outline(g, x, y, 18, 18, Colors.scaleAlpha(p.border(), a), 2);
        }
    }

    /** A reward tile: inset well and icon, its name and an optional note, a check once
     *  claimed, and a pulsing rim while it is waiting. */
    static final class RewardRow extends Still {
        private final QuestIcons.Drawable icon;
        private final List<FormattedCharSequence> label;
        private final @Nullable Component note;
        private final boolean claimed;
        private final boolean waiting;
        private final int reserve;
        /**
         * Evaluated only while the row is hovered, on each such frame.
         */
        private final Supplier<List<Component>> tip;

        RewardRow(int w, QuestIcons.Drawable icon, Component words, @Nullable Component note,
                boolean claimed, boolean waiting, int reserve,
                Supplier<List<Component>> tip) {
            super(w, 22, words);
            this.icon = icon;
            this.note = note;
            this.claimed = claimed;
            this.waiting = waiting;
            this.reserve = reserve;
            this.tip = tip;
            List<FormattedCharSequence> lines = SlateDraw.font()
                    .split(words, Math.max(40, w - 24 - reserve - (claimed ? 12 : 0)));
            label = lines.size() > 2 ? lines.subList(0, 2) : lines;
            // The note counts as one extra line. Example: one label line plus a note gives max(22,
            // 24) = 24; one line alone gives 22.
            setHeight(Math.max(22, (label.size() + (note == null ? 0 : 1)) * 10 + 4));
        }

        @Override protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g, mouseX, mouseY, false);
        }

        @Override protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g, mouseX, mouseY, true);
        }

        private void draw(GuiGraphics g, int mouseX, int mouseY, boolean van) {
            Theme t = Theme.current();
            Palette p = t.palette();
            Font font = SlateDraw.font();
            float a = effectiveAlpha();
            if (a <= 0.004f) return;
            int x = getX(), y = getY() + enterOffset(), w = getWidth() - reserve;
            slot(g, x, y + 1, van, a);
            // The waiting rim is drawn in dark style only. Its alpha swings between 144 and 240
            // along a sine of time over 260 ms, one cycle taking about 1.6 seconds.
            if (waiting && !van) {
                SlateDraw.outline(g, x, y + 1, 18, 18, Colors.scaleAlpha(Colors.withAlpha(
                        p.warning(), Math.round(144 + 96 * (0.5f
                                + 0.5f * (float) Math.sin(Clock.nowMs() / 260.0)))), a), 2);
            }
            if (a > 0.5f) {
                icon.draw(g, x + 9, y + 10, 16,
                        Colors.scaleAlpha(van ? 0xFFFFFFFF : p.textMuted(), a));
            }
            int text = claimed ? (van ? 0xFFA0A0A0 : p.textDim())
                    : (van ? 0xFFFFFFFF : p.text());
            // A single line of content is pushed down to 6 px to sit centred against the icon
            // well; two or more start at 2 px.
            int ty = y + (label.size() + (note == null ? 0 : 1) == 1 ? 6 : 2);
            for (FormattedCharSequence line : label) {
                g.drawString(font, line, x + 24, ty, Colors.scaleAlpha(text, a), van);
                ty += 10;
            }
            if (note != null) {
                // The note is cut to the row width minus the 24 px icon column.
                g.drawString(font, SlateDraw.truncate(note, w - 24), x + 24, ty,
                        Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a), van);
            }
            if (claimed) {
                // The dimming fill is lifted 200 units in depth so it lands over the icon drawn
                // above; the pose is restored right after so later drawing is unaffected.
                g.pose().pushPose();
                g.pose().translate(0, 0, 200);
                g.fill(x + 1, y + 2, x + 17, y + 18,
                        Colors.scaleAlpha(van ? 0x808B8B8B : Colors.withAlpha(p.bg(), 160), a));
                g.pose().popPose();
                Icons.draw(g, Icon.CHECK, x + w - 9, y + 7, 8,
                        Colors.scaleAlpha(van ? 0xFF55FF55 : p.success(), a));
            }
            if (over(g, mouseX, mouseY) && mouseX < x + w) {
                // The supplier runs only here; an empty list shows no tooltip.
                List<Component> lines = tip.get();
                if (!lines.isEmpty()) SlateTooltips.request(lines, this);
            }
        }
    }

    /** A clickable quest link: status dot and neutral plinth. Each page lays its chips
     *  itself; {@link #flow} wraps a run of them. */
    static final class QuestChip extends SlateWidget {
        /**
         * Also the row height that flow adds after the last row of chips.
         */
        static final int HEIGHT = 14;

        private final int dot;
        private final java.lang.Runnable onPress;
        private final FormattedCharSequence label;

        QuestChip(Component title, int maxWidth, int dot, java.lang.Runnable onPress) {
            super(0, 0, 10, HEIGHT, title);
            this.dot = dot;
            this.onPress = onPress;
            // The label is cut to maxWidth minus 18 px, never below 20 px, and the chip is then
            // sized to the label plus 18 px for the dot and padding, replacing the width of 10
            // given to super.
            label = SlateDraw.truncate(title, Math.max(20, maxWidth - 18));
            setWidth(SlateDraw.width(label) + 18);
        }

        @Override public void onClick(double mouseX, double mouseY) {
            // The base click handling runs before the callback.
            super.onClick(mouseX, mouseY);
            onPress.run();
        }

        @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Only these three key codes press the chip; any other key returns false so it can be
            // handled elsewhere. A press plays the click sound, shows the press flash, runs the
            // callback and consumes the key.
            if (keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
            SlateSounds.click();
            flashPress();
            onPress.run();
            return true;
        }

        @Override protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            Theme t = Theme.current();
            Palette p = t.palette();
            float a = effectiveAlpha(), hov = hover();
            if (a <= 0.004f) return;
            // The press offset, rounded, nudges the chip down while it is pressed.
            int x = getX(), y = getY() + enterOffset() + Math.round(press()), w = getWidth();
            SlateDraw.pixelRound(g, x, y, w, HEIGHT,
                    Colors.scaleAlpha(Colors.lerp(p.surface(), p.surfaceHover(), hov), a), 3);
            SlateDraw.outline(g, x, y, w, HEIGHT,
                    Colors.scaleAlpha(Colors.lerp(p.border(), dot, hov * 0.8f), a), 3);
            SlateDraw.pixelCircle(g, x + 7, y + 7, 2, Colors.scaleAlpha(dot, a));
            g.drawString(SlateDraw.font(), label, x + 13, y + 3,
                    Colors.scaleAlpha(Colors.lerp(p.textMuted(), p.text(), hov), a), false);
            SlateDraw.focusRing(g, x, y, w, HEIGHT, focus() * a);
        }

        @Override protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Vanilla style treats focus like hover, since it draws no separate focus ring.
            float a = effectiveAlpha(), hov = Math.max(hover(), focus());
            if (a <= 0.004f) return;
            int x = getX(), y = getY() + enterOffset() + Math.round(press()), w = getWidth();
            SlateDraw.vanillaButton(g, x, y, w, HEIGHT, hov, true, a);
            g.fill(x + 5, y + 5, x + 9, y + 9, Colors.scaleAlpha(dot, a));
            g.drawString(SlateDraw.font(), label, x + 13, y + 3,
                    Colors.scaleAlpha(0xFFFFFFFF, a), true);
        }
    }

    /** Places a chip at the given offset. */
    interface Placer {
        void at(QuestChip chip, int x, int y);
    }

    /** Wrap a run of chips greedily to the available width; returns the bottom of the run. */
    static int flow(List<QuestChip> chips, int width, int top, Placer place) {
        // Greedy wrap with a 4 px gap between chips and rows 17 px apart (14 px chip plus 3).
        // Wrapping only when x is above zero puts a chip wider than the whole width on its own row
        // instead of leaving an empty row. Example: width 100 and chips 60 and 50 place the first
        // at (0, top) and the second at (0, top + 17), returning top + 31.
        int x = 0, y = top;
        for (QuestChip c : chips) {
            if (x > 0 && x + c.getWidth() > width) {
                x = 0;
                y += 17;
            }
            place.at(c, x, y);
            x += c.getWidth() + 4;
        }
        // An empty run returns top, taking up no height.
        return chips.isEmpty() ? top : y + QuestChip.HEIGHT;
    }

    /**
     * A wrapping row of small pills, each tinted its own. Lay out once up front so the
     * positions and the required height are known before the constructor returns.
     */
    static final class Tags extends Still {
        record Tag(Component label, int color, @Nullable Component tip) {}

        private final List<Tag> tags;
        /**
         * Positions and widths indexed like tags, fixed once in the constructor.
         */
        private final int[] xs, ys, ws;

        Tags(int w, List<Tag> tags) {
            super(w, 12, Component.empty());
            this.tags = tags;
            xs = new int[tags.size()];
            ys = new int[tags.size()];
            ws = new int[tags.size()];
            int x = 0, y = 0;
            for (int i = 0; i < tags.size(); i++) {
                // Each pill is its label plus 8 px of padding.
                ws[i] = SlateDraw.width(tags.get(i).label()) + 8;
                // Same wrap rule as flow, but with 15 px rows for 12 px pills.
                if (x > 0 && x + ws[i] > w) {
                    x = 0;
                    y += 15;
                }
                xs[i] = x;
                ys[i] = y;
                x += ws[i] + 4;
            }
            // Height is the last row's top plus 12, so an empty list still yields 12.
            setHeight(y + 12);
        }

        @Override
        protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g, mouseX, mouseY);
        }

        @Override
        protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            draw(g, mouseX, mouseY);
        }

        private void draw(GuiGraphics g, int mouseX, int mouseY) {
            float a = effectiveAlpha();
            if (a <= 0.004f) return;
            int x0 = getX(), y0 = getY() + enterOffset();
            // Computed once per frame; each pill then checks its own 12 px high box.
            boolean over = over(g, mouseX, mouseY);
            for (int i = 0; i < tags.size(); i++) {
                Tag tag = tags.get(i);
                SlateDraw.chip(g, tag.label(), x0 + xs[i], y0 + ys[i], tag.color(), a);
                // Only a tag with a tooltip and the pointer inside its own box requests it.
                if (over && tag.tip() != null
                        && mouseX >= x0 + xs[i] && mouseX < x0 + xs[i] + ws[i]
                        && mouseY >= y0 + ys[i] && mouseY < y0 + ys[i] + 12) {
                    SlateTooltips.request(tag.tip(), this);
                }
            }
        }
    }

    /** A tree card: the quest tree drawn small under a heading of name plus a tinted
     * done/total count, a progress rule along the foot, and a translucent veil with a
     * padlock over a locked tree so its layout still reads. */
    static final class TreeCard extends SlateWidget {
        private final Chapter chapter;
        private final GraphModel graph;
        /**
         * Each card owns its painter, so the ground colour set per draw does not leak to other
         * cards.
         */
        private final SlateQuestPainter painter = new SlateQuestPainter();
        private final BookStats.Stat stat;
        private final boolean open;
        private final Runnable onPress;

        private static final float THUMB_SCALE = 0.62f;
        /**
         * Heights of the heading strip above the thumbnail and the progress strip below it.
         */
        private static final int HEAD = 17, FOOT = 7;

        TreeCard(int w, Chapter chapter, boolean open, Runnable onPress) {
            super(0, 0, w, 78, QuestText.title(chapter));
            this.chapter = chapter;
            this.graph = GraphModel.of(chapter);
            this.stat = BookStats.of(chapter);
            this.open = open;
            this.onPress = onPress;
            // A locked card is inactive.
            active = open;
            // Graph size in quest units with 1.2 units of margin.
            float gw = graph.questWidth() + 1.2f, gh = graph.questHeight() + 1.2f;
            // Scale fits the graph's width into the card minus 8 px, capped at THUMB_SCALE and
            // never under 0.25. Example: if gw times the painter unit is 400 px and w is 200,
            // scale is 192 / 400 = 0.48. It is used here only to size the thumbnail height.
            float scale = graph.isEmpty() ? THUMB_SCALE
                    : Mth.clamp(Math.min(THUMB_SCALE,
                            (w - 8) / (gw * painter.unit())), 0.25f, THUMB_SCALE);
            // The thumbnail height is clamped to 30 to 150 px; an empty graph gets 30, making the
            // card 17 + 30 + 7 = 54 tall.
            int thumbH = graph.isEmpty() ? 30
                    : Mth.clamp(Math.round(gh * painter.unit() * scale),
                            30, 150);
            setHeight(HEAD + thumbH + FOOT);
        }

        @Override public void onClick(double mouseX, double mouseY) {
            super.onClick(mouseX, mouseY);
            onPress.run();
        }

        /**
         * The card is never reached by focus navigation.
         */
        @Override public @Nullable ComponentPath nextFocusPath(FocusNavigationEvent event) {
            return null;
        }

        @Override protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) { draw(g, false); }
        @Override protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) { draw(g, true); }

        private void draw(GuiGraphics g, boolean van) {
            Theme t = Theme.current();
            Palette p = t.palette();
            Font font = SlateDraw.font();
            float a = effectiveAlpha(), hov = hover();
            if (a <= 0.004f) return;
            int x = getX(), y = getY() + enterOffset(), w = getWidth(), h = getHeight();
            // Vanilla style uses plain white in place of the chapter's accent.
            int accent = van ? 0xFFFFFFFF : QuestPainter.accentOf(chapter);
            int ground = van ? 0xFF141414 : Colors.mix(p.bg(), 0xFF000000, 0.3f);

            if (van) {
                g.fill(x, y, x + w, y + h, Colors.scaleAlpha(0xFF000000, a));
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1, Colors.scaleAlpha(ground, a));
                SlateDraw.outline(g, x, y, w, h,
                        Colors.scaleAlpha(Colors.lerp(0xFF8B8B8B, 0xFFFFFFFF, hov), a), 0);
            } else {
                SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(ground, a), t.radius());
                // The tree's own accent reads through the rim a touch stronger on
                // hover, rather than lifting to a neutral white.
                SlateDraw.outline(g, x, y, w, h,
                        Colors.scaleAlpha(Colors.lerp(Colors.mix(p.border(), accent, 0.35f),
                                accent, hov), a),
                        t.radius());
            }

            // The tree thumbnail, painted on the card's ground once mostly faded in.
            if (a > 0.5f) drawTrees(g, ground);

            // Heading: icon, name, then the tinted done/total on the right.
            String count = stat.done() + " / " + stat.total();
            // The count width is measured first so the title can be cut to leave room for it.
            int cw = font.width(count);
            QuestIcons.of(chapter.icon).draw(g, x + 10, y + 9, 10,
                    Colors.scaleAlpha(accent, a));
            // The title is cut to the width minus 26 px for the icon column, the count and a 6 px
            // gap.
            g.drawString(font, SlateDraw.truncate(Fonts.heading(getMessage()), w - 26 - cw - 6),
                    x + 18, y + 5, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a), van);
            g.drawString(font, count, x + w - 6 - cw, y + 5,
                    Colors.scaleAlpha(van ? 0xFFA0A0A0 : accent, a), van);

            // Progress rule along the foot.
            UiBits.bar(g, x + 5, y + h - 4, w - 10, 1, stat.fraction(),
                    van ? 0xFF000000 : p.surfaceActive(),
                    stat.complete() ? (van ? 0xFF55FF55 : p.success()) : (van ? 0xFF7FD67F : accent),
                    a);

            // The veil uses the card's ground colour at alpha 176, so the tree beneath still shows
            // through.
            if (!open) {
                // Locked: a translucent veil over the card with a padlock centred.
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                        Colors.scaleAlpha(Colors.withAlpha(ground, 176), a));
                // The 12 px padlock is centred on the card.
                Icons.draw(g, Icon.LOCK, x + w / 2 - 6, y + h / 2 - 4, 12,
                        Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textDim(), a));
            }
            if (!van) SlateDraw.focusRing(g, x, y, w, h, focus() * a);
        }

        /**
         * Graphics handed to paint only while drawTrees runs; it is null at other times.
         */
        private GuiGraphics frameG;
        /**
         * Bound once so the same Runnable is passed to every batch.
         */
        private final java.lang.Runnable paint = this::paint;

        // The thumbnail is the quest tree, painted by the shared routine at a small scale.
        private void paint() {
            int x = getX(), y = getY() + enterOffset();
            // The box is the card inset 4 px at the sides, between the heading and foot strips.
            Rect box = new Rect(x + 4, y + HEAD, getWidth() - 8, getHeight() - HEAD - FOOT);
            // Time wraps every hour (3,600,000 ms), keeping the seconds value small; with motion
            // off the tree is drawn frozen at 0.
            float seconds = Theme.current().motion() > 0
                    ? (Clock.nowMs() % 3_600_000L) / 1000f : 0f;
            TreeThumb.draw(frameG, painter, graph, TreeThumb.view(chapter, box, seconds),
                    box.x(), box.y(), box.w(), box.h(), THUMB_SCALE, 1f);
        }

        private void drawTrees(GuiGraphics g, int ground) {
            // The painter learns the card's ground colour before painting.
            painter.on(ground);
            // frameG must be set before the batch calls paint and cleared afterwards, since paint
            // takes its graphics from this field.
            frameG = g;
            CanvasDraw.batch(g, paint);
            frameG = null;
            CanvasDraw.layer(g);
        }
    }

    /**
     * A compact aside line: an icon, a player's head, or nothing, then the live text.
     * It wraps to at most three lines when built and keeps that line count, re-laying
     * out only when the text actually changes.
     */
    static final class Fact extends Still {
        private static final int MAX_LINES = 3;

        private final @Nullable Icon icon;
        private final @Nullable ResourceLocation face;
        private final Supplier<Component> words;
        private final int color;
        /**
         * Text starts 12 px in when an icon or player head precedes it, otherwise at the left
         * edge.
         */
        private final int textX;
        private final List<FormattedCharSequence> lines = new ArrayList<>();
        /**
         * Plain text of the last layout; draw compares against it to decide whether to re-wrap.
         */
        private String laidOut = "";
        /**
         * Line cap after construction, fixed to the first layout's line count so the height never
         * changes.
         */
        private final int maxLines;

        Fact(int w, @Nullable Icon icon, @Nullable ResourceLocation face,
                int color, Supplier<Component> words) {
            super(w, 12, Component.empty());
            this.icon = icon;
            this.face = face;
            this.words = words;
            this.color = color;
            active = false;
            this.textX = face == null && icon == null ? 0 : 12;
            // The first layout uses the full cap of 3. Example: text that wraps to two lines sets
            // maxLines to 2 and height to 22, and any later text that wraps longer is cut to two
            // lines.
            lay(words.get(), MAX_LINES);
            // At least 1, even if the first text splits into no lines.
            this.maxLines = Math.max(1, lines.size());
            setHeight(lines.size() * 10 + 2);
        }

        private void lay(Component c, int max) {
            laidOut = c.getString();
            lines.clear();
            List<FormattedCharSequence> all =
                    SlateDraw.font().split(c, Math.max(30, getWidth() - textX));
            for (int i = 0; i < all.size() && i < max; i++) lines.add(all.get(i));
            // More text than the cap allows: cut the last line to fit inside the column.
            if (all.size() > max && !lines.isEmpty()) {
                lines.set(lines.size() - 1,
                        SlateDraw.truncate(from(c, all.subList(lines.size() - 1, all.size())),
                                Math.max(30, getWidth() - textX)));
            }
        }

        /** The wrapped lines joined by spaces, in the style of the whole text. */
        private static Component from(Component c, List<FormattedCharSequence> seqs) {
            // Copies each code point, putting one space between sequences; per-character styles
            // are lost and the whole text's top-level style is applied instead.
            StringBuilder out = new StringBuilder();
            for (FormattedCharSequence seq : seqs) {
                if (!out.isEmpty()) out.append(' ');
                seq.accept((i, style, cp) -> {
                    out.appendCodePoint(cp);
                    return true;
                });
            }
            return Component.literal(out.toString()).withStyle(c.getStyle());
        }

        @Override protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) { draw(g, false); }
        @Override protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) { draw(g, true); }

        private void draw(GuiGraphics g, boolean van) {
            float a = effectiveAlpha();
            if (a <= 0.004f) return;
            Component c = words.get();
            // The plain strings are compared, so a change of style alone does not trigger a
            // re-wrap.
            if (!laidOut.equals(c.getString())) lay(c, maxLines);
            int x = getX(), y = getY() + enterOffset();
            // A colour of 0 means the theme's muted text colour, or fixed grey in vanilla style.
            int c$ = color != 0 ? color : (van ? 0xFFA0A0A0 : Theme.current().palette().textMuted());

            // A player head takes precedence over an icon when both are given.
            if (face != null) {
                SlateDraw.playerHead(g, face, x, y + 1, 8, a);
            } else if (icon != null) {
                Icons.draw(g, icon, x, y + 1, 8, Colors.scaleAlpha(c$, a));
            }
            // Tight, block-like leading: first line top-aligns with the icon.
            int ty = y + 1;
            for (FormattedCharSequence line : lines) {
                g.drawString(SlateDraw.font(), line, x + textX, ty, Colors.scaleAlpha(c$, a), van);
                ty += 10;
            }
        }
    }

    /** A fresh, empty list of tags to fill for a {@link Tags} row. */
    static List<Tags.Tag> tags() {
        return new ArrayList<>();
    }

    /** Status dot colour for a quest chip, from {@link UiBits#statusColor}. */
    static int dot(Rules.Status status, int accent) {
        return UiBits.statusColor(status, accent);
    }

    /**
     * Holds only nested widgets and static helpers, so no instance is ever made.
     */
    private SheetParts() {}
}
