package dev.galvimex.slate.quests.client;

import dev.galvimex.slate.quests.SlateQuests;

import net.minecraft.client.Minecraft;

/**
 * Presents Slate's quest UI in the place of FTB Quests' own. FTB Quests' file object is only
 * touched reflectively.
 */
public final class FtbTakeover {

    /** Reads the setting live; any failure counts as off. */
    public static boolean active() {
        // Any exception, including a missing class, yields false so FTB Quests keeps its own
        // screen.
        try {
            return QuestsState.replacesFtb();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Set after the first warning so repeated failures do not flood the log.
     */
    private static boolean complained;

    /**
     * @return {@code true} when Slate answered an FTB Quests open in its place; {@code false} when
     *   FTB Quests should open its own screen (takeover off, FTB file in edit mode, or failure).
     */
    public static boolean open(Object file) {
        if (!active()) return false;

        // Their editing state fits their editor best — leave that to them.
        try {
            // A failed reflective lookup is ignored and counts as not editing, so the takeover
            // continues.
            if (Boolean.TRUE.equals(file.getClass().getMethod("canEdit").invoke(file))) return false;
        } catch (Throwable ignored) { }

        try {
            // Open on the client thread's next task rather than synchronously.
            Minecraft mc = Minecraft.getInstance();
            // Deferred to the client thread's queue so the screen opens outside FTB's own call
            // stack.
            mc.execute(() -> QuestsClient.open(null, null));
            return true;
        } catch (Throwable t) {
            // Warn once, then let FTB Quests open its own screen.
            if (!complained) {
                complained = true;
                // Logs only the exception's text, without a stack trace.
                SlateQuests.LOGGER.warn("[Slate Quests] Slate's book could not be opened in the place of FTB Quests' ({}); FTB Quests' own opens", t.toString());
            }
            return false;
        }
    }

    private FtbTakeover() { }

}
