/*
 * Admin kits page that shows a spinner until the kit list arrives, then either an empty-state card
 * or a grid with one card per kit. Each card shows the kit's name, its /kit command, chips for
 * cooldown and flags, and a strip of slots built from the kit's SNBT items. buildPage sets up the
 * header bar, the new-kit button and the scroll panel, calls fill, and calls ask only when no list
 * is cached. ask's callback stores the answer in kits and refills the panel. The edit, refill,
 * give and delete actions go through forms and server actions, and most of them rerun ask when
 * they succeed.
 */
package dev.galvimex.slate.server.client.ui.admin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.dialog.AdminForms;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.Kit;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Panel: card cada kit con sus items (grilla de slots reales) y chips de
 * cooldown/one-time/first-join.
 */
final class AdminKitsPage extends ServerPage {
    /**
     * Item id and stack count for one kit item. The id is empty when the item string failed to
     * parse.
     */
    private record Entry(String item, int count) {
    }

    /**
     * Stays null until the first answer. An empty list means the list has loaded with no kits,
     * which fill uses to tell the spinner apart from the empty state.
     */
    private @Nullable List<Kit> kits;
    private SlateScrollPanel panel;
    private SlateLabel count;
    private SlateButton make;

    AdminKitsPage(AdminScreen screen) {
        super(screen, "kits", Txt.adminPage("kits"), Icon.PACK);
    }

    @Override
    protected Perms.Node node() {
        return Nodes.ADMIN_KITS;
    }

    /**
     * The page refreshes through ask, not through shared state changes.
     */
    @Override
    public void stateChanged() {
    }

