package dev.galvimex.slate.core.widget.popup;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A menu of rows opened at a point: each row a label with an optional glyph and check mark, and
 * separators between groups. Picking a row, by click or by Enter on the highlighted one, closes
 * the menu and runs the row's action. Arrow keys move the highlight; typing jumps to the first
 * row whose label starts with what was typed.
 */
public final class MenuPopup implements Popup {

    /**
     * Heights in GUI pixels. layout, rowTop and rowAt must add them the same way. With two rows
     * and a separator, the menu is 2*3 + 16 + 7 + 16 = 45 high.
     */
    private static final int ROW = 16;
    private static final int SEPARATOR = 7;
    private static final int PAD = 3;
    private static final int GLYPH = 12;
    /** Typing more than this long after the last key starts a new search. */
    private static final long TYPE_RESET_MS = 1000L;

    /**
     * One row. A separator row is a line and nothing else; a disabled row is drawn dim and cannot
     * be picked; a danger row is inked in the danger colour.
     */
    public record Item(Component label, @Nullable Icon icon, boolean enabled, boolean checked, boolean danger,
                       boolean separator, @Nullable Runnable action) {

        /** A plain row. */
        public static Item of(Component label, @Nullable Icon icon, Runnable action) {
            return new Item(label, icon, true, false, false, false, action);
        }

        /** A row inked in the danger colour. */
        public static Item danger(Component label, @Nullable Icon icon, Runnable action) {
            return new Item(label, icon, true, false, true, false, action);
        }

        /** A greyed row that cannot be chosen. */
        public static Item disabled(Component label, @Nullable Icon icon) {
            return new Item(label, icon, false, false, false, false, null);
        }

        /** A separator line. */
        /** A row with a tick beside it when {@code on}. */
        public static Item checked(Component label, boolean on, Runnable action) {
            return new Item(label, null, true, on, false, false, action);
        }

        public static Item sep() {
            return new Item(Component.empty(), null, false, false, false, true, null);
        }
    }

    private final List<Item> items;
    private final int width;
    private int x;
    private int y;
    private int height;
    /**
     * -1 means no row is highlighted. Only pickable rows are ever highlighted.
     */
    private int highlight = -1;
    /**
     * Starts at MIN_VALUE so the first frame counts as a pointer move.
     */
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;
    private String typed = "";
    private long typedAt;

    /** A menu of {@code items}, {@code width} wide, opening at ({@code x}, {@code y}). */
    public MenuPopup(int x, int y, List<Item> items, int width) {
        this.items = List.copyOf(items);
        this.width = width;
        this.x = x;
        this.y = y;
        layout();
    }

    /** Highlights row {@code index} (a negative index highlights none). */
    public MenuPopup highlight(int index) {
        // A separator, a disabled row or an index out of range leaves nothing highlighted.
        this.highlight = pickable(index) ? index : -1;
        return this;
    }

    /** Works out the height and keeps the menu on the screen. */
    private void layout() {
        int h = 2 * PAD;
        for (Item item : items) {
            h += item.separator() ? SEPARATOR : ROW;
        }
        height = h;
        var window = Minecraft.getInstance().getWindow();
        int sw = window.getGuiScaledWidth();
        int sh = window.getGuiScaledHeight();
        // Pushed left and up until it fits. A 100-wide menu opened at x = 300 on a 320-wide screen
        // moves to 220. One wider than the screen sits at 0, since the max is applied last.
        x = Math.max(0, Math.min(x, sw - width));
        y = Math.max(0, Math.min(y, sh - height));
    }

    private int rowTop(int index) {
        int top = y + PAD;
        for (int i = 0; i < index; i++) {
            top += items.get(i).separator() ? SEPARATOR : ROW;
        }
        return top;
    }

