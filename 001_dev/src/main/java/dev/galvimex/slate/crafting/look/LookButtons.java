package dev.galvimex.slate.crafting.look;

import dev.emi.emi.EmiRenderHelper;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.config.SidebarSide;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.client.invrow.InventoryRow;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.crafting.tree.TreeDockSeam;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/** EMI's own chrome redrawn with Slate faces: its sized buttons, the foot row under the panel and
 *  the search box's seat. Crafting's own small buttons share the same face. */
public final class LookButtons {

    // ---- EMI's sized buttons ----

    private enum Role {
        // EMI's button atlas (EmiRenderHelper.BUTTONS)
        PAGE_PREV(Icon.CHEVRON_LEFT, LookDraw.Tone.GHOST), PAGE_NEXT(Icon.CHEVRON_RIGHT, LookDraw.Tone.GHOST),
        STEP_PREV(Icon.CHEVRON_LEFT, LookDraw.Tone.GHOST), STEP_NEXT(Icon.CHEVRON_RIGHT, LookDraw.Tone.GHOST),
        NUMBER_UP(Icon.CHEVRON_UP, LookDraw.Tone.SOLID), NUMBER_DOWN(Icon.CHEVRON_DOWN, LookDraw.Tone.SOLID),
        SETTINGS(Icon.SETTINGS, LookDraw.Tone.SOLID), TREE(Icon.LAN, LookDraw.Tone.SOLID),
        GLOBAL(Icon.WORLD, LookDraw.Tone.SOLID),
        // the sidebar kind cycle (WIDGETS) and the config glyphs (CONFIG)
        KIND(Icon.GRID, LookDraw.Tone.GHOST), JUMP(Icon.DOT, LookDraw.Tone.GHOST);

        final Icon icon;
        final LookDraw.Tone tone;

        Role(final Icon icon, final LookDraw.Tone tone) {
            this.icon = icon;
            this.tone = tone;
        }
    }

    /* Atlas slot → role, matched by position; the 12×12 step arrows share v = 0 with the side
     * buttons and are told apart by their size. */
    private static @Nullable Role role(final class_2960 texture, final int u, final int v, final int w, final int h) {
        if (EmiRenderHelper.BUTTONS.equals(texture)) {
            if (v == 0) {
                // The 12×12 step arrows sit at u 0 and 12. Any other 12×12 slot on row 0 is not
                // ours.
                if (w == 12 && h == 12) return u == 0 ? Role.STEP_PREV : u == 12 ? Role.STEP_NEXT : null;
                return u == 224 ? Role.PAGE_PREV : u == 240 ? Role.PAGE_NEXT
                        : u == 204 ? Role.SETTINGS : u == 184 ? Role.TREE : u == 164 ? Role.GLOBAL : null;
            }
            if (v == 48) return u == 232 ? Role.NUMBER_UP : u == 244 ? Role.NUMBER_DOWN : null;
            return null;
        }
        if (EmiRenderHelper.WIDGETS.equals(texture))
            return w == 16 && h == 16 && (v == 146 || v == 0) ? Role.KIND : null;
        if (EmiRenderHelper.CONFIG.equals(texture)) return Role.JUMP;
        return null;
    }

    /** The Slate glyph for a sidebar panel's type. */
    public static Icon kindIcon(final SidebarType type) {
        return switch (type) {
            case INDEX -> Icon.GRID;
            case CRAFTABLES -> Icon.HAMMER;
            case FAVORITES -> Icon.STAR;
            case LOOKUP_HISTORY -> Icon.HISTORY;
            case CRAFT_HISTORY -> Icon.CLOCK;
            case CHESS -> Icon.CROWN;
            case TEAM -> Icon.TEAM;
            case EMPTY, NONE -> Icon.SELECTION;
        };
    }

    // when the pointer landed on each sized button, for the tooltip delay
    private static final Map<Object, Long> HOVER_SINCE = new WeakHashMap<>();
    // eased hover / press envelopes, one pair per small button
    private static final Map<Object, Anim[]> EASED = new WeakHashMap<>();

