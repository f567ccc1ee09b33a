package dev.galvimex.slate.server.storage;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.model.AdminData.AuditEntry;
import dev.galvimex.slate.server.model.AdminData.AuditPage;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AuditLog {

	/// How many entries are kept in memory.
	public static final int KEPT = 20_000;

	/// Where the log lives, or null when nothing is written to disk.
	private final @Nullable Path file;
	private final @NotNull Saver saver;
	private final @NotNull ArrayDeque<AuditEntry> entries = new ArrayDeque<>();

	public AuditLog(@Nullable final Path file, @NotNull final Saver saver) {

		this.file = file;
		this.saver = saver;
	}

	/// Reads what is kept from the file, oldest first. Drops anything older than the keep time.
	public void load(final int keepDays, final long now) {

		this.entries.clear();
		if ((this.file == null) || !Files.isRegularFile(this.file)) {

			return;
		}
		// Zero or fewer days keeps everything. Example: keepDays 7 gives now minus 604,800,000 ms.
		final long oldest = (keepDays <= 0) ? Long.MIN_VALUE : now - ((long) keepDays * 86_400_000L);
		// the lines that were kept, to rewrite the file without the old part
		final List<String> kept = new ArrayList<>();
		// lines dropped for their age, and lines that could not be read
		int dropped = 0;
		int broken = 0;
		try (final BufferedReader r = Files.newBufferedReader(this.file, StandardCharsets.UTF_8)) {

			for (String line = r.readLine(); line != null; line = r.readLine()) {

				if (line.isBlank()) {

					continue;
				}
				AuditEntry e = null;
				try {

					// A line Gson cannot parse, or one it reads as null, counts as broken rather
					// than stopping the load.
					e = JsonWire.GSON.fromJson(line, AuditEntry.class);
				} catch (final RuntimeException ignored) {
				}
				if (e == null) {

					broken++;
					continue;
				}
				// Entries exactly at the cutoff are kept; only older ones are dropped.
				if (e.at < oldest) {

					dropped++;
					continue;
				}
				e.sanitize();
				kept.add(line);
				// only the newest stay in memory, but all of them become the next rewrite
				this.entries.addLast(e);
				if (this.entries.size() > KEPT) {

					this.entries.removeFirst();
				}
			}
		} catch (final IOException ex) {

			SlateServer.LOGGER.error("[Slate Server] {} could not be read; the audit log starts empty in memory and is added to as it is", this.file, ex);
			// On a read error the file is left untouched, so nothing is rewritten from a partial
			// read.
			return;
		}
		if (broken > 0) {

			// keep a copy before it is rewritten without the broken lines
			try {

				// A failed backup copy is not reported and does not stop the rewrite below.
				Files.copy(this.file, this.file.resolveSibling(this.file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
			} catch (final IOException ignored) {
			}
			SlateServer.LOGGER.error("[Slate Server] {} lines of {} could not be read; the file as it was is kept as audit.jsonl.broken", broken, this.file);
		}
		if ((broken > 0) || (dropped > 0)) {

			// rewrite the file without the old and broken lines
			final StringBuilder sb = new StringBuilder(kept.size() * 160);
			for (final String line : kept) {

				sb.append(line).append('\n');
			}
			// The rewrite goes through the save queue, so it runs before any line that add queues
			// after this load.
			this.saver.text(this.file, sb.toString());
		}
	}

	/// Adds one line, in memory and, if there is a file, on disk.
	public void add(@NotNull final AuditEntry entry) {

		this.entries.addLast(entry);
		if (this.entries.size() > KEPT) {

			this.entries.removeFirst();
		}
		if (this.file == null) {

			return;
		}
		final String line = JsonWire.GSON.toJson(entry) + "\n";
		final Path target = this.file;
		// Appending on the save queue keeps lines in the order they were added, and after any
		// rewrite already queued.
		this.saver.run(() -> {

			try {

				Files.createDirectories(target.getParent());
				Files.writeString(target, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (final IOException ex) {

				SlateServer.LOGGER.error("[Slate Server] could not add to {}", target, ex);
			}
		});
	}

	public int size() {

		return this.entries.size();
	}

	public @Nullable AuditEntry last() {

		return this.entries.peekLast();
	}

	/// One page of the log, newest first, optionally filtered by a word.
	public @NotNull AuditPage page(@Nullable final String query, final int page) {

		final String q = (query == null) ? "" : query.trim().toLowerCase(Locale.ROOT);
		final AuditPage out = new AuditPage();
		out.page = Math.max(0, page);
		// Pages are 50 rows; page 2 holds matches 100 to 149, newest first.
		final int from = out.page * 50;
		final int to = from + 50;
		int n = 0;
		for (final var it = this.entries.descendingIterator(); it.hasNext(); ) {

			final AuditEntry e = it.next();
			if (!q.isEmpty() && !matches(e, q)) {

				continue;
			}
			if ((n >= from) && (n < to)) {

				out.rows.add(e);
			}
			n++;
		}
		// Total counts every match, not just the rows on this page.
		out.total = n;
		return out;
	}

	private static boolean matches(@NotNull final AuditEntry e, @NotNull final String q) {

		return e.actorName.toLowerCase(Locale.ROOT).contains(q)
				|| e.targetName.toLowerCase(Locale.ROOT).contains(q)
				|| e.action.toLowerCase(Locale.ROOT).contains(q)
				|| e.detail.toLowerCase(Locale.ROOT).contains(q);
	}
}
