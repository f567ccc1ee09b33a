/*
 * Builds the small editor widgets: icon slots, a shape chooser grid, list rows with move and
 * remove actions, and two read-only blocks. Each widget sends renderDark and renderVanilla into
 * one private draw method with a boolean for the vanilla look. Each draw method scales every
 * colour by effectiveAlpha and returns early when the widget is almost fully transparent. The
 * static well helper draws the inset slot shared by IconWell and Reading. ShapeRow and ListRow
 * turn a mouse position into a cell or action index, which both their click handling and their
 * drawing use.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.model.Quest;

import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import static dev.galvimex.slate.core.gfx.SlateDraw.focusShown;
import static dev.galvimex.slate.core.gfx.SlateDraw.textY;
import static dev.galvimex.slate.core.gfx.SlateDraw.truncate;
import static dev.galvimex.slate.core.theme.Colors.lerp;
import static dev.galvimex.slate.core.theme.Colors.mix;
import static dev.galvimex.slate.core.theme.Colors.scaleAlpha;
import static dev.galvimex.slate.core.theme.Colors.withAlpha;

/**
 * Small editor widgets: icon wells, the shape chooser, list rows and
 * read-only text blocks.
 */
final class Bits {
    /**
     * Draws an inset icon well: a bevelled slot in vanilla mode, a darkened
     * rounded inset whose outline tints towards the accent on hover in dark mode.
     */
    static void well(GuiGraphics g, int x, int y, int s, float hv, boolean v, float a) {
        // The palette is read on every call but only used by the dark branch.
        Palette p = Theme.current().palette();
        if (v) {
            // Vanilla bevel: a grey fill, dark top and left edges, and white bottom and right
            // edges give a sunken look; each colour goes through scaleAlpha so the whole well
            // fades with the widget.
            g.fill(x, y, x + s, y + s, scaleAlpha(0xFF8B8B8B, a));
            g.fill(x, y, x + s - 1, y + 1, scaleAlpha(0xFF373737, a));
            g.fill(x, y, x + 1, y + s - 1, scaleAlpha(0xFF373737, a));
            g.fill(x + 1, y + s - 1, x + s, y + s, scaleAlpha(0xFFFFFFFF, a));
            g.fill(x + s - 1, y + 1, x + s, y + s, scaleAlpha(0xFFFFFFFF, a));
            // The hover overlay is white at 0x60 alpha, scaled again by the hover amount; values
            // at or below 0.01 skip the fill.
            if (hv > 0.01F) g.fill(x + 1, y + 1, x + s - 1, y + s - 1, scaleAlpha(0x60FFFFFF, a * hv));
        } else {
            // Dark inset: the background mixed a quarter of the way towards black, with corner
            // radius 2.
            SlateDraw.pixelRound(g, x, y, s, s, scaleAlpha(mix(p.bg(), 0xFF000000, 0.25F), a), 2);
            // The outline moves from border to accent with hv: 0 gives the border colour, 1 the
            // accent, 0.5 halfway between.
            SlateDraw.outline(g, x, y, s, s, scaleAlpha(lerp(p.border(), p.accent(), hv), a), 2);
        }
    }

    /**
     * An icon slot: draws the supplied icon inside a well, or a plus when
     * there is none; pressing it runs the given action.
     */
    static final class IconWell extends SlateWidget {
        /**
         * Read on every draw, so the slot always shows the current icon without being rebuilt.
         */
        private final Supplier<QuestIcons.Drawable> icon;
        private final Runnable onPress;

        /**
         * Starts at 0,0 as a square of side size; the narration becomes the widget message.
         */
        IconWell(int size, Component narration, Supplier<QuestIcons.Drawable> icon, Runnable onPress) {
            super(0, 0, size, size, narration);
            this.icon = icon; this.onPress = onPress;
        }

