package dev.galvimex.slate.menu.client.options;

import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.menu.client.creative.CreativeOptions;
import dev.galvimex.slate.menu.client.lookat.LookAtOptions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The menu module's options: one page, "menu", holding the look-at plate's toggles and the
 * creative tab order's reset, in a scrolling column under the title, with Done below.
 */
public class SlateOptionsScreen extends Screen {

    private static final int ROW_GAP = 4;
    private static final int COLUMN_W = 310;

    @Nullable private final Screen parent;
    private String page = "menu";

    public SlateOptionsScreen(@Nullable Screen parent) {
        super(Component.translatable("slate_menu.options.title"));
        this.parent = parent;
    }

    /** Turns to the page named {@code id}; there is one, "menu", and other names are ignored. */
    public void showPage(String id) {
        // An unknown name leaves the page unchanged and rebuilds nothing.
        if (!"menu".equals(id)) return;
        page = id;
        rebuildWidgets();
    }

    /** The page being shown. */
    public String page() {
        return page;
    }

    @Override
    protected void init() {
        // At most 310 wide, leaving at least 10 on each side on narrow screens.
        int w = Math.min(COLUMN_W, width - 20);
        int x = (width - w) / 2;
        int top = 32;
        int bottom = height - 32;
        // The panel fills from 32 below the top to 32 above the bottom. It is kept at least 20
        // tall when the screen is under 84 high.
        SlateScrollPanel panel = new SlateScrollPanel(x, top, w, Math.max(20, bottom - top));
        int y = 0;
        for (AbstractWidget row : rows(w - 8)) {
            panel.add(row, 0, y);
            // The content height keeps the gap after the last row; two rows 20 high give 48.
            y += row.getHeight() + ROW_GAP;
        }
        panel.setContentHeight(y);
        addRenderableWidget(panel);
        addRenderableWidget(new SlateButton(width / 2 - 100, height - 26, 200, Component.translatable("gui.done"), this::onClose));
    }

    private List<AbstractWidget> rows(int w) {
        // The look-at rows are handed rebuildWidgets, so a change among them lays the whole page
        // out again.
        List<AbstractWidget> out = new ArrayList<>(LookAtOptions.rows(w, this::rebuildWidgets));
        out.addAll(CreativeOptions.rows(w));
        return out;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        // A null parent sets no screen.
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