    /** EMI's sized button, re-skinned. Returns false when the texture slot is not one of ours,
     *  leaving EMI's own drawing in place. */
    public static boolean sized(final class_339 button, final class_332 graphics,
            final int mouseX, final int mouseY, final class_2960 texture, final int u, final int v,
            final int vOffset, final @Nullable Supplier<List<class_2561>> tip) {
        final Role role = role(texture, u, v, button.method_25368(), button.method_25364());
        if (role == null) return false;
        graphics.method_51422(1f, 1f, 1f, 1f);
        final boolean slate = Look.slate();
        final boolean hovered = button.field_22763 && button.method_49606();
        // disabled step arrows are not drawn at all on Slate
        if (!button.field_22763 && slate && (role == Role.STEP_PREV || role == Role.STEP_NEXT)) return true;

        final float hover = ReskinDraw.hover(button);
        final float press = ReskinDraw.press(button);

        // The kind cycle button is drawn 1px lower than its bounds.
        final int x = button.method_46426(), y = button.method_46427() + (role == Role.KIND ? 1 : 0);
        final int w = button.method_25368(), h = button.method_25364();
        LookDraw.Tone tone = role.tone;
        Icon icon = role.icon;
        boolean dead = false;
        @Nullable class_2561 label = null;
        switch (role) {
            case KIND -> {
                final EmiScreenManager.SidebarPanel panel = panelOf(button);
                icon = kindIcon(panel == null ? SidebarType.NONE : panel.getType());
                // A kind button with no panel, or with a single page, is drawn without hover or
                // press.
                dead = panel == null || panel.pages.pages.size() <= 1;
            }
            case TREE -> {
                if (TreeDockSeam.isOpen()) tone = LookDraw.Tone.ON;
                // the tree button wears its word beside the glyph when wide enough
                label = class_2561.method_43471("slate_crafting.look.tree");
            }
            case GLOBAL -> {
                // lit from v-offset 40 on
                if (vOffset >= 40) tone = LookDraw.Tone.ON;
            }
            case JUMP -> icon = jumpIcon(u, v);
            default -> {
            }
        }
        // Off Slate, GHOST faces become SOLID, except for the kind and jump buttons.
        if (!slate && tone == LookDraw.Tone.GHOST && role != Role.KIND && role != Role.JUMP) tone = LookDraw.Tone.SOLID;

        final int fg = LookDraw.face(graphics, x, y, w, h, tone, dead ? 0f : hover, dead ? 0f : press,
                button.field_22763, 1f);
        final int ny = y + (dead ? 0 : LookDraw.nudge(press));
        // The label is drawn only on a button wider than it is tall. A square tree button shows
        // just the glyph.
        if (label != null && w > h) {
            // text beside the glyph, the pair centred
            final int size = 12, textW = SlateDraw.width(label);
            // This centres the 12px glyph, a 4px gap and the text as a group. For example, with w
            // = 80 and textW = 30, cx = x + (80 - 46) / 2 = x + 17.
            final int cx = x + (w - (4 + size + textW)) / 2;
            LookDraw.glyph(graphics, icon, cx, ny, 12, h, size, fg);
            graphics.method_51439(SlateDraw.font(), label, cx + size + 4, SlateDraw.textY(ny, h), fg, !slate);
        } else {
            // The glyph is capped at 12px. The kind button always uses 12.
            final int size = role == Role.KIND ? 12 : Math.min(LookDraw.glyphSize(Math.min(w, h)), 12);
            LookDraw.glyph(graphics, icon, x, ny, w, h, size, fg);
        }
        // keyboard focus as a ring around the face, skipped while hovered
        if (slate && button.field_22763 && button.method_25370() && !hovered)
            SlateDraw.focusRing(graphics, x, y, w, h, 1f);
        tooltip(button, hovered, role, tip);
        return true;
    }

