package dev.galvimex.slate.core.screen;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateKeybindButton;
import dev.galvimex.slate.core.widget.SlateWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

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

    /** Height of the header strip along the top: the title on the left, the header actions on the right. */
    protected static final int HEADER_H = 30;
    /** Space kept at the screen's edges. */
    private static final int MARGIN = 10;
    /** Space between two header actions. */
    private static final int ACTION_GAP = 4;
    /** How much later each widget of a cascade starts its entrance, in ms. */
    private static final int ENTRANCE_STEP_MS = 30;

    /** Whether the header strip is drawn and the content kept below it. */
    protected boolean showHeader = true;
    /**
     * Whether the screen offers a way back to {@link #parent} besides Escape; a screen laid over
     * whatever was open (a media player) turns it off. The header has no back action yet, so
     * nothing reads it.
     */
    protected boolean showBack = true;
    /** The widest the content area grows, centred on the screen; 0 for no limit. */
    protected int maxContentWidth;
    /** The field a '/' typed on the screen focuses, or null. */
    @Nullable protected EditBox slashFocusTarget;

    /** The header actions, right to left in the order added; drawn with the header. */
    private final List<AbstractWidget> headerActions = new ArrayList<>();

    /**
     * parent may be null; onClose then passes null to setScreen, which closes to the game.
     */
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
        // The widget lists are emptied before each init; clearing these too keeps a resize from
        // reflowing or drawing header actions from the last layout, or focusing a stale field.
        headerActions.clear();
        slashFocusTarget = null;
        build();
    }

    /** Adds a widget to the screen: drawn, and taking input. */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T add(T widget) {
        // Goes into both the drawn list and the input list, unlike header actions.
        return addRenderableWidget(widget);
    }

    /**
     * Adds a widget to the header strip, left of the actions already there; it takes input and is
     * drawn with the header.
     */
    protected <T extends AbstractWidget> T addHeaderAction(T widget) {
        // addWidget, not addRenderableWidget: the action takes input but stays out of renderables,
        // so renderHeader alone draws it on top of the content.
        headerActions.add(widget);
        addWidget(widget);
        reflowHeaderActions();
        return widget;
    }

    /** Places the header actions again from the right edge, after one of them changed its width. */
    protected void reflowHeaderActions() {
        // Actions are laid right to left in the order added. With width 320, a 20-wide action goes
        // at x 290, then a 40-wide one at 246 (4 apart); a 20-high action sits at y 5.
        int right = width - MARGIN;
        for (AbstractWidget w : headerActions) {
            right -= w.getWidth();
            w.setPosition(right, (HEADER_H - w.getHeight()) / 2);
            right -= ACTION_GAP;
        }
    }

    /** The left edge of the leftmost header action, or the right margin when there are none. */
    protected int headerActionsLeft() {
        // The last action added is always the leftmost.
        return headerActions.isEmpty() ? width - MARGIN : headerActions.get(headerActions.size() - 1).getX();
    }

    /** Where the screen's title is drawn from the left. */
    protected int headerTitleX() {
        return MARGIN;
    }

    /** The area below the header for the screen's content, at most {@link #maxContentWidth} wide and centred. */
    protected Rect contentRect() {
        // With the header the content starts at 34, four pixels below the strip's line.
        int top = showHeader ? HEADER_H + 4 : MARGIN;
        int w = width - 2 * MARGIN;
        int x = MARGIN;
        // With width 400 and maxContentWidth 300, the 380 available shrinks to 300 at x 50.
        if (maxContentWidth > 0 && w > maxContentWidth) {
            x = (width - maxContentWidth) / 2;
            w = maxContentWidth;
        }
        // The height never goes negative on a very short window.
        return new Rect(x, top, w, Math.max(0, height - top - MARGIN));
    }

    /** The screen's drawn widgets, without the header actions. */
    protected List<Renderable> renderableList() {
        // A read-only view; header actions are absent because they were never added as
        // renderables.
        return Collections.unmodifiableList(renderables);
    }

    /** Whether a world is loaded under the screen. */
    protected boolean inWorld() {
        return minecraft != null && minecraft.level != null;
    }

    /** Draws the header strip: its plate, the title and the header actions. */
    protected void renderHeader(GuiGraphics g) {
        Theme t = Theme.current();
        boolean vanilla = t.isVanilla();
        if (vanilla) {
            SlateDraw.rect(g, 0, 0, width, HEADER_H, 0x66000000);
            SlateDraw.hline(g, 0, HEADER_H, width, 0xFF000000);
        } else {
            SlateDraw.rect(g, 0, 0, width, HEADER_H, t.chrome(t.bg2()));
            SlateDraw.hline(g, 0, HEADER_H, width, t.palette().border());
        }
        int x = headerTitleX();
        // Keeps an 8-pixel gap before the first action; with no room left the title is not drawn
        // at all.
        int room = headerActionsLeft() - 8 - x;
        if (room > 0) {
            g.drawString(font, SlateDraw.truncate(Fonts.heading(getTitle()), room), x, (HEADER_H - 8) / 2,
                    vanilla ? 0xFFFFFFFF : t.text(), vanilla);
        }
        // renderHeader gets no pointer position, so it is worked out from the window; it stays -1,
        // -1 (over nothing) without a client.
        int mouseX = -1, mouseY = -1;
        if (minecraft != null) {
            var window = minecraft.getWindow();
            // Raw window pixels scaled to GUI units: x 800 in a 1600-wide window at 640 scaled
            // width gives 320. Math.max(1, ...) avoids dividing by zero when the window has no
            // size.
            mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth()));
            mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight()));
        }
        for (AbstractWidget w : headerActions) {
            w.render(g, mouseX, mouseY, 0f);
        }
    }

    /**
     * Order matters: background, content, widgets, then the header last so it covers content
     * scrolled under it.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        renderContent(g, mouseX, mouseY, partialTick);
        for (Renderable r : renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
        if (showHeader) renderHeader(g);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A '/' goes to the search field unless a text field is taking what is typed.
        if (keyCode == GLFW.GLFW_KEY_SLASH && slashFocusTarget != null && !(getFocused() instanceof EditBox)) {
            // Focus is set both on the screen and on the field itself so the field shows its
            // cursor and takes the keys that follow.
            setFocused(slashFocusTarget);
            slashFocusTarget.setFocused(true);
            return true;
        }
        // While the focused key button waits for a key, the key goes to it, Escape included.
        GuiEventListener focused = getFocused();
        while (focused instanceof ContainerEventHandler c && c.getFocused() != null) focused = c.getFocused();
        // The button's own answer is returned without super, so Escape is not taken as closing the
        // screen.
        if (focused instanceof SlateKeybindButton key && key.isCapturing()) return key.keyPressed(keyCode, scanCode, modifiers);
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Starts the entrance of one widget of a cascade at place {@code i}; returns the next place.
     * Widgets without an entrance keep the place free for the next one.
     */
    public static int entrance(Renderable widget, int i) {
        // Example: the fourth entrant (i = 3) starts 90 ms late and returns 4.
        if (!(widget instanceof SlateWidget w)) return i;
        w.playEntrance(i * ENTRANCE_STEP_MS);
        return i + 1;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        // Vanilla's look keeps vanilla's background untouched.
        if (t.isVanilla()) {
            super.renderBackground(g, mouseX, mouseY, partialTick);
        } else if (minecraft != null && minecraft.level != null) {
            // Over a loaded world: the theme's ground at alpha 0xD0, so the world shows through.
            SlateDraw.rect(g, 0, 0, width, height, t.panel(Colors.withAlpha(t.bg(), 0xD0)));
        } else if (MenuBackdrop.active() && MenuBackdrop.paint(g, width, height, partialTick)) {
            MenuBackdrop.drawVeil(g, 0, 0, width, height);
        } else {
            SlateDraw.vgradient(g, 0, 0, width, height, t.bg2(), t.bg());
        }
    }

    @Override
    public void onClose() {
        // Assumes the client is set, as it is once the screen has been shown.
        minecraft.setScreen(parent);
    }
}
