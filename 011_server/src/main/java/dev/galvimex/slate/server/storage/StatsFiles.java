package dev.galvimex.slate.server.storage;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.galvimex.slate.server.SlateServer;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The vanilla statistics of the world folder, read with a streaming parser.
 *
 * Only the stats object is read, and every key goes into an interner so that keys shared by
 * every file exist once instead of once per file.
 */
public final class StatsFiles {

	private final @NotNull Map<UUID, Object2LongMap<String>> stats = new ConcurrentHashMap<>();

	/// What was seen on disk, to read only what has changed.
	private final @NotNull Map<UUID, Long> stamps = new HashMap<>();
	private final @NotNull Map<String, String> keys = new ConcurrentHashMap<>();
	private final @NotNull AtomicBoolean reading = new AtomicBoolean();

	private volatile long readAt;
	private final @NotNull AtomicInteger generation = new AtomicInteger();

	public long readAt() {

		return this.readAt;
	}

	/// Grows when any stats change.
	public int generation() {

		return this.generation.get();
	}

	public @Nullable Object2LongMap<String> of(@NotNull final UUID id) {

		return this.stats.get(id);
	}

	public @NotNull Set<UUID> players() {

		return this.stats.keySet();
	}

	/// Sets the map of one player and counts it as a change.
	public void put(@NotNull final UUID id, @NotNull final Object2LongMap<String> live) {

		this.stats.put(id, live);
		this.generation.incrementAndGet();
	}

	/// Stats keys repeat across every file; share one string for each instead of keeping it once per file.
	public @NotNull String key(@NotNull final String key) {

		final String old = this.keys.putIfAbsent(key, key);
		return (old == null) ? key : old;
	}

	/// Rereads, on the save queue, the files in the folder that changed. Skipped while a read is still running.
	public void refresh(@Nullable final Path dir, @NotNull final Saver saver, final long now) {

		// The flag is cleared in the finally of the queued task, so a failed read never blocks
		// later refreshes. If the save queue is closed, the task is dropped and the flag stays
		// set, so later refreshes are skipped.
		if ((dir == null) || !this.reading.compareAndSet(false, true)) {

			return;
		}
		saver.run(() -> {

			try {

				int read = 0;
				if (Files.isDirectory(dir)) {

					try (final var files = Files.newDirectoryStream(dir, "*.json")) {

						for (final Path file : files) {

							final String name = file.getFileName().toString();
							final UUID id;
							try {

								// the file is named by the player's UUID
								id = UUID.fromString(name.substring(0, name.length() - 5));
							} catch (final IllegalArgumentException ignored) {

								continue;
							}
							final long stamp;
							try {

								stamp = Files.getLastModifiedTime(file).toMillis();
							} catch (final IOException ignored) {

								continue;
							}
							// an unchanged time means the file was already read
							final Long old = this.stamps.get(id);
							// Only an identical time skips the file; any change, even backwards,
							// rereads it.
							if ((old != null) && (old == stamp)) {

								continue;
							}
							final Object2LongMap<String> map = read(file);
							if (map == null) {

								// an unread file is checked again on the next refresh
								continue;
							}
							// The stamp is saved only after a good read, so a failed file is tried
							// again.
							this.stamps.put(id, stamp);
							// This replaces any map set by put for the same player.
							this.stats.put(id, map);
							read++;
						}
					} catch (final IOException ex) {

						SlateServer.LOGGER.warn("[Slate Server] the statistics folder could not be listed: {}", ex.toString());
					}
				}
				if (read > 0) {

					this.generation.incrementAndGet();
				}
				// Set even when the folder is missing or nothing changed, so it is the time of the
				// last check.
				this.readAt = now;
			} finally {

				this.reading.set(false);
			}
		});
	}

	/// Reads the stats object of one file, or null if it could not be read.
	private @Nullable Object2LongMap<String> read(@NotNull final Path file) {

		final Object2LongOpenHashMap<String> out = new Object2LongOpenHashMap<>();
		try (final Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8);
				final JsonReader json = new JsonReader(r)) {

			json.beginObject();
			while (json.hasNext()) {

				if (json.nextName().equals("stats") && (json.peek() == JsonToken.BEGIN_OBJECT)) {

					json.beginObject();
					while (json.hasNext()) {

						// the stat type, then the keys under it
						final String type = json.nextName();
						if (json.peek() != JsonToken.BEGIN_OBJECT) {

							json.skipValue();
							continue;
						}
						json.beginObject();
						while (json.hasNext()) {

							final String value = json.nextName();
							if (json.peek() != JsonToken.NUMBER) {

								json.skipValue();
								continue;
							}
							final long n = json.nextLong();
							// Zero counts are not stored, so a missing key reads as zero.
							if (n != 0L) {

								// Keys join type and name with '|', for example type "a" and name
								// "b" give "a|b", interned so one string is shared.
								out.put(key(type + '|' + value), n);
							}
						}
						json.endObject();
					}
					json.endObject();
				} else {

					json.skipValue();
				}
			}
			json.endObject();
			out.trim();
			return out;
		} catch (final IOException | RuntimeException ignored) {

			// Malformed JSON surfaces as a runtime exception from the parser, so the whole file
			// counts as unread.
			return null;
		}
	}
}