        @Override
        public void onClick(double mx, double my) {
            // The base click behaviour runs first, then the caller's action.
            super.onClick(mx, my); onPress.run();
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int mods) {
            // An inactive slot ignores keys so they can reach other listeners.
            if (!active) return false;
            // Enter, Space and keypad Enter act like a click (sound, press flash, action) and
            // consume the key.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                SlateSounds.click(); flashPress(); onPress.run(); return true;
            }
            return false;
        }

        protected void renderDark(GuiGraphics g, int mx, int my, float pt) { draw(g, false); }
        protected void renderVanilla(GuiGraphics g, int mx, int my, float pt) { draw(g, true); }

        private void draw(GuiGraphics g, boolean v) {
            // Nothing is drawn once the widget has faded to almost nothing.
            float a = effectiveAlpha(); if (a <= 0.004F) return;
            Palette p = Theme.current().palette();
            // The y position follows the entry animation and the rounded press depth; the width is
            // used as the side of the square.
            int x = getX(), y = getY() + enterOffset() + Math.round(press()), s = getWidth();
            // The highlight takes the larger of hover and focus, so keyboard focus lights the well
            // just as hover does.
            Bits.well(g, x, y, s, Math.max(hover(), focus()), v, a);
            // The supplier may return null, which is treated like an empty icon.
            QuestIcons.Drawable d = icon.get();
            // Glyphs appear only past half opacity, so they don't flicker in during fades.
            if (a > 0.5F) {
                if (d == null || d.isEmpty()) {
                    // The 8 px plus is centred: in an 18 px slot the offset is (18 - 8) / 2 = 5.
                    Icons.draw(g, Icon.PLUS, x + (s - 8) / 2, y + (s - 8) / 2, 8,
                            scaleAlpha(v ? 0xFF373737 : p.textDim(), a));
                } else {
                    // The icon is centred on a float midpoint and sized to the smaller of 16 and s
                    // - 2: an 18 px slot gives 16, a 12 px slot gives 10.
                    d.draw(g, x + s / 2.0F, y + s / 2.0F, Math.min(16, s - 2),
                            scaleAlpha(v ? 0xFFFFFFFF : p.textMuted(), a));
                }
            }
            // The focus ring is drawn only in the dark look.
            if (!v) SlateDraw.focusRing(g, x, y, s, s, focus() * a);
        }
    }


    /**
     * The shape chooser: a grid of 16×16 cells, one per shape, plus a leading
     * cell for the inherited chapter shape (marked with an underline) when
     * inheriting is allowed. The selected cell is highlighted; the left and
     * right arrow keys move the selection.
     */
    static final class ShapeRow extends SlateWidget {
        /**
         * Side of each square cell in pixels, used for both columns and rows.
         */
        static final int CELL = 16;

        /**
         * A null entry stands for inheriting the chapter shape; it is always at index 0 when
         * present.
         */
        private final java.util.List<Quest.Shape> options = new java.util.ArrayList<>();
        private final boolean inherits;
        private final Quest.Shape inherited;
        private final java.util.function.Consumer<Quest.Shape> onPick;
        /**
         * selected is the committed choice; cursor is the keyboard position, used by the focus
         * ring and narration. pick moves both.
         */
        private int selected, cursor;
        /**
         * One hover animation per option, matched by index.
         */
        private final java.util.List<Anim> hovers = new java.util.ArrayList<>();

        ShapeRow(int width, @Nullable Quest.Shape value, boolean inherits, Quest.Shape inherited,
                 java.util.function.Consumer<Quest.Shape> onPick) {
            // The height starts as one cell and is set again once the options are known.
            super(0, 0, width, CELL, Tr.field("shape"));
            this.inherits = inherits;
            this.inherited = inherited;
            this.onPick = onPick;
            if (inherits) options.add(null);
            options.addAll(java.util.List.of(Quest.Shape.values()));
            // indexOf returns -1 when value is not found, for example null without inheriting; the
            // clamp then falls back to the first option. With inheriting allowed, a null value
            // matches index 0.
            selected = Math.max(0, options.indexOf(value));
            cursor = selected;
            for (int i = 0; i < options.size(); i++) hovers.add(new Anim(0F, 120, Ease.OUT_CUBIC));
            // The widget grows to fit every row of cells.
            setHeight(rows() * CELL);
        }

        /**
         * Columns that fit the width, at least one so narrow widths never divide by zero; width
         * 100 gives 6.
         */
        private int perRow() { return Math.max(1, getWidth() / CELL); }
        /**
         * Ceiling division: 9 options at 6 per row gives (9 + 5) / 6 = 2 rows.
         */
        private int rows() { return (options.size() + perRow() - 1) / perRow(); }

        private int at(double mx, double my) {
            // Example: with width 100, a point 40 px right and 20 px below the corner gives col 2,
            // row 1, index 8.
            int col = (int) ((mx - getX()) / CELL), row = (int) ((my - getY()) / CELL);
            // The int cast truncates towards zero, so points just left of or above the widget
            // would land in column or row 0 without these explicit checks.
            if (mx < getX() || col >= perRow() || my < getY()) return -1;
            int i = row * perRow() + col;
            // Points in the empty tail of the last row map past the list and give -1.
            return i >= 0 && i < options.size() ? i : -1;
        }

        private void pick(int i) {
            // Out-of-range indexes, such as -1 from at, are ignored.
            if (i < 0 || i >= options.size()) return;
            cursor = i;
            // Choosing the already selected cell only moves the cursor; there is no sound and no
            // callback.
            if (i == selected) return;
            selected = i;
            SlateSounds.tick();
            // The inherit cell reports null to the caller.
            onPick.accept(options.get(i));
        }

        /**
         * The inherit cell is named as the chapter shape, with the inherited shape filled in; the
         * others use their own shape name.
         */
        private Component name(int i) {
            Quest.Shape s = options.get(i);
            return s == null
                    ? Tr.t("v.shape.chapter.named", Tr.value("shape", inherited))
                    : Tr.value("shape", s);
        }

        @Override
        public void onClick(double mx, double my) { super.onClick(mx, my); pick(at(mx, my)); }

        /**
         * Empty so the default click sound does not play; pick plays a tick only when the
         * selection changes.
         */
        public void playDownSound(net.minecraft.client.sounds.SoundManager h) {}

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int mods) {
            if (!active || !visible) return false;
            switch (keyCode) {
                // The arrows step through the flat index, so they wrap across rows and clamp at
                // both ends; each step selects at once, firing the callback.
                case GLFW.GLFW_KEY_LEFT -> pick(Math.max(0, cursor - 1));
                case GLFW.GLFW_KEY_RIGHT -> pick(Math.min(options.size() - 1, cursor + 1));
                // Keys other than left and right are left unconsumed.
                default -> { return false; }
            }
            return true;
        }

        protected void renderDark(GuiGraphics g, int mx, int my, float pt) { draw(g, mx, my, false); }
        protected void renderVanilla(GuiGraphics g, int mx, int my, float pt) { draw(g, mx, my, true); }

        private void draw(GuiGraphics g, int mx, int my, boolean v) {
            float a = effectiveAlpha(); if (a <= 0.004F) return;
            Theme t = Theme.current(); Palette p = t.palette();
            // A cell counts as hovered only when the widget is hovered and active and the mouse is
            // inside the current scissor, so clipped cells don't light up.
            int over = isHovered() && active && g.containsPointInScissor(mx, my) ? at(mx, my) : -1;
            int dy = enterOffset();
            for (int i = 0; i < options.size(); i++) {
                // The animation target is set every frame; get returns the eased value.
                Anim h = hovers.get(i); h.set(i == over);
                float hv = h.get();
                // Cell position from the index: index 7 with 6 per row is column 1, row 1.
                int x = getX() + i % perRow() * CELL, y = getY() + i / perRow() * CELL + dy;
                boolean sel = i == selected;
                // The inherit cell shows the shape it would inherit.
                Quest.Shape shape = options.get(i) == null ? inherited : options.get(i);
                int accent = v ? 0xFFFFFFFF : t.accent();
                // Vanilla marks the selection with a white outline; dark mode uses the accent at
                // alpha 0x30 as a fill.
                if (sel) {
                    if (v) SlateDraw.outline(g, x, y, CELL, CELL, scaleAlpha(0xFFFFFFFF, a), 0);
                    else SlateDraw.pixelRound(g, x, y, CELL, CELL, scaleAlpha(withAlpha(accent, 0x30), a), 2);
                } else if (hv > 0.01F) {
                    SlateDraw.pixelRound(g, x, y, CELL, CELL, scaleAlpha(v ? 0x40FFFFFF : p.surfaceHover(), a * hv), v ? 0 : 2);
                }
                // Selected cells draw in the accent; the others brighten with hover.
                int ink = sel ? accent : v ? lerp(0xFFA0A0A0, 0xFFFFFFFF, hv) : lerp(p.textDim(), p.text(), hv);
                // The pose is moved to the cell centre so the shape is drawn around that point,
                // then restored.
                g.pose().pushPose();
                g.pose().translate(x + CELL / 2f, y + CELL / 2f, 0);
                dev.galvimex.slate.quests.client.view.CanvasDraw.shape(g, shape, 5,
                        scaleAlpha(v ? 0xFF3C3C3C : p.bg2(), a), scaleAlpha(ink, a));
                g.pose().popPose();
                // The inherit cell gets a one-pixel underline, 6 px wide, 2 px above the cell
                // bottom, in the same ink as its shape.
                if (options.get(i) == null) {
                    g.fill(x + 5, y + CELL - 2, x + CELL - 5, y + CELL - 1, scaleAlpha(ink, a));
                }
            }
            if (over >= 0) SlateTooltips.request(name(over), this);
            // The focus ring follows the cursor cell, only in the dark look and only while focus
            // is shown.
            if (isFocused() && SlateDraw.focusShown() && !v) {
                SlateDraw.focusRing(g, getX() + cursor % perRow() * CELL, getY() + cursor / perRow() * CELL + dy, CELL, CELL, focus() * a);
            }
        }

        /**
         * The title is the field name and the hint names the option under the cursor.
         */
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
            output.add(NarratedElementType.HINT, name(cursor));
        }

    }

    /**
     * A list entry with an optional icon, a label, an optional note and,
     * while hovered or focused, up/down/remove action slots. Clicking the row
     * body runs the open action; Enter or Space open, Delete removes and
     * Alt+Up/Down move the entry.
     */
    static final class ListRow extends SlateWidget {
        /**
         * Every row has this fixed height.
         */
        static final int HEIGHT = 20;
        /**
         * Width of one action slot in pixels.
         */
        private static final int ACT = 13;
        @Nullable private final dev.galvimex.slate.quests.client.view.QuestIcons.Drawable icon;
        @Nullable private final Component note;
        @Nullable private final Runnable onOpen;
        /**
         * Set after construction through actions; a null entry leaves its slot disabled or absent.
         */
        @Nullable private Runnable up, down, remove;
        private boolean marked;
        private int indent;
        @Nullable private Component removeTip;

        ListRow(int width, @Nullable dev.galvimex.slate.quests.client.view.QuestIcons.Drawable icon,
                Component label, @Nullable Component note, @Nullable Runnable onOpen) {
            super(0, 0, width, HEIGHT, label);
            this.icon = icon;
            this.note = note;
            this.onOpen = onOpen;
        }

        /**
         * Up and down share one pair of slots: if either is set, both slots appear and the missing
         * one is drawn disabled.
         */
        ListRow actions(@Nullable Runnable up, @Nullable Runnable down, @Nullable Runnable remove) {
            this.up = up; this.down = down; this.remove = remove;
            return this;
        }

        /** Highlights the row; in dark mode it also gets an accent bar. */
        ListRow marked(boolean marked) { this.marked = marked; return this; }

        /** Indents the icon and label by the given number of pixels. */
        ListRow indent(int px) { this.indent = px; return this; }

        /** Overrides the tooltip of the remove slot for this row. */
        ListRow removeTip(Component tip) { this.removeTip = tip; return this; }

        /**
         * Gives 0 to 3 slots: two for the up/down pair and one for remove.
         */
        private int actions() { return (up == null && down == null ? 0 : 2) + (remove != null ? 1 : 0); }

        /**
         * Slots are laid out right to left from a 3 px margin, in the same order draw uses. At x
         * 0, width 200, with all three: remove covers 184 to 196, down 171 to 183, up 158 to 170.
         */
        private int actionAt(double mx, double my) {
            if (my < getY() || my >= getY() + getHeight()) return -1;
            int x = getX() + getWidth() - 3;
            if (remove != null) {
                x -= ACT;
                if (mx >= x && mx < x + ACT) return 2;
            }
            if (up != null || down != null) {
                x -= ACT;
                if (mx >= x && mx < x + ACT) return 1;
                x -= ACT;
                if (mx >= x && mx < x + ACT) return 0;
            }
            return -1;
        }

        private void run(int action) {
            // Index 0 is up, 1 down, 2 remove, and any other value, such as -1, is open.
            Runnable r = action == 0 ? up : action == 1 ? down : action == 2 ? remove : onOpen;
            // A missing action does nothing and plays no sound.
            if (r == null) return;
            SlateSounds.tick();
            r.run();
        }

        @Override
        public void onClick(double mx, double my) { super.onClick(mx, my); run(actionAt(mx, my)); }

        /**
         * Empty so the default click sound does not play; run plays a tick only when an action
         * exists.
         */
        public void playDownSound(net.minecraft.client.sounds.SoundManager h) {}

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int mods) {
            if (!active || !visible) return false;
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                // The key is consumed and the press flashes even when there is no open action.
                flashPress(); run(-1); return true;
            }
            // Delete, Alt+Up and Alt+Down are handled only when the matching action exists;
            // otherwise they fall through unconsumed.
            if (keyCode == GLFW.GLFW_KEY_DELETE && remove != null) { run(2); return true; }
            if ((mods & GLFW.GLFW_MOD_ALT) != 0 && keyCode == GLFW.GLFW_KEY_UP && up != null) { run(0); return true; }
            if ((mods & GLFW.GLFW_MOD_ALT) != 0 && keyCode == GLFW.GLFW_KEY_DOWN && down != null) { run(1); return true; }
            return false;
        }

        protected void renderDark(GuiGraphics g, int mx, int my, float pt) { draw(g, mx, my, false); }
        protected void renderVanilla(GuiGraphics g, int mx, int my, float pt) { draw(g, mx, my, true); }

        private void draw(GuiGraphics g, int mx, int my, boolean v) {
            float a = effectiveAlpha(); if (a <= 0.004F) return;
            Theme t = Theme.current(); Palette p = t.palette();
            Font font = SlateDraw.font();
            int x = getX(), y = getY() + enterOffset(), w = getWidth(), h = getHeight();
            // Hover and focus both feed one highlight amount.
            float lift = Math.max(hover(), focus());

            if (v) {
                // Vanilla uses a translucent white wash: 0x50 when marked, otherwise 0x18 rising
                // to 0x38 with lift.
                g.fill(x, y, x + w, y + h, scaleAlpha(marked ? 0x50FFFFFF : lerp(0x18FFFFFF, 0x38FFFFFF, lift), a));
            } else {
                int fill = marked ? p.surfaceActive() : lerp(p.surface(), p.surfaceHover(), lift);
                SlateDraw.pixelRound(g, x, y, w, h, scaleAlpha(fill, a), t.radius());
                SlateDraw.outline(g, x, y, w, h, scaleAlpha(lerp(p.border(), p.borderStrong(), lift), a), t.radius());
                if (marked) {
                    // Accent bar 2 px wide on the left edge, inset 4 px top and bottom.
                    g.fill(x, y + 4, x + 2, y + h - 4, scaleAlpha(t.accent(), a));
                }
            }

            // Text starts after a 4 px pad plus the indent.
            int tx = x + 4 + indent;
            if (icon != null) {
                if (a > 0.5F) {
                    // The 14 px icon is centred 7 px in; the label then moves 18 px right.
                    icon.draw(g, tx + 7, y + h / 2f, 14, scaleAlpha(v ? 0xFFFFFFFF : p.textMuted(), a));
                }
                tx += 18;
            }

            // Slots appear only when there are actions and the row is hovered, or focused with
            // focus shown.
            boolean shown = actions() > 0 && (isHovered() || (isFocused() && focusShown()));
            // Room is kept for the visible slots: three slots take 39 px.
            int right = x + w - 4 - (shown ? actions() * ACT : 0);
            // The note is hidden while slots show and is capped at half the free width: with 100
            // px free and a 70 px note it gets 50 px.
            int noteW = note != null && !shown ? Math.min(font.width(note), Math.max(0, (right - tx) / 2)) : 0;
            int text = !active ? (v ? 0xFFA0A0A0 : p.textDim())
                    : (v ? 0xFFFFFFFF : lerp(p.text(), 0xFFFFFFFF, lift * 0.3F));
            // The label gets what is left after the note and a 6 px gap.
            FormattedCharSequence label = truncate(getMessage(), right - tx - (noteW > 0 ? noteW + 6 : 0));
            g.drawString(font, label, tx, textY(y, h), scaleAlpha(text, a), v);
            if (noteW > 0 && note != null) {
                // The note is right-aligned against the text area's right edge.
                g.drawString(font, truncate(note, noteW), right - noteW, textY(y, h), scaleAlpha(v ? 0xFFA0A0A0 : p.textDim(), a), v);
            }

            if (shown) {
                int over = isHovered() && g.containsPointInScissor(mx, my) ? actionAt(mx, my) : -1;
                int ax = x + w - 3;
                // Slots are drawn in the same order and at the same offsets as actionAt, so drawn
                // slots and hit areas line up.
                if (remove != null) {
                    ax -= ACT;
                    act(g, Icon.CLOSE, ax, y, over == 2, true, true, v, a);
                }
                if (up != null || down != null) {
                    ax -= ACT;
                    act(g, Icon.CHEVRON_DOWN, ax, y, over == 1, down != null, false, v, a);
                    ax -= ACT;
                    act(g, Icon.CHEVRON_UP, ax, y, over == 0, up != null, false, v, a);
                }
                // Tooltips appear only for enabled slots; remove uses the per-row override when
                // one is set.
                if (over == 0 && up != null) SlateTooltips.request(Tr.t("row.up"), this);
                else if (over == 1 && down != null) SlateTooltips.request(Tr.t("row.down"), this);
                else if (over == 2) SlateTooltips.request(removeTip != null ? removeTip : Tr.t("row.remove"), this);
            }
            if (!v) SlateDraw.focusRing(g, x, y, w, h, focus() * a);
        }

        private void act(GuiGraphics g, Icon glyph, int x, int y, boolean over, boolean enabled, boolean danger, boolean v, float a) {
            Palette p = Theme.current().palette();
            int h = getHeight();
            // A hover background is drawn only over an enabled slot; the remove slot uses a faint
            // danger tint.
            if (over && enabled) {
                SlateDraw.pixelRound(g, x, y + 3, ACT, h - 6,
                        scaleAlpha(danger ? withAlpha(p.danger(), 0x40) : (v ? 0x60FFFFFF : p.surfaceActive()), a), v ? 0 : 2);
            }
            // Disabled slots are dimmed; a hovered remove slot turns the danger colour, other
            // hovered slots brighten.
            int ink = !enabled ? (v ? 0xFF606060 : withAlpha(p.textDim(), 0x70))
                    : over ? (danger ? (v ? 0xFFFF5555 : p.danger()) : (v ? 0xFFFFFFFF : p.text()))
                    : (v ? 0xFFC0C0C0 : p.textMuted());
            // The 8 px glyph sits 2 px into the 13 px slot and is centred vertically.
            Icons.draw(g, glyph, x + 2, y + (h - 8) / 2, 8, scaleAlpha(ink, a));
        }

    }

    /**
     * Read-only rich text preview. Neither focusable nor clickable; scrolls
     * with the mouse wheel when the text is taller than the box.
     */
    static final class RichBox extends SlateWidget {
        /**
         * Replaced whenever set is called.
         */
        private dev.galvimex.slate.quests.client.text.RichText.Layout layout;
        /**
         * Pixels scrolled from the top, always kept between 0 and max.
         */
        private int scroll;
        private final Component empty;

        RichBox(int width, int height, java.util.List<String> lines, Component empty) {
            super(0, 0, width, height, Tr.t("text.preview"));
            this.empty = empty;
            // Inactive so it is not treated as an interactive control.
            active = false;
            set(lines);
        }

        void set(java.util.List<String> lines) {
            // Text wraps 12 px narrower than the box, but never below 24 px.
            layout = dev.galvimex.slate.quests.client.text.RichText.of(lines).layout(Math.max(24, getWidth() - 12));
            // New text can be shorter, so the old offset is clamped to the new range.
            scroll = Mth.clamp(scroll, 0, max());
        }

        /**
         * Content height plus 10 px of padding, minus the box height: 100 px of text in an 80 px
         * box allows 30 px of scrolling.
         */
        private int max() { return Math.max(0, layout.height() + 10 - getHeight()); }

        @Override
        public boolean mouseScrolled(double mx, double my, double sx, double sy) {
            // Unscrollable boxes leave the wheel event to their parent.
            if (max() <= 0) return false;
            // Scrolling further past either end is not consumed either, so an outer view can take
            // over.
            if (sy > 0 && scroll <= 0 || sy < 0 && scroll >= max()) return false;
            // Each wheel unit moves 12 px; positive sy scrolls up, so sy 1 from 20 gives 8.
            scroll = Mth.clamp(scroll - (int) Math.round(sy * 12), 0, max());
            return true;
        }

        /**
         * Vanilla's check also requires active; this keeps the inactive box hoverable while
         * visible.
         */
        @Override public boolean isMouseOver(double mx, double my) { return visible && contains(mx, my); }

        @Override public boolean mouseClicked(double mx, double my, int button) { return false; }

        /**
         * A null path keeps focus navigation from ever landing here.
         */
        public net.minecraft.client.gui.ComponentPath nextFocusPath(
                net.minecraft.client.gui.navigation.FocusNavigationEvent event) { return null; }

        protected void renderDark(GuiGraphics g, int mx, int my, float pt) { draw(g, false); }
        protected void renderVanilla(GuiGraphics g, int mx, int my, float pt) { draw(g, true); }

        private void draw(GuiGraphics g, boolean v) {
            float a = effectiveAlpha(); if (a <= 0.004F) return;
            Theme t = Theme.current(); Palette p = t.palette();
            int x = getX(), y = getY() + enterOffset(), w = getWidth(), h = getHeight();
            if (v) {
                g.fill(x, y, x + w, y + h, scaleAlpha(0xA0000000, a));
                SlateDraw.outline(g, x, y, w, h, scaleAlpha(0xFF6F6F6F, a), 0);
            } else {
                SlateDraw.pixelRound(g, x, y, w, h, scaleAlpha(mix(p.bg(), 0xFF000000, 0.20F), a), t.radius());
                SlateDraw.outline(g, x, y, w, h, scaleAlpha(p.border(), a), t.radius());
            }
            // Without any laid-out text the placeholder component is shown instead.
            if (layout.height() <= 0) {
                g.drawString(SlateDraw.font(), truncate(empty, w - 12), x + 6, y + 6, scaleAlpha(v ? 0xFF808080 : p.textDim(), a), v);
                return;
            }
            // Clipped 1 px inside the border so scrolled lines don't spill over it.
            g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
            layout.draw(g, x + 6, y + 5 - scroll, -9999, -9999, a);
            g.disableScissor();
            if (max() > 0) {
                // Thumb height follows the visible fraction, with 8 px as the minimum: an 80 px
                // box with 110 px of content gives 76 × 80 / 110 = 55.
                int barH = Math.max(8, (h - 4) * h / (layout.height() + 10));
                // The thumb travels the track in step with scroll: halfway through 30 px puts it
                // round(21 × 0.5) = 11 px down the track.
                int barY = y + 2 + Math.round((h - 4 - barH) * (scroll / (float) max()));
                // The thumb is a 2 px strip just inside the right edge.
                g.fill(x + w - 3, barY, x + w - 1, barY + barH, scaleAlpha(v ? 0xFFC0C0C0 : p.borderStrong(), a));
            }
        }
    }
    /** Read-only block showing an icon in a well next to up to two lines of text. */
    static final class Reading extends SlateWidget {
        /**
         * Both suppliers are read on every frame.
         */
        private final Supplier<QuestIcons.Drawable> icon;
        private final Supplier<Component> words;

        Reading(int width, Supplier<QuestIcons.Drawable> icon, Supplier<Component> words) {
            // Fixed height of 22 px, sized for an 18 px well and two text lines.
            super(0, 0, width, 22, Tr.t("reads"));
            this.icon = icon; this.words = words;
            active = false;
        }

        /**
         * Clicks are never consumed, and the null focus path keeps keyboard navigation away.
         */
        @Override public boolean mouseClicked(double mx, double my, int button) { return false; }
        public net.minecraft.client.gui.ComponentPath nextFocusPath(
                net.minecraft.client.gui.navigation.FocusNavigationEvent event) { return null; }

        protected void renderDark(GuiGraphics g, int mx, int my, float pt) { draw(g, false); }
        protected void renderVanilla(GuiGraphics g, int mx, int my, float pt) { draw(g, true); }

        private void draw(GuiGraphics g, boolean v) {
            float a = effectiveAlpha(); if (a <= 0.004F) return;
            Theme t = Theme.current(); Palette p = t.palette();
            Font font = SlateDraw.font();
            int x = getX(), y = getY() + enterOffset(), w = getWidth(), h = getHeight();
            // Background is a translucent black wash in vanilla and a darkened rounded panel in
            // dark mode.
            if (v) g.fill(x, y, x + w, y + h, scaleAlpha(0x60000000, a));
            else SlateDraw.pixelRound(g, x, y, w, h, scaleAlpha(mix(p.bg(), 0xFF000000, 0.20F), a), t.radius());
            // The icon sits in the same inset well as the editable icon slot.
            Bits.well(g, x + 2, y + 2, 18, 0, v, a);
            QuestIcons.Drawable d = icon.get();
            // The 16 px icon is centred in the 18 px well, 11 px from the corner.
            if (a > 0.5F && d != null) {
                d.draw(g, x + 2 + 9, y + 2 + 9, 16, scaleAlpha(v ? 0xFFFFFFFF : p.textMuted(), a));
            }
            // Text wraps to the width left beside the well, never below 20 px.
            java.util.List<FormattedCharSequence> lines = font.split(words.get(), Math.max(20, w - 30));
            // Only the first two wrapped lines are shown; the rest are dropped.
            int n = Math.min(2, lines.size());
            int ty = y + (h - n * 10) / 2 + 1;
            for (int i = 0; i < n; i++) {
                g.drawString(font, lines.get(i), x + 25, ty, scaleAlpha(v ? 0xFFFFFFFF : p.text(), a), v);
                ty += 10;
            }
        }
    }

    /**
     * Only a holder for the nested widgets and well; it is never created.
     */
    private Bits() {}
}
