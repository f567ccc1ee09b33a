package dev.galvimex.slate.core.net.blob;

import net.minecraft.server.level.ServerPlayer;

/**
 * Watches the blobs players send to the server: each stream's start, its chunks in order, and
 * its end. Registered with {@link BlobStream#tap}; called on the server thread.
 */
public interface BlobTap {

    /** A player began sending a blob. */
    void started(ServerPlayer sender, BlobPayloads.Start start);

    /** The next chunk of a blob that was started. */
    void chunk(ServerPlayer sender, BlobPayloads.Chunk chunk);

    /**
     * The blob's stream is over: {@code complete} when every declared byte came in order, false
     * when it was cut short (a bad chunk, a missing byte, or the sender left).
     */
    void ended(ServerPlayer sender, String id, boolean complete);
}
