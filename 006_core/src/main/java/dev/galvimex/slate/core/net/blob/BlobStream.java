package dev.galvimex.slate.core.net.blob;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.NetContext;
import dev.galvimex.slate.core.net.SlateNetwork;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Slate's blob stream. On the server it follows each player's streams (chunks in order, no more
 * bytes than declared) and hands what players send to the registered {@link BlobTap}s; on a
 * client it puts together what the server sends and keeps the finished blobs by id, for the
 * screens that show them.
 */
public final class BlobStream {

    /** The largest blob taken either way. */
    public static final int MAX_BYTES = 16 * 1024 * 1024;
    /** How many streams one player may have open at once; a further start is ignored. */
    private static final int OPEN_PER_PLAYER = 8;
    /** How many finished blobs a client keeps; the least recently read goes first. */
    private static final int KEPT = 64;

    /**
     * Copy-on-write, so tap and untap may run while a handler loops. A loop already running still
     * calls the taps it started with.
     */
    private static final List<BlobTap> TAPS = new CopyOnWriteArrayList<>();

    /** The streams each player is sending, by id (server side). */
    private static final Map<UUID, Map<String, Open>> SENDING = new HashMap<>();

    /** The streams the server is sending this client, by id (client side). */
    private static final Map<String, Open> ARRIVING = new HashMap<>();

    /** Finished blobs this client received, by id. */
    private static final Map<String, byte[]> RECEIVED = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            // The map is in access order, so received() counts as a read. Putting the 65th blob
            // drops the one read least recently.
            return size() > KEPT;
        }
    };

    /**
     * Read and set only under register's class lock.
     */
    private static boolean registered;

    private BlobStream() {}

    /** One stream being put together: what its start declared, and the bytes so far. */
    private static final class Open {
        final BlobPayloads.Start start;
        final ByteArrayOutputStream bytes;
        /**
         * The index the next chunk must carry; it starts at 0.
         */
        int next;

        Open(BlobPayloads.Start start) {
            this.start = start;
            // Capacity is capped at 1 MiB and grows as chunks arrive. A start declaring 300000
            // bytes reserves 300000; one declaring 16 MiB reserves 1 MiB until its bytes come.
            this.bytes = new ByteArrayOutputStream(Math.min(start.totalBytes(), 1 << 20));
        }

        /** Adds the chunk; false when it is out of order or runs past the declared size. */
        boolean add(BlobPayloads.Chunk chunk) {
            // Remaining bytes are total minus size, which never goes negative. With total 40000,
            // after one 32768-byte chunk 7232 remain, so an 8000-byte chunk is refused.
            if (chunk.index() != next || chunk.data().length > start.totalBytes() - bytes.size()) return false;
            bytes.writeBytes(chunk.data());
            next++;
            return true;
        }

        boolean whole() {
            // Only the exact declared size counts as whole; fewer bytes at End means cut short.
            return bytes.size() == start.totalBytes();
        }
    }

    /** Registers the payloads both ways and drops a player's open streams when they leave. Later calls do nothing. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        SlateNetwork net = SlateNetwork.get();
        // Flow.BOTH hands packets to the same handlers on either side. Each handler tells the
        // sides apart by isClient and sender.
        net.register(BlobPayloads.Start.TYPE, BlobPayloads.Start.CODEC, Flow.BOTH, BlobStream::start);
        net.register(BlobPayloads.Chunk.TYPE, BlobPayloads.Chunk.CODEC, Flow.BOTH, BlobStream::chunk);
        net.register(BlobPayloads.End.TYPE, BlobPayloads.End.CODEC, Flow.BOTH, BlobStream::end);
        // The cast fixes the method reference's target type as Consumer<ServerPlayer>.
        SlateEvents.PLAYER_LEFT.register((Consumer<ServerPlayer>) BlobStream::left);
    }

    /** Hands every blob players send from now on to {@code tap}. */
    public static void tap(BlobTap tap) {
        TAPS.add(tap);
    }

    /** Stops handing blobs to {@code tap}. */
    public static void untap(BlobTap tap) {
        TAPS.remove(tap);
    }

    /** A finished blob the server sent this client, or null when none by that id is kept. */
    public static synchronized @Nullable byte[] received(String id) {
        return RECEIVED.get(id);
    }

    private static synchronized void start(BlobPayloads.Start start, NetContext net) {
        // Checked on both sides. A start refused here opens nothing, so its chunks and end find no
        // stream and are ignored.
        if (start.totalBytes() <= 0 || start.totalBytes() > MAX_BYTES) return;
        ServerPlayer sender = net.sender();
        if (net.isClient() || sender == null) {
            // On a client, a start reusing an id replaces the open stream and drops its bytes.
            ARRIVING.put(start.id(), new Open(start));
            return;
        }
        // One map per player, made on their first start. It is removed only when they leave.
        Map<String, Open> open = SENDING.computeIfAbsent(sender.getUUID(), k -> new HashMap<>());
        // A ninth open stream or a reused id is ignored. The first stream stays, and the taps are
        // not told.
        if (open.size() >= OPEN_PER_PLAYER || open.containsKey(start.id())) return;
        open.put(start.id(), new Open(start));
        for (BlobTap tap : TAPS) tap.started(sender, start);
    }

    private static synchronized void chunk(BlobPayloads.Chunk chunk, NetContext net) {
        ServerPlayer sender = net.sender();
        if (net.isClient() || sender == null) {
            Open open = ARRIVING.get(chunk.id());
            // On a client, a bad chunk drops the stream silently. Its End then finds nothing, and
            // nothing is kept.
            if (open != null && !open.add(chunk)) ARRIVING.remove(chunk.id());
            return;
        }
        Map<String, Open> streams = SENDING.get(sender.getUUID());
        Open open = streams == null ? null : streams.get(chunk.id());
        // Chunks for a stream that never started, was refused or has ended are ignored.
        if (open == null) return;
        // The taps hear of a refused chunk as the stream ending, never as a chunk.
        if (!open.add(chunk)) {
            // A chunk out of order or past the declared size ends the stream as cut short.
            streams.remove(chunk.id());
            for (BlobTap tap : TAPS) tap.ended(sender, chunk.id(), false);
            return;
        }
        // Taps see only chunks that were accepted, in index order.
        for (BlobTap tap : TAPS) tap.chunk(sender, chunk);
    }

    private static synchronized void end(BlobPayloads.End end, NetContext net) {
        ServerPlayer sender = net.sender();
        if (net.isClient() || sender == null) {
            Open open = ARRIVING.remove(end.id());
            // A blob with fewer bytes than declared is dropped. A whole one replaces any kept blob
            // of the same id.
            if (open != null && open.whole()) RECEIVED.put(end.id(), open.bytes.toByteArray());
            return;
        }
        Map<String, Open> streams = SENDING.get(sender.getUUID());
        // Removed, so the id may be used again. The player's map stays, even when empty.
        Open open = streams == null ? null : streams.remove(end.id());
        if (open == null) return;
        for (BlobTap tap : TAPS) tap.ended(sender, end.id(), open.whole());
    }

    /** A player who leaves ends their open streams as cut short. */
    private static synchronized void left(ServerPlayer player) {
        // Removed before the taps run, so a tap's call cannot reach these streams again.
        Map<String, Open> streams = SENDING.remove(player.getUUID());
        if (streams == null) return;
        for (String id : streams.keySet()) {
            for (BlobTap tap : TAPS) tap.ended(player, id, false);
        }
    }
}
