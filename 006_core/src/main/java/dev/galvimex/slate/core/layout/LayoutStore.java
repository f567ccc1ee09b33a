package dev.galvimex.slate.core.layout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Screen layouts on disk: one JSON file per layout id under {@code config/slate/layouts/}, read
 * once and kept in memory.
 */
public final class LayoutStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Keys are layout ids; the values are the live objects the applier and the editor both read
     * and change.
     */
    private static final Map<String, ScreenLayout> LOADED = new ConcurrentHashMap<>();

    /**
     * The layout for {@code id}; an empty layout when there is no file (or it cannot be read). The
     * same instance is returned until {@link #forget} is called, so edits to it show at once.
     */
    public static ScreenLayout get(String id) {
        // The file is read at most once per id until forget. A missing or unreadable file is held
        // as an empty layout too, so it is not read again.
        return LOADED.computeIfAbsent(id, LayoutStore::read);
    }

    /** Writes the layout {@link #get} holds for {@code id} to its file. */
    public static void save(String id) {
        // Writes the held instance, and if none is held yet, the file as read and filled.
        ScreenLayout layout = get(id);
        Path file = file(id);
        try {
            // The layouts folder is made on first save.
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(layout, out);
            }
        } catch (IOException e) {
            // A failed save is only logged, and the held layout keeps its changes.
            Slate.LOGGER.warn("[Slate] could not save the layout {}: {}", id, e.toString());
        }
    }

    /** Drops the layout held for {@code id}, so the next {@link #get} reads the file again. */
    public static void forget(String id) {
        LOADED.remove(id);
    }

    private static ScreenLayout read(String id) {
        Path file = file(id);
        // No file is not an error: the screen gets an empty layout and nothing is logged.
        if (!Files.isRegularFile(file)) return new ScreenLayout();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            ScreenLayout layout = GSON.fromJson(in, ScreenLayout.class);
            // Gson gives null for an empty file.
            return filled(layout == null ? new ScreenLayout() : layout);
        } catch (IOException | JsonParseException e) {
            Slate.LOGGER.warn("[Slate] the layout {} could not be read, so the screen keeps its own: {}", id, e.toString());
            return new ScreenLayout();
        }
    }

    // A file may say null (or leave out) any list; the rest of the code reads them without checks.
    private static ScreenLayout filled(ScreenLayout layout) {
        if (layout.hidden == null) layout.hidden = new ArrayList<>();
        if (layout.moved == null) layout.moved = new LinkedHashMap<>();
        if (layout.elements == null) layout.elements = new ArrayList<>();
        // Elements with no placement are dropped, because rect and the editor read place without a
        // null check.
        layout.elements.removeIf(e -> e == null || e.place == null);
        // Removing through the values view drops the keys of null placements as well.
        layout.moved.values().removeIf(p -> p == null);
        return layout;
    }

    private static Path file(String id) {
        // Ids are class names or namespaced ids; anything a file name cannot hold becomes '_'.
        return SlatePlatform.get().configDir().resolve("slate").resolve("layouts")
                .resolve(id.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
    }

    private LayoutStore() {
    }
}
