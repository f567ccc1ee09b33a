package dev.galvimex.slate.server.client.ui;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.popup.Popup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The server client's menu skeleton: pages come from the subclass, and this class keeps them in
 * step with the server state and paints the header's preview badge and status.
 * <p>
 * When a live change alters the list of page ids, the pages are rebuilt and the open page is
 * shown again.
 */
public abstract class ServerScreen extends SidebarScreen {
    /** The page to show once the screen is built. */
    private @Nullable String pendingPage;
    /** A dialog to open on the first tick, once the page behind it is built. */
    private @Nullable Runnable pendingDialog;

    // Kept as fields so the same instances can be unregistered.
    private final Runnable changed = () -> dirty = true;
    /**
     * Each flag is set by its listener and read on the next tick, so change events never rebuild
     * in the middle of a callback.
     */
    private final Runnable helloChanged = () -> helloDirty = true;
    private final Runnable dashboardChanged = () -> dashboardDirty = true;
    private boolean listening;
    private boolean dirty;
    private boolean helloDirty;
    private boolean dashboardDirty;
    private List<String> shownPages = List.of();
    private ServerState.Pretend pretending = ServerState.Pretend.NOTHING;

    /** Render this menu against a canned session instead of the live one; see {@link ServerState.Pretend}. */
    public ServerScreen pretending(ServerState.Pretend state) {
        this.pretending = state;
        return this;
    }

    /**
     * @param page the page to open first, or null for the default.
     */
    protected ServerScreen(class_2561 title, @Nullable class_437 parent, String rememberKey, @Nullable String page) {
        super(title, parent, rememberKey);
        this.pendingPage = page;
        // Takes any dialog queued for the next server menu.
        this.pendingDialog = ServerUi.takePendingDialog();
    }

    /** The pages this menu offers, one entry per page, in tab order. */
    protected abstract List<String> pageIds();

    /** Build one page of this menu, or null to leave it out. */
    protected abstract @Nullable SidebarPage page(String id);

    /** The node needed to use this menu at all. */
    protected abstract Perms.Node menuNode();

    /** Paint the header status for the current state, right-aligned from {@code right}. */
    protected abstract int headerStatus(class_332 g, int right, int y, int mouseX, int mouseY);

    /** Whether the page title is also painted; off by default. */
    protected boolean showPageTitle() {
        return false;
    }

    @Override
    public class_2561 method_25440() {
        SidebarPage page = pages().isEmpty() ? null : currentPage();
        return page == null ? super.method_25440() : class_2561.method_43470(
                super.method_25440().getString() + " \u2013 " + page.title().getString());
    }

    /** Adds the pages this menu offers and remembers their ids. */
    protected void definePages(List<SidebarPage> pages) {
        List<String> ids = pageIds();
        for (String id : ids) {
            SidebarPage built = page(id);
            if (built != null) pages.add(built);
        }
        // Stores every requested id, including pages that built as null, so later comparisons with
        // pageIds() use the same list.
        shownPages = List.copyOf(ids);
    }

    @Override
    protected void build() {
        // Apply the pretended state before the pages build.
        ServerState.pretend(pretending);
        // Pages build here under the pretended state, so pretend() has to come before this call.
        super.build();
        // The guard keeps a rebuild from registering the same listeners twice.
        if (!listening) {
            listening = true;
            ServerState.CHANGED.register(changed);
            ServerState.DASHBOARD_CHANGED.register(dashboardChanged);
            ServerState.HELLO_CHANGED.register(helloChanged);
        }
        if (pendingPage != null) {
            String page = pendingPage;
            pendingPage = null;
            // pendingPage is cleared before showing, so later rebuilds keep whatever page the user
            // has since picked.
            showPage(page);
        }
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Unregisters the same instances registered in build, so the listeners do not outlive the
        // screen.
        if (listening) {
            listening = false;
            ServerState.CHANGED.unregister(changed);
            ServerState.DASHBOARD_CHANGED.unregister(dashboardChanged);
            ServerState.HELLO_CHANGED.unregister(helloChanged);
        }
        // Close any dialogs left over from this screen.
        Popups.closeAll();
        // The canned session ends with its screen.
        ServerState.pretend(ServerState.Pretend.NOTHING);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Opened on the first tick rather than in build, so the page behind it already exists.
        if (pendingDialog != null) {
            Runnable open = pendingDialog;
            pendingDialog = null;
            open.run();
        }
        if (helloDirty) {
            helloDirty = false;
            // A hello change rebuilds or refreshes the page, so a pending plain change would only
            // repeat that work.
            dirty = false; // a full rebuild covers the same change
            if (!pageIds().equals(shownPages)) {
                // The page list changed: rebuild the pages and return to the open one.
                SidebarPage was = currentPage();
                // Dialogs are closed first, since they may refer to pages about to be discarded.
                Popups.closeAll();
                pages().clear();
                method_41843();
                // Shows the earlier page again by id; its widgets were rebuilt.
                if (was != null) showPage(was.id());
            } else {
                refreshPage();
            }
            // The dashboard flag stays set and is handled on the next tick.
            return;
        }
        if (dashboardDirty) {
            dashboardDirty = false;
            if (currentPage() instanceof ServerPage sp) sp.dashboardChanged();
        }
        if (!dirty) return;
        dirty = false;
        if (currentPage() instanceof ServerPage sp) sp.stateChanged();
    }

    /** Doesn't pause the game. */
    @Override
    public boolean method_25421() {
        return false;
    }

    /** Switches to the given page. */
    public void go(String pageId) {
        showPage(pageId);
    }

    /** The page ids this frame was built from. */
    protected List<String> shownPages() {
        return new ArrayList<>(shownPages);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // While a modal popup is up, this screen paints unhovered so nothing here reacts through it.
        Popup top = Popups.top();
        boolean covered = top != null && top.isModal();
        // -1000 puts the pointer outside any widget, so no hover effect shows through the popup.
        super.method_25394(g, covered ? -1000 : mouseX, covered ? -1000 : mouseY, partialTick);
    }

    @Override
    protected void renderContent(class_332 g, int mouseX, int mouseY, float partialTick) {
        Palette p = Theme.current().palette();
        int y = 11;
        int right = field_22789 - 12;
        // Preview badge with its tooltip.
        if (ServerState.preview()) {
            // right moves left past the badge and a 6-pixel gap, which also bounds the badge's
            // hover area.
            right = Ui.chipRight(g, Txt.t("preview"), right, y - 2, p.warning(), 1f) - 6;
            if (mouseX >= right && mouseX < field_22789 - 12 && mouseY >= y - 2 && mouseY < y + 10) {
                SlateTooltips.request(Txt.t("preview.desc"), null);
            }
        }
        if (!ServerState.available() || ServerState.newerServer()) {
            return;
        }
        // The header status sits between the title and the right edge, clipped to that space.
        int left = headerTitleX() + field_22793.method_27525(Fonts.heading(method_25440())) + 16;
        int budget = right - left;
        // With under 60 pixels between the title and the badge, no status is painted at all.
        if (budget < 60) return;
        SlateDraw.scissor(g, left, 0, budget, 32);
        headerStatus(g, right, y, mouseX, mouseY);
        SlateDraw.unscissor(g);
    }
}
