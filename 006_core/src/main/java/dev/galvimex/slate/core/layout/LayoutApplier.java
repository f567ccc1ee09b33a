package dev.galvimex.slate.core.layout;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.layout.ui.Anchor;
import dev.galvimex.slate.core.layout.ui.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;

/**
 * Puts a screen's {@link ScreenLayout} into effect once its widgets are built: hidden widgets are
 * made invisible, moved ones are placed, and a widget is added for each visible custom element
 * whose type is known.
 */
public final class LayoutApplier {

    /**
     * Widget access that every {@link Screen} gets through {@code ScreenMixin}: the screen's own
     * protected add, remove and rebuild.
     */
    public interface ScreenAccess {
        <T extends GuiEventListener & Renderable & NarratableEntry> T slate$add(T widget);

        void slate$remove(GuiEventListener widget);

        void slate$rebuild();
    }

    /** Widgets added for custom elements, per screen, in element order. */
    private static final Map<Screen, List<AbstractWidget>> ADDED = new WeakHashMap<>();

    /** The id a screen's layout is stored under: the screen's class name. */
    public static String layoutId(Screen screen) {
        // Every instance of one screen class shares a single layout.
        return screen.getClass().getName();
    }

    /** The widgets the last {@link #apply} added to {@code screen} for custom elements. */
    public static List<AbstractWidget> addedTo(Screen screen) {
        List<AbstractWidget> added = ADDED.get(screen);
        // A copy, so callers cannot change the list the next apply removes widgets by.
        return added == null ? List.of() : List.copyOf(added);
    }

    /**
     * Applies the screen's layout. Safe to call again on the same widgets (after a resize, or
     * when the layout changed): widgets added last time are removed first.
     */
    public static void apply(Screen screen) {
        if (!(screen instanceof ScreenAccess access)) return;
        // Taken out of the map and removed from the screen first, because each call adds its
        // widgets again; without this a second apply would stack duplicates.
        List<AbstractWidget> old = ADDED.remove(screen);
        if (old != null) {
            for (AbstractWidget w : old) access.slate$remove(w);
        }
        ScreenLayout layout = LayoutStore.get(layoutId(screen));

        for (Map.Entry<AbstractWidget, String> e : WidgetKey.all(screen.children()).entrySet()) {
            AbstractWidget w = e.getKey();
            // This only ever sets visible to false; a widget shown again needs the screen rebuilt
            // or its flag set by the caller.
            if (layout.hides(e.getValue())) w.visible = false;
            ScreenLayout.Placement p = layout.moved.get(e.getValue());
            if (p != null) {
                // A stored size of zero or less keeps the widget's current size.
                int width = p.w > 0 ? p.w : w.getWidth();
                int height = p.h > 0 ? p.h : w.getHeight();
                Anchor a = Anchor.parse(p.anchor, Anchor.TOP_LEFT);
                // The stored offset is resolved against the current screen size on every apply.
                w.setRectangle(width, height, a.x(screen.width, p.x, width), a.y(screen.height, p.y, height));
            }
        }

        List<AbstractWidget> added = new ArrayList<>();
        // Widgets are added in element order, so later elements end up over earlier ones.
        for (ScreenLayout.Element e : layout.elements) {
            // Hidden elements and unknown types get no widget; the editor binds widgets to
            // elements on the same rule.
            if (!e.visible) continue;
            ElementType type = ElementTypes.get(e.type).orElse(null);
            if (type == null) continue;
            try {
                AbstractWidget w = type.create().apply(e, rect(e, type, screen.width, screen.height));
                // A create that returns null adds nothing; the list keeps what slate$add returns.
                if (w != null) added.add(access.slate$add(w));
            } catch (RuntimeException ex) {
                Slate.LOGGER.warn("[Slate] layout element {} ({}) could not be made: {}", e.id, e.type, ex.toString());
            }
        }
        // Nothing is stored when no widget was added, and addedTo then gives an empty list.
        if (!added.isEmpty()) ADDED.put(screen, added);
    }

    /** An element's rect: its placement over the type's default size, against its anchor. */
    private static Rect rect(ScreenLayout.Element e, ElementType type, int sw, int sh) {
        int[] def = type.defaultSize();
        ScreenLayout.Placement p = e.place;
        // defaultSize is read at 0 and 1, so it must hold at least two values. Example: place w 0,
        // default {100, 20} gives width 100.
        int w = p.w > 0 ? p.w : def[0];
        int h = p.h > 0 ? p.h : def[1];
        Anchor a = Anchor.parse(p.anchor, Anchor.TOP_LEFT);
        return Rect.of(a.x(sw, p.x, w), a.y(sh, p.y, h), w, h);
    }

    private LayoutApplier() {
    }
}
