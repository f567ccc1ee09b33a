package dev.galvimex.slate.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One settings object kept as a JSON file, {@code <config>/slate/<name>.json}.
 *
 * <p>The object is read on first use; fields the file leaves out keep the values the
 * defaults supplier gives them. A missing file is written with the defaults, so there
 * is always one to edit; a file that cannot be read is left alone and the defaults are used.
 *
 * @param <T> the settings class, with public fields gson can fill
 */
public final class JsonConfig<T> {

    /** The gson every Slate file is written with: indented, characters kept as typed. */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final String name;
    private final Class<T> type;
    private final Supplier<T> defaults;
    private T value;

    private JsonConfig(String name, Class<T> type, Supplier<T> defaults) {
        this.name = name;
        this.type = type;
        this.defaults = defaults;
    }

    /**
     * A handle on {@code <config>/slate/<name>.json}; nothing is read until {@link #get} or
     * {@link #load}.
     */
    public static <T> JsonConfig<T> of(String name, Class<T> type, Supplier<T> defaults) {
        return new JsonConfig<>(name, type, defaults);
    }

    /** The folder Slate's files live in. */
    public static Path dir() {
        // Asked of the platform on each call; nothing is cached here.
        return SlatePlatform.get().configDir().resolve("slate");
    }

    /** This object's file. */
    public Path file() {
        return dir().resolve(name + ".json");
    }

    /** The live object, read from the file the first time. */
    public synchronized T get() {
        // A null value means the file has not been read yet.
        if (value == null) load();
        return value;
    }

    /** Reads the file again, replacing the live object; returns the new one. */
    public synchronized T load() {
        Path file = file();
        T read = null;
        if (Files.isRegularFile(file)) {
            try {
                // Gson builds the object with the type's own no-arg constructor when it has one,
                // so fields missing from the file keep that constructor's values.
                read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
            } catch (IOException | JsonParseException e) {
                // The broken file is not rewritten here, but the next save or update writes the
                // live object, the defaults, over it.
                Slate.LOGGER.warn("[Slate] {} could not be read, the defaults are used: {}", file, e.toString());
            }
            // An empty file reads as null.
            value = read != null ? read : defaults.get();
        } else {
            value = defaults.get();
            // Saved only after value is set, so the get() inside save finds it and does not read
            // the file again.
            save();
        }
        return value;
    }

    /** Whether the file as it is on disk names {@code key} at its top level; false when it is missing or unreadable. */
    public synchronized boolean fileHas(String key) {
        Path file = file();
        if (!Files.isRegularFile(file)) return false;
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // Only top-level keys count. A file holding an array or a bare value answers false.
            // This tells a field left out of the file from one written with its default value.
            return json.isJsonObject() && json.getAsJsonObject().has(key);
        } catch (IOException | JsonParseException e) {
            return false;
        }
    }

        /** Writes the live object to the file. */
    public synchronized void save() {
        Path file = file();
        try {
            // On the first run the slate folder does not exist yet.
            Files.createDirectories(file.getParent());
            // Monitors are reentrant, so calling this from load or update under the same lock does
            // not deadlock.
            Files.writeString(file, GSON.toJson(get()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Slate.LOGGER.warn("[Slate] {} could not be written: {}", file, e.toString());
        }
    }

    /** Changes the live object and saves it. */
    public synchronized void update(Consumer<T> change) {
        // The change and the write run under one lock, so no other update or save on this handle
        // runs between them.
        change.accept(get());
        save();
    }
}
