package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.ui.BookExtensions;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Entry point for the quest editor. Init wires the editor extension into the book and
 * registers the edit session's retry tick; opening puts the book on screen in edit mode.
 */
public final class QuestEditor {
    private static boolean initialised;

    /** Idempotent. */
    public static synchronized void init() {
        // The flag is read and set under the class lock, so concurrent calls register the
        // extension and tick handler only once.
        if (initialised) {
            return;
        }
        initialised = true;

        BookExtensions.register(new EditorExtension());
        SlateEvents.CLIENT_TICK_END.register((Runnable) EditSession::tickRetries);

        EditorShots.init();
    }

    /** True when the client may edit quests. */
    public static boolean available() {
        return QuestsState.canEdit();
    }

    /** Opens the book on {@code chapterId} with editing live. Does nothing when editing isn't available. */
    public static void open(@Nullable final Screen parent, @Nullable final String chapterId) {
        if (!available()) {
            return;
        }
        // Edit mode and the target chapter are set before the screen is built so it opens on that
        // chapter in edit mode.
        EditSession.want(true);
        QuestsClient.target(chapterId, null);
        final QuestBookScreen screen = new QuestBookScreen(parent);
        // Prepare the edit session before the screen's first build.
        EditSession.of(screen).beforeFirstBuild();
        Minecraft.getInstance().setScreen(screen);
    }

    private QuestEditor() {
    }
}
