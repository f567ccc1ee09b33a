package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.quests.QuestsServerConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.QuestBook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The narrow surface the editor is allowed to see, a thin door in front of {@link QuestsServer} and
 * {@link BookEditor}.
 */
public final class BookDoor {
    /** True while both the quest engine and the server are up. */
    public static boolean running() {
        return QuestsServer.engine() != null && QuestsServer.server() != null;
    }

    /** The running server, or null. */
    @Nullable
    public static MinecraftServer server() {
        return QuestsServer.server();
    }

    /** May this player use the editor? */
    public static boolean mayEdit(ServerPlayer player) {
        return QuestsServer.mayEdit(player);
    }

    /** May this command source use the editor, by permission level or as an editing player? */
    public static boolean mayEdit(CommandSourceStack source) {
        if (source.hasPermission(QuestsServerConfig.get().editorPermissionLevel)) return true;
        // A source without the permission level still passes when its entity is a player who may
        // edit; a console or other entity does not.
        return source.getEntity() instanceof ServerPlayer player && QuestsServer.mayEdit(player);
    }

    /** The live book, or null. */
    @Nullable
    public static QuestBook book() {
        return QuestsServer.book();
    }

    /** A cleaned copy of a chapter. */
    public static Chapter cleaned(Chapter chapter) {
        // Cleaning works on a copy, so the chapter passed in is left unchanged.
        return BookEditor.clean(BookJson.copy(chapter));
    }

    /**
     * Write a chapter the editor sent through {@link BookEditor}, built from the chapter's encoded JSON.
     * Returns the outcome code, or "disabled" when no engine is running.
     */
    public static String put(Chapter chapter) {
        QuestEngine engine = QuestsServer.engine();
        if (engine == null) return "disabled";
        QuestEngine.Outcome outcome = BookEditor.editChapter(engine, QuestsServer.bookDir(), chapter.id,
                JsonWire.encode(BookJson.GSON, chapter));
        // Flush even when the outcome is a failure, so whatever the engine queued during the edit
        // still goes out.
        engine.flush();
        return outcome.code();
    }

    /** Delete a chapter through {@link BookEditor}; returns the outcome code, or "disabled" without an engine. */
    public static String remove(String chapterId) {
        QuestEngine engine = QuestsServer.engine();
        if (engine == null) return "disabled";
        QuestEngine.Outcome outcome = BookEditor.deleteChapter(engine, QuestsServer.bookDir(), chapterId);
        engine.flush();
        return outcome.code();
    }

    /**
     * Replace the book's groups, bump its revision and save the head; on a failed write the live book is
     * rolled back. On success the book is repacked and sent to every seat.
     */
    public static String groups(List<QuestBook.Group> groups) {
        QuestEngine engine = QuestsServer.engine();
        if (engine == null) return "disabled";
        QuestBook book = engine.book();
        // Keep the old list and revision so a failed save can restore both together.
        List<QuestBook.Group> before = book.groups;
        long revision = book.revision;
        book.groups = new ArrayList<>(groups);
        // The revision always grows by at least one even if the clock runs behind the stored
        // value; otherwise it jumps to the current time, e.g. revision 5 with clock 1700 gives
        // 1700, revision 2000 with clock 1700 gives 2001.
        book.revision = Math.max(book.revision + 1L, System.currentTimeMillis());
        try {
            BookJson.saveHead(QuestsServer.bookDir(), book);
        } catch (IOException ex) {
            // Roll back so the live book still matches what is on disk.
            SlateQuests.LOGGER.error("[Slate Quests] the head of the book could not be written to {}: {}",
                    QuestsServer.bookDir(), ex.toString());
            book.groups = before;
            book.revision = revision;
            return "write_failed";
        }

        // Repack before sending so every seat receives the book with the new groups and revision.
        engine.repack("");
        for (Seat seat : engine.seats()) engine.sendBook(seat);
        engine.flush();
        return "ok";
    }

    /** The chapter's trigger warnings, each as the part of the line between the chapter prefix and " task ". */
    public static Set<String> unreadable(Chapter chapter) {
        Set<String> out = new LinkedHashSet<>();
        MinecraftServer server = QuestsServer.server();
        // Without a server there are no registries to resolve triggers against, so the result is
        // empty.
        if (server == null) return out;
        // a scratch book holding only this chapter, to build a trigger index for it
        QuestBook scratch = new QuestBook();
        scratch.chapters.put(chapter.id, chapter);
        TriggerIndex index = new TriggerIndex(new BookIndex(scratch), server.registryAccess());
        String prefix = chapter.id + "/";
        for (String line : index.unreadable) {
            int at = line.indexOf(" task ");
            // Skip lines without " task ", lines from other chapters, and lines with nothing
            // between the prefix and " task ", so the substring is never empty or out of range.
            if (at <= prefix.length() || !line.startsWith(prefix)) continue;
            out.add(line.substring(prefix.length(), at));
        }
        return out;
    }

    /** Let the engine look for book changes, then flush. */
    public static void look() {
        QuestEngine engine = QuestsServer.engine();
        // No engine means nothing to look for; nothing is flushed either.
        if (engine == null) return;
        engine.lookFor();
        engine.flush();
    }

    private BookDoor() {
    }
}
