package dev.galvimex.slate.menu.client.map3d.land;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.menu.SlateMenu;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.jetbrains.annotations.Nullable;

/**
 * An on-disk height-and-surface cache, one file per 512×512 region, kept under the game directory.
 *
 * Each block stores three facts: where the bed is ({@link Region#height}), the top of whatever
 * stands above it ({@link Region#surface}, equal to the bed where nothing does), and how the top is
 * coloured ({@link Region#tone}).
 *
 * {@link #stamp} reports a per-region change counter that starts at the cache file's modification
 * time and grows with every change; the caller decides what "current" means.
 *
 * Background reads and writes happen on a single worker thread.
 */
public final class HeightCache {
    /** Blocks per side of a cached region. */
    public static final int SIDE = 512;

    /** On-disk format version; files with any other version are not read. */
    public static final int VERSION = 1;

    /** Height for a column nothing has been read from. No real bed is this low. */
    public static final short NONE = Short.MIN_VALUE;

    /**
     * Spells "SLH1" in the high-to-low bytes; it is written before the version so a file that is
     * not a height cache is rejected by its first four bytes.
     */
    private static final int MAGIC = 'S' << 24 | 'L' << 16 | 'H' << 8 | '1';

    /** A region with nothing dirty and no one looking is thrown away after this long. */
    private static final long IDLE_MS = 120_000;

    /** One cached region: bed height, surface height and map colour per block. */
    public static final class Region {
        public final short[] height = new short[SIDE * SIDE];
        public final short[] surface = new short[SIDE * SIDE];
        public final byte[] tone = new byte[SIDE * SIDE];

        volatile boolean dirty;
        volatile long usedAt = System.currentTimeMillis();
        /**
         * One counter per region coordinate, taken from the cache's stamps map, so a reloaded
         * Region keeps counting where the evicted one stopped.
         */
        final AtomicLong changes; // shared with the cache — see changes(int, int)

        Region(AtomicLong changes) {
            this.changes = changes;
            Arrays.fill(height, NONE);
            Arrays.fill(surface, NONE);
        }

        /** Records a column as read. Returns whether it says anything new. */
        public boolean put(int index, int ground, int top, int mapColor) {
            // Values are narrowed without a range check: a ground or top outside the short range
            // wraps, and a colour above 255 keeps only its low byte.
            short h = (short) ground;
            short s = (short) top;
            byte t = (byte) mapColor;
            if (height[index] == h && surface[index] == s && tone[index] == t) return false;
            height[index] = h;
            surface[index] = s;
            tone[index] = t;
            return true;
        }

        /**
         * Call after one or more put calls that returned true; put alone neither marks the region
         * for saving nor moves its stamp.
         */
        public void changed() {
            dirty = true;
            changes.incrementAndGet();
        }
    }

    /** Receives region coordinates from {@link #each}. */
    public interface RegionVisitor {
        /// Every region the cache holds, in memory or on disk — not just the ones something asked for.
        void region(int x, int z);
    }

    /**
     * One cache per directory across the process, so two callers asking for the same world and
     * dimension share regions and the single writer thread.
     */
    private static final java.util.Map<Path, HeightCache> OPEN = new ConcurrentHashMap<>();

    /** What a held region stands for while the read is in flight, so later callers do not queue their own. */
    private static final Region MISSING = new Region(new AtomicLong());

    private final Path dir;
    private final Map<Long, Region> regions = new ConcurrentHashMap<>();
    private final Map<Long, AtomicLong> stamps = new ConcurrentHashMap<>();
    private final ExecutorService io;
    private volatile boolean closed;