    @Override
    protected void buildPage(SidebarScreen sidebar, Rect area) {
        Bar bar = new Bar(sidebar, area);
        // The form gets the current list, which is empty while loading, and this::ask as its
        // callback so the grid can reload.
        make = new SlateButton(0, 0, 120, Txt.t("kit.new"),
                () -> new AdminForms.KitForm(null, known(), this::ask).show())
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.PLUS);
        make.method_25358(make.preferredWidth() + 14);
        make.tip(Txt.t("kit.new.tip"));
        bar.right(make);
        // The count label takes the bar space left beside the button, minus 8, but never less than
        // 40px.
        count = bar.left(new SlateLabel(0, 0, Math.max(40, bar.room() - 8),
                net.minecraft.class_2561.method_43473()).style(SlateLabel.Style.MUTED));
        Rect content = under(area);
        panel = (SlateScrollPanel) sidebar.addPageWidget(
                new SlateScrollPanel(content.x(), content.y(), content.w(), content.h()));
        // fill runs before the request so a spinner shows while waiting. A rebuild with kits
        // already loaded reuses them and sends no request.
        fill();
        if (kits == null) {
            ask();
        }
    }

    private void ask() {
        ServerActions.adminKits(answer -> {
            // An empty answer is stored as an empty list, so fill shows the empty state instead of
            // a spinner that never ends.
            kits = answer.orElseGet(ArrayList::new);
            // The answer can arrive before the panel exists. In that case buildPage's own fill
            // picks up the stored list and skips ask.
            if (panel != null) {
                refill(panel, this::fill);
            }
        });
    }

    private List<Kit> known() {
        // Never returns null, so forms treat a page that is still loading as having no kits.
        return kits == null ? List.of() : kits;
    }

    private void fill() {
        int w = panel.innerWidth();
        List<Kit> all = kits;
        // The new-kit button's field_22763 is true only once the list has loaded.
        make.field_22763 = all != null;
        if (all == null || all.isEmpty()) {
            // The placeholder fills the panel height minus 4, at least 96px. For example, a 300px
            // panel gives a 296px card.
            int h = Math.max(96, panel.method_25364() - 4);
            panel.add(new PaintedCard(w, h, (g, f) -> {
                // The lambda reads the local captured during this fill, so a later answer does not
                // change this card. A refill replaces it.
                if (all == null) {
                    SlateSpinner.draw(g, f.x() + f.w() / 2 - 6, f.y() + f.h() / 2 - 6, 12, Ui.soft());
                } else {
                    Ui.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()), Icon.PACK,
                            Txt.t("kit.admin.none.title"), Txt.t("kit.admin.none"), f.alpha());
                }
            }).bare(), 0, 0);
            panel.setContentHeight(h);
            count.text(net.minecraft.class_2561.method_43473());
            return;
        }
        count.text(Txt.t("kit.admin.count", all.size()));
        // Each grid cell is built by card for the kit at that index. The returned bottom y plus 2
        // becomes the scroll height.
        int y = grid(panel, 0, w, all.size(), 230, 72, (i, cw) -> card(all.get(i), cw));
        panel.setContentHeight(y + 2);
    }

    /** Items del kit como entradas de grilla. */
    private static List<Entry> entries(Kit kit) {
        List<Entry> out = new ArrayList<>();
        // Each string is parsed as SNBT. The id comes from "id".
        for (String snbt : kit.items) {
            try {
                net.minecraft.class_2487 tag = net.minecraft.class_2522.method_10718(snbt);
                String id = tag.method_10558("id");
                // Both key spellings are read, lowercase "count" first, with a default of 1.
                int n = tag.method_10545("count") ? tag.method_10550("count")
                        : tag.method_10545("Count") ? tag.method_10550("Count") : 1;
                out.add(new Entry(id, n));
            } catch (CommandSyntaxException e) {
                // An item that fails to parse still takes a slot with an empty id, so there are as
                // many entries as kit.items.
                out.add(new Entry("", 1));
            }
        }
        return out;
    }

    private PaintedCard card(Kit kit, int w) {
        List<Entry> entries = entries(kit);
        // The tile mark falls back from the kit icon to the first item's id, then to "PACK". For
        // example, a kit with no icon and "minecraft:apple" first uses that id.
        String mark = !kit.icon.isEmpty() ? kit.icon
                : !entries.isEmpty() && !entries.get(0).item().isEmpty() ? entries.get(0).item()
                : "PACK";
        PaintedCard card = new PaintedCard(w, 72, (g, f) -> {
            Palette palette = Theme.current().palette();
            float alpha = f.alpha();
            Ui.markTile(g, mark, Icon.PACK, f.x() + 8, f.y() + 8, 26, palette.accentInk() & 0xFFFFFF, alpha);
            // textFit returns the width it used. The /kit caption is drawn only if more than 60px
            // of the w-76 title column remain after the name.
            int used = Ui.textFit(g, Fonts.heading(kit.name.isEmpty() ? kit.id : kit.name),
                    f.x() + 42, f.y() + 9, f.w() - 76, Ui.strong(), alpha);
            if (used + 60 < f.w() - 76) {
                Ui.textFit(g, net.minecraft.class_2561.method_43470("/kit " + kit.id),
                        f.x() + 48 + used, f.y() + 9, f.w() - 82 - used, Ui.caption(), alpha);
            }
            int cx = f.x() + 42;
            // Each chip advances cx by its width plus a 4px gap, in the order cooldown, one-time,
            // first-join, restricted.
            cx += Ui.chip(g, kit.cooldownSeconds > 0
                            ? Txt.t("kit.every", Txt.span(kit.cooldownSeconds)) : Txt.t("kit.anytime"),
                    cx, f.y() + 21, palette.textMuted(), alpha) + 4;
            if (kit.oneTime) {
                cx += Ui.chip(g, Txt.t("kit.flag.once"), cx, f.y() + 21, palette.warning(), alpha) + 4;
            }
            if (kit.firstJoin) {
                cx += Ui.chip(g, Txt.t("kit.flag.first_join"), cx, f.y() + 21, palette.success(), alpha) + 4;
            }
            // The restricted chip comes last and is drawn only with more than 50px left before the
            // card's right edge, so it is dropped instead of overflowing.
            if (kit.restricted && cx + 50 < f.x() + f.w()) {
                Ui.chip(g, Txt.t("kit.flag.restricted"), cx, f.y() + 21, palette.danger(), alpha);
            }
            // Strip de items: slots reales de 18px
            int ix = f.x() + 8;
            int iy = f.y() + 46;
            // Each slot takes 19px (18 plus a 1px gap) within w-20, with at least one slot. For
            // example, a 230px card fits 210/19 = 11 slots.
            int most = Math.max(1, (f.w() - 20) / 19);
            for (int i = 0; i < entries.size() && i < most; i++) {
                Entry e = entries.get(i);
                net.minecraft.class_1799 stack = Ui.stack(e.item());
                Ui.well(g, ix, iy, 18, 18, alpha);
                // Empty stacks, such as unparsed ids, show only the well: no item, count or
                // tooltip.
                if (!stack.method_7960()) {
                    Ui.item(g, stack, ix + 1, iy + 1, 16, alpha);
                    if (e.count() > 1) {
                        // ilustración de stacks: el número por encima del item
                        g.method_51448().method_22903();
                        g.method_51448().method_46416(0, 0, 200);
                        // The count is right-aligned to the slot's right edge. For example, "64"
                        // ends at ix+18, 10px down. The push before it is undone by the pop right
                        // after.
                        String n = Integer.toString(e.count());
                        g.method_51433(SlateDraw.font(), n,
                                ix + 18 - SlateDraw.width(n), iy + 10, -1, true);
                        g.method_51448().method_22909();
                    }
                    // Tooltip coordinates are relative to the card's origin.
                    f.tip(ix - f.x(), iy - f.y(), 18, 18,
                            net.minecraft.class_2561.method_43470(e.count() + " × ")
                                    .method_10852(stack.method_7964()));
                }
                ix += 19;
            }
            if (entries.isEmpty()) {
                Ui.text(g, Txt.t("kit.admin.empty"), f.x() + 8, iy + 5, Ui.caption(), alpha);
            } else if (entries.size() > most) {
                Ui.text(g, "+" + (entries.size() - most), ix + 2, iy + 5, Ui.caption(), alpha);
            }
        }).flat().narrate(net.minecraft.class_2561.method_43470(kit.name));
        SlateIconButton more = new SlateIconButton(0, 0, 18, Icon.DOTS, Txt.t("more"), null);
        // The menu opens 120px left of the dots button and 19px below its top, just under it.
        more.onPress(() -> menu(kit, more.method_46426() - 120, more.method_46427() + 19));
        card.add(more, w - 26, 6);
        // Right-clicking anywhere on the card opens the same menu at the mouse.
        card.onRightClick(() -> menu(kit, Ui.mouseX(), Ui.mouseY()));
        return card;
    }

    /**
     * Refill and delete rerun ask only on success, through AdminScreen.after. Edit hands this::ask
     * to its form, and give reports through the prompt's then callback.
     */
    private void menu(Kit kit, int x, int y) {
        List<MenuPopup.Item> items = new ArrayList<>();
        items.add(MenuPopup.Item.of(Txt.t("kit.edit"), Icon.EDIT,
                () -> new AdminForms.KitForm(kit, known(), this::ask).show()));
        items.add(MenuPopup.Item.of(Txt.t("kit.refill"), Icon.REFRESH,
                () -> Forms.confirm(Txt.t("kit.refill.title", kit.name), Txt.t("kit.refill.body"),
                        Txt.t("kit.refill"),
                        () -> ServerActions.kitSave(kit, true, AdminScreen.after(this::ask)))));
        items.add(MenuPopup.Item.of(Txt.t("kit.give"), Icon.USER,
                () -> new Forms.Prompt(Txt.t("kit.give.title", kit.name), Icon.PACK,
                        Txt.t("kit.give.caption"), "", 32, Txt.t("kit.give.ok"),
                        v -> v.matches("[A-Za-z0-9_]{2,16}"),
                        (v, then) -> {
                            // The give request carries the player name and kit id. The reply goes
                            // to the prompt's then.
                            net.minecraft.class_2487 args = new net.minecraft.class_2487();
                            args.method_10582("player", v);
                            args.method_10582("kit", kit.id);
                            ServerActions.send("kit_give", args, then);
                        }).show()));
        items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.danger(Txt.t("form.delete"), Icon.TRASH,
                () -> Forms.confirm(Txt.t("kit.delete.title", kit.name),
                        Txt.t("kit.delete.body"), Txt.t("form.delete"),
                        () -> ServerActions.kitDelete(kit.id, AdminScreen.after(this::ask)))));
        SlateContextMenu.open(x, y, items);
    }
}