    private static @Nullable EmiScreenManager.SidebarPanel panelOf(final class_339 button) {
        for (final SidebarSide side : SidebarSide.values()) {
            final EmiScreenManager.SidebarPanel panel = EmiScreenManager.getPanelFor(side);
            // The button is matched to its panel by identity with that panel's cycle button.
            if (panel != null && panel.cycle == button) return panel;
        }
        return null;
    }

    /** The Slate glyph for a 16×16 cell of EMI's config atlas: rows by v, columns by u. */
    private static Icon jumpIcon(final int u, final int v) {
        // For example, u = 48 and v = 16 give col 3 and row 1, which is ALIGN_TOP. Rows past 2 all
        // map to CODE.
        final int col = u / 16, row = v / 16;
        if (row == 0) return col == 0 ? Icon.SLIDERS : Icon.SEARCH;
        if (row == 1) return switch (col) {
            case 0 -> Icon.PANEL;
            case 1 -> Icon.ALIGN_LEFT;
            case 2 -> Icon.ALIGN_RIGHT;
            case 3 -> Icon.ALIGN_TOP;
            default -> Icon.ALIGN_BOTTOM;
        };
        return row == 2 ? (col == 0 ? Icon.KEYBOARD : col == 1 ? Icon.HAMMER : Icon.CHEATS) : Icon.CODE;
    }

    // ---- the foot row ----

    /** The gap kept between the foot row, the search box and the panel. */
    private static final int FOOT_GAP = 2;
    /** The clearance demanded around anything the foot row must not touch. */
    private static final int CLEAR = FOOT_GAP;
    /** The search box's smallest width on the side strip. */
    private static final int SEARCH_MIN = 72;
    /** A foot button's height, and the foot row's. */
    private static final int FOOT_H = 22;

    /** Where the search box sat when last captured; MIN_VALUE until then. */
    private static int searchX = Integer.MIN_VALUE, searchY, searchW;

    /** Where the foot row sits when it moved to the screen's right corner. */
    private static boolean rowRight;
    private static int rowX, rowW, rowTop;

    /** Lays out the tree and settings buttons along the foot. When the left corner is blocked, the
     *  row tries the right corner: full width, then with the tree squared to its height, then
     *  stacked; if none fits, the tree gets its full width back and the row stays left. */
    public static void footRow(final class_339 tree, final class_339 settings,
            final int screenWidth, final int screenHeight, final Bounds container, final java.util.List<dev.emi.emi.api.widget.Bounds> others) {
        // Width is the glyph square plus the label plus 6px of padding. This is reset on every
        // layout, so the squaring in earlier passes does not carry over.
        tree.method_25358(FOOT_H + SlateDraw.width(class_2561.method_43471("slate_crafting.look.tree")) + 6);
        final int y = screenHeight - FOOT_H;
        rowRight = false;
        // The row stays at the left corner unless its rectangle there touches the panel or another
        // bounds.
        if (blocked(2, y, rowWidth(tree, settings), FOOT_H, container, others)) {
            final int full = tree.method_25368();
            // Up to three layouts for the right corner: form 0 keeps the tree at full width, form
            // 1 squares it to its height, and form 2 also stacks tree over settings when both are
            // visible. The loop stops at the first layout that fits.
            for (int form = 0; form < 3 && !rowRight; form++) {
                // From form 1 on the tree is squared to its own height. The full width is kept in
                // full and restored if no layout fits.
                if (form > 0) tree.method_25358(tree.method_25364());
                final boolean stacked = form == 2 && tree.field_22764 && settings.field_22764;
                final int sw = stacked ? Math.max(tree.method_25368(), settings.method_25368()) : rowWidth(tree, settings);
                final int ry = screenHeight - (stacked ? 2 * FOOT_H : FOOT_H);
                final int rx = screenWidth - 2 - sw;
                // The row must start at least 2px right of the panel and must not touch the panel
                // or any other bounds. For example, on a 400-wide screen a 70-wide row gives rx =
                // 328, so this needs container.right() <= 326.
                if (rx < container.right() + 2 || blocked(rx, ry, sw, screenHeight - ry, container, others)) continue;
                rowRight = true;
                rowX = rx;
                rowW = sw;
                rowTop = ry;
                if (stacked) {
                    tree.method_46421(rx + (sw - tree.method_25368()) / 2);
                    tree.method_46419(ry);
                    settings.method_46421(rx + (sw - settings.method_25368()) / 2);
                    settings.method_46419(ry + FOOT_H);
                    // A stacked layout places both buttons here and returns early, because the
                    // single-line placement below would put them back on one line.
                    return;
                }
            }
            // Without this the tree would stay squared at the left corner.
            if (!rowRight) tree.method_25358(full); // nowhere clear — the tree takes its full width back
        }
        // Lay out along the foot line, left to right, with a 2px gap after each visible button.
        // The start is the right-corner x when a right layout was found, otherwise 2.
        int sx = rowRight ? rowX : 2;
        if (tree.field_22764) {
            tree.method_46421(sx);
            tree.method_46419(y);
            sx += tree.method_25368() + 2;
        }
        if (settings.field_22764) {
            settings.method_46421(sx);
            settings.method_46419(y);
        }
    }