    private HeightCache(Path dir) {
        this.dir = dir;
        this.io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Slate map3d heights");
            t.setDaemon(true);
            // Low priority and daemon, so disk work yields to the game and never keeps the JVM
            // alive on exit.
            t.setPriority(Thread.MIN_PRIORITY + 1);
            return t;
        });
    }

    /** The cache for a world and dimension, opened on first use. Names are cleaned for the filesystem. */
    public static HeightCache of(String world, String dimension) {
        Path dir = SlatePlatform.get().gameDir().resolve("slate").resolve("map3d").resolve("heights")
                .resolve(safe(world)).resolve(safe(dimension));
        return OPEN.computeIfAbsent(dir, HeightCache::new);
    }

    /** Queues a write-back of everything outstanding in every open cache. */
    public static void flushAll() {
        for (HeightCache cache : OPEN.values()) cache.flush();
    }

    /** Persists what is dirty and stops every open cache. */
    public static void closeAll() {
        for (HeightCache cache : OPEN.values()) cache.close();
        OPEN.clear();
    }

    private static String safe(String name) {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', so "my world/1"
        // becomes "my_world_1"; different names can map to the same directory.
        String s = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty or dot-led name gets a leading '_' so it can never resolve to ".", ".." or a
        // hidden entry; "..x" becomes "_..x".
        return s.isEmpty() || s.startsWith(".") ? "_" + s : s;
    }

    private static long key(int x, int z) {
        // x goes in the high 32 bits and z in the low 32, masked so a negative z does not
        // sign-fill over x; (-1, -2) becomes 0xFFFFFFFF_FFFFFFFE and is split back by shift and
        // cast.
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    private Path file(int x, int z) {
        return dir.resolve("r." + x + "." + z + ".slh");
    }

    /**
     * Change counters outlive their regions, so a stamp keeps growing across eviction and reload.
     * A new counter starts at the cache file's modification time, or zero without one.
     */
    private AtomicLong changes(int x, int z) {
        long k = key(x, z);
        AtomicLong had = stamps.get(k);
        if (had != null) return had;
        long written = 0;
        try {
            Path f = file(x, z);
            if (Files.exists(f)) written = Files.getLastModifiedTime(f).toMillis();
        } catch (IOException ignored) {
            written = 0;
        }
        AtomicLong mine = new AtomicLong(written);
        // Two threads may race to create the counter; putIfAbsent keeps the first, so every caller
        // ends up sharing one AtomicLong.
        AtomicLong first = stamps.putIfAbsent(k, mine);
        return first != null ? first : mine;
    }

    /**
     * The region if it is already in memory, otherwise {@code null} — after queueing the read, so
     * the caller never waits on the disk. Marks the region as used.
     */
    @Nullable
    public Region held(int x, int z) {
        long k = key(x, z);
        Region r = regions.get(k);
        if (r != null) {
            r.usedAt = System.currentTimeMillis();
            return r == MISSING ? null : r;
        }
        if (closed) return null;
        // The placeholder goes in before the read is queued, so repeated calls for the same region
        // queue only one load.
        regions.put(k, MISSING);
        try {
            io.execute(() -> {
                Region read = load(x, z);
                if (read == null) read = new Region(changes(x, z));
                regions.put(k, read);
            });
        } catch (RejectedExecutionException e) {
            // The executor is shut down; the placeholder is removed so the region does not stay
            // MISSING for good.
            regions.remove(k);
        }
        return null;
    }

    /** Queues a write-back of dirty regions and drops the ones nobody has looked at for a while. */
    public void flush() {
        if (closed || regions.isEmpty()) return;
        try {
            io.execute(this::sweep);
        } catch (RejectedExecutionException ignored) {
            // Shutting down.
        }
    }

    private void sweep() {
        long now = System.currentTimeMillis();
        for (var e : regions.entrySet()) {
            Region r = e.getValue();
            if (r == MISSING) continue;
            int x = (int) (e.getKey() >> 32);
            // The cast keeps the low 32 bits, which is z.
            int z = (int) (long) e.getKey();
            if (r.dirty) save(x, z, r);
            // A region is dropped only when clean and idle; remove(key, r) leaves it alone if
            // another Region has replaced it in the meantime.
            if (!r.dirty && now - r.usedAt > IDLE_MS) regions.remove(e.getKey(), r);
        }
    }

    /** The region from memory, or read from disk on the calling thread; {@code null} if there is none. */
    @Nullable
    public Region read(int x, int z) {
        Region r = regions.get(key(x, z));
        // A region whose read is still queued counts as absent here, so this reads the file again
        // on the calling thread.
        return r != null && r != MISSING ? r : load(x, z);
    }

    /** The change counter of region (x,z); it bumps on every {@link Region#changed()}. */
    public long stamp(int x, int z) {
        return changes(x, z).get();
    }

    /** Every region the cache knows about, on disk or in memory. */
    public void each(RegionVisitor visitor) {
        // A region that is both held and on disk is reported twice; visitors must tolerate
        // duplicates.
        for (var e : regions.entrySet())
            if (e.getValue() != MISSING)
                visitor.region((int) (e.getKey() >> 32), (int) (long) e.getKey());
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "r.*.slh")) {
            for (Path f : files) {
                String[] parts = f.getFileName().toString().split("\\.");
                // Only names shaped "r.<x>.<z>.slh" are accepted; anything else matching the glob,
                // or with an unparseable number, is skipped.
                if (parts.length != 4) continue;
                try {
                    visitor.region(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException e) {
            SlateMenu.LOGGER.debug("[Slate Menu] 3D map: the height cache could not be listed: {}", e.toString());
        }
    }

    /** Reads a region from disk. An unreadable or foreign file is treated like a missing one. */
    @Nullable
    private Region load(int x, int z) {
        Path f = file(x, z);
        if (!Files.isRegularFile(f)) return null;
        try (DataInputStream head = new DataInputStream(new BufferedInputStream(Files.newInputStream(f), 65536))) {
            if (head.readInt() != MAGIC || head.readInt() != VERSION) return null;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new InflaterInputStream(head), 65536))) {
                Region r = new Region(changes(x, z));
                byte[] row = new byte[SIDE * 2];
                for (int z0 = 0; z0 < SIDE; z0++) {
                    in.readFully(row);
                    // Heights are stored big-endian, two bytes per block, one row of 512 at a
                    // time.
                    for (int i = 0; i < SIDE; i++) r.height[z0 * SIDE + i] =
                            (short) (((row[i * 2] << 8) | (row[i * 2 + 1] & 0xFF)));
                }
                byte[] over = new byte[SIDE * SIDE];
                in.readFully(over);
                for (int i = 0; i < over.length; i++)
                    r.surface[i] = r.height[i] == NONE ? NONE : (short) (r.height[i] + (over[i] & 0xFF));
                in.readFully(r.tone);
                return r;
            }
        } catch (IOException e) {
            SlateMenu.LOGGER.debug("[Slate Menu] 3D map: a height file could not be read ({}): {}", f.getFileName(), e.toString());
            return null;
        }
    }

    private void save(int x, int z, Region r) {
        // A change that lands after this line sets dirty again and gets written by the next sweep.
        r.dirty = false; // cleared first, so an edit during the write is saved again, not lost
        Path f = file(x, z);
        Path temp = f.resolveSibling(f.getFileName() + ".tmp");
        try {
            Files.createDirectories(dir);
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            try (DataOutputStream head = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temp), 65536))) {
                head.writeInt(MAGIC);
                head.writeInt(VERSION);
                try (var out = new DeflaterOutputStream(head, deflater, 32768)) {
                    byte[] row = new byte[SIDE * 2];
                    for (int z0 = 0; z0 < SIDE; z0++) {
                        for (int i = 0; i < SIDE; i++) {
                            short h = r.height[z0 * SIDE + i];
                            row[i * 2] = (byte) (h >> 8);
                            row[i * 2 + 1] = (byte) h;
                        }
                        out.write(row);
                    }
                    // The rise is clamped to 0–255; a bed at 60 with a surface at 400 is stored as
                    // 255 and reloads as 315.
                    byte[] over = new byte[SIDE * SIDE];
                    for (int i = 0; i < over.length; i++)
                        over[i] = r.height[i] == NONE ? 0
                                : (byte) Math.max(0, Math.min(255, r.surface[i] - r.height[i]));
                    out.write(over);
                    out.write(r.tone);
                    out.finish();
                }
            } finally {
                deflater.end();
            }
            // Never leave a half-written file in place of a whole one.
            try {
                // The whole file is written to a temporary sibling first; a move that cannot be
                // atomic falls back to a plain replace.
                Files.move(temp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomic) {
                Files.move(temp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            r.dirty = true; // try again on the next flush
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: a height file could not be written ({}): {}", f.getFileName(), e.toString());
        }
    }

    private void close() {
        if (closed) return;
        closed = true;
        try {
            // Dirty regions are saved on the worker thread, after anything already queued, so a
            // pending write is not lost.
            io.execute(() -> {
                for (var e : regions.entrySet()) {
                    Region r = e.getValue();
                    if (r != MISSING && r.dirty) save((int) (e.getKey() >> 32), (int) (long) e.getKey(), r);
                }
                regions.clear();
            });
        } catch (RejectedExecutionException ignored) {
        }
        io.shutdown();
        try {
            // Waits at most 1.5 s; a longer save keeps running on the daemon thread and may be cut
            // off when the JVM exits.
            io.awaitTermination(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
