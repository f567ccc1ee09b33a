package dev.galvimex.slate.server.storage;

import dev.galvimex.slate.server.SlateServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * The one thread that puts files on disk. Writes go through a temp file and run in the order they were asked for.
 *
 * After [close] any further work is dropped.
 */
public final class Saver {

	/**
	 * One thread means queued writes to the same file can never overlap or reorder.
	 */
	private final @NotNull ExecutorService io = Executors.newSingleThreadExecutor(r -> {

		// a daemon, so that it can never keep the server from stopping on its own
		final Thread t = new Thread(r, "Slate Server IO");
		t.setDaemon(true);
		return t;
	});

	/// Writes a text file through a temp file, so that a crash never truncates it.
	public void text(@NotNull final Path file, @NotNull final String content) {

		write(file, tmp -> Files.writeString(tmp, content, StandardCharsets.UTF_8));
	}

	/// Lets the caller write to the temp file and moves it into place.
	public void write(@NotNull final Path file, @NotNull final Write write) {

		submit(() -> {

			try {

				Files.createDirectories(file.getParent());
				// The temp name is fixed per file, which is only sound because a single thread
				// writes it.
				final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
				write.to(tmp);
				try {

					Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (final java.nio.file.AtomicMoveNotSupportedException ignored) {

					// Where an atomic move is not supported, a plain replacing move is used
					// instead.
					Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (final IOException | RuntimeException ex) {

				SlateServer.LOGGER.error("[Slate Server] could not write {}", file, ex);
			}
		});
	}

	/// Runs the function on the save queue, in order.
	public void run(@NotNull final Runnable work) {

		submit(() -> {

			try {

				work.run();
			} catch (final RuntimeException ex) {

				SlateServer.LOGGER.error("[Slate Server] background work failed", ex);
			}
		});
	}

	/// Removes a file, if there is one.
	public void delete(@NotNull final Path file) {

		submit(() -> {

			try {

				Files.deleteIfExists(file);
			} catch (final IOException ex) {

				SlateServer.LOGGER.warn("[Slate Server] could not remove {}: {}", file, ex.toString());
			}
		});
	}

	private void submit(@NotNull final Runnable task) {

		try {

			// After close, execute throws instead of queueing, which is caught here.
			this.io.execute(task);
		} catch (final RejectedExecutionException ignored) {

			// already closed; the work is dropped
			SlateServer.LOGGER.debug("[Slate Server] disk work after the last save was dropped");
		}
	}

	/// Waits for everything queued so far; false if that took too long or was interrupted.
	public boolean await() {

		final var done = new CountDownLatch(1);
		// The latch is queued behind earlier work, so its countdown means all of that has run. If
		// the queue is already closed, this waits the full ten seconds and returns false.
		submit(done::countDown);
		try {

			return done.await(10L, TimeUnit.SECONDS);
		} catch (final InterruptedException ignored) {

			Thread.currentThread().interrupt();
			return false;
		}
	}

	/// Runs what is queued and stops.
	public void close() {

		// Queued work still runs after shutdown; only new submissions are refused.
		this.io.shutdown();
		try {

			if (!this.io.awaitTermination(30L, TimeUnit.SECONDS)) {

				SlateServer.LOGGER.error("[Slate Server] the last save did not finish in time");
			}
		} catch (final InterruptedException ignored) {

			Thread.currentThread().interrupt();
		}
	}

	@FunctionalInterface
	public interface Write {

		void to(@NotNull Path tmp) throws IOException;
	}
}
