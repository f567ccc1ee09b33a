package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.SlateTeams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Every file write this mod makes, queued on one background thread so writes land in the
 *  order they were asked for. Each write goes to a temp file that is then moved over the target. */
final class Saver {

    /**
     * A single thread keeps writes in submission order, so an older save can never land after a
     * newer one for the same file; as a daemon it does not hold the JVM open.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "Slate Teams IO");
        t.setDaemon(true);
        return t;
    });

    void text(final Path file, final String content) {
        write(file, tmp -> Files.writeString(tmp, content, StandardCharsets.UTF_8));
    }

    /** The shared atomic-write ritual: temp file beside the target, then move over it. */
    void write(final Path file, final Write write) {
        io.execute(() -> {
            try {
                Files.createDirectories(file.getParent());
                // The temp file sits beside the target so the move stays on one filesystem, where
                // an atomic move is possible.
                final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                write.to(tmp);
                try {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (final AtomicMoveNotSupportedException e) {
                    // Where atomic move is unsupported, the plain replace still avoids leaving a
                    // half-written target.
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException | RuntimeException e) {
                SlateTeams.LOGGER.error("[Slate Teams] could not write {}", file, e);
            }
        });
    }

    void delete(final Path file) {
        io.execute(() -> {
            try {
                Files.deleteIfExists(file);
            } catch (final IOException e) {
                SlateTeams.LOGGER.warn("[Slate Teams] could not remove {}: {}", file, e.toString());
            }
        });
    }

    /** Drain what is queued and stop, waiting at most 30 seconds so a hung disk cannot block
     *  shutdown. */
    void close() {
        // shutdown still runs tasks already queued; anything submitted after this is rejected.
        io.shutdown();
        try {
            if (!io.awaitTermination(30, TimeUnit.SECONDS)) {
                SlateTeams.LOGGER.error("[Slate Teams] the last save did not finish in time");
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @FunctionalInterface
    interface Write {
        void to(Path target) throws IOException;
    }
}