    private static boolean blocked(final int x, final int y, final int w, final int h,
            final Bounds container, final java.util.List<dev.emi.emi.api.widget.Bounds> others) {
        if (touches(x, y, w, h, container)) return true;
        for (final dev.emi.emi.api.widget.Bounds b : others) if (touches(x, y, w, h, b)) return true;
        return false;
    }

    private static boolean touches(final int x, final int y, final int w, final int h,
            final dev.emi.emi.api.widget.Bounds b) {
        // This is a strict overlap test with each edge of b grown by CLEAR. An empty b never
        // blocks.
        return !b.empty() && x < b.right() + CLEAR && x + w > b.left() - CLEAR
                && y < b.bottom() + CLEAR && y + h > b.top() - CLEAR;
    }

    private static int rowWidth(final class_339 tree, final class_339 settings) {
        // Each visible button adds its width plus a 2px gap, and the trailing gap is dropped. With
        // none visible the result is 0 instead of -2.
        return Math.max(0, (tree.field_22764 ? tree.method_25368() + 2 : 0)
                + (settings.field_22764 ? settings.method_25368() + 2 : 0) - 2);
    }

    /** The x just past the foot row when it sits at the left corner. */
    public static int footEnd(final class_339 tree, final class_339 settings) {
        // This starts at the 2px margin, adds each visible button plus its gap, and then adds 2
        // more. For example, a 50-wide tree and a 22-wide settings button give 2+52+24+2 = 80.
        int x = 2;
        if (tree.field_22764) x += tree.method_25368() + 2;
        if (settings.field_22764) x += settings.method_25368() + 2;
        return x + 2;
    }

    /** The foot row's blocking rect. */
    public static dev.emi.emi.api.widget.Bounds footBounds(final class_339 tree, final class_339 settings,
            final int screenHeight, final Bounds container) {
        // At the left the rectangle spans from x 0 to the panel's left edge across the foot
        // height. At the right it is the row grown by CLEAR horizontally, from rowTop down to the
        // bottom of the screen.
        return !rowRight
                ? new dev.emi.emi.api.widget.Bounds(0, screenHeight - FOOT_H, container.left(), FOOT_H)
                : new dev.emi.emi.api.widget.Bounds(rowX - CLEAR, rowTop, rowW + 2 * CLEAR, screenHeight - rowTop);
    }

    // ---- the search box ----

    /** Remembers the search box's home seat. */
    public static void searchHome(final class_339 search) {
        searchX = search.method_46426(); searchY = search.method_46427(); searchW = search.method_25368();
    }

