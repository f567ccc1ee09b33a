package dev.galvimex.slate.core.media;

import dev.galvimex.slate.core.Slate;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Attachments fetched and decoded off the main thread, kept by id. The first {@link #get} of an
 * attachment starts its fetch; its entry reads {@link Status#LOADING} until that ends.
 */
public final class MediaCache {

    private static final int TIMEOUT_MS = 10_000;
    /** The largest picture fetched; a longer answer is cut and fails to decode. */
    private static final int MAX_BYTES = 8 << 20;

    /** Fetches and decodes one at a time, on a daemon thread. */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "slate-media");
        // A daemon thread, so a pending fetch never keeps the game from exiting.
        t.setDaemon(true);
        return t;
    });

    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    private MediaCache() {}

    /** Where an entry's fetch is. */
    public enum Status {
        LOADING,
        READY,
        FAILED
    }

    /** One attachment's state and, once ready, its decoded frames. */
    public static final class Entry {
        /**
         * Volatile: written on the media thread and read by others.
         */
        public volatile Status status = Status.LOADING;
        /** The decoded pictures, in order; a still picture has one. */
        public final List<BufferedImage> frames = new CopyOnWriteArrayList<>();

        public boolean ready() {
            return status == Status.READY;
        }
    }

    /** The entry for {@code attachment}, starting its fetch the first time it is asked for. */
    public static Entry get(Attachment attachment) {
        // The check and the insert happen under one lock, so each id is fetched at most once, even
        // when several threads ask at the same moment.
        synchronized (ENTRIES) {
            Entry known = ENTRIES.get(attachment.id());
            if (known != null) return known;
            Entry fresh = new Entry();
            ENTRIES.put(attachment.id(), fresh);
            background(() -> fetch(attachment, fresh));
            return fresh;
        }
    }

    /** Runs slow work (fetches, decodes) on the media thread. */
    public static void background(Runnable work) {
        POOL.execute(work);
    }

    private static void fetch(Attachment attachment, Entry entry) {
        try {
            // Only pictures from https addresses are fetched.
            if (attachment.kind() != Attachment.Kind.IMAGE_URL || !attachment.url().startsWith("https://")) {
                // Blob pictures also end here, as FAILED.
                throw new IOException("not an https picture");
            }
            HttpURLConnection conn = (HttpURLConnection) URI.create(attachment.url()).toURL().openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", MediaConfig.get().userAgent);
            if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
            byte[] bytes;
            try (InputStream in = conn.getInputStream()) {
                // Reads at most MAX_BYTES (8 MiB), and anything past that is dropped.
                bytes = in.readNBytes(MAX_BYTES);
            }
            // ImageIO gives the first frame of an animated picture.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) throw new IOException("not a picture Java can read");
            // The frame is added before the status becomes READY. The volatile write makes sure a
            // reader that sees READY also sees the frame.
            entry.frames.add(image);
            entry.status = Status.READY;
        } catch (IOException | RuntimeException e) {
            Slate.LOGGER.debug("[Slate] media {} failed: {}", attachment.url(), e.toString());
            // Runtime errors are caught too, such as a malformed address, so no entry stays
            // LOADING forever.
            entry.status = Status.FAILED;
        }
    }
}
