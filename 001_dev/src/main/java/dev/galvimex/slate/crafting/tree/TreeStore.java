package dev.galvimex.slate.crafting.tree;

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
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the crafting trees: saved, pinned and recent ones.
 */
public final class TreeStore {

	/** How many unsaved trees are kept. */
	public static final int RECENT = 8;

	/**
	 * Stored order is the pinned order; saved() and recent() sort copies by lastUsed instead.
	 */
	private final List<TreeEntry> entries = new ArrayList<>();

	/** The id of the tree to show, or {@code null}. */
	public @Nullable String shown;

	/** Whether the dock starts opened. */
	public boolean dockOpen;

	private final @Nullable Path file;
	private boolean dirty;

	public TreeStore(@Nullable Path file) {
		this.file = file;
	}

	public static Path defaultFile() {
		return JsonConfig.dir().resolve("crafting-trees.json");
	}

	/**
	 * The live list, not a copy; changes made through it do not mark the store dirty, so call
	 * touch().
	 */
	public List<TreeEntry> all() {
		return entries;
	}

	/** Saved trees that are pinned, in stored order. */
	public List<TreeEntry> pinned() {
		List<TreeEntry> out = new ArrayList<>();
		for (TreeEntry e : entries) {
			if (e.saved && e.pinned) {
				out.add(e);
			}
		}
		return out;
	}

	/** Saved trees, most recently used first. */
	public List<TreeEntry> saved() {
		List<TreeEntry> out = new ArrayList<>();
		for (TreeEntry e : entries) {
			if (e.saved)
				out.add(e);
		}
		out.sort(Comparator.comparingLong((TreeEntry e) -> e.lastUsed).reversed());
		return out;
	}

	/** Unsaved trees, most recently used first. */
	public List<TreeEntry> recent() {
		List<TreeEntry> out = new ArrayList<>();
		for (TreeEntry e : entries) {
			if (!e.saved)
				out.add(e);
		}
		out.sort(Comparator.comparingLong((TreeEntry e) -> e.lastUsed).reversed());
		return out;
	}

	public @Nullable TreeEntry byId(@Nullable String id) {
		if (id == null)
			return null;
		for (TreeEntry e : entries) {
			if (e.id.equals(id))
				return e;
		}
		return null;
	}

	public TreeEntry create() {
		TreeEntry e = new TreeEntry(UUID.randomUUID().toString());
		e.lastUsed = System.currentTimeMillis();
		entries.add(e);
		dirty = true;
		return e;
	}

	public void remove(TreeEntry entry) {
		if (entries.remove(entry))
			dirty = true;
		// Clears shown even when the entry was not in the store.
		if (entry.id.equals(shown))
			shown = null;
	}

	/**
	 * Drops recent trees beyond {@link #RECENT}, and recent trees with the same goal recipe as
	 * {@code keep} when that one is recent too.
	 */
	public void trimRecent(@Nullable TreeEntry keep) {
		String recipe = keep == null ? null : TreeCodec.goalRecipe(keep.json);
		// A recent keep counts against the limit itself.
		boolean keepIsRecent = keep != null && !keep.saved;
		// With a recent keep, the loop starts counting at 1, so at most seven other recent trees
		// survive.
		int kept = keepIsRecent ? 1 : 0;
		for (TreeEntry e : recent()) {
			if (e == keep)
				continue;
			// Only a recent keep removes same-recipe trees; a saved keep only trims to the limit.
			boolean again = keepIsRecent && recipe != null && recipe.equals(TreeCodec.goalRecipe(e.json));
			if (again || ++kept > RECENT) {
				// Safe while iterating because recent() returns a copy.
				entries.remove(e);
				dirty = true;
			}
		}
	}

	/** Moves a pinned tree to the given position among the pinned ones. */
	public void move(TreeEntry entry, int index) {
		List<TreeEntry> pinned = pinned();
		int from = pinned.indexOf(entry);
		if (from < 0)
			return;
		List<TreeEntry> rest = new ArrayList<>(pinned);
		rest.remove(entry);
		// Clamped against the pinned list without the entry, so any index past the end means last.
		int to = Math.max(0, Math.min(index, rest.size()));
		if (to == from)
			return;

		entries.remove(entry);
		// The entry is placed just before the pinned tree now at that slot, or just after the last
		// pinned one; unpinned trees in between keep their places.
		if (to < rest.size())
			entries.add(entries.indexOf(rest.get(to)), entry);
		else
			entries.add(entries.indexOf(rest.get(rest.size() - 1)) + 1, entry);
		dirty = true;
	}

