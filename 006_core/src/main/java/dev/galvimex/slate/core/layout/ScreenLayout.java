package dev.galvimex.slate.core.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The saved layout of one screen, as stored by {@link LayoutStore} (one JSON file per screen).
 * Public fields so Gson reads and writes it as it is.
 *
 * <ul>
 *   <li>{@link #hidden}: keys ({@link WidgetKey} or {@link LayoutAware.Part} keys) the screen does
 *   not show;</li>
 *   <li>{@link #moved}: vanilla widgets placed somewhere else, by key;</li>
 *   <li>{@link #elements}: custom elements added to the screen, in order;</li>
 *   <li>{@link #background}: what {@link LayoutBackground} draws in place of the screen's own
 *   background; null keeps the screen's.</li>
 * </ul>
 */
public final class ScreenLayout {

    /**
     * Gson builds this through its no-argument constructor. Left-out fields keep these defaults,
     * and fields the file sets to null are replaced in LayoutStore.
     */
    public List<String> hidden = new ArrayList<>();
    public Map<String, Placement> moved = new LinkedHashMap<>();
    public List<Element> elements = new ArrayList<>();
    /** {@code "panorama"}, or a colour {@code "#RRGGBB"} / {@code "#AARRGGBB"}; null for none. */
    @Nullable public String background;

    /** Whether the layout hides the widget or part with this key. */
    public boolean hides(String key) {
        // Null-checked because a layout not read through LayoutStore may hold a null list.
        return hidden != null && hidden.contains(key);
    }

    /** A custom element: an instance of an {@link ElementType} placed on the screen. */
    public static final class Element {
        public String id = "";
        /** The {@link ElementTypes} id. */
        public String type = "";
        public boolean locked;
        /**
         * An invisible element stays in the layout, but LayoutApplier makes no widget for it.
         */
        public boolean visible = true;
        public Placement place = new Placement();
    }

    /**
     * Where a box sits: an offset from an {@link dev.galvimex.slate.core.layout.ui.Anchor} (by
     * name) and a size; a size of zero or less keeps the default one.
     */
    public static final class Placement {
        /**
         * Every shown caller parses this with TOP_LEFT as the fallback for a name it cannot read.
         */
        public String anchor = "TOP_LEFT";
        public int x;
        public int y;
        /**
         * A w or h of zero or less keeps the default: the widget's own size, or the element
         * type's.
         */
        public int w;
        public int h;

        /**
         * Lets Gson create a placement with the default anchor.
         */
        public Placement() {
        }

        public Placement(String anchor, int x, int y, int w, int h) {
            this.anchor = anchor;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
}
