package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.model.BookJson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * reads and writes the holders, one JSON file each.
 *
 * a changed holder is saved a while after its change, and once more when it is released. the JSON is made on the
 * server thread and written on a thread of its own; a holder is read only after any write of his has finished.
 */
final class HolderStore {

	/** how long a change waits before it is saved. */
	private static final long SAVE_AFTER_MS = 5000;
	/** how many holders are saved in one tick at most. */
	private static final int PER_TICK = 4;

	@Nullable
	private final Path dir;

	/** the layout of a holder's file. */
	@SuppressWarnings("FieldCanBeLocal")
	private static final class Saved {
		@SuppressWarnings("unused") String id = "";
		List<String> members = new ArrayList<>();
		Map<String, QuestProgress> quests = new LinkedHashMap<>();
		Map<String, Long> counters = new LinkedHashMap<>();
		long emergencyAt;
	}

	/** the holders in memory. */
	private final Map<UUID, Holder> loaded = new HashMap<>();
	/** the holders waiting to be saved, oldest change first. */
	private final ArrayDeque<Holder> queue = new ArrayDeque<>();
	@Nullable
	private final ExecutorService io;
	/** the writes under way, so that a read can wait for them. */
	private final Map<UUID, Future<?>> writing = new HashMap<>();
	private int ticks;