    /** Moves the search box off the panel when its home seat overlaps it: onto the side strip when
     *  that is wide enough, otherwise right of the panel at the foot (below the inventory row if
     *  that is in the way) when it fits on screen. A right-corner foot row it would cover lifts it
     *  above the row. */
    public static void footSearch(final class_339 search, final Bounds container, final class_437 screen,
            final int sideX, final int sideW) {
        if (searchX == Integer.MIN_VALUE) return; // home seat not captured yet
        final int bottom = screen.field_22790;
        int sx = searchX, sy = searchY, sw = searchW;
        // The home seat counts as on the panel when it comes within FOOT_GAP of any edge.
        final boolean onContainer = sy < container.bottom() + FOOT_GAP && sy + search.method_25364() > container.top() - FOOT_GAP
                && sx < container.right() + FOOT_GAP && sx + sw > container.left() - FOOT_GAP;
        // The side strip is used only if it is at least SEARCH_MIN wide and starts clear of the
        // panel's right edge.
        if (onContainer && sideW >= SEARCH_MIN && sideX >= container.right() + FOOT_GAP) {
            // the side strip is wide enough: take it, on the foot line
            sx = sideX;
            sw = sideW;
            sy = bottom - FOOT_H + 1;
        } else if (onContainer) {
            // right of the panel, at the foot
            final int stripX = container.right() + FOOT_GAP + 2, stripW = screen.field_22789 - 2 - stripX;
            // The strip right of the panel must be at least 54px wide, which is two foot heights
            // plus 10, or the box stays at home.
            if (stripW >= FOOT_H * 2 + 10) {
                sx = stripX;
                sw = stripW;
                sy = bottom - FOOT_H + 1;
                // step below the inventory row where it overlaps the strip
                final int[] row = InventoryRow.bounds(screen);
                // Push down only when the inventory row's bottom plus the gap reaches the foot
                // line and the row overlaps the strip horizontally. The row array is read as x, y,
                // width, height.
                if (row != null && row[1] + row[3] + FOOT_GAP > sy && row[0] < stripX + stripW && row[0] + row[2] > stripX)
                    sy = row[1] + row[3] + FOOT_GAP + 1;
                // off the bottom of the screen: keep the home seat
                if (sy + search.method_25364() > bottom - 1) {
                    sx = searchX; sy = searchY; sw = searchW;
                }
            }
        }
        // This uses the right-corner row from the last footRow call, so footRow should run first
        // for rowRight and rowX to be current.
        if (rowRight && sx < rowX + rowW && sx + sw > rowX && sy + search.method_25364() > rowTop)
            sy = rowTop - FOOT_H + FOOT_GAP; // lift above a right-corner foot row
        // The box is only written when a value changed.
        if (search.method_46426() != sx) search.method_46421(sx);
        if (search.method_46427() != sy) search.method_46419(sy);
        if (search.method_25368() != sw) search.method_25358(sw);
    }

    // ---- Crafting's own small buttons: the shared face ----

    /** A recipe-screen button from its atlas slot (v = 0, u = 24/36/48/60); false for any other. */
    public static boolean recipe(final Object button, final class_332 graphics, final int x, final int y,
            final int u, final int v, final int offset, final boolean hovered) {
        if (v != 0) return false;
        LookDraw.Tone tone = LookDraw.Tone.SOLID;
        Icon icon;
        boolean enabled = true, marked = false;
        switch (u) {
            case 24 -> {
                icon = Icon.PLUS;
                // The plus button is disabled at offset 24.
                enabled = offset != 24;
            }
            case 36 -> {
                icon = Icon.LAN;
                if (offset >= 36) tone = LookDraw.Tone.ON;
            }
            case 48 -> {
                // Offset 36 or more fills the heart. Offset 60 or more tints it with the accent
                // colour, or the ON ink off Slate, instead of lighting the face.
                icon = offset >= 36 ? Icon.HEART_FILLED : Icon.HEART;
                if (offset >= 60) marked = true;
                else if (offset >= 36) tone = LookDraw.Tone.ON;
            }
            case 60 -> icon = Icon.CAMERA;
            default -> {
                return false;
            }
        }
        small(button, graphics, x, y, icon, tone, enabled, hovered,
                marked ? Look.slate() ? Theme.current().accent() : -96 : 0);
        return true;
    }

