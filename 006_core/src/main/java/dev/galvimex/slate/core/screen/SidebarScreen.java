package dev.galvimex.slate.core.screen;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A screen with a column of {@link SidebarPage}s on the left and the chosen page on the right.
 * The page last shown is remembered under the screen's key for the rest of the session, so the
 * screen reopens on it.
 */
public abstract class SidebarScreen extends SlateScreen {

    /**
     * Sidebar width in pixels. Tabs are this less two margins wide: 120 - 16 = 104.
     */
    private static final int SIDEBAR_W = 120;
    /**
     * Top of the first tab and of the page area; titles sit above it at y 12.
     */
    private static final int TOP = 32;
    /**
     * Tab pitch: tab i sits at y = 32 + 22 * i, so the third is at 76.
     */
    private static final int ROW = 22;
    private static final int MARGIN = 8;

    /** The page last shown, per remember key. */
    private static final Map<String, String> REMEMBERED = new ConcurrentHashMap<>();

    private final String rememberKey;
    private final List<SidebarPage> pages = new ArrayList<>();
    @Nullable private SidebarPage page;
    /**
     * Empty until the first build; build sets it before the page draws.
     */
    private Rect area = Rect.of(0, 0, 0, 0);

    protected SidebarScreen(Component title, @Nullable Screen parent, String rememberKey) {
        super(title, parent);
        this.rememberKey = rememberKey;
        // The sidebar draws its own title and page title; the base screen's header strip stays off.
        this.showHeader = false;
    }

    /** Adds this screen's pages, in sidebar order; called on every layout. */
    protected abstract void definePages(List<SidebarPage> pages);

    /** Shows the page with {@code id}; an unknown id or the page already shown does nothing. */
    private void show(String id) {
        SidebarPage next = find(id);
        // An unknown id is not remembered here; select remembers it before calling.
        if (next == null || next == page) return;
        // The old page hears it is hidden before the new one is set.
        if (page != null) page.onHide();
        page = next;
        REMEMBERED.put(rememberKey, id);
        // Rebuilds every widget, tabs included, so the highlighted tab follows the shown page.
        rebuildWidgets();
    }

    /** Adds a widget of the page being built; it goes when the page changes. */
    public <T extends AbstractWidget> T addPageWidget(T widget) {
        // An ordinary widget of the screen. rebuildWidgets clears all widgets, which is why it
        // goes when the page changes.
        return addRenderableWidget(widget);
    }

    /** Removes a widget the page added, for a page that rebuilds part of itself. */
    public void removePageWidget(AbstractWidget widget) {
        removeWidget(widget);
    }

    /**
     * Shows the page with {@code id}: now when the screen has it, else when the screen is next
     * built (the id becomes the remembered page).
     */
    protected void select(String id) {
        // Remembered first, so if the page is not there yet the next build opens on it.
        REMEMBERED.put(rememberKey, id);
        show(id);
    }

    @Nullable
    private SidebarPage find(@Nullable String id) {
        for (SidebarPage p : pages) {
            // A null id (nothing remembered) equals no page id, so null is returned.
            if (p.id().equals(id)) return p;
        }
        return null;
    }

    @Override
    protected void build() {
        // The pages live across layouts (a page keeps what it shows); a screen that needs a new
        // set clears pages() before it rebuilds.
        if (pages.isEmpty()) definePages(pages);
        // With no pages, no tabs are added, and nothing is drawn on the right.
        if (pages.isEmpty()) {
            page = null;
            return;
        }
        // The shown page is found again by its id, as pages may have been made afresh.
        SidebarPage shown = find(page != null ? page.id() : REMEMBERED.get(rememberKey));
        // Falls back to the first page. The fallback is not remembered until a page is chosen.
        page = shown != null ? shown : pages.get(0);
        for (int i = 0; i < pages.size(); i++) {
            SidebarPage p = pages.get(i);
            addRenderableWidget(new Tab(MARGIN, TOP + i * ROW, SIDEBAR_W - 2 * MARGIN, p, this))
                    .variant(p == page ? SlateButton.Variant.PRIMARY : SlateButton.Variant.GHOST);
        }
        // With a width of 427 and a height of 240, the page area starts at x 128, y 32 and is 291
        // by 200.
        area = Rect.of(SIDEBAR_W + MARGIN, TOP, width - SIDEBAR_W - 2 * MARGIN, height - TOP - MARGIN);
        page.build(this, area);
    }

    @Override
    public void tick() {
        super.tick();
        if (page != null) page.tick();
    }

