package dev.galvimex.slate.crafting.team.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Which pinned recipes this player has already been handed, per world+team.
 *
 * <p>If the file cannot be read, nothing is assumed given; the worst case is a pinned recipe
 * being handed over again.
 */
public final class GivenOnce {

	// World+team -> recipe ids already handed out.
	private final Map<String, Set<String>> given = new LinkedHashMap<>();

	@Nullable private final Path file;

	private boolean dirty;

	public GivenOnce(@Nullable Path file) {
		this.file = file;
	}

	/**
	 * Example: world "overworld" and team "abc" give the key "overworld/abc".
	 */
	public static String key(String worldKey, String team) {
		return worldKey + "/" + team;
	}

	/** @return true when the recipe has already been given for this key */
	public boolean has(String key, String recipeId) {
		Set<String> set = given.get(key);
		return set != null && set.contains(recipeId);
	}

	/**
	 * Everything pinned that has not yet been handed over — and remembers that it now will be,
	 * whether or not the caller actually manages to deliver.
	 */
	public List<String> due(String key, Collection<String> pinned) {
		List<String> out = new ArrayList<>();
		for (String id : pinned) {
			// A recipe pinned twice in one call is handed over only once.
			if (!has(key, id) && !out.contains(id)) out.add(id);
		}
		// Marking happens before the caller delivers, so a delivery that fails is never tried
		// again.
		for (String id : out) mark(key, id);
		return out;
	}

	/** Remember one recipe as given, without handing anything over */
	public void mark(String key, String recipeId) {
		// Only a recipe that is new for this key marks the file as needing a save.
		if (given.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(recipeId)) dirty = true;
	}

	public void load() {
		// Reloading throws away anything not yet saved.
		given.clear();
		dirty = false;
		if (file == null || !Files.isRegularFile(file)) return; // nothing given yet

		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			JsonObject json = JsonConfig.GSON.fromJson(r, JsonObject.class);
			JsonElement all = json == null ? null : json.get("given");
			if (all == null || !all.isJsonObject()) return;

			for (Map.Entry<String, JsonElement> e : all.getAsJsonObject().entrySet()) {
				// Entries that are not arrays are skipped, and so are array elements that are not
				// primitives, so one bad entry does not lose the rest.
				if (!e.getValue().isJsonArray()) continue;
				Set<String> set = new LinkedHashSet<>();
				for (JsonElement el : e.getValue().getAsJsonArray()) {
					if (el.isJsonPrimitive()) set.add(el.getAsString());
				}
				given.put(e.getKey(), set);
			}
		} catch (Exception e) {
			// Losing this only costs a redundant gift.
			SlateCrafting.LOGGER.warn("[Slate Crafting] could not read {} ({}); pinned recipes may be given again", file, e.toString());
		}
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("version", 1);

		JsonObject all = new JsonObject();
		for (Map.Entry<String, Set<String>> e : given.entrySet()) {
			JsonArray arr = new JsonArray();
			for (String id : e.getValue()) arr.add(id);
			all.add(e.getKey(), arr);
		}
		json.add("given", all);
		return json;
	}

	/** Write only when something changed since the last save */
	public void save() {
		// The flag is cleared before writing, so a write that fails is not retried until something
		// else changes.
		if (!dirty) return;
		dirty = false;
		if (file == null) return;

		try {
			Files.createDirectories(file.getParent());
			// Writing to a sibling file and then moving it means a crash part way through cannot
			// leave a half-written file in place.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, JsonConfig.GSON.toJson(toJson()), StandardCharsets.UTF_8);
			try {
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				// Not every file system can move atomically; this fallback still replaces the
				// file, but without that guarantee.
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			SlateCrafting.LOGGER.error("[Slate Crafting] could not write {}", file, e);
		}
	}
}
