package dev.galvimex.slate.core.layout.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ElementType;
import dev.galvimex.slate.core.layout.LayoutAware;
import dev.galvimex.slate.core.layout.ScreenLayout;
import dev.galvimex.slate.core.layout.WidgetKey;
import dev.galvimex.slate.core.layout.ui.Rect;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;

import org.jetbrains.annotations.Nullable;

/**
 * One row in the layout editor: a vanilla widget ({@code widget} non-null, {@code element} null),
 * a custom element ({@code element} non-null), a non-widget screen part, or a hidden key with
 * nothing live behind it (a ghost). Rect is a top-left rect in screen pixels.
 */
final class EditorItem {

    /**
     * The prefix keeps vanilla keys and custom element ids in separate namespaces, so a widget key
     * equal to an element id still yields distinct ids; parts and ghosts share the "w:" form with
     * vanilla widgets.
     */
    final String id;                       // "w:<key>" vanilla / "e:<elementId>" custom
    @Nullable final String key;            // vanilla widget key (null for custom)
    @Nullable final ScreenLayout.Element element; // custom element (null for vanilla widget)
    @Nullable final ElementType type;      // element type definition
    @Nullable final class_339 widget;      // live widget, if any
    @Nullable final LayoutAware.Part part; // a non-widget screen part; null otherwise
    final boolean backdrop;                // a fullscreen panel/background; never clickable
    /** Shown flag for a part or a ghost, which has no live widget to ask. */
    private final boolean shown;
    /**
     * Not final: the editor replaces it as an item is dragged or resized, while every other field
     * stays fixed for the item's life.
     */
    Rect rect; // top-left rect in screen px

    private EditorItem(String id, @Nullable String key, @Nullable ScreenLayout.Element element,
                       @Nullable ElementType type, @Nullable class_339 widget,
                       @Nullable LayoutAware.Part part, boolean backdrop, boolean shown, Rect rect) {
        this.id = id;
        this.key = key;
        this.element = element;
        this.type = type;
        this.widget = widget;
        this.part = part;
        this.backdrop = backdrop;
        this.shown = shown;
        this.rect = rect;
    }

    static EditorItem vanilla(String key, class_339 w, boolean backdrop) {
        // Vanilla items always start shown; their visibility is read from the live widget instead
        // of the stored flag.
        return new EditorItem("w:" + key, key, null, null, w, null, backdrop, true,
                Rect.of(w.method_46426(), w.method_46427(),
                        w.method_25368(), w.method_25364()));
    }

    static EditorItem custom(ScreenLayout.Element e, @Nullable ElementType type, @Nullable class_339 w, Rect rect) {
        return new EditorItem("e:" + e.id, null, e, type, w, null, false, true, rect);
    }

    /** A non-widget part (a drawn label/panel/image). */
    static EditorItem part(LayoutAware.Part part, boolean shown) {
        // A part that reports no rect gets a zero-size one, which hittable() then rejects, so it
        // stays listed but cannot be clicked.
        Rect r = part.rect() == null ? Rect.of(0, 0, 0, 0) : part.rect();
        return new EditorItem("w:" + part.key(), part.key(), null, null, null, part, false, shown, r);
    }

    /** A hidden key we have no live widget or part for (still shown in the list). */
    static EditorItem ghost(String key) {
        // A ghost is always stored as not shown and has zero size, so it is never hittable.
        return new EditorItem("w:" + key, key, null, null, null, null, false, false,
                Rect.of(0, 0, 0, 0));
    }

    boolean isCustom() {
        return element != null;
    }

    boolean isPart() {
        return part != null;
    }

    /**
     * An item with neither a custom element nor a live widget (a part or a ghost) is fixed,
     * not draggable/resizable.
     */
    boolean fixed() {
        return element == null && widget == null;
    }

    boolean visible() {
        // Custom elements answer from their saved flag even when a live widget is bound, so the
        // layout stays the source of truth.
        if (element != null) return element.visible;
        if (widget != null) return widget.field_22764;
        return shown; // a part or a ghost carries its own shown flag
    }

    boolean locked() {
        return element != null && element.locked;
    }

    /** Whether this item can receive clicks in the canvas. */
    boolean hittable() {
        if (!visible() || backdrop) return false;
        // Parts need a positive area to be clicked; vanilla and custom items need a live widget,
        // so a custom element without a bound widget is not hittable.
        return part != null ? rect.w() > 0 && rect.h() > 0 : widget != null;
    }

    /**
     * Whether dragging/resize-handles apply. Excludes {@link #locked()} elements,
     * fullscreen backdrops, and {@link #fixed() fixed} items.
     */
    boolean movable() {
        return !locked() && !backdrop && !fixed();
    }

    class_2561 name() {
        if (element != null) return class_2561.method_43470(element.id);
        if (part != null) return part.name();
        // A ghost is named through its key; "?" covers the case of having neither key nor widget.
        if (widget == null) return key == null ? class_2561.method_43470("?") : WidgetKey.name(key);
        return class_2561.method_43470(widgetName(widget));
    }

    class_2561 typeName() {
        if (element != null) return type != null ? type.label() : class_2561.method_43470(element.type);
        if (part != null) return EditorText.t("item.part");
        return widget == null ? EditorText.t("item.left_out")
                : class_2561.method_43470(widget.getClass().getSimpleName());
    }

    Icon icon() {
        if (element != null) return type != null ? type.icon() : Icon.QUESTION;
        if (part != null) return Icon.IMAGE;
        if (widget instanceof class_342) return Icon.TEXT;
        if (widget instanceof class_4286) return Icon.CHECK;
        if (widget instanceof class_4185) return Icon.TOGGLE;
        // Any widget type not matched above gets the panel icon; a ghost falls back to the toggle
        // icon.
        return widget == null ? Icon.TOGGLE : Icon.PANEL;
    }

    /** Best human label for a vanilla widget. */
    static String widgetName(class_339 w) {
        class_2561 m = w.method_25369();
        // A blank or whitespace-only message falls back to the class name, so the label is never
        // empty.
        String s = m == null ? "" : m.getString().trim();
        return s.isEmpty() ? w.getClass().getSimpleName() : s;
    }

    @Override
    public String toString() {
        return id;
    }
}
