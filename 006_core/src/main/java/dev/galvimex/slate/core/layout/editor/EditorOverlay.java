package dev.galvimex.slate.core.layout.editor;

import dev.galvimex.slate.core.client.DevModeButton;
import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.layout.LayoutStore;
import dev.galvimex.slate.core.layout.ScreenLayout;
import dev.galvimex.slate.core.layout.ui.Anchor;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Theme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The layout editor over one screen. It edits the screen's stored layout in place and shows each
 * change at once; Enter saves it, Escape throws the changes away.
 *
 * <ul>
 *   <li>Click picks an item, and dragging moves it when it is {@link EditorItem#movable()}.</li>
 *   <li>Tab / Shift+Tab step through every item, hidden ones and ghosts included.</li>
 *   <li>H hides or shows the picked item; the arrow keys move it by 1 px (10 with Shift).</li>
 * </ul>
 *
 * <p>While open it takes all input over its screen (the screen's input routing hands it on) and
 * is drawn after the screen.
 */
public final class EditorOverlay {
    /**
     * Height in pixels of the info bar drawn across the top.
     */
    private static final int BAR = 12;

    private final Screen screen;
    private final String id;
    private final ScreenLayout layout;
    private List<EditorItem> items;
    @Nullable private EditorItem selected;
    @Nullable private EditorItem dragging;
    /** Where in the dragged item's rect it was grabbed. */
    private int grabX;
    private int grabY;

    EditorOverlay(Screen screen) {
        this.screen = screen;
        this.id = LayoutApplier.layoutId(screen);
        // The same instance LayoutStore hands out, so edits here reach LayoutApplier at once,
        // until save or forget.
        this.layout = LayoutStore.get(id);
        // Built once here and again by rebind after a show or hide.
        this.items = EditorItems.bind(screen, layout);
    }

    /** The screen being edited. */
    public Screen screen() {
        return screen;
    }

    /** The screen is drawn with its mouse off screen the whole time the editor is open. */
    public boolean hidesScreenMouse() {
        return true;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int accent = Theme.current().palette().accent();
        g.fill(0, 0, screen.width, screen.height, 0x30000000);
        for (EditorItem item : items) {
            Rect r = item.rect;
            // Zero-size items and backdrops get no outline.
            if (r.w() <= 0 || r.h() <= 0 || item.backdrop) continue;
            // The picked item is drawn in the accent colour, a shown item in white and a hidden
            // one in red.
            int colour = item == selected ? accent : item.visible() ? 0xC0FFFFFF : 0x80FF6060;
            g.renderOutline(r.x(), r.y(), r.w(), r.h(), colour);
        }
        Font font = Minecraft.getInstance().font;
        // The bar names the picked item, else the one under the mouse, else the hint.
        EditorItem shown = selected != null ? selected : at(mouseX, mouseY);
        Component line = shown == null ? EditorText.t("hint")
                : shown.name().copy().append(" · ").append(shown.typeName())
                        .append(shown.visible() ? Component.empty() : Component.literal(" · ").append(EditorText.t("hidden")));
        g.fill(0, 0, screen.width, BAR, 0xC0000000);
        g.drawString(font, line, 4, 2, 0xFFFFFFFF);
        Component keys = EditorText.t("keys");
        // Right-aligned with a 4 px margin.
        g.drawString(font, keys, screen.width - 4 - font.width(keys), 2, 0xFFB0B0B0);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Other buttons are taken as well, so no click reaches the screen.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return true;
        // A click on empty space clears the pick.
        selected = at((int) mouseX, (int) mouseY);
        if (selected != null && selected.movable()) {
            dragging = selected;
            // Example: a click at (50, 30) on a rect at (40, 20) grabs at (10, 10), so a move to
            // (80, 60) puts the corner at (70, 50).
            grabX = (int) mouseX - selected.rect.x();
            grabY = (int) mouseY - selected.rect.y();
        }
        return true;
    }

    public boolean mouseMoved(double mouseX, double mouseY) {
        if (dragging != null) {
            moveTo(dragging, (int) mouseX - grabX, (int) mouseY - grabY);
        }
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (dragging != null) {
            // The release point is applied once more before the drag ends.
            moveTo(dragging, (int) mouseX - grabX, (int) mouseY - grabY);
            dragging = null;
        }
        return true;
    }

    public boolean keyPressed(int key, int scancode, int modifiers) {
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        int step = shift ? 10 : 1;
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> close(false);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> close(true);
            case GLFW.GLFW_KEY_TAB -> step(shift ? -1 : 1);
            case GLFW.GLFW_KEY_H -> toggleShown();
            case GLFW.GLFW_KEY_LEFT -> nudge(-step, 0);
            case GLFW.GLFW_KEY_RIGHT -> nudge(step, 0);
            case GLFW.GLFW_KEY_UP -> nudge(0, -step);
            case GLFW.GLFW_KEY_DOWN -> nudge(0, step);
            default -> {
            }
        }
        // Every key is taken, including ones with no binding.
        return true;
    }

    /** The topmost item under the mouse that takes clicks. */
    @Nullable
    private EditorItem at(int x, int y) {
        // Later items are drawn over earlier ones, so the list is searched from its end.
        for (int i = items.size() - 1; i >= 0; i--) {
            EditorItem item = items.get(i);
            Rect r = item.rect;
            if (item.hittable() && x >= r.x() && y >= r.y() && x < r.x() + r.w() && y < r.y() + r.h()) {
                return item;
            }
        }
        return null;
    }

    private void step(int by) {
        if (items.isEmpty()) return;
        // With nothing picked, Tab starts at the first item and Shift+Tab at the last: -1 + 1
        // gives 0, and floorMod(0 - 1, size) gives size - 1.
        int at = selected == null ? (by > 0 ? -1 : 0) : items.indexOf(selected);
        selected = items.get(Math.floorMod(at + by, items.size()));
    }

    private void nudge(int dx, int dy) {
        if (selected != null && selected.movable()) {
            moveTo(selected, selected.rect.x() + dx, selected.rect.y() + dy);
        }
    }

    /** Moves an item's top-left corner to (x, y), on screen and in the layout. */
    private void moveTo(EditorItem item, int x, int y) {
        Rect r = item.rect;
        // Kept whole on screen.
        x = Math.max(0, Math.min(screen.width - r.w(), x));
        y = Math.max(0, Math.min(screen.height - r.h(), y));
        item.rect = Rect.of(x, y, r.w(), r.h());
        if (item.widget != null) item.widget.setPosition(x, y);
        ScreenLayout.Placement p;
        if (item.element != null) {
            p = item.element.place;
        } else if (item.key != null) {
            // A moved vanilla widget is measured from the screen third it now sits in, so it
            // keeps its place when the screen is resized; its size stays its own.
            Anchor a = Anchor.nearest(screen.width, screen.height, item.rect);
            // The first move of a widget adds its entry to moved.
            p = layout.moved.computeIfAbsent(item.key, k -> new ScreenLayout.Placement());
            p.anchor = a.name();
        } else {
            // An item with neither an element nor a key moves on screen only; nothing is stored.
            return;
        }
        Anchor a = Anchor.parse(p.anchor, Anchor.TOP_LEFT);
        // Elements keep their own anchor, and the offset is recomputed against it.
        p.x = a.offsetX(screen.width, x, r.w());
        p.y = a.offsetY(screen.height, y, r.h());
    }

    /** Hides the picked item, or shows it again. */
    private void toggleShown() {
        EditorItem item = selected;
        if (item == null) return;
        if (item.element != null) {
            item.element.visible = !item.element.visible;
            // The element's widget comes or goes with the layout applied again.
            LayoutApplier.apply(screen);
        } else if (item.key != null) {
            boolean hide = !layout.hides(item.key);
            if (hide) layout.hidden.add(item.key);
            else layout.hidden.remove(item.key);
            // Set directly, because apply only ever hides and would not show the widget again.
            if (item.widget != null) item.widget.visible = !hide;
        }
        // Items are built again because apply replaced the element widgets; the pick follows the
        // item's id.
        rebind(item.id);
    }

    private void rebind(String keep) {
        items = EditorItems.bind(screen, layout);
        selected = null;
        for (EditorItem item : items) {
            // No break: if ids repeat, the last match is picked.
            if (item.id.equals(keep)) selected = item;
        }
    }

    /** Ends the editor: saved, or with the stored layout read back. The screen is built again either way. */
    private void close(boolean save) {
        if (save) LayoutStore.save(id);
        else LayoutStore.forget(id);
        // Cleared in LayoutEditor first, then the screen is rebuilt and the stored layout applied
        // to the new widgets.
        LayoutEditor.closed(this);
        if (screen instanceof LayoutApplier.ScreenAccess access) {
            access.slate$rebuild();
            LayoutApplier.apply(screen);
        }
        DevModeButton.editorToggled(screen, false);
    }

    /** Drops the unsaved changes of an editor whose screen went away. */
    void abandon() {
        // The held layout is dropped, so the next get reads the file again.
        LayoutStore.forget(id);
    }
}
