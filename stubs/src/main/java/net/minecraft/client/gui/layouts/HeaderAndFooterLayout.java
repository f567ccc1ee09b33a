// Stand-in for Minecraft's HeaderAndFooterLayout: a screen split into a header strip, the contents between,
// and a footer strip; header and footer widgets are centred in their strips, contents sit under the header.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Sets contents with their top at the header's lower edge, where Minecraft's layout centres them
 * in the space between header and footer.
 */
public class HeaderAndFooterLayout {
    public static final int DEFAULT_HEADER_AND_FOOTER_HEIGHT = 33;

    private final Screen screen;
    private final int headerHeight;
    private final int footerHeight;
    private final List<AbstractWidget> header = new ArrayList<>();
    private final List<AbstractWidget> contents = new ArrayList<>();
    private final List<AbstractWidget> footer = new ArrayList<>();

    public HeaderAndFooterLayout(Screen screen) {
        this(screen, DEFAULT_HEADER_AND_FOOTER_HEIGHT, DEFAULT_HEADER_AND_FOOTER_HEIGHT);
    }

    public HeaderAndFooterLayout(Screen screen, int headerHeight, int footerHeight) {
        this.screen = screen;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
    }

    /** The title, written centred in the header. */
    public void addTitleHeader(Component title, Font font) {
        header.add(new Title(title, font));
    }

    public <T extends AbstractWidget> T addToContents(T widget) {
        contents.add(widget);
        return widget;
    }

    public <T extends AbstractWidget> T addToFooter(T widget) {
        footer.add(widget);
        return widget;
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        header.forEach(visitor);
        contents.forEach(visitor);
        footer.forEach(visitor);
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getContentHeight() {
        return screen.height - headerHeight - footerHeight;
    }

    /** Puts each widget in its strip, centred across the screen. */
    public void arrangeElements() {
        for (AbstractWidget w : header) {
            w.setPosition((screen.width - w.getWidth()) / 2, (headerHeight - w.getHeight()) / 2);
        }
        for (AbstractWidget w : contents) {
            w.setPosition((screen.width - w.getWidth()) / 2, headerHeight);
        }
        int footerTop = screen.height - footerHeight;
        for (AbstractWidget w : footer) {
            w.setPosition((screen.width - w.getWidth()) / 2, footerTop + (footerHeight - w.getHeight()) / 2);
        }
    }

    /** The header title: one line of text. */
    private static final class Title extends AbstractWidget {
        private final Font font;

        Title(Component title, Font font) {
            super(0, 0, font.width(title), font.lineHeight, title);
            this.font = font;
            this.active = false;
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.drawString(font, getMessage(), getX(), getY(), 0xFFFFFFFF, true);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
        }
    }
}
