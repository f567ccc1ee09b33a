/*
 * Shows a fixed set of icon names and item ids as a grid of square tiles drawn by Ui.markTile, and
 * lets the user select one by click or by keys 262 to 265. The instance list marks is MARKS, with
 * the current mark prepended when it is not among them. Grid indices into marks drive hit testing
 * in indexAt, key moves and drawing. method_25358 derives the column count from the width and
 * passes the grid height on. pick is the path input uses to change the selection and report it to
 * onPick.
 */
package dev.galvimex.slate.server.client.ui.kit;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * The icon picker: every mark is drawn as a live {@link Ui#markTile}, so the
 * grid shows what {@code HOME} or {@code minecraft:red_bed} actually looks
 * like. One click selects.
 */
public final class MarkChoice extends SlateWidget {

    /** The marks offered in the grid: {@link Icon} names followed by item ids. */
    private static final List<String> MARKS = List.of(
            "HOME", "PIN", "STAR_FILLED", "HEART_FILLED", "MAP", "WORLD",
            "CROWN", "SHIELD", "SWORD", "BLOCK", "TROPHY", "SUN", "MOON",
            "minecraft:red_bed", "minecraft:chest", "minecraft:crafting_table",
            "minecraft:furnace", "minecraft:iron_pickaxe", "minecraft:wheat",
            "minecraft:oak_sapling", "minecraft:diamond", "minecraft:emerald",
            "minecraft:ender_eye", "minecraft:blaze_rod", "minecraft:fishing_rod",
            "minecraft:enchanting_table");

    private static final int CELL = 20;

    /**
     * Marks in grid order: MARKS, preceded by the current mark when it is not one of them.
     */
    private final List<String> marks = new ArrayList<>();
    private final Icon fallback;
    private final IntSupplier color;
    private final Consumer<String> onPick;
    /**
     * The selected mark, or "" when none; it need not be an entry of MARKS.
     */
    private String selected;
    /**
     * Columns per row, at least 1, set from the width in method_25358.
     */
    private int cols;

    public MarkChoice(int width, String selected, Icon fallback, IntSupplier color, Consumer<String> onPick) {
        super(0, 0, width, CELL, Txt.t("form.icon"));
        this.selected = selected == null ? "" : selected;
        this.fallback = fallback;
        this.color = color;
        this.onPick = onPick;
        // A current mark that is not in the list goes at its head so it stays visible.
        if (!this.selected.isEmpty() && !MARKS.contains(this.selected)) marks.add(this.selected);
        marks.addAll(MARKS);
        method_25358(width);
    }

    @Override
    public void method_25358(int width) {
        super.method_25358(width);
        // E.g. width 100 gives 5 columns; any width below CELL still gives 1.
        cols = Math.max(1, width / CELL);
        // marks is still null if this runs from the super constructor, before field initializers.
        // Otherwise the row count is the ceiling of marks.size() / cols, so 26 marks in 5 columns
        // make 6 rows and a height of 120.
        method_53533((marks == null ? 1 : (marks.size() + cols - 1) / cols) * CELL);
    }

    public String value() {
        return selected;
    }

    private int indexAt(double mx, double my) {
        // Casts truncate toward zero, so points just left of or above the grid would map to column
        // or row 0. The mx and my checks reject them, and cx >= cols rejects points right of the
        // last column. E.g. with 5 columns an offset of (45, 25) gives cx 2, cy 1 and index 7.
        int cx = (int) ((mx - method_46426()) / CELL);
        int cy = (int) ((my - method_46427()) / CELL);
        if (mx < method_46426() || my < method_46427() || cx >= cols) return -1;
        int i = cy * cols + cx;
        return i < 0 || i >= marks.size() ? -1 : i;
    }

    private void pick(int index) {
        // Reselecting the current mark still plays the sound and calls onPick.
        if (index < 0 || index >= marks.size()) return;
        selected = marks.get(index);
        SlateSounds.tick();
        onPick.accept(selected);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        super.method_25348(mouseX, mouseY);
        pick(indexAt(mouseX, mouseY));
    }

    public void method_25354(class_1144 handler) {
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // With no selection indexOf gives -1, so moves start from index 0; a current mark absent
        // from MARKS already sits at index 0.
        int at = Math.max(0, marks.indexOf(selected));
        // 263 and 262 step one index, so they run across row ends; 265 and 264 step a whole row. A
        // move that leaves the list returns false and changes nothing.
        int to = switch (keyCode) {
            case 263 -> at - 1;
            case 262 -> at + 1;
            case 265 -> at - cols;
            case 264 -> at + cols;
            default -> -1;
        };
        if (to >= 0 && to < marks.size()) {
            pick(to);
            return true;
        }
        return false;
    }

    private void draw(class_332 g, int mouseX, int mouseY) {
        Theme t = Theme.current();
        Palette p = t.palette();
        float a = effectiveAlpha();
        int hover = method_49606() ? indexAt(mouseX, mouseY) : -1;

        for (int i = 0; i < marks.size(); i++) {
            int cx = method_46426() + (i % cols) * CELL;
            int cy = method_46427() + (i / cols) * CELL;
            boolean sel = marks.get(i).equals(selected);
            int rgb = sel ? color.getAsInt() & 0xFFFFFF
                    : t.isVanilla() ? 0x8B8B8B : p.borderStrong() & 0xFFFFFF;
            // Colours drop their alpha byte with & 0xFFFFFF. Selected and hovered tiles use the
            // supplied colour at full alpha; the others use grey or the palette border at 0.75
            // alpha.
            Ui.markTile(g, marks.get(i), fallback, cx + 1, cy + 1, CELL - 2,
                    sel || i == hover ? color.getAsInt() & 0xFFFFFF : rgb,
                    a * (sel || i == hover ? 1f : 0.75f));
            // The selected tile also gets an outline, square in the vanilla theme and rounded by 3
            // otherwise.
            if (sel) {
                SlateDraw.outline(g, cx, cy, CELL, CELL,
                        Colors.scaleAlpha(t.isVanilla() ? 0xFFFFFFFF : p.accent(), a),
                        t.isVanilla() ? 0 : 3);
            }
        }

        if (method_25370()) {
            // The focus ring spans the full grid width, cols * CELL, rather than a single tile.
            SlateDraw.focusRing(g, method_46426(), method_46427(), cols * CELL, method_25364(), focus() * a);
        }
    }

    protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY);
    }

    protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY);
    }

    protected void method_47399(class_6382 out) {
        // Narration is the text of method_25369(), then ": " and the selected mark, which is empty
        // when nothing is selected.
        out.method_37034(class_6381.field_33788, class_2561.method_43470(method_25369().getString() + ": " + selected));
    }
}
