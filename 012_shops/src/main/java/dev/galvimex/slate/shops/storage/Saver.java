package dev.galvimex.slate.shops.storage;

import dev.galvimex.slate.shops.SlateShops;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Every file write the shops make, queued on one background thread so writes land in the order they were asked for. Each write goes to a temp file that is then moved over the target. */
public final class Saver {

    /**
     * A single thread keeps writes in submission order, so an older save can never land after a
     * newer one for the same file; as a daemon it does not hold the JVM open.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "Slate Shops IO");
        t.setDaemon(true);
        return t;
    });

    /** Set when a write fails; read and cleared by {@link #await()}. */
    private final AtomicBoolean lost = new AtomicBoolean();

    /** Queues the text to be written to the file. */
    public void text(final Path file, final String content) {
        io.execute(() -> {
            try {
                // The file must have a parent folder; with a bare name getParent() is null, and
                // the write fails and counts as lost.
                Files.createDirectories(file.getParent());
                // The temp file sits beside the target so the move stays on one filesystem, where
                // an atomic move is possible.
                final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(tmp, content, StandardCharsets.UTF_8);
                try {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (final AtomicMoveNotSupportedException e) {
                    // Where atomic move is unsupported, the plain replace still avoids leaving a
                    // half-written target.
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException | RuntimeException e) {
                // Any failure, checked or not, is kept for the next await(); the thread then goes
                // on with the writes queued after it.
                lost.set(true);
                SlateShops.LOGGER.error("[Slate Shops] could not write {}", file, e);
            }
        });
    }

    /** Waits, at most 30 seconds, for every write queued so far; true when all of them landed. */
    public boolean await() {
        try {
            // The queue runs in order, so once this empty task has run every earlier write is done.
            io.submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (final RejectedExecutionException | ExecutionException | TimeoutException e) {
            // Rejected means close() already ran. After a timeout the earlier writes may still
            // land, and the lost flag is left for a later call.
            return false;
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
        // Clearing the flag reports each failure once. One failed write since the last call makes
        // this false even if a later write to the same file landed.
        return !lost.getAndSet(false);
    }

    /** Drain what is queued and stop, waiting at most 30 seconds so a hung disk cannot block shutdown. */
    public void close() {
        // shutdown still runs tasks already queued; anything submitted after this is rejected.
        io.shutdown();
        try {
            // Queued writes are not cancelled here; they go on running on the daemon thread.
            if (!io.awaitTermination(30, TimeUnit.SECONDS)) {
                SlateShops.LOGGER.error("[Slate Shops] the last save did not finish in time");
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
