/*
 * A dialog that either adds an offer to a shop from an inventory slot or changes the two prices of
 * an existing offer. The constructor lays out its rows by advancing the inherited cursor: a slot
 * grid only when no offer is being edited, then two number fields side by side, a hint and the
 * button. update() enables the button from the parsed prices, the waiting flag and the grid
 * selection. go() parses the same fields again and sends offerAdd or offerEdit. In edit mode,
 * renderBody draws the offer's stack in the space the cursor skipped.
 */
package dev.galvimex.slate.shops.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.kit.ShopDialog;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.client.ui.kit.Ui;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.Shop;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

/**
 * List an item for sale, or change the prices of an existing offer.
 *
 * <p>A new offer picks its item from the player's inventory grid; editing shows the offer's item
 * and lets only the prices change.</p>
 */
public final class OfferDialog extends ShopDialog {
    private final Shop shop;
    /**
     * A null edit means new-offer mode. It also decides whether grid exists and which action go()
     * sends.
     */
    @Nullable private final Offer edit;
    /**
     * Non-null only when edit is null; update() and go() rely on that pairing.
     */
    @Nullable private final SlotGrid grid;
    private final SlateTextField price;
    private final SlateTextField sellPrice;
    private final SlateButton ok;

    public OfferDialog(Shop shop, @Nullable Offer edit) {
        super(Txt.t(edit == null ? "offer.new.title" : "offer.edit.title"), Icon.TAG, 300);
        this.shop = shop;
        this.edit = edit;

        if (edit == null) {
            caption(Txt.t("offer.new.item"), 0, cursor);
            // The grid is centred in the body and placed 11 below its caption; with a body 280
            // wide it starts at x 59.
            grid = add(new SlotGrid(), (bodyWidth() - SlotGrid.W) / 2, cursor + 11);
            // Moves past the 76-pixel grid plus 18 pixels of spacing.
            cursor += SlotGrid.H + 18;
        } else {
            // The offer's item is drawn in renderBody above the price fields.
            grid = null;
            // 30 leaves room for the item row that renderBody draws, whose well is 22 high.
            cursor = 30;
        }

        // Two equal fields with an 8-pixel gap between them: a body 284 wide gives 138 each.
        int half = (bodyWidth() - 8) / 2;
        caption(Txt.t("offer.field.price"), 0, cursor);
        caption(Txt.t("offer.field.sell_price"), half + 8, cursor);
        // Editing prefills the offer's prices. A new offer starts blank, and value() reads blank
        // as 0.
        price = add(number(edit == null ? "" : Long.toString(edit.price), half), 0, cursor + 11);
        sellPrice = add(number(edit == null ? "" : Long.toString(edit.sellPrice), half), half + 8, cursor + 11);
        // 11 pixels for the captions plus 22 for the fields.
        cursor += 11 + 22;
        hint(Txt.t("offer.field.hint"), 0, cursor);
        cursor += 18;

        ok = buttons(Txt.t(edit == null ? "offer.new.ok" : "form.save"), SlateButton.Variant.PRIMARY, this::go);
        firstFocus(price);
    }

    private static SlateTextField number(String initial, int width) {
        SlateTextField f = new SlateTextField(0, 0, width, class_2561.method_43473()).maxLength(10);
        // The predicate allows only up to 10 digits. The initial text is set after it, and the
        // prefilled prices are plain digit strings.
        f.method_1890(s -> s.matches("\\d{0,10}"));
        f.method_1852(initial);
        f.placeholder(class_2561.method_43470("0"));
        return f;
    }

    private static long value(SlateTextField f) {
        // Blank reads as 0. Text that fails to parse gives -1, which update() rejects.
        try { return f.method_1882().isEmpty() ? 0L : Long.parseLong(f.method_1882()); }
        catch (NumberFormatException e) { return -1L; }
    }

    @Override
    protected void update() {
        long p = value(price), s = value(sellPrice);
        // Each price must be from 0 to one billion, and at least one must be above zero: "5" with
        // a blank passes, two blanks fail, and "2000000000" fails.
        boolean prices = p >= 0 && s >= 0 && p <= 1_000_000_000L && s <= 1_000_000_000L && (p + s) > 0;
        // A new offer also needs a chosen grid slot, so the button stays off while selected is -1.
        ok.field_22763 = prices && !waiting && (grid == null || grid.selected >= 0);
    }

    private void go() {
        // Parsed again at click time with the same value() rules that update() applied.
        long p = value(price), s = value(sellPrice);
        if (edit == null) {
            // grid.selected is an index into the list that SlotGrid.slots() returns.
            send(then -> ShopsActions.offerAdd(shop.id, grid.selected, p, s, then));
        } else {
            send(then -> ShopsActions.offerEdit(shop.id, edit.id, p, s, then));
        }
    }

