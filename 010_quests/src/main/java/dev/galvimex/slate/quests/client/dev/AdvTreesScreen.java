package dev.galvimex.slate.quests.client.dev;

import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SlateScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The developer-mode screen: the tree list of {@link AdvTreesPanel} in a
 * standard screen frame.
 */
public final class AdvTreesScreen extends SlateScreen {

    private final AdvTreesPanel panel = new AdvTreesPanel();

    public AdvTreesScreen(@Nullable Screen parent) {
        super(Component.translatable("slate_quests.adv.title"), parent);
        // Caps the content width at 520 for the tree list.
        this.maxContentWidth = 520;
    }

    /** The screen behind this one, for a caller's own Back button. */
    @Nullable
    Screen origin() {
        return parent;
    }

    @Override
    protected void build() {
        Rect area = contentRect();
        // The panel starts 2 pixels below the content rect and is 2 pixels shorter, so its bottom
        // edge stays where the content rect ends; a 300-high area gives a panel from y+2 that is
        // 298 high.
        panel.build(new Rect(area.x(), area.y() + 2, area.w(), area.h() - 2),
                this, widget -> add(widget));
    }

    @Override
    public void tick() {
        super.tick();
        // The panel is ticked after the screen's own tick, once per client tick.
        panel.tick();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Slash or Ctrl/Cmd+F focuses the search, unless the panel is
        // already taking typed text.
        if (!panel.typing() && (keyCode == GLFW.GLFW_KEY_SLASH
                || (keyCode == GLFW.GLFW_KEY_F
                        && (modifiers & (Minecraft.ON_OSX
                                ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)) != 0))) {
            panel.focusSearch(this);
            return true;
        }
        // Keys not taken for search fall through to the standard screen handling, Escape and Back
        // included.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The order below is the stacking order: background, then the panel, then the screen's
        // widgets, then the header, which is drawn last and so ends up on top.
        renderBackground(g, mouseX, mouseY, partialTick);
        panel.render(g, mouseX, mouseY);
        // The screen's widgets are drawn over the panel, the header last.
        for (Renderable r : renderableList()) {
            r.render(g, mouseX, mouseY, partialTick);
        }
        if (showHeader) {
            renderHeader(g);
        }
    }
}