    @Override
    public void removed() {
        // The page hears onHide on closing as well as on switching. page stays set, so a screen
        // reopened as the same object resumes on it.
        if (page != null) page.onHide();
        super.removed();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean vanilla = t.isVanilla();
        if (vanilla) {
            // Vanilla theme: a half-transparent black strip with no border line.
            SlateDraw.rect(g, 0, 0, SIDEBAR_W, height, 0x80000000);
        } else {
            SlateDraw.rect(g, 0, 0, SIDEBAR_W, height, t.chrome(p.bg2()));
            // One-pixel border along the sidebar's right edge.
            SlateDraw.rect(g, SIDEBAR_W - 1, 0, 1, height, p.border());
        }
        // The title is cut to the tab width, 104 pixels. The shadow is drawn only in the vanilla
        // theme.
        g.drawString(font, SlateDraw.truncate(Fonts.heading(title), SIDEBAR_W - 2 * MARGIN), MARGIN, 12,
                vanilla ? 0xFFFFFFFF : p.text(), vanilla);
        if (page != null && showPageTitle()) {
            int x = SIDEBAR_W + MARGIN;
            // Clamped at 0 so a headerRight left of the title's x never gives a negative width.
            g.drawString(font, SlateDraw.truncate(page.title(), Math.max(0, headerRight() - x)), x, 12,
                    vanilla ? 0xFFFFFFFF : p.text(), vanilla);
        }
        if (page != null) page.render(this, g, area, mouseX, mouseY, partialTick);
    }

    /** Whether the shown page's title is written in the header, right of the sidebar. */
    protected boolean showPageTitle() {
        return true;
    }

    /** Where the header strip ends on the right: the page title is cut to fit before it. */
    protected int headerRight() {
        return width - MARGIN;
    }

    /** The pages of the current layout, in sidebar order; clearing it makes the next layout define them again. */
    public List<SidebarPage> pages() {
        return pages;
    }

    /** The page shown now, or null before the first layout. */
    @Nullable
    public SidebarPage currentPage() {
        return page;
    }

    /** The place of the shown page in the sidebar, or -1 before the first layout. */
    public int currentIndex() {
        return page == null ? -1 : pages.indexOf(page);
    }

    /** Shows the page at {@code index} in the sidebar; an index out of range does nothing. */
    public void showPage(int index) {
        // An index out of range, such as -1 before the first layout, does nothing.
        if (index >= 0 && index < pages.size()) select(pages.get(index).id());
    }

    /** Shows the page with {@code id} (remembered for the next opening). */
    public void showPage(String id) {
        select(id);
    }

    /** Builds the shown page again, for data that changed under it. */
    public void refreshPage() {
        rebuildWidgets();
    }

    /** Where the screen's title is drawn from the left. */
    protected int headerTitleX() {
        return MARGIN;
    }

    /** A page's button in the sidebar: its glyph, its title and its badge count. */
    private static final class Tab extends SlateButton {

        private final SidebarPage page;

        Tab(int x, int y, int width, SidebarPage page, SidebarScreen screen) {
            // A click goes through show, which also remembers the page.
            super(x, y, width, page.title(), () -> screen.show(page.id()));
            this.page = page;
        }

        @Override
        protected void drawContent(GuiGraphics g, int x, int y, int w, int h, int fg, boolean shadow) {
            // Drawing is skipped when the text colour is all but transparent, below alpha 4.
            if (Colors.alpha(fg) < 4) return;
            // The 12-pixel glyph sits 4 pixels in, centred vertically.
            Icons.draw(g, page.icon(), x + 4, y + (h - 12) / 2, 12, fg);
            int badge = page.badge();
            String count = badge > 0 ? Integer.toString(badge) : "";
            // The badge is its text width plus 6 pixels of padding: "12" at 12 pixels gives 18.
            int countW = badge > 0 ? SlateDraw.width(count) + 6 : 0;
            // The label starts at x + 20, right of the glyph. It is cut so it stops short of the
            // badge.
            g.drawString(SlateDraw.font(), SlateDraw.truncate(getMessage(), w - 24 - countW), x + 20, SlateDraw.textY(y, h), fg, shadow);
            if (badge > 0) {
                Theme t = Theme.current();
                // The badge is right-aligned, 4 pixels in from the tab's edge.
                int bx = x + w - 4 - countW;
                // A radius of 5 on a height of 10 rounds the badge's ends fully.
                SlateDraw.pixelRound(g, bx, y + (h - 10) / 2, countW, 10, t.accent(), 5);
                g.drawString(SlateDraw.font(), count, bx + 3, y + (h - 10) / 2 + 1, Colors.readableOn(t.accent()), false);
            }
        }
    }
}