    @Override
    protected void renderBody(class_332 g, int x, int y, int w, float alpha, int mouseX, int mouseY) {
        // In new-offer mode the grid already shows the items, so nothing extra is drawn.
        if (edit == null) {
            return;
        }
        class_1799 stack = ShopsState.stack(edit);
        Ui.well(g, x, y + 1, 22, 22, alpha);
        // When method_7960 is true, the well stays empty and the label falls back to
        // offer.unknown.
        if (!stack.method_7960()) {
            Ui.item(g, stack, x + 3, y + 4, 16, alpha);
        }
        Ui.textFit(g,
            stack.method_7960() ? Txt.t("offer.unknown")
                : class_2561.method_43470(stack.method_7947() + " \u00d7 ").method_10852(stack.method_7964()),
            x + 28, y + 8, w - 28, Ui.strong(), alpha);
    }

    /** The player's inventory as a grid: three storage rows on top, then a small gap and the hotbar.
     *  Clicking a non-empty cell selects that inventory slot index. */
    private static final class SlotGrid extends class_339 {
        /**
         * Nine columns of 18 pixels make W 162, and H comes to 76.
         */
        static final int CELL = 18;
        static final int W = 162;
        static final int H = CELL * 4 + 4;   // four rows plus the gap above the hotbar

        /**
         * -1 means nothing is chosen yet.
         */
        int selected = -1;

        SlotGrid() {
            super(0, 0, W, H, class_2561.method_43473());
        }

        /** Inventory order: slots 0-8 are the hotbar, 9-35 storage. Drawn storage first, hotbar last. */
        private static List<class_1799> slots() {
            class_310 mc = class_310.method_1551();
            // Without field_1724 the list is empty, so every cell draws as an empty well.
            return mc.field_1724 == null ? List.of() : mc.field_1724.method_31548().field_7547;
        }

        private static int slotAt(int col, int row) {
            // Example: row 2, col 4 maps to 9 + 18 + 4 = 31, and row 3, col 4 maps to slot 4.
            return row < 3 ? 9 + row * 9 + col : col;
        }

        private int cellY(int row) {
            // Only row 3 is pushed down 4 pixels, so it starts 58 below the top instead of 54.
            return method_46427() + row * CELL + (row == 3 ? 4 : 0);
        }

        @Override
        protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
            List<class_1799> slots = slots();
            float a = field_22765;
            int accent = Theme.current().palette().accentInk();
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 9; col++) {
                    int slot = slotAt(col, row);
                    int cx = method_46426() + col * CELL;
                    int cy = cellY(row);
                    Ui.well(g, cx + 1, cy + 1, CELL - 2, CELL - 2, a);
                    // Cells past the end of a shorter list fall back to field_8037.
                    class_1799 stack = slot < slots.size() ? slots.get(slot) : class_1799.field_8037;
                    // Cells skipped here get no item, hover highlight, tooltip or selection
                    // outline.
                    if (stack.method_7960()) continue;
                    g.method_51427(stack, cx + 1, cy + 1);
                    g.method_51431(SlateDraw.font(), stack, cx + 1, cy + 1);
                    boolean over = mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL;
                    if (over) {
                        // highlight the whole cell and show the item's tooltip
                        SlateDraw.rect(g, cx + 1, cy + 1, CELL - 2, CELL - 2, 0x30FFFFFF);
                        SlateTooltips.request(class_437.method_25408(class_310.method_1551(), stack), this);
                    }
                    if (slot == selected) {
                        SlateDraw.outline(g, cx, cy, CELL, CELL, Colors.scaleAlpha(accent, a), 0);
                    }
                }
            }
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            for (int row = 0; row < 4; row++) {
                int cy = cellY(row);
                // Only the row whose band contains mouseY is used. A click in the 4-pixel gap
                // matches no row and changes nothing.
                if (mouseY < cy || mouseY >= cy + CELL) continue;
                int col = (int) ((mouseX - method_46426()) / (double) CELL);
                // A column outside 0 to 8 ends the click and keeps the current selection.
                if (col < 0 || col > 8) return;
                int slot = slotAt(col, row);
                List<class_1799> slots = slots();
                // Clicking a cell whose stack reports method_7960 as true keeps the previous
                // selection.
                if (slot < slots.size() && !slots.get(slot).method_7960()) selected = slot;
                return;
            }
        }

        @Override
        protected void method_47399(class_6382 out) {
            // Narration reuses the caption text shown above the grid.
            out.method_37034(class_6381.field_33788, Txt.t("offer.new.item"));
        }
    }
}
