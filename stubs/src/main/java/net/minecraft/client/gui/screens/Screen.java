// Stand-in for Minecraft's Screen: keeps its title, size, children, renderables and narratables.
// init(Minecraft, w, h) fires Fabric's before-init event, clears the widgets and calls init(); render draws the background, then the
// renderables; input goes to the children as in the real one, and Escape closes the screen.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    public static final ResourceLocation MENU_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/menu_background.png");
    public static final ResourceLocation FOOTER_SEPARATOR = ResourceLocation.withDefaultNamespace("textures/gui/footer_separator.png");
    public static final ResourceLocation INWORLD_HEADER_SEPARATOR = ResourceLocation.withDefaultNamespace("textures/gui/inworld_header_separator.png");
    protected static final CubeMap CUBE_MAP = new CubeMap(ResourceLocation.withDefaultNamespace("textures/gui/title/background/panorama"));
    protected static final PanoramaRenderer PANORAMA = new PanoramaRenderer(CUBE_MAP);

    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;
    private List<FormattedCharSequence> deferredTooltip;
    /** Where the deferred tooltip goes; null puts it beside the pointer. */
    private net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner deferredPlace;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Lays the screen out for a {@code width} x {@code height} GUI: the widgets are cleared and init() adds them again. */
    public final void init(Minecraft minecraft, int width, int height) {
        // Where Fabric's mixin into Screen fires its before-init event.
        ScreenEvents.beforeInit(minecraft, this, width, height);
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        // The game calls repositionElements() on a second init and setInitialFocus() after the
        // first; this stub rebuilds the widgets instead and sets no focus.
        if (!initialized) {
            init();
        } else {
            rebuildWidgets();
        }
        initialized = true;
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        ScreenEvents.beforeInit(minecraft, this, width, height);
        this.width = width;
        this.height = height;
        repositionElements();
    }

    /** Puts the widgets in place for a new size; unless a screen does better, they are made again. */
    protected void repositionElements() {
        rebuildWidgets();
    }

    /** Gives the listener the focus the screen opens with. */
    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
        children.add(listener);
        narratables.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.remove(renderable);
        if (listener instanceof NarratableEntry narratable) narratables.remove(narratable);
        children.remove(listener);
        if (getFocused() == listener) setFocused(null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    /** The background, then every renderable in the order added. */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) {
            renderable.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /** Renders the screen, then the tooltip asked for during it, beside the pointer. */
    public void renderWithTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        render(guiGraphics, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) {
            List<FormattedCharSequence> lines = deferredTooltip;
            deferredTooltip = null;
            int w = 0;
            for (FormattedCharSequence line : lines) w = Math.max(w, font.width(line));
            int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
            // Clamped into the screen; the game's default placement instead flips a tooltip that
            // would run off the right to the pointer's left.
            int x = Math.max(4, Math.min(mouseX + 12, width - w - 4));
            int y = Math.max(4, Math.min(mouseY - 12, height - h - 4));
            if (deferredPlace != null) {
                org.joml.Vector2ic at = deferredPlace.positionTooltip(width, height, mouseX, mouseY, w, h);
                x = at.x();
                y = at.y();
                deferredPlace = null;
            }
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0.0F, 0.0F, 400.0F);
            TooltipRenderUtil.renderTooltipBackground(guiGraphics, x, y, w, h, 400);
            for (int i = 0; i < lines.size(); i++) {
                guiGraphics.drawString(font, lines.get(i), x, y + (i == 0 ? 0 : 2 + i * 10), 0xFFFFFFFF);
            }
            guiGraphics.pose().popPose();
        }
    }

    /** The lines an item's tooltip shows: here its name alone. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, net.minecraft.world.item.ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        return lines;
    }

    /** A tooltip drawn over everything once this frame's render is done. */
    public void setTooltipForNextRenderPass(List<FormattedCharSequence> tooltip) {
        this.deferredTooltip = tooltip;
        this.deferredPlace = null;
    }

    /** A tooltip drawn over everything once this frame's render is done, where {@code place} puts it. */
    public void setTooltipForNextRenderPass(List<FormattedCharSequence> tooltip,
            net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner place, boolean override) {
        if (this.deferredTooltip != null && !override) return;
        this.deferredTooltip = tooltip;
        this.deferredPlace = place;
    }

    /** Over a world, the darkened veil; otherwise the panorama, blurred, under the menu background. */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft.level == null) {
            renderPanorama(guiGraphics, partialTick);
        }
        renderBlurredBackground(partialTick);
        renderMenuBackground(guiGraphics);
    }

    /** The turning panorama: the world is not drawn here. */
    protected void renderPanorama(GuiGraphics guiGraphics, float partialTick) {
    }

    /** Blur is a shader pass: nothing to do here. */
    protected void renderBlurredBackground(float partialTick) {
    }

    protected void renderMenuBackground(GuiGraphics guiGraphics) {
        renderMenuBackground(guiGraphics, 0, 0, width, height);
    }

    protected void renderMenuBackground(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        // Always this texture; the game draws its in-world menu background instead when a world is
        // loaded.
        renderMenuBackgroundTexture(guiGraphics, MENU_BACKGROUND, x, y, 0.0F, 0.0F, width, height);
    }

    public static void renderMenuBackgroundTexture(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y,
                                                   float uOffset, float vOffset, int width, int height) {
        guiGraphics.blit(texture, x, y, uOffset, vOffset, width, height, 32, 32);
    }

    public void renderTransparentBackground(GuiGraphics guiGraphics) {
        guiGraphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    /** Escape closes the screen when it allows that; other keys go to the focused child. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and the arrows are keyboard navigation: from now on focus marks show.
        if (keyCode == 258) Minecraft.getInstance().setLastInputType(net.minecraft.client.InputType.KEYBOARD_TAB);
        else if (keyCode >= 262 && keyCode <= 265) Minecraft.getInstance().setLastInputType(net.minecraft.client.InputType.KEYBOARD_ARROW);
        // Tab and the arrows only set the input type here; the game also moves the focus between
        // widgets with them.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** A click is pointing with the mouse: focus marks hide until the keyboard is used again. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        Minecraft.getInstance().setLastInputType(net.minecraft.client.InputType.MOUSE);
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The wheel as the children see it, then, when none takes it, as screens written for Minecraft 1.20.1 take it
     * (one amount, vertical).
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY) || mouseScrolled(mouseX, mouseY, scrollY);
    }

    /** Minecraft 1.20.1's wheel event, which screens written for that version override. */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void tick() {
    }

    public void added() {
    }

    public void removed() {
    }

    public static boolean hasControlDown() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return Minecraft.ON_OSX
                ? InputConstants.isKeyDown(window, InputConstants.KEY_LWIN) || InputConstants.isKeyDown(window, InputConstants.KEY_RWIN)
                : InputConstants.isKeyDown(window, InputConstants.KEY_LCONTROL) || InputConstants.isKeyDown(window, InputConstants.KEY_RCONTROL);
    }

    public static boolean hasShiftDown() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(window, InputConstants.KEY_LSHIFT) || InputConstants.isKeyDown(window, InputConstants.KEY_RSHIFT);
    }

    public static boolean hasAltDown() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(window, InputConstants.KEY_LALT) || InputConstants.isKeyDown(window, InputConstants.KEY_RALT);
    }

    /** Whether the game pauses while this screen is open (in singleplayer). */
    public boolean isPauseScreen() {
        return true;
    }

    /** Adds something that is drawn but takes no input. */
    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    /** Whether the key with Control (Command on macOS) held is paste (V). */
    public static boolean isPaste(int keyCode) {
        return keyCode == 86 && hasControlDown() && !hasShiftDown() && !hasAltDown();
    }

    /**
     * Runs the click event of the style: a link asks first, a command is sent, a suggestion or copy
     * goes where the game puts it. False when the style has none.
     */
    public boolean handleComponentClicked(@org.jetbrains.annotations.Nullable net.minecraft.network.chat.Style style) {
        if (style == null || style.getClickEvent() == null || minecraft == null) return false;
        net.minecraft.network.chat.ClickEvent click = style.getClickEvent();
        switch (click.getAction()) {
            case OPEN_URL -> minecraft.setScreen(new ConfirmLinkScreen(this, click.getValue()));
            case RUN_COMMAND -> {
                String command = click.getValue().startsWith("/") ? click.getValue().substring(1) : click.getValue();
                if (minecraft.player != null) minecraft.player.connection.sendCommand(command);
            }
            case COPY_TO_CLIPBOARD -> minecraft.keyboardHandler.setClipboard(click.getValue());
            case SUGGEST_COMMAND -> {
                // Inserts nothing and reports the click unhandled; the game passes the text to
                // insertText and reports it handled.
                return false;
            }
        }
        return true;
    }

    /** Focuses the first widget for keyboard players; the stand-in's input is the pointer and typed lines, so none. */
    protected void setInitialFocus() {
    }

    /** What a narrator reads when the screen opens: its title. */
    public Component getNarrationMessage() {
        return getTitle();
    }
}