	/** Marks the store as changed. */
	public void touch() {
		dirty = true;
	}

	public boolean dirty() {
		return dirty;
	}

	/** Reads the file; a missing or unreadable file leaves the store empty. */
	public void load() {
		entries.clear();
		shown = null;
		// A successful load leaves the store clean, so nothing is written until a change.
		dirty = false;
		if (file == null || !Files.isRegularFile(file))
			return;
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			read(JsonConfig.GSON.fromJson(r, JsonObject.class));
		} catch (Exception e) {
			SlateCrafting.LOGGER.warn("[Slate Crafting] could not read {} ({}); starting without saved trees", file, e.toString());
		}
	}

	/** Fills the store from saved JSON; malformed or duplicate entries are skipped. */
	public void read(@Nullable JsonObject json) {
		entries.clear();
		shown = null;
		if (json == null)
			return;
		dockOpen = bool(json.get("dockOpen"));

		JsonElement trees = json.get("trees");
		if (trees != null && trees.isJsonArray()) {
			for (JsonElement el : trees.getAsJsonArray()) {
				if (!el.isJsonObject())
					continue;
				JsonObject o = el.getAsJsonObject();
				JsonElement id = o.get("id");
				JsonElement tree = o.get("tree");
				if (id == null || !id.isJsonPrimitive() || tree == null || !tree.isJsonObject())
					continue;
				// With duplicate ids the first one in the file wins.
				if (byId(id.getAsString()) != null)
					continue;
				TreeEntry e = new TreeEntry(id.getAsString());
				e.saved = bool(o.get("saved"));
				e.pinned = bool(o.get("pinned"));
				JsonElement used = o.get("lastUsed");
				// A missing time becomes 0, which sorts such trees last.
				e.lastUsed = used != null && used.isJsonPrimitive() ? used.getAsLong() : 0L;
				e.json = tree.getAsJsonObject();
				entries.add(e);
			}
		}
		JsonElement was = json.get("shown");
		// A shown id that names no loaded tree is dropped.
		if (was != null && was.isJsonPrimitive() && byId(was.getAsString()) != null)
			shown = was.getAsString();
	}

	private static boolean bool(@Nullable JsonElement el) {
		return el != null && el.isJsonPrimitive() && el.getAsBoolean();
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("version", 1);
		json.addProperty("dockOpen", dockOpen);
		TreeEntry now = byId(shown);
		// Shown is written only if its tree has JSON, since trees without it are skipped below and
		// the id would dangle on reload.
		if (now != null && now.json != null)
			json.addProperty("shown", now.id);

		JsonArray trees = new JsonArray();
		for (TreeEntry e : entries) {
			if (e.json == null)
				continue; // Entries without a tree are not written.
			JsonObject o = new JsonObject();
			o.addProperty("id", e.id);
			if (e.saved)
				o.addProperty("saved", true);
			if (e.pinned)
				o.addProperty("pinned", true);
			o.addProperty("lastUsed", e.lastUsed);
			o.add("tree", e.json);
			trees.add(o);
		}
		json.add("trees", trees);
		return json;
	}

	/** Writes the file through a temporary file, only when something changed. */
	public void save() {
		if (!dirty)
			return;
		// Cleared before the write, so a failed write is not retried until the next change.
		dirty = false;
		if (file == null)
			return;
		try {
			Files.createDirectories(file.getParent());
			// Writing beside the target keeps the move on one file system, so a half-written file
			// never replaces the old one.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, JsonConfig.GSON.toJson(toJson()), StandardCharsets.UTF_8);
			try {
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) { // Falls back when ATOMIC_MOVE fails.
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			SlateCrafting.LOGGER.error("[Slate Crafting] could not write {}", file, e);
		}
	}
}