    /** The row under the point, or -1 outside the rows or over a separator. */
    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < x || mouseX >= x + width) return -1;
        int top = y + PAD;
        for (int i = 0; i < items.size(); i++) {
            int h = items.get(i).separator() ? SEPARATOR : ROW;
            if (mouseY >= top && mouseY < top + h) return items.get(i).separator() ? -1 : i;
            top += h;
        }
        return -1;
    }

    private boolean pickable(int index) {
        return index >= 0 && index < items.size() && items.get(index).enabled() && !items.get(index).separator();
    }

    private void pick(int index) {
        if (!pickable(index)) return;
        // Closed first, so an action that opens a new menu is not closed with this one.
        Popups.close(this);
        SlateSounds.click();
        Runnable action = items.get(index).action();
        if (action != null) action.run();
    }

    /** Moves the highlight {@code step} rows, past separators and disabled rows, wrapping round. */
    private void move(int step) {
        int n = items.size();
        // With nothing highlighted, the walk starts just before the first row going down, or just
        // after the last going up. The first step therefore lands on row 0 or row n-1. floorMod
        // wraps: step -1 from row 0 of 4 gives 3. The walk is capped at n tries, so a menu with no
        // pickable row leaves the highlight alone. An empty menu never reaches floorMod.
        int at = highlight < 0 ? (step > 0 ? -1 : n) : highlight;
        for (int tries = 0; tries < n; tries++) {
            at = Math.floorMod(at + step, n);
            if (pickable(at)) {
                highlight = at;
                return;
            }
        }
    }

    @Override
    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Laid out again every frame, so a resized window still keeps the menu on screen.
        layout();
        // The pointer takes the highlight over when it moves onto a row.
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            int hot = rowAt(mouseX, mouseY);
            // A pointer over a separator or a disabled row leaves the keyboard highlight where it
            // was.
            if (pickable(hot)) highlight = hot;
        }
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean vanilla = t.isVanilla();
        SlateDraw.popupPlate(g, x, y, width, height, p.surface(), p.borderStrong(), 0.6f, 1f);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            int top = rowTop(i);
            if (item.separator()) {
                // The separator line is inset 6 pixels on each side, at 7 / 2 = 3 pixels down.
                SlateDraw.hline(g, x + 6, top + SEPARATOR / 2, width - 12, p.border());
                continue;
            }
            if (i == highlight) {
                SlateDraw.pixelRound(g, x + 2, top, width - 4, ROW, p.surfaceHover(), t.radius());
            }
            int ink = !item.enabled() ? p.textDim() : item.danger() ? p.danger() : p.text();
            int left = x + PAD + 3;
            if (item.icon() != null) {
                // Glyphs of enabled rows are drawn 30% of the way toward the muted text colour.
                Icons.draw(g, item.icon(), left, top + (ROW - GLYPH) / 2, GLYPH, item.enabled() ? Colors.mix(ink, p.textMuted(), 0.3f) : ink);
            }
            int textX = left + GLYPH + 5;
            // Width left for the label. For a 120-wide menu at x = 0: textX = 23 and room = 94. A
            // checked row gives up 16 more for the tick, leaving 78.
            int room = x + width - PAD - textX - (item.checked() ? GLYPH + 4 : 0);
            g.drawString(SlateDraw.font(), SlateDraw.truncate(item.label(), room), textX, SlateDraw.textY(top, ROW), ink, vanilla);
            if (item.checked()) {
                Icons.draw(g, Icon.CHECK, x + width - PAD - 3 - GLYPH, top + (ROW - GLYPH) / 2, GLYPH,
                        vanilla ? 0xFFFFFFFF : p.accentInk());
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (pickable(row)) pick(row);
        // Answers true for every click, including on separators and disabled rows.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        switch (keyCode) {
            case GLFW.GLFW_KEY_DOWN -> move(1);
            case GLFW.GLFW_KEY_UP -> move(-1);
            // With nothing highlighted, pick(-1) does nothing. Unhandled keys answer false, which
            // lets Popups close the menu on Escape.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> pick(highlight);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        long now = Clock.nowMs();
        // A pause of over a second starts a new search. Within it, "s" then "a" searches "sa". The
        // first pickable row whose lower-cased label matches wins. With no match, the highlight
        // stays where it is.
        if (now - typedAt > TYPE_RESET_MS) typed = "";
        typedAt = now;
        typed += Character.toLowerCase(c);
        for (int i = 0; i < items.size(); i++) {
            if (pickable(i) && items.get(i).label().getString().toLowerCase(Locale.ROOT).startsWith(typed)) {
                highlight = i;
                break;
            }
        }
        return true;
    }
}
