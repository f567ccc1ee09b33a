package dev.galvimex.slate.core.layout.editor;

import dev.galvimex.slate.core.client.DevModeButton;
import dev.galvimex.slate.core.layout.ElementType;
import dev.galvimex.slate.core.layout.ElementTypes;
import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.layout.LayoutAware;
import dev.galvimex.slate.core.layout.ScreenLayout;
import dev.galvimex.slate.core.layout.WidgetKey;
import dev.galvimex.slate.core.layout.ui.Anchor;
import dev.galvimex.slate.core.layout.ui.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Assembles the editor's item list for one screen: non-widget parts, live vanilla widgets,
 * hidden ghost keys, and custom elements bound to the widgets the layout added for them.
 */
final class EditorItems {

    /** Bind the current widget list to stable editor items: parts, live widgets, ghosts, then custom ones (layout order). */
    static List<EditorItem> bind(class_437 screen, ScreenLayout layout) {
        List<EditorItem> out = new ArrayList<>();
        List<class_339> added = LayoutApplier.addedTo(screen);

        // Widgets added for custom elements; kept out of the vanilla widget list.
        Set<class_339> addedSet = Collections.newSetFromMap(new IdentityHashMap<>());
        addedSet.addAll(added);

        Set<String> seen = new HashSet<>(); // a key may name both a widget and a part; show one.

        // Non-widget parts (drawn by the screen itself outside every widget).
        if (screen instanceof LayoutAware aware) {
            List<LayoutAware.Part> parts;
            // A failing part provider must not break the editor; the screen is then shown with no
            // parts.
            try {
                parts = aware.layoutParts();
            } catch (RuntimeException ignored) {
                parts = List.of();
            }
            for (LayoutAware.Part p : parts) {
                // Parts are added first, so when a key names both a part and a widget the part
                // wins and the widget is skipped.
                if (p != null && seen.add(p.key())) {
                    out.add(EditorItem.part(p, !layout.hides(p.key())));
                }
            }
        }

        // Vanilla widgets as keyed items, live ones first, ghost hidden ones after.
        Map<class_339, String> keys = WidgetKey.all(screen.method_25396());
        for (class_364 l : screen.method_25396()) {
            // The editor's own pencil button is never offered as an editable item.
            if (l instanceof class_339 w && !addedSet.contains(w) && !(w instanceof DevModeButton.Pencil)) {
                String key = keys.get(w);
                // Widgets without a key cannot be saved in a layout, so they are left out.
                if (key != null && seen.add(key)) out.add(EditorItem.vanilla(key, w, backdrop(w, screen)));
            }
        }
        // Keys that are hidden but have no live widget or part this open: listed as ghosts.
        for (String key : layout.hidden) {
            // Only hidden keys not already listed as a part or live widget become ghosts.
            if (key != null && seen.add(key)) out.add(EditorItem.ghost(key));
        }

        // Custom elements: match each visible element to the next added widget, in order,
        // by its expected position, append all.
        List<ScreenLayout.Element> els = layout.elements;
        // j walks the added widgets in order; each is bound to at most one element and never
        // revisited.
        int j = 0;
        for (int i = 0; i < els.size(); i++) {
            ScreenLayout.Element e = els.get(i);
            ElementType type = ElementTypes.get(e.type).orElse(null);
            Rect expected = expectedRect(e, type, screen.field_22789, screen.field_22790);
            class_339 w = null;
            // Hidden elements and ones whose type is unknown never consume an added widget,
            // matching that no widget is added for them.
            if (e.visible && type != null && j < added.size()) {
                class_339 cand = added.get(j);
                if (at(cand, expected)) {
                    w = cand;
                    j++;
                } else if (!fitsLater(cand, els, i + 1, screen)) {
                    // No later element expects the candidate either, so it belongs to this one.
                    w = cand;
                    j++;
                }
            }
            // With no bound widget the element is shown at its computed rect, which may not match
            // anything on screen.
            Rect rect = w != null ? Rect.of(w.method_46426(), w.method_46427(), w.method_25368(), w.method_25364()) : expected;
            out.add(EditorItem.custom(e, type, w, rect));
        }
        return out;
    }

    // A widget covering at least 90% of the screen in both directions is treated as a backdrop.
    private static boolean backdrop(class_339 w, class_437 screen) {
        // With a 320x240 screen, a widget at least 288 wide and 216 tall counts.
        return w.method_25368() >= screen.field_22789 * 0.9 && w.method_25364() >= screen.field_22790 * 0.9;
    }

    // Where a widget currently sits should match where its element's placement puts it.
    private static boolean at(class_339 w, Rect r) {
        // Only the top-left corner is compared; size may differ from the expected rect.
        return w.method_46426() == r.x() && w.method_46427() == r.y();
    }

    /**
     * Whether a later visible element expects {@code cand} at its position.
     */
    private static boolean fitsLater(class_339 cand, List<ScreenLayout.Element> els, int from, class_437 screen) {
        for (int k = from; k < els.size(); k++) {
            ScreenLayout.Element e2 = els.get(k);
            if (!e2.visible) {
                continue;
            }
            ElementType t2 = ElementTypes.get(e2.type).orElse(null);
            if (t2 != null && at(cand, expectedRect(e2, t2, screen.field_22789, screen.field_22790))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rect an element occupies before any binding: type defaults overlaid by its saved
     * {@link ScreenLayout.Placement}, resolved against its anchor. Used as the bind heuristic
     * and, for an element without a bound widget, as its displayed rect.
     */
    static Rect expectedRect(ScreenLayout.Element e, @Nullable ElementType type, int sw, int sh) {
        // An unknown type falls back to 100x20.
        int[] def = type == null ? new int[]{100, 20} : type.defaultSize();
        ScreenLayout.Placement p = e.place;
        // A zero or negative saved size means "use the type default", so only positive values
        // override it.
        int w = p.w > 0 ? p.w : def[0];
        int h = p.h > 0 ? p.h : def[1];
        Anchor a = Anchor.parse(p.anchor, Anchor.TOP_LEFT);
        return Rect.of(a.x(sw, p.x, w), a.y(sh, p.y, h), w, h);
    }

    private EditorItems() {
    }
}
