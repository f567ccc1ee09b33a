package dev.galvimex.slate.quests.server.adv;

import com.google.gson.JsonObject;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Ids;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * The chapters kept from advancement trees, written under quests-adv/, one chapter per JSON file named after the chapter id.
 */
final class AdvStore {

    /** One chapter as it is written to disk: the root it came from, its options and the chapter itself. */
    static final class Kept {
        /** The root advancement it was taken from. */
        String root = "";
        long at;
        AdvOptions options = new AdvOptions();
        @Nullable JsonObject chapter;
    }

    static Path dir() {
        return JsonConfig.dir().resolve("quests-adv");
    }

    private static Path file(String chapterId) {
        return dir().resolve(chapterId + ".json");
    }

    /** Reads the chapter from disk, or null when the id is invalid or the file is missing or cannot be parsed. */
    static @Nullable Kept read(String chapterId) {
        // An invalid id gives null before any path is built, so no file outside quests-adv/ is
        // ever read.
        if (!Ids.valid(chapterId)) return null;
        String text = text(chapterId);
        if (text == null) return null;
        try {
            Kept kept = BookJson.GSON.fromJson(text, Kept.class);
            if (kept == null) return null;
            // Gson leaves a field null when the file sets it to null, so the defaults are put back
            // here for callers that never check.
            if (kept.root == null) kept.root = "";
            if (kept.options == null) kept.options = new AdvOptions();
            kept.options.sanitize();
            return kept;
        } catch (RuntimeException e) {
            SlateQuests.LOGGER.warn("[Slate Quests] {} cannot be read and is left aside: {}", file(chapterId), String.valueOf(e));
            return null;
        }
    }

    /** What is written in the file, word for word, or null when it is not there or cannot be read. */
    static @Nullable String text(String chapterId) {
        if (!Ids.valid(chapterId)) return null;
        Path file = file(chapterId);
        if (!Files.isRegularFile(file)) return null;
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes one chapter as pretty-printed JSON. */
    static void write(String chapterId, Kept kept) {
        restore(chapterId, BookJson.PRETTY.toJson(kept));
    }

    /**
     * Puts the given text in the chapter's file, or deletes the file when the text is null. The text goes to a temporary file next to it first and is then moved into place.
     */
    static void restore(String chapterId, @Nullable String text) {
        if (!Ids.valid(chapterId)) return;
        Path file = file(chapterId);
        try {
            if (text == null) {
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(file.getParent());
            // The temporary file sits in the same folder so the move stays on one file system and
            // can be atomic.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // A trailing newline is added only when the text lacks one, so restoring text read by
            // text() gives back the same bytes.
            Files.writeString(tmp, text.endsWith("\n") ? text : text + "\n", StandardCharsets.UTF_8);
            // With ATOMIC_MOVE a reader sees either the old file or the new one, never half of it;
            // where the file system cannot do it, the move fails and is logged.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            SlateQuests.LOGGER.warn("[Slate Quests] {} could not be written: {}", file, String.valueOf(e));
        }
    }

    /** Every readable kept chapter, keyed by its chapter id, in file name order. */
    static Map<String, Kept> all() {
        Map<String, Kept> out = new LinkedHashMap<>();
        Path dir = dir();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting gives the file name order that the LinkedHashMap then keeps.
            for (Path p : files.sorted().toList()) {
                String name = p.getFileName().toString();
                if (!name.endsWith(".json")) continue;
                // The id is the name with .json taken off; read() checks it again, so a name that
                // is not a valid id is dropped.
                String id = name.substring(0, name.length() - ".json".length());
                Kept kept = read(id);
                if (kept != null) out.put(id, kept);
            }
        } catch (IOException e) {
            SlateQuests.LOGGER.warn("[Slate Quests] {} cannot be listed: {}", dir, String.valueOf(e));
        }
        return out;
    }

    private AdvStore() {}
}