    /** One small button: SOLID at rest, ON when lit. */
    public static void smallButton(final Object button, final class_332 graphics, final int x, final int y,
            final Icon icon, final boolean on, final boolean enabled, final boolean hovered) {
        small(button, graphics, x, y, icon, on ? LookDraw.Tone.ON : LookDraw.Tone.SOLID, enabled, hovered);
    }

    static void small(final Object button, final class_332 graphics, final int x, final int y,
            final Icon icon, final LookDraw.Tone tone, final boolean enabled, final boolean hovered) {
        small(button, graphics, x, y, icon, tone, enabled, hovered, 0);
    }

    /** A 12×12 face with an 8px glyph; a non-zero glyphColor overrides the face's ink. */
    private static void small(final Object button, final class_332 graphics, final int x, final int y,
            final Icon icon, final LookDraw.Tone tone, final boolean enabled, final boolean hovered,
            final int glyphColor) {
        // The entries are weakly keyed, so an envelope pair lives only as long as its button
        // object.
        final Anim[] eased = EASED.computeIfAbsent(button, k -> new Anim[] {
                new Anim(0f, 140, Ease.OUT_CUBIC),  // hover
                new Anim(0f, 90, Ease.OUT_CUBIC) }); // press
        eased[0].set(hovered && enabled);
        // Press needs both hover and the mouse button held down.
        eased[1].set(hovered && enabled && class_310.method_1551().field_1729.method_1608());
        final float hover = eased[0].get(), press = eased[1].get();

        final int fg = LookDraw.face(graphics, x, y, 12, 12, tone, hover, press, enabled, 1f);
        LookDraw.glyph(graphics, icon, x, y + LookDraw.nudge(press), 12, 12, 8, glyphColor != 0 ? glyphColor : fg);
    }

    // ---- tooltips ----

    /** Tooltip for a sized button after the pointer has rested on it for a moment. Settings and
     *  tree carry their own text; the rest use the supplied lines. */
    private static void tooltip(final class_339 button, final boolean hovered, final Role role,
            final @Nullable Supplier<List<class_2561>> lines) {
        if (!hovered) {
            // Forgetting the start on leave restarts the delay next time.
            HOVER_SINCE.remove(button);
            return;
        }
        final long now = Clock.nowMs();
        // The hover start is kept until the pointer leaves. For example, after 350ms on the button
        // the tooltip appears.
        final long since = HOVER_SINCE.computeIfAbsent(button, k -> now);
        if (now - since < 350L) return;

        final List<class_2561> text = switch (role) {
            case SETTINGS -> List.of(class_2561.method_43471("slate_crafting.look.settings"));
            case TREE -> List.of(class_2561.method_43471("slate_crafting.look.tree.title"),
                    hint(TreeDockSeam.isOpen()
                            ? "slate_crafting.look.tree.close" : "slate_crafting.look.tree.open"));
            default -> lines == null ? List.<class_2561>of() : lines.get();
        };
        // A supplier may return null or an empty list, and then no tooltip is drawn.
        if (text == null || text.isEmpty()) return;
        final boolean leftCorner = role == Role.SETTINGS || role == Role.TREE;
        if (leftCorner) {
            // placed above the button, lifted by the wrapped height of its lines
            int rows = 0;
            // Each line counts at least one row once wrapped at 220px. The tooltip is raised by
            // 10px per row plus 7, and a further 3px gap.
            for (final class_2561 row : text) rows += Math.max(1, SlateDraw.font().method_1728(row, 220).size());
            SlateTooltips.requestAt(text, button.method_46426(), button.method_46427() - (rows * 10 + 7) - 3);
        } else {
            SlateTooltips.request(text, button);
        }
    }

    /** A translated hint line in the theme's muted text colour. */
    public static class_2561 hint(final String key, final Object... args) {
        // The colour is passed without alpha because the style takes RGB only.
        final int color = Theme.current().isVanilla() ? 0xA0A0A0 : Theme.current().palette().textMuted() & 0xFFFFFF;
        return class_2561.method_43469(key, args).method_27694((class_2583 style) -> style.method_36139(color));
    }

    private LookButtons() {
    }
}
