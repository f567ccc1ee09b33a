package dev.galvimex.slate.menu.client.debug;

import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.SlateMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The F3 screen in the Slate theme: the game's text columns are handed to {@link DebugText}, which draws them as
 * themed plates, and are then emptied so the game does not draw them again. After a failure the game's own F3
 * screen is left alone.
 */
public final class DebugRestyle {

    /** Set once drawing failed; the game's own text is drawn for the rest of the session. */
    private static boolean failed;

    private DebugRestyle() {}

    /** The theme the F3 screen is drawn in: the one chosen for the game's screens. */
    public static Theme theme() {
        // The F3 screen is drawn in the variant of the global style.
        return Theme.variant(Theme.globalStyle());
    }

    /**
     * Forge's debug-text event: draws both columns themed and empties the lists. Listeners that ran before have
     * already changed the lists, so their lines are drawn too.
     */
    public static void forgeLines(GuiGraphics g, List<String> left, List<String> right) {
        // The flag is never cleared, so after one failure the game draws F3 until restart.
        if (failed) return;
        try {
            // The boolean marks the left column.
            DebugText.draw(g, left, true);
            DebugText.draw(g, right, false);
        } catch (RuntimeException e) {
            // This returns before clearing, so the untouched lists are left for the game to draw.
            failed = true;
            SlateMenu.LOGGER.error("[Slate Menu] drawing the F3 screen failed; the game draws it for the rest of the session", e);
            return;
        }
        // The lists are emptied only after both columns were drawn; otherwise the game would draw
        // the lines a second time.
        left.clear();
        right.clear();
    }
}
