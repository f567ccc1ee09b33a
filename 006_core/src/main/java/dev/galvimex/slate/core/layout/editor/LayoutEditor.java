package dev.galvimex.slate.core.layout.editor;

import dev.galvimex.slate.core.client.DevModeButton;
import dev.galvimex.slate.core.layout.LayoutApplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Starts and tracks the layout editor: at most one {@link EditorOverlay}, over the screen it was
 * started on. Leaving that screen drops the editor and its unsaved changes.
 */
public final class LayoutEditor {
    /**
     * At most one editor at a time, across all screens.
     */
    @Nullable private static EditorOverlay open;

    /** Opens the editor over {@code screen}, unless one is open already or the screen cannot be edited. */
    public static void start(Screen screen) {
        // A start while an editor is open does nothing.
        if (isEditing() || !canEdit(screen)) return;
        open = new EditorOverlay(screen);
        DevModeButton.editorToggled(screen, true);
    }

    public static boolean isEditing() {
        // Goes through overlay(), so asking also drops an editor whose screen went away.
        return overlay() != null;
    }

    /** Only screens with widget access (every vanilla screen, through ScreenMixin) can be edited. */
    public static boolean canEdit(@Nullable Screen screen) {
        return screen instanceof LayoutApplier.ScreenAccess;
    }

    /** The open editor, or null; one whose screen is no longer shown is dropped here. */
    @Nullable
    public static EditorOverlay overlay() {
        EditorOverlay o = open;
        // Compared by identity, so a new instance of the same screen class also ends the editor.
        if (o != null && Minecraft.getInstance().screen != o.screen()) {
            open = null;
            // Its unsaved edits are thrown away.
            o.abandon();
            return null;
        }
        return o;
    }

    /** Called by the overlay as it closes. */
    static void closed(EditorOverlay overlay) {
        // Cleared only for the editor that is open, so an older overlay closing later cannot drop
        // a newer one.
        if (open == overlay) open = null;
    }

    private LayoutEditor() {
    }
}
