package dev.galvimex.slate.crafting.team;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Every team pin, saved in one JSON file together with a random id naming the
 * world the pins belong to.
 */
final class PinStore {
	private static final class Data {
		/**
		 * Written with the file; reading ignores it.
		 */
		int version = 1;
		String world = "";
		Map<String, List<Pin>> teams = new LinkedHashMap<>();
	}

	@Nullable private final Path file;
	private Data data = new Data();
	private boolean dirty;

	PinStore(@Nullable Path file) {this.file = file;}

	String world() {
		if (data.world == null || data.world.isBlank()) {
			// Generated lazily and marked dirty so the fresh id is written on the next save.
			data.world = UUID.randomUUID().toString();
			dirty = true;
		}
		return data.world;
	}

	List<Pin> pins(UUID team) {
		List<Pin> pins = data.teams.get(team.toString());
		// The shared empty list is immutable; callers must not add to what is returned.
		return pins == null ? List.of() : pins;
	}

	void add(UUID team, Pin pin) {
		data.teams.computeIfAbsent(team.toString(), k -> new ArrayList<>()).add(pin);
		dirty = true;
	}

	void remove(UUID team, Pin pin) {
		List<Pin> pins = data.teams.get(team.toString());
		// Removal goes by identity or equals of Pin, which is not overridden, so it must be the
		// stored instance.
		if (pins == null || !pins.remove(pin)) return;
		// Empty teams are dropped so the file keeps no empty entries.
		if (pins.isEmpty()) data.teams.remove(team.toString());
		dirty = true;
	}

	void drop(UUID team) {
		if (data.teams.remove(team.toString()) != null) dirty = true;
	}

	boolean dirty() {return dirty;}

	/** Reads the file, a missing or unreadable one keeps no pins but names a fresh world. */
	void load() {
		// Reset before reading so a failed read leaves nothing of the earlier state.
		data = new Data();
		dirty = false;
		if (file != null && Files.isRegularFile(file)) {
			try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				Data read = JsonConfig.GSON.fromJson(r, Data.class);
				if (read != null) data = read;
			}
			catch (Exception e) {
				SlateCrafting.LOGGER.warn(
						"[Slate Crafting] could not read the team pins of {} ({}); the teams start without pins", file, e.toString());
			}
		}
		// A file is never trusted, only what looks like a pin stays.
		if (data.teams == null) data.teams = new LinkedHashMap<>();
		// Null lists are removed first, since the next line would fail on them.
		data.teams.entrySet().removeIf(entry -> entry.getValue() == null);
		for (List<Pin> pins : data.teams.values()) pins.removeIf(p -> p == null || !p.sanitize());
		// Runs after sanitizing, since that can empty a team's list.
		data.teams.entrySet().removeIf(entry -> entry.getValue().isEmpty());
		// Ensures a world id even for a missing or empty file.
		world();
	}

	/**
	 * When something changed, writes all pins to {@code <file>.tmp} first and moves
	 * it over, an atomic rename where the file system has one and a plain replace
	 * where it does not.
	 */
	void save() {
		if (!dirty) return;
		// Cleared before writing; a failed write is not retried until something changes again.
		dirty = false;
		if (file == null) return;
		try {
			Files.createDirectories(file.getParent());
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, JsonConfig.GSON.toJson(data), StandardCharsets.UTF_8);
			try {
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
			catch (IOException e) {
				// Fallback when the file system cannot move atomically; a crash here may leave the
				// old file or the temp file.
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (IOException e) {
			SlateCrafting.LOGGER.error("[Slate Crafting] could not write the team pins to {}", file, e);
		}
	}
}
