package dev.galvimex.slate.bridge.game;

import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.net.blob.BlobPayloads;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

/**
 * An image or file on its way to a member.
 *
 * <p>Each blob is split into chunk payloads and queued per receiver, then sent a few packets per tick
 * on the same channel voice uses.</p>
 */
public final class ServerBlobs {
    /** Packets per tick, per receiver: no tick saturates, and a slow client falls behind instead of out. */
    private static final int PER_TICK = 4;

    /** A hard cap on what one receiver can be owed. */
    private static final int MAX_QUEUED = 1_200;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** What is still owed, per member. */
    private static final Map<UUID, Deque<class_8710>> QUEUES = new HashMap<>();

    /** A fresh random stream id. */
    public static String newId() {
        return "%08x".formatted(RANDOM.nextInt());
    }

    /**
     * Queue one blob in fixed-size chunks. Nothing is queued when the client cannot receive blobs or
     * the queue would grow past its cap.
     */
    public static void send(class_3222 player, String id, String kind, byte[] bytes, String sender) {
        if (!SlateNetwork.get()
            .canSendToPlayer(player, BlobPayloads.Start.TYPE)) return;
        Deque<class_8710> queue = QUEUES.computeIfAbsent(player.method_5667(), k -> new ArrayDeque<>());
        // Ceiling division into 24000-byte chunks, e.g. 50000 bytes gives 3 chunks.
        int chunks = (bytes.length + 24000 - 1) / 24000;
        // The two extra slots are the Start and End payloads; the whole blob is refused rather
        // than partly queued.
        if (queue.size() + chunks + 2 > MAX_QUEUED) return;
        queue.add(
            new BlobPayloads.Start(
                id,
                kind,
                bytes.length,
                0,
                sender.length() > 64 ? sender.substring(0, 64) : sender,
                "",
                ""
            )
        );
        for (int at = 0, index = 0; at < bytes.length; index++) {
            int count = Math.min(24000, bytes.length - at);
            byte[] slice = new byte[count];
            System.arraycopy(
                bytes,
                at,
                slice,
                0,
                count
            );
            queue.add(new BlobPayloads.Chunk(id, index, slice));
            at += count;
        }
        queue.add(new BlobPayloads.End(id));
    }

    public static void tick(MinecraftServer server) {
        if (QUEUES.isEmpty()) return;
        SlateNetwork net = SlateNetwork.get();
        Iterator<Map.Entry<UUID, Deque<class_8710>>> it = QUEUES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            class_3222 target = server.method_3760().method_14602(entry.getKey());
            // A gone or disconnected receiver drops its whole queue.
            if (target == null || target.method_14239()) {
                it.remove();
                continue;
            }
            Deque<class_8710> queue = entry.getValue();
            for (int i = 0; i < PER_TICK && !queue.isEmpty(); i++) {
                net.sendToPlayer(target, queue.poll());
            }
            // Empty queues are removed so the fast path at the top can skip idle ticks.
            if (queue.isEmpty()) it.remove();
        }
    }

    /** Packets still owed, across everyone. */
    public static int queued() {
        int total = 0;
        for (Deque<class_8710> queue : QUEUES.values()) total += queue.size();
        return total;
    }

    /** Drops what is still owed to one member. */
    public static void forget(UUID player) {
        QUEUES.remove(player);
    }

    /** Drops every queue. */
    public static void clear() {
        QUEUES.clear();
    }

    private ServerBlobs() {
    }
}
