package dev.galvimex.slate.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.layout.editor.LayoutEditor;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The dev mode pencil — the little edit button in a corner of each screen
 * while the developer setting is on.
 *
 * <p>Hide the button, or move it to another corner, with the
 * {@code devPencil} setting.
 *
 * <p>Registered on {@link SlateEvents#SCREEN_INIT_POST}.
 */
public final class DevModeButton {
    private static final int SIZE = 20;
    private static final int MARGIN = 4;

    /**
     * Where the pencil sits. The config stores the lowercase name
     * (`"bottom_right"` and friends); anything that doesn't match — including
     * nonsense in a hand-edited config — means bottom right, the default.
     */
    public enum Place {
        BOTTOM_RIGHT,
        BOTTOM_LEFT,
        TOP_RIGHT,
        TOP_LEFT,
        /** No pencil at all. */
        HIDDEN;

        /** @param value the config's `devPencil` value; null/unknown → {@link #BOTTOM_RIGHT} */
        public static Place parse(@Nullable String value) {
            if (value != null) {
                for (var p : values()) {
                    // Matching is case-insensitive and ignores surrounding whitespace, so "
                    // Top_Left " from a hand-edited config still parses; a null value never
                    // reaches the loop.
                    if (p.name().equalsIgnoreCase(value.trim())) {
                        return p;
                    }
                }
            }
            // The fallback is bottom right, never HIDDEN, so a mistyped value shows the pencil
            // rather than silently hiding it.
            return BOTTOM_RIGHT;
        }

        /** The config value for this placement — {@link #parse} round-trips it. */
        public String key() {
            // Locale.ROOT keeps the key stable under locales with unusual case rules, so key() and
            // parse() stay inverses.
            return this.name().toLowerCase(Locale.ROOT);
        }

        /** The translated name of this corner: "slate.dev_pencil.bottom_right", etc. */
        public class_2561 title() {
            return class_2561.method_43471("slate.dev_pencil." + this.key());
        }
    }

    /**
     * The pencil itself — an icon button that starts editing the screen it's
     * on. Always {@link SlateButton.Variant#GHOST}.
     */
    public static final class Pencil extends SlateIconButton {
        Pencil(int x, int y, Runnable onPress) {
            super(x, y, SIZE, Icon.EDIT, tooltip(), onPress);
            // The variant is set after super so it overrides whatever the icon button's
            // constructor chose.
            this.variant(SlateButton.Variant.GHOST);
        }
    }

    /** Wires pencil placement to {@link SlateEvents#SCREEN_INIT_POST} (called from {@link SlateClient}). */
    static void init() {
        SlateEvents.SCREEN_INIT_POST.register(DevModeButton::onScreenInit);
        // On a theme change, bring the pencil on the open screen up to date.
        Theme.onChange(() -> {
            // Theme changes may fire off the render thread; touching the open screen's widgets is
            // only done on the render thread, otherwise the pencil waits for the next screen init.
            if (RenderSystem.isOnRenderThread()) {
                refresh(class_310.method_1551().field_1755);
            }
        });
    }

    /** Where the pencil currently sits ({@link Place#BOTTOM_RIGHT} on a fresh config). */
    public static Place place() {
        return Place.parse(Slate.config().devPencil);
    }

    private static class_2561 tooltip() {
        // No key bound → a tooltip that doesn't name a key.
        return SlateClient.EDITOR_KEY.method_1415()
                ? class_2561.method_43471("slate.dev.edit_screen.no_key")
                : class_2561.method_43469("slate.dev.edit_screen.key",
                        SlateClient.EDITOR_KEY.method_16007());
    }

    /** Puts the pencil on a freshly-opened screen, when dev mode is on and the screen allows editing there. */
    private static void onScreenInit(class_437 screen) {
        var place = place();
        // No pencil while an editor is already open, since pressing it would start a second edit
        // of the same screen.
        if (place == Place.HIDDEN || !Slate.config().devMode || LayoutEditor.isEditing() || !LayoutEditor.canEdit(screen)) {
            return;
        }
        // Screens without the ScreenAccess hook get no pencil at all, even with dev mode on.
        if (screen instanceof LayoutApplier.ScreenAccess access) {
            access.slate$add(new Pencil(
                    x(screen, place), y(screen, place),
                    () -> LayoutEditor.start(screen)));
        }
    }

    /** The pencil's x for {@code place} on {@code screen}. */
    private static int x(class_437 screen, Place place) {
        if (place == Place.BOTTOM_LEFT || place == Place.TOP_LEFT) {
            return MARGIN;
        }
        // Right-hand corners anchor to the screen width: on a 320-wide screen x is 320 - 20 - 4 =
        // 296.
        return screen.field_22789 - SIZE - MARGIN;
    }

    /** The pencil's y for {@code place} on {@code screen}. */
    private static int y(class_437 screen, Place place) {
        if (place == Place.TOP_LEFT || place == Place.TOP_RIGHT) {
            return MARGIN;
        }
        // Bottom corners anchor to the screen height: on a 240-high screen y is 240 - 20 - 4 =
        // 216.
        return screen.field_22790 - SIZE - MARGIN;
    }

    /**
     * Moves (or removes) the pencil when dev mode or placement changes at
     * runtime — a screen-open hook only ever adds the pencil, so turning
     * dev mode off, turning it back on, or moving the corner would otherwise
     * leave the pencil on screen (or stuck in its old corner) until the next
     * screen change.
     */
    private static void refresh(@Nullable class_437 screen) {
        if (screen == null || !(screen instanceof LayoutApplier.ScreenAccess access)) {
            return;
        }
        // Pencils are collected first and removed afterwards so the child list is not changed
        // while it is being iterated.
        List<Pencil> pencils = new ArrayList<>();
        for (var child : screen.method_25396()) {
            if (child instanceof Pencil pencil) {
                pencils.add(pencil);
            }
        }
        var place = place();
        if (place == Place.HIDDEN || !Slate.config().devMode) {
            for (var pencil : pencils) {
                access.slate$remove(pencil);
            }
        } else if (pencils.isEmpty()) {
            // While editing, a missing pencil is left for editorToggled to restore when the editor
            // closes.
            if (!LayoutEditor.isEditing()) {
                onScreenInit(screen);
            }
        } else {
            // Move the existing pencils instead of rebuilding them.
            for (var pencil : pencils) {
                // Every pencil found is moved, so duplicates end up stacked in the same corner.
                pencil.method_48229(x(screen, place), y(screen, place));
            }
        }
    }

    /** Called by {@link LayoutEditor}: show/hide the pencil as an editor opens/closes. */
    public static void editorToggled(class_437 screen, boolean editing) {
        boolean found = false;
        for (var child : screen.method_25396()) {
            if (child instanceof Pencil pencil) {
                // Pencils are hidden rather than removed during editing, so closing the editor can
                // show the same instance again.
                pencil.field_22764 = !editing;
                found = true;
            }
        }
        // Only on closing: opening an editor never adds a pencil. onScreenInit still checks dev
        // mode and placement, so this adds nothing when those are off.
        if (!editing && !found) {
            // The screen lost its pencil while editing; put one back.
            onScreenInit(screen);
        }
    }

    private DevModeButton() {
    }
}
