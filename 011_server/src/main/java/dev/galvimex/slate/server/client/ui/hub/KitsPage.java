/*
 * Shows the player's kits as a grid of cards and lets them claim any kit that is ready. buildPage
 * creates the scroll panel and runs fill. fill asks kit to build one card per kit and sets
 * anyWaiting whenever a kit is still on cooldown. tick uses that flag to poll about once a second,
 * and it calls stateChanged when a cooldown has ended. stateChanged then refills the panel, so the
 * claim button appears without the player reopening the page.
 */
package dev.galvimex.slate.server.client.ui.hub;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.ServerScreen;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.Kit;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;

/** Kits with content previews and claim buttons. */
final class KitsPage extends ServerPage {

    /**
     * Null until buildPage runs, and stateChanged and tick both check it before touching the page.
     */
    private SlateScrollPanel panel;
    /**
     * Set only while cards are built. tick relies on it to skip polling when no kit has a pending
     * cooldown.
     */
    private boolean anyWaiting;
    private int ticks;

    KitsPage(final ServerScreen screen) {
        super(screen, "kits", Txt.page("kits"), Icon.PACK);
    }

    @Override protected String feature() { return "kits"; }
    @Override protected Perms.Node node() { return Nodes.KIT_USE; }

    @Override
    protected void buildPage(final SidebarScreen s, final Rect area) {
        panel = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(area.x(), area.y(), area.w(), area.h()));
        fill();
    }

    /**
     * Before the page is built there is no panel to refill, so the default handling runs instead.
     */
    @Override public void stateChanged() {
        if (panel == null) { super.stateChanged(); return; }
        refill(panel, this::fill);
    }

    /**
     * Because of short-circuiting, ticks only counts calls made while some kit is waiting. The
     * scan then runs on every 20th such call. The check readyAt > 0 skips taken kits, which are
     * negative, and kits with no cooldown.
     */
    public void tick() {
        if (panel == null || !anyWaiting || ++ticks % 20 != 0) return;
        final long now = System.currentTimeMillis();
        for (final Kit.View k : ServerState.self().kits) {
            if (k.readyAt > 0 && k.readyAt <= now) { stateChanged(); return; }
        }
    }

    private void fill() {
        final List<Kit.View> kits = ServerState.self().kits;
        final int w = panel.innerWidth();
        // Cleared before the cards are rebuilt so that kit() can set it again. Without this, a
        // finished cooldown would keep tick polling.
        anyWaiting = false;
        if (kits.isEmpty()) {
            // The empty-state card fills the visible panel height minus a small margin, but is
            // never shorter than 96.
            final int h = Math.max(96, panel.method_25364() - 4);
            panel.add(new PaintedCard(w, h, (g, f) -> Ui.empty(g,
                    new Rect(f.x(), f.y(), f.w(), f.h()), Icon.PACK,
                    Txt.t("kit.none.title"), Txt.t("kit.none"), f.alpha())).bare(), 0, 0);
            panel.setContentHeight(h);
            return;
        }
        // Asks grid to build one 76-high card per kit with kit(). The returned bottom edge plus 2
        // becomes the scrollable height.
        final int y = grid(panel, 0, w, kits.size(), 220, 76,
                (i, cw) -> kit(kits.get(i), cw));
        panel.setContentHeight(y + 2);
    }

    private PaintedCard kit(final Kit.View kit, final int w) {
        final long now = System.currentTimeMillis();
        // A negative readyAt means the kit is taken for good. A time in the future means it is on
        // cooldown. Zero, or a time already passed, means it can be claimed.
        final boolean taken = kit.readyAt < 0, waiting = kit.readyAt > now;
        if (waiting) anyWaiting = true;
        // Picks the card's mark in order: the kit's own icon, then the first content item, then
        // "PACK" when the kit is empty.
        final String mark = kit.icon.isEmpty() ? (kit.contents.isEmpty() ? "PACK" : kit.contents.get(0).item) : kit.icon;

        final PaintedCard card = new PaintedCard(w, 76, (g, f) -> {
            final Theme t = Theme.current();
            final Palette p = t.palette();
            final float a = f.alpha() * (taken ? 0.6f : 1f);

            Ui.markTile(g, mark, Icon.PACK, f.x() + 8, f.y() + 8, 26, p.accentInk() & 0xFFFFFF, a);
            Ui.textFit(g, Fonts.heading(kit.name.isEmpty() ? kit.id : kit.name),
                    f.x() + 42, f.y() + 9, f.w() - 50, Ui.strong(), a);

            int total = 0;
            for (final Kit.View.Entry e : kit.contents) total += e.count;
            Ui.textFit(g, Txt.t("kit.contents", kit.contents.size(), total),
                    f.x() + 42, f.y() + 21, f.w() - 50, Ui.soft(), a);

            int ix = f.x() + 8;
            final int iy = f.y() + 44;
            // Each preview slot takes 19 px, an 18 px well plus a 1 px gap. The 16 px of side
            // insets and 92 px for the chip or button are reserved first. For example, a width of
            // 220 gives (220 - 108) / 19 = 5 slots, and at least 1 slot is always shown.
            final int most = Math.max(1, (f.w() - 16 - 92) / 19);
            for (int i = 0; i < kit.contents.size() && i < most; i++) {
                final Kit.View.Entry e = kit.contents.get(i);
                final class_1799 stack = Ui.stack(e.item);
                Ui.well(g, ix, iy, 18, 18, a);
                if (!stack.method_7960()) {
                    Ui.item(g, stack, ix + 1, iy + 1, 16, a);
                    if (e.count > 1) {
                        // Moves the count forward in z so it draws over the item icon. The push
                        // and pop keep the shift to this label only.
                        g.method_51448().method_22903();
                        g.method_51448().method_46416(0, 0, 200);
                        final String n = Integer.toString(e.count);
                        g.method_51433(SlateDraw.font(), n, ix + 18 - SlateDraw.width(n), iy + 10, -1, true);
                        g.method_51448().method_22909();
                    }
                    f.tip(ix - f.x(), iy - f.y(), 18, 18, class_2561
                            .method_43470(e.count + " × ").method_10852(stack.method_7964()));
                }
                ix += 19;
            }
            // Items that do not fit are shown as "+n". It is placed after the last slot, since ix
            // has already moved past it.
            if (kit.contents.size() > most) {
                Ui.text(g, "+" + (kit.contents.size() - most), ix + 2, iy + 5, Ui.caption(), a);
            }

            if (taken) {
                Ui.chipRight(g, Txt.t("kit.taken"), f.x() + f.w() - 8, iy + 3, p.textMuted(), f.alpha());
            } else if (kit.readyAt > System.currentTimeMillis()) {
                Ui.chipRight(g, Txt.t("kit.wait", Txt.left(kit.readyAt)),
                        f.x() + f.w() - 8, iy + 3, p.warning(), f.alpha());
            }
        }).flat().narrate(class_2561.method_43470(kit.name));

        // The button is only added when the card is built. A kit whose cooldown ends later gets it
        // after tick triggers a refill.
        if (!taken && !waiting) {
            final SlateButton take = new SlateButton(0, 0, 76, 18, Txt.t("kit.take"),
                    () -> ServerActions.kitClaim(kit.id, null))
                    .icon(Icon.DOWNLOAD).iconSize(8);
            card.add(take, w - 84, 44);
        }
        return card;
    }
}
