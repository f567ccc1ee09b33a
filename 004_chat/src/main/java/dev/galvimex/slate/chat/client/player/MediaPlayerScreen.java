/*
 * Shows a media attachment in a browser page that sits over the screen the player was opened from.
 * open builds the PlayerPage, hosts its HTML with HostedPages, works out the page rectangle with
 * place, creates the BrowserView and installs the screen. build adds the top-right buttons and
 * re-places the view when the screen is sized again. Each frame, renderContent draws a black box
 * with a spinner until the browser has painted, then draws the page and a caption. Mouse and key
 * input is forwarded to the view. m_7861_ closes the view and removes the hosted page, which ends
 * the page's life.
 */
package dev.galvimex.slate.chat.client.player;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.media.Attachment;
import dev.galvimex.slate.core.media.LinkPreviews;
import dev.galvimex.slate.core.media.MediaLink;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.SlateToasts;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

// Plays a media link or file inside the client, in a browser page drawn over the parent screen.
public final class MediaPlayerScreen extends SlateScreen {
    private static final int TOP = 32;
    private static final int SIDE = 16;
    private static final int BOTTOM = 16;

    private final Attachment attachment;
    private final PlayerPage page;
    private final String address;
    private final BrowserView view;
    private boolean pressed;

    private MediaPlayerScreen(
        @Nullable Screen parent, Attachment attachment, PlayerPage page, String address, BrowserView view
    ) {
        super(Component.m_237115_("slate_chat.player.title"), parent);
        this.attachment = attachment;
        this.page = page;
        this.address = address;
        this.view = view;
        this.showHeader = false;
        this.showBack = false;
    }