	HolderStore(@Nullable Path dir) {
		this.dir = dir;
		// with no directory there is no writing thread, and saves and deletes only clear flags.
		this.io = dir == null ? null : Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "Slate Quests IO");
			// a daemon thread does not keep the JVM alive; close waits for the writes instead.
			t.setDaemon(true);
			return t;
		});
	}

	/** loads on a miss. */
	Holder get(UUID id) {
		Holder h = loaded.get(id);
		if (h == null) {
			h = read(id);
			// a holder with no file, or an unreadable one, is still cached, empty.
			loaded.put(id, h);
		}
		return h;
	}

	@Nullable
	Holder peek(UUID id) {
		return loaded.get(id);
	}

	Collection<Holder> loaded() {
		return loaded.values();
	}

	/** marks a change; it is saved SAVE_AFTER_MS after the first one not yet saved. */
	void touch(Holder h, long now) {
		h.dirty = true;
		// later changes do not push back dirtyAt, so a holder that keeps changing is still saved
		// every SAVE_AFTER_MS.
		if (h.queued) return;
		h.queued = true;
		h.dirtyAt = now;
		queue.add(h);
	}

	/** saves what has waited long enough, and forgets finished writes now and then. */
	void tick(long now) {
		// the queue is in order of first change, so the loop stops at the first holder not yet
		// due; at most PER_TICK saves a tick spread out the cost.
		for (int n = 0; n < PER_TICK && !queue.isEmpty() && now - queue.peek().dirtyAt >= SAVE_AFTER_MS; n++) {
			Holder h = queue.poll();
			h.queued = false;
			// a holder already released or replaced is not saved from here.
			if (h.dirty && loaded.get(h.id) == h) save(h);
		}
		// every 1200 ticks finished writes are dropped so the map does not grow with every holder
		// ever saved.
		if (++ticks % 1200 == 0) writing.values().removeIf(Future::isDone);
	}

	/**
	 * saves and unloads a holder nobody holds a seat in any more.
	 */
	void release(Holder h) {
		// a holder still held by a seat, or one that has been replaced in loaded, is left alone.
		if (!h.seats.isEmpty() || loaded.get(h.id) != h) return;
		if (h.dirty) save(h);
		if (h.queued) {
			queue.remove(h);
			h.queued = false;
		}
		loaded.remove(h.id);
	}

	/** drops a holder from memory and deletes his file. */
	void delete(UUID id) {
		Holder h = loaded.remove(id);
		if (h != null) {
			// cleared so a later tick or flush cannot write the holder back after its file is
			// gone.
			h.dirty = false;
			if (h.queued) {
				queue.remove(h);
				h.queued = false;
			}
		}
		if (dir == null || io == null) return;
		Path file = file(id);
		// the delete goes through the same single thread as writes, so it runs after any earlier
		// write of that holder, and a later read waits for it.
		writing.put(id, io.submit(() -> {
			try {
				Files.deleteIfExists(file);
			} catch (IOException e) {
				SlateQuests.LOGGER.warn("[Slate Quests] {} could not be deleted: {}", file, e.toString());
			}
		}));
	}

	/**
	 * renames quest keys in every holder: those in memory are saved soon, the files of the rest are rewritten now.
	 */
	void rename(UnaryOperator<String> to) {
		for (Holder h : loaded.values()) {
			if (rename(h.quests, to)) dirtyNow(h);
		}
		if (dir == null || !Files.isDirectory(dir)) return;
		// pending writes finish first, so a file read here is not out of date or about to be
		// overwritten.
		drain();
		List<Path> files = new ArrayList<>();
		try (Stream<Path> s = Files.list(dir)) {
			s.filter(p -> p.getFileName().toString().endsWith(".json")).forEach(files::add);
		} catch (IOException e) {
			SlateQuests.LOGGER.error("[Slate Quests] {} cannot be listed: {}", dir, e.toString());
		}
		for (Path file : files) {
			String name = file.getFileName().toString();
			UUID id = uuid(name.substring(0, name.length() - ".json".length()));
			// holders in memory were renamed above and are saved from memory, so their files are
			// skipped.
			if (id == null || loaded.containsKey(id)) continue;
			Saved saved = readFile(file);
			if (saved == null || saved.quests == null || !rename(saved.quests, to)) continue;
			// only a file that changed is rewritten.
			try {
				write(file, BookJson.GSON.toJson(saved));
			} catch (IOException e) {
				SlateQuests.LOGGER.error("[Slate Quests] {} could not be rewritten after a rename: {}", file, e.toString());
			}
		}
	}

	/** moves progress to the renamed keys; whether anything moved. */
	private static boolean rename(Map<String, QuestProgress> quests, UnaryOperator<String> to) {
		Map<String, QuestProgress> moved = null;
		Iterator<Map.Entry<String, QuestProgress>> it = quests.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, QuestProgress> e = it.next();
			String key = to.apply(e.getKey());
			// a null from the operator means keep the key as it is.
			if (key == null || key.equals(e.getKey())) continue;
			if (moved == null) moved = new HashMap<>();
			moved.put(key, e.getValue());
			// moved entries are taken out before any are put back, so a rename chain such as a to
			// b and b to c does not carry progress twice.
			it.remove();
		}
		if (moved == null) return false;
		// progress already under the new key is kept.
		for (Map.Entry<String, QuestProgress> e : moved.entrySet()) quests.putIfAbsent(e.getKey(), e.getValue());
		return true;
	}

	/** queues the holder at the front, to be saved on the next tick. */
	private void dirtyNow(Holder h) {
		h.dirty = true;
		if (!h.queued) {
			h.queued = true;
			// dirtyAt of 0 makes it due on the next tick at once.
			h.dirtyAt = 0;
			queue.addFirst(h);
		}
	}

	/** saves every changed holder and waits for the writes. */
	void flush() {
		for (Holder h : loaded.values()) {
			if (h.dirty) save(h);
		}
		// every dirty holder was just saved, so the queue is cleared and each holder's queued flag
		// reset with it.
		for (Holder h : queue) h.queued = false;
		queue.clear();
		drain();
	}

	/** flushes and stops the writing thread. */
	void close() {
		flush();
		if (io == null) return;
		io.shutdown();
		try {
			// the writing thread is given up to 30 seconds; after that the server stops anyway
			// with a warning.
			if (!io.awaitTermination(30, TimeUnit.SECONDS)) SlateQuests.LOGGER.warn("[Slate Quests] progress was still being written when the server stopped");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void drain() {
		for (Future<?> f : writing.values()) await(f);
		writing.clear();
	}

	private static void await(Future<?> f) {
		try {
			// a write that takes over 30 seconds is logged and the caller goes on, possibly
			// reading the old file.
			f.get(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			SlateQuests.LOGGER.warn("[Slate Quests] a write of progress did not finish: {}", e.toString());
		}
	}

	private Path file(UUID id) {
		return dir.resolve(id + ".json");
	}

	private void save(Holder h) {
		// the flag is cleared even without a directory, so a holder that cannot be stored is not
		// retried forever.
		h.dirty = false;
		if (dir == null || io == null) return;
		Saved saved = new Saved();
		saved.id = h.id.toString();
		saved.members = new ArrayList<>(h.members);
		for (Map.Entry<String, QuestProgress> e : h.quests.entrySet()) {
			// quests with no progress are left out of the file.
			if (e.getValue().any()) saved.quests.put(e.getKey(), e.getValue());
		}
		saved.counters.putAll(h.counters);
		saved.emergencyAt = h.emergencyAt;
		// the JSON is made here, so the writing thread never reads the holder.
		String json = BookJson.GSON.toJson(saved);
		Path file = file(h.id);
		writing.put(h.id, io.submit(() -> {
			try {
				write(file, json);
			} catch (IOException e) {
				SlateQuests.LOGGER.error("[Slate Quests] progress could not be written to {}: {}", file, e.toString());
			}
		}));
	}

	private Holder read(UUID id) {
		Holder h = new Holder(id);
		if (dir == null) return h;
		// a write still under way for this holder is awaited before the file is read.
		Future<?> pending = writing.remove(id);
		if (pending != null) await(pending);
		Path file = file(id);
		if (!Files.isRegularFile(file)) return h;
		Saved saved = readFile(file);
		if (saved == null) return h;
		if (saved.members != null) for (String m : saved.members) if (m != null) h.members.add(m);
		if (saved.quests != null) {
			for (Map.Entry<String, QuestProgress> e : saved.quests.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) h.quests.put(e.getKey(), e.getValue().sanitize());
			}
		}
		if (saved.counters != null) {
			for (Map.Entry<String, Long> e : saved.counters.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) h.counters.put(e.getKey(), e.getValue());
			}
		}
		// a negative stored value is read as 0.
		h.emergencyAt = Math.max(0, saved.emergencyAt);
		return h;
	}

	@Nullable
	private static Saved readFile(Path file) {
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			return BookJson.GSON.fromJson(r, Saved.class);
		} catch (Exception e) {
			SlateQuests.LOGGER.error("[Slate Quests] {} cannot be read ({}); it is kept as .broken and the holder starts over", file, e.toString());
			try {
				// the bad file is moved aside so the next save does not overwrite it and it can
				// still be looked at.
				Files.move(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ignored) {
			}
			return null;
		}
	}

	private static void write(Path file, String json) throws IOException {
		Files.createDirectories(file.getParent());
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		// writing to a temporary file and moving it into place means a crash mid-write leaves the
		// old file whole.
		Files.writeString(tmp, json, StandardCharsets.UTF_8);
		try {
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			// where an atomic move is not supported, a plain replace is used instead.
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Nullable
	private static UUID uuid(String text) {
		try {
			return UUID.fromString(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
