package dev.galvimex.slate.core.screen;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The base of Slate's own screens: they build their widgets in {@link #build()}, draw their own
 * content in {@link #renderContent}, and return to the screen they were opened from.
 *
 * <p>In the dark look the background is the theme's ground (see-through over a loaded world,
 * the menu backdrop when one paints); vanilla's look keeps vanilla's background. The reskin's
 * background takeovers leave these screens alone.
 */
public abstract class SlateScreen extends Screen {

    /** The screen to go back to, or null to close to the game. */
    @Nullable protected final Screen parent;

    protected SlateScreen(Component title, @Nullable Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** Adds the screen's widgets; runs on every (re)layout, after the old widgets are cleared. */
    protected abstract void build();

    /** Draws the screen's own content, over the background and under the widgets. */
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void init() {
        build();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        if (t.isVanilla()) {
            super.renderBackground(g, mouseX, mouseY, partialTick);
        } else if (minecraft != null && minecraft.level != null) {
            SlateDraw.rect(g, 0, 0, width, height, t.panel(Colors.withAlpha(t.bg(), 0xD0)));
        } else if (MenuBackdrop.active() && MenuBackdrop.paint(g, width, height, partialTick)) {
            MenuBackdrop.drawVeil(g, 0, 0, width, height);
        } else {
            SlateDraw.vgradient(g, 0, 0, width, height, t.bg2(), t.bg());
        }
        renderContent(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