    // Opens the player over whatever is on screen; returns false when the page cannot be hosted.
    static boolean open(Attachment att) {
        // Checking this before anything is hosted means an early false leaves nothing to undo.
        if (!BrowserView.ready()) return false;
        PlayerPage page = att.link() != null
            ? PlayerPage.of(att.link())
            : PlayerPage.ofFile(att.url());
        String address = HostedPages.put(page.html());
        // put returns null when the scheme handler could not be registered.
        if (address == null) return false;

        Minecraft mc = Minecraft.m_91087_();
        // The same place() is used later by build and renderContent, so the browser is created at
        // the size it will be drawn at.
        int[] bounds = place(mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), page);
        BrowserView view;
        try {
            view = BrowserView.open(address, bounds[0], bounds[1], bounds[2], bounds[3]);
        } catch (RuntimeException | Error e) {
            // The hosted page is removed before rethrowing, so a failed browser leaves no body in
            // the map. MediaPlayer.open catches and logs the error.
            HostedPages.remove(address);
            throw e;
        }
        // The screen is given mc.f_91080_ as its parent and passed to m_91152_.
        mc.m_91152_(new MediaPlayerScreen(mc.f_91080_, att, page, address, view));
        return true;
    }

    // The rectangle the page is drawn into. Pages without a size get 16:9; others keep their
    // own ratio, shrunk to fit the room.
    private static int[] place(int width, int height, PlayerPage page) {
        // The room is the screen less SIDE on each side and TOP plus BOTTOM vertically, but never
        // below 16 x 9.
        int roomW = Math.max(16, width - SIDE * 2);
        int roomH = Math.max(9, height - TOP - BOTTOM);
        int w;
        int h;
        // Example: a 400 x 240 screen gives a 368 x 192 room. Then w = min(368, 192 * 16 / 9 =
        // 341) = 341 and h = 341 * 9 / 16 = 191.
        if (page.width() <= 0) {
            w = Math.min(roomW, roomH * 16 / 9);
            h = w * 9 / 16;
        } else {
            // fit is capped at 1, so a page is only ever shrunk. Example: 480 x 152 in a 368 x 192
            // room gives fit ≈ 0.767, w = 368 and h = 117.
            float fit = Math.min(1.0F, Math.min(
                roomW / (float) page.width(), roomH / (float) page.height()
            ));
            w = Math.max(1, Math.round(page.width() * fit));
            h = Math.max(1, Math.round(page.height() * fit));
        }
        // The rectangle is centred across the full width and vertically within the room below TOP.
        // In the 16:9 example this gives x = 29 and y = 32.
        return new int[] {(width - w) / 2, TOP + (roomH - h) / 2, w, h};
    }

    @Override
    protected void build() {
        int size = 20;
        // The buttons are 20 px wide and placed right to left, 6 px from the top and right edges,
        // 22 px apart. The first one runs m_7379_.
        int x = this.f_96543_ - 6 - size;
        add(new SlateIconButton(x, 6, size, Icon.CLOSE, Component.m_237115_("gui.back"),
            this::m_7379_));
        x -= 22;
        add(new SlateIconButton(x, 6, size, Icon.EXTERNAL,
            Component.m_237115_("slate_chat.player.open_link"), this::openInBrowser));
        x -= 22;
        add(new SlateIconButton(x, 6, size, Icon.LINK,
            Component.m_237115_("slate_chat.player.copy_link"), this::copyLink));

        int[] bounds = place(this.f_96543_, this.f_96544_, page);
        // The view resizes the browser only when the page's pixel size actually changes, so
        // calling this again with the same bounds costs no layout.
        view.place(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    // What the buttons act on: the link when there is one, else the file's URL.
    private String link() {
        // For a recognised link, canonicalUrl is used rather than the attachment's raw URL.
        return attachment.link() != null ? attachment.link().canonicalUrl() : attachment.url();
    }

    private void copyLink() {
        Minecraft.m_91087_().f_91068_.m_90911_(link());
        SlateToasts.show(Component.m_237115_("slate.copied"), null, Icon.COPY);
    }

    private void openInBrowser() {
        try {
            SlatePlatform.get().openUri(URI.create(link()));
        } catch (Exception e) {
            SlateToasts.show(
                Component.m_237115_("slate_chat.media.failed"),
                Component.m_237113_(String.valueOf(e.getMessage())), Icon.WARNING
            );
        }
        // m_7379_ runs even when opening failed; the failure is shown in a toast first.
        m_7379_();
    }

    // The line above the player: the preview's title and the provider, when known.
    private Component caption() {
        MediaLink link = attachment.link();
        if (link == null) return Component.m_237115_("slate_chat.card.video");
        LinkPreviews.Preview preview = LinkPreviews.get(link);
        // The provider label alone is used when no preview is cached or its title is empty.
        return preview != null && !preview.title().isEmpty()
            ? Component.m_237113_(preview.title() + "  ·  " + link.provider().label)
            : Component.m_237113_(link.provider().label);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fills the whole screen at alpha 228, with colour 0 under the vanilla theme and 0x0A0A0A
        // otherwise.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, Colors.withAlpha(Theme.current().isVanilla() ? 0 : 0x0A0A0A, 228));
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Theme theme = Theme.current();
        int[] bounds = place(this.f_96543_, this.f_96544_, page);

        // The placeholder stays until the first painted frame. The spinner is at most 16 px and at
        // least 4 px shorter than the box.
        if (!view.painted()) {
            graphics.m_280509_(
                bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], 0xFF000000
            );
            int spinner = Math.min(16, bounds[3] - 4);
            SlateSpinner.draw(graphics, bounds[0] + (bounds[2] - spinner) / 2,
                bounds[1] + (bounds[3] - spinner) / 2, spinner,
                theme.isVanilla() ? -1 : theme.palette().textMuted());
        }
        // draw skips by itself until the page has painted, so this call can run every frame.
        view.draw(graphics, 1.0F);

        // The caption's width is the screen minus a 12 px margin, the three 22 px button slots and
        // its 8 px left offset. For example, a 400 px screen gives 314.
        int room = this.f_96543_ - 12 - 3 * 22 - 8;
        graphics.m_280649_(this.f_96547_, SlateDraw.truncate(caption(), room), 8, 12,
            theme.isVanilla() ? -1 : theme.palette().textMuted(), theme.isVanilla());
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        view.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The buttons get the click first. Any click left over is consumed, so the parent screen
        // never receives it.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (view.contains(mouseX, mouseY)) {
            pressed = true;
            view.mousePressed(mouseX, mouseY, button);
        } else if (button == 0) {
            m_7379_();
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A press that started inside the page is released there, even past its edge.
        if (pressed) {
            // A release with no preceding press inside the page is not forwarded to the browser.
            pressed = false;
            view.mouseReleased(mouseX, mouseY, button);
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double dy) {
        double dx = 0.0;
        // Only the vertical amount is sent, and only while the pointer is over the page.
        if (view.contains(mouseX, mouseY)) view.mouseScrolled(mouseX, mouseY, dy);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key 256 runs m_7379_ instead of reaching the page. Every other key goes to the browser
        // wherever the pointer is.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        view.keyPressed(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        view.keyReleased(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        view.charTyped(codePoint, modifiers);
        return true;
    }

    @Override
    public void m_7861_() {
        // The browser is closed before its hosted page is dropped, and super runs last.
        view.close();
        HostedPages.remove(address);
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
