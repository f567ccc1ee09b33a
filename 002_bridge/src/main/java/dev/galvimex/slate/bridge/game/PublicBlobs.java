package dev.galvimex.slate.bridge.game;

import dev.galvimex.slate.core.media.Attachment;
import dev.galvimex.slate.core.net.blob.BlobPayloads;
import dev.galvimex.slate.core.net.blob.BlobTap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Assembles public blobs (images, voice and files without a target) from their streams, so they can
 * be announced as attachments. Only reads, copies and bounds; finished blobs are held until taken or
 * until they age out.
 */
public final class PublicBlobs implements BlobTap {
    /** The voice kind. */
    public static final String VOICE = "voice";

    /** How long an unfinished stream or an untaken blob is kept before it ages out. */
    private static final long KEEP_MS = 120_000L;

    private static final int MAX_KEPT = 24;
    private static final int MAX_BYTES = 10 * 1024 * 1024;

    /** A finished public blob, held until its message is written. */
    public record Blob(String id, UUID sender, String kind, String name, byte[] bytes) {
    }

    /** One stream: its sender and id. */
    private record Key(UUID sender, String id) {
    }

    private static final class Assembly {
        final BlobPayloads.Start start;
        final ByteArrayOutputStream bytes;
        final long at = System.currentTimeMillis();

        Assembly(BlobPayloads.Start start) {
            this.start = start;
            // Presized to the declared total, at least 1 KiB; started bounds that total to 10 MiB.
            this.bytes = new ByteArrayOutputStream(Math.max(1024, start.totalBytes()));
        }
    }

    private final Map<Key, Assembly> assembling = new HashMap<>();
    private final LinkedHashMap<Key, Blob> done = new LinkedHashMap<>();
    private final Map<Key, Long> doneAt = new HashMap<>();
    private final BooleanSupplier wanted;

    /** @param wanted queried per blob, whether public blobs are collected at all. */
    public PublicBlobs(BooleanSupplier wanted) {
        this.wanted = wanted;
    }

    public void started(class_3222 sender, BlobPayloads.Start start) {
        expire();
        if (!wanted.getAsBoolean()) return;
        // Blobs with a target are private and not collected here.
        if (start.target() != null && !start.target().isEmpty()) return;
        String kind = start.kind() == null ? "" : start.kind();
        if (!kind.equals("image") && !kind.equals("voice") && !kind.equals("file")) return;
        if (start.totalBytes() <= 0 || start.totalBytes() > MAX_BYTES) return;
        // More than 16 concurrent streams, counted across all senders, drops new starts.
        if (assembling.size() > 16) return;
        assembling.put(new Key(sender.method_5667(), start.id()), new Assembly(start));
    }

    public void chunk(class_3222 sender, BlobPayloads.Chunk chunk) {
        Key key = new Key(sender.method_5667(), chunk.id());
        Assembly assembly = assembling.get(key);
        if (assembly == null) return;
        // A chunk overrunning the declared total discards the whole stream.
        if (chunk.data().length > assembly.start.totalBytes() - assembly.bytes.size()) {
            assembling.remove(key);
            return;
        }
        assembly.bytes.write(
            chunk.data(),
            0,
            chunk.data().length
        );
    }

    public void ended(class_3222 sender, String id, boolean complete) {
        Key key = new Key(sender.method_5667(), id);
        Assembly assembly = assembling.remove(key);
        if (assembly == null || !complete) return;
        byte[] bytes = assembly.bytes.toByteArray();
        // A stream ending short of its declared size is dropped.
        if (bytes.length != assembly.start.totalBytes()) return;
        String name = assembly.start.kind().equals("file") ? Attachment.safeName(assembly.start.meta()) : "";
        done.put(key, new Blob(id, sender.method_5667(), assembly.start.kind(), name, bytes));
        doneAt.put(key, System.currentTimeMillis());
        // Insertion order makes the first key the oldest; past 24 kept, the oldest go first.
        while (done.size() > MAX_KEPT) {
            Key eldest = done.keySet().iterator().next();
            done.remove(eldest);
            doneAt.remove(eldest);
        }
    }

    /** The finished blob, removed so it is handed out only once. */
    @Nullable
    public Blob take(UUID sender, String id) {
        expire();
        Key key = new Key(sender, id);
        doneAt.remove(key);
        return done.remove(key);
    }

    /** Whether this blob is still arriving. */
    public boolean pending(UUID sender, String id) {
        return assembling.containsKey(new Key(sender, id));
    }

    /** Drops every stream and every finished blob. */
    public void clear() {
        assembling.clear();
        done.clear();
        doneAt.clear();
    }

    private void expire() {
        long now = System.currentTimeMillis();
        // Streams age from their start, not from their last chunk.
        assembling.values().removeIf(assembly -> now - assembly.at > KEEP_MS);
        Iterator<Map.Entry<Key, Long>> it = doneAt.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (now - entry.getValue() <= KEEP_MS) continue;
            done.remove(entry.getKey());
            it.remove();
        }
    }
}
