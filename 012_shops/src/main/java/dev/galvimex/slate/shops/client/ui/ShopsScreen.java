package dev.galvimex.slate.shops.client.ui;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.popup.Popup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.client.ui.kit.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The shops window: one sidebar window whose set of pages follows {@link ShopsState}.
 *
 * <p>Browse and Wallet always show. My shop shows when player shops are enabled and the player may
 * create one (or while the server state is unavailable); Admin shows only with the {@code admin}
 * permission. A page the player cannot use is simply absent.</p>
 *
 * <p>The header carries the balance chip while the server is available and not newer than this
 * build.</p>
 *
 * <p>Opening the window on a shop always lands on the Browse page with that shop open.</p>
 */
public final class ShopsScreen extends SidebarScreen {
    public static final String BROWSE = "browse";
    public static final String MINE = "mine";
    public static final String WALLET = "wallet";
    public static final String ADMIN = "admin";

    /**
     * Declaration order only; the pages actually shown come from pageIds, which always puts Browse
     * first and Wallet before Admin.
     */
    public static final List<String> PAGES = List.of(BROWSE, MINE, WALLET, ADMIN);

    /** The page to show once the window is built — taken once. */
    @Nullable
    private String pendingPage;

    /** The shop to open on the Browse page once the window is built. */
    @Nullable
    private String pendingShop;

    /** Which pages are currently shown — to notice, on a later tick, that {@link #pageIds} moved. */
    private List<String> shownPages = List.of();

    /** Listener for {@link ShopsState#CHANGED}: only sets a flag; the rebuild happens on the next tick. */
    private final Runnable changed = () -> pagesDirty = true;

    /**
     * Guards against registering the CHANGED listener twice, since build can run again on a
     * rebuild.
     */
    private boolean listening;
    /**
     * Set from the state listener and consumed on the next tick, so the rebuild never runs inside
     * the listener itself.
     */
    private boolean pagesDirty;

    public ShopsScreen(@Nullable class_437 parent, @Nullable String page, @Nullable String shop) {
        super(Txt.t("title"), parent, "slate_shops:shops");
        // Opening on a shop always lands on Browse.
        this.pendingPage = shop != null ? BROWSE : page;
        this.pendingShop = shop;
    }

    /** The window this one opens over. */
    @Nullable
    public class_437 parentScreen() {
        return parent;
    }

    /** Browse and Wallet always; My shop and Admin depending on the server and the player's permissions. */
    private List<String> pageIds() {
        List<String> out = new ArrayList<>();
        out.add(BROWSE);
        // While the server state is unavailable My shop stays listed rather than guessing it away;
        // once known it needs both player shops enabled and the create permission.
        if (!ShopsState.available() || (ShopsState.hello().playerShops && ShopsState.may("create"))) {
            out.add(MINE);
        }
        out.add(WALLET);
        if (ShopsState.may("admin")) out.add(ADMIN);
        return out;
    }

    @Override
    protected void definePages(List<SidebarPage> pages) {
        List<String> ids = pageIds();
        for (String id : ids) {
            ShopPage page = switch (id) {
                case MINE -> new MyShopPage(this);
                case WALLET -> new WalletPage(this);
                case ADMIN -> new AdminShopsPage(ADMIN, this);
                // Any id not matched above, in practice BROWSE, falls through to the Browse page.
                default -> new BrowsePage(this);
            };
            pages.add(page);
        }
        // Copied so a later pageIds result can be compared by value to tell whether the set of
        // pages moved.
        shownPages = List.copyOf(ids);
    }

    @Override
    protected void build() {
        // Set BEFORE the pages are built, so the Browse page finds the shop when it builds.
        if (pendingShop != null) BrowsePage.openOn(pendingShop);
        super.build();
        if (!listening) {
            listening = true;
            ShopsState.CHANGED.register(changed);
        }
        // Consumed once: a rebuild after a state change must not jump back to the page the window
        // was opened on.
        if (pendingPage != null) {
            String page = pendingPage;
            pendingPage = null;
            pendingShop = null;
            showPage(page);
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Rebuild only when the SET of pages moved, then return to the page that was showing.
        if (!pagesDirty) return;
        pagesDirty = false;
        // A state change that leaves the same pages in the same order keeps the current pages as
        // they are.
        if (pageIds().equals(shownPages)) return;
        SidebarPage was = currentPage();
        // Hide the old page and close its popups before clearing, so nothing keeps pointing at a
        // discarded page.
        if (was != null) was.onHide();
        Popups.closeAll();
        pages().clear();
        method_41843();
        // Returns to the same page by id; if that page is no longer in the set, showPage is left
        // to decide what shows.
        if (was != null) showPage(was.id());
    }

    @Override
    public void method_25432() {
        super.method_25432();
        if (listening) {
            listening = false;
            ShopsState.CHANGED.unregister(changed);
        }
        Popups.closeAll();
    }

    // ---- header ----

    @Override
    protected boolean showPageTitle() {
        return false;
    }

    @Override
    public class_2561 method_25440() {
        // The title can be asked for before any page exists, so it falls back to the plain window
        // title then.
        SidebarPage page = pages().isEmpty() ? null : currentPage();
        return page == null ? super.method_25440()
            : class_2561.method_43470(super.method_25440().getString() + " – " + page.title().getString());
    }

    @Override public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // While a modal popup is on top, the window beneath it gets the mouse far off screen so
        // nothing under the popup reacts to hovering.
        Popup top = Popups.top();
        boolean covered = top != null && top.isModal();
        super.method_25394(g, covered ? -1000 : mouseX, covered ? -1000 : mouseY, partialTick);
    }

    @Override
    protected void renderContent(class_332 g, int mouseX, int mouseY, float partialTick) {
        // The balance chip shows only while the server is available and not newer than this build.
        if (!ShopsState.available() || ShopsState.newerServer()) return;
        // The chip starts 16 pixels after the drawn heading title, so its free space depends on
        // the title's length.
        int left = headerTitleX() + field_22793.method_27525(Fonts.heading(method_25440())) + 16;
        int right = field_22789 - 12;
        // The balance cannot crowd the title: it only draws when there is room for it.
        class_2561 balance = Txt.t("header.balance", ShopsState.money(ShopsState.balance()));
        // Needs the chip width plus 4 pixels of slack; on a narrow window or long title the
        // balance is simply not drawn.
        if (right - left < Ui.chipWidth(balance) + 4) return;
        // Clipped to the 32-pixel header band between the title and the right margin.
        SlateDraw.scissor(g, left, 0, right - left, 32);
        Ui.chipRight(g, balance, right, 9, Theme.current().palette().success(), 1f);
        SlateDraw.unscissor(g);
    }
}
