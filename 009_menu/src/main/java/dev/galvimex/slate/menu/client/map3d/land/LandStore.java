package dev.galvimex.slate.menu.client.map3d.land;

import dev.galvimex.slate.menu.SlateMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * The 3D map's record of one land, held a region at a time.
 *
 * <p>A region is 512 by 512 blocks and is held at up to 7 levels, each half
 * as fine as the one before. Regions near the camera, or asked for, are read
 * finer; the rest are held coarse or not at all.</p>
 *
 * <p>Listing and reading happen on background threads, and the draw thread
 * is only ever handed finished grids.</p>
 */
public final class LandStore implements AutoCloseable {
    /** The size of a region, in blocks. */
    public static final int REGION = 512;
    /** How many levels of it are kept, each half as fine as the last. */
    public static final int LEVELS = 7;
    /** The finest level regions near the camera are read at. */
    public static final int NEAR = 3;
    /** The finest level regions further out are read at. */
    public static final int FAR = 4;
    /** "There is no ground at this point". */
    public static final short NONE = Short.MIN_VALUE;

    /**
     * Distances, in regions, within which a region is read at {@link #NEAR}
     * or {@link #FAR} detail, and the wider ones within which that detail is
     * kept. The gap keeps a region at the edge from being read and dropped
     * over and over.
     */
    private static final int REACH = 26;
    private static final int NEAR_REACH = 9;
    private static final int DROP = 30;
    private static final int NEAR_DROP = 12;

    /**
     * How many regions may hold each of the three finest levels at once.
     * The ones wanted longest ago give theirs back first.
     */
    private static final int[] DETAIL_CAP = {14, 28, 56};

    /** A region wanted this recently keeps the level it was wanted at. */
    private static final long DETAIL_LINGER_MS = 6_000;
    /** How often the source is listed again, for new regions and new stamps. */
    private static final long SCAN_EVERY_MS = 5_000;
    /** How long after its last read a region whose stamp has changed is read again. */
    private static final long REREAD_EVERY_MS = 3_000;
    /** Reads going at once. */
    private static final int READS_AT_ONCE = 3;
    /** How long a region waits for another try after a read fails. */
    private static final long RETRY_MS = 2_000;
    /** How many failed reads of the same file before it is left empty. */
    private static final int GIVE_UP = 3;

    private final LandSource source;
    private final String dimension;

    /** One region and the grids held for it. It may be made before it is known to exist. */
    private static final class Region {
        final int x, z;

        /**
         * The grids held, by level. Replaced as a whole: other threads read
         * it while a worker makes the next one.
         */
        volatile LandGrid[] grids = new LandGrid[LEVELS];

        /** The finest level held; {@link #LEVELS} when none is. */
        volatile int finest = LEVELS;

        /** The revision of the region's last new content. */
        volatile int revision;

        /** The revision of the last finer read of unchanged content. */
        volatile int refined;

        /** The stamp the held grids were read at, or {@code Long.MIN_VALUE}. */
        volatile long readStamp = Long.MIN_VALUE;

        /** The newest stamp the listing has seen. */
        volatile long stamp = Long.MIN_VALUE;

        volatile boolean exists;

        /**
         * A read is going, or being made ready to go. Trimming leaves the
         * region alone meanwhile.
         */
        volatile boolean reading;

        /** Patches have been written into the grids, and a new read of the same file carries them over. */
        volatile boolean patched;

        /** The last read failed. */
        volatile boolean failed;

        /** How many failed reads in a row the file at {@link #failedStamp} has had. */
        volatile int failures;

        /** The stamp of the file those failures were of. */
        volatile long failedStamp = Long.MIN_VALUE;

        /** The finest level somebody asked for, and when somebody last asked. */
        int wanted = LEVELS;
        long wantedAtMs;

        /** When the last read was started. */
        long readAtMs;

        /** Whether the region is on the near list. */
        boolean listed;

        Region(int x, int z) {
            this.x = x;
            this.z = z;
        }
    }

    /** Regions by their packed coordinates. */
    private final Map<Long, Region> regions = new ConcurrentHashMap<>();

    /** Keys of the tiles, at levels {@link #NEAR} and up, that hold an existing region. */
    private final List<Set<Long>> covered = new ArrayList<>();

    private final ExecutorService readers;
    private final AtomicInteger revision = new AtomicInteger(1);
    private final AtomicInteger reading = new AtomicInteger();

    /** Called with a region key whenever it has been read. */
    private final List<LongConsumer> readListeners = new ArrayList<>();

    private volatile boolean closed;
    private volatile boolean scanning;
    private volatile boolean scannedOnce;
    private volatile boolean found;

    /** "This file cannot be read" would otherwise say so once per region. */
    private final AtomicBoolean warnedUnreadable = new AtomicBoolean();

    /** Inclusive, so an empty store is min > max. */
    private volatile int minX = Integer.MAX_VALUE;
    private volatile int maxX = Integer.MIN_VALUE;
    private volatile int minZ = Integer.MAX_VALUE;
    private volatile int maxZ = Integer.MIN_VALUE;

    private long scannedAtMs;
    private long trimmedAtMs;

    /** Where the camera is, in regions, for comparing against them. */
    private int focusX;
    private int focusZ;

    /** The regions worth reading or keeping, listed once. */
    private final List<Region> near = new ArrayList<>();
    private int listedX = Integer.MIN_VALUE;
    private int listedZ = Integer.MIN_VALUE;

    /** The last region looked up, cached for the owner thread. */
    private long lastKey = Long.MIN_VALUE;

    @Nullable
    private Region last;

    public LandStore(LandSource source, String dimension) {
        this.source = source;
        this.dimension = dimension;
        for (int i = NEAR; i < LEVELS; i++) {
            covered.add(ConcurrentHashMap.newKeySet());
        }

        AtomicInteger n = new AtomicInteger();
        // Two threads serve both listing and reads. Further reads, up to READS_AT_ONCE, wait in
        // the queue.
        this.readers = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "Slate map3d land " + n.incrementAndGet());
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY + 1);
            return t;
        });
    }

    public static long key(int x, int z) {
        // x goes in the high 32 bits and z in the low 32. The mask stops a negative z from filling
        // the high half, so key(1, -1) is 0x00000001FFFFFFFF, not -1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public LandSource source() {
        return source;
    }

    public String dimension() {
        return dimension;
    }

    public int revision() {
        return revision.get();
    }

    /** Whether the first listing has not finished yet or reads are still going. */
    public boolean busy() {
        return reading.get() > 0 || !scannedOnce;
    }

    /** Whether the first listing has finished. */
    public boolean scanned() {
        return scannedOnce;
    }

    public boolean anything() {
        return maxX >= minX;
    }

    /** The block bounds of the known regions; the maxima are exclusive. */
    public int minBlockX() { return minX * REGION; }
    public int maxBlockX() { return (maxX + 1) * REGION; }
    public int minBlockZ() { return minZ * REGION; }
    public int maxBlockZ() { return (maxZ + 1) * REGION; }

    public int minRegionX() { return minX; }
    public int maxRegionX() { return maxX; }
    public int minRegionZ() { return minZ; }
    public int maxRegionZ() { return maxZ; }

    /**
     * Called with a region key (see {@link #key}) each time a region has
     * been read, on the thread that read it.
     */
    public void onRead(LongConsumer listener) {
        readListeners.add(listener);
    }

    // ---- the draw thread -------------------------------------------------

    /**
     * Starts a listing now and then, redoes the near list, and starts reads
     * while there is room. {@code focusBlockX/Z} are where the camera is now,
     * in blocks.
     */
    public void tick(double focusBlockX, double focusBlockZ, long nowMs) {
        if (closed) {
            return;
        }
        focusX = (int) Math.floor(focusBlockX / REGION);
        focusZ = (int) Math.floor(focusBlockZ / REGION);

        // scannedAtMs of 0 means no listing yet, so the first tick lists at once.
        if (!scanning && (scannedAtMs == 0 || nowMs - scannedAtMs > SCAN_EVERY_MS)) {
            scannedAtMs = nowMs;
            scanning = true;
            submit(this::scan);
        }
        // Redone twice a second, and at once when the camera enters another
        // region or the listing has found new regions.
        if (nowMs - trimmedAtMs > 500 || focusX != listedX || focusZ != listedZ || found) {
            trimmedAtMs = nowMs;
            housekeeping(nowMs);
        }
        startReads(nowMs);
    }

    /** Notes that a level of this region is wanted now, if the region exists. */
    public void want(int regionX, int regionZ, int level, long nowMs) {
        Region r = region(regionX, regionZ);
        if (r == null || !r.exists) {
            return;
        }

        // A finer request always wins. A coarser one replaces it only once the old request has
        // lingered out.
        if (level < r.wanted || nowMs - r.wantedAtMs > DETAIL_LINGER_MS) {
            r.wanted = level;
        }
        // Only a request at least as fine as the standing one renews it, so coarse requests cannot
        // keep fine detail alive.
        if (level <= r.wanted) {
            r.wantedAtMs = nowMs;
        }
        list(r);
    }

    /** Puts a region on the near list, once. */
    private void list(Region r) {
        if (!r.listed) {
            r.listed = true;
            near.add(r);
        }
    }

    // ---- the scene -------------------------------------------------------

    /** Whether a region holds grids at least that fine. */
    public boolean has(int regionX, int regionZ, int level) {
        Region r = region(regionX, regionZ);
        return r != null && r.finest <= level;
    }

    /** Whether a region exists. */
    public boolean known(int regionX, int regionZ) {
        Region r = region(regionX, regionZ);
        return r != null && r.exists;
    }

    /**
     * Whether any existing region lies under the tile {@code (tileX, tileZ)}
     * at {@code level}; below {@link #NEAR}, whether the region holding it
     * exists.
     */
    public boolean anyUnder(int level, int tileX, int tileZ) {
        if (level >= NEAR) {
            return covered.get(level - NEAR).contains(key(tileX, tileZ));
        }
        return known(tileX >> (NEAR - level), tileZ >> (NEAR - level));
    }

    /** The newest revision among a square of regions, counting refinements if {@code fine}. */
    public int revisionOf(int x0, int z0, int x1, int z1, boolean fine) {
        int newest = 0;
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                Region r = region(x, z);
                if (r == null) {
                    continue;
                }
                if (r.revision > newest) {
                    newest = r.revision;
                }
                if (fine && r.refined > newest) {
                    newest = r.refined;
                }
            }
        }
        return newest;
    }

    /** The surface height at a block column, from the finest grid held, or {@link #NONE}. */
    public int top(int x, int z) {
        // Shifting right by 9 divides by 512 and rounds toward negative infinity, so block -1
        // lands in region -1, not region 0.
        Region r = region(x >> 9, z >> 9);
        if (r == null) {
            return NONE;
        }
        LandGrid[] g = r.grids;
        // With nothing held, finest is LEVELS, and the start is capped so only the coarsest slot
        // is checked and no index runs past the array.
        for (int l = Math.min(r.finest, LEVELS - 1); l < LEVELS; l++) {
            LandGrid grid = g[l];
            if (grid != null) {
                // x & 511 is the block within its region, and >> l turns it into a cell at level
                // l. For block x = -1 at level 2 that is 511 >> 2 = 127, the last cell of a
                // 128-wide grid.
                return grid.surface[((z & 511) >> l) * grid.size + ((x & 511) >> l)];
            }
        }
        return NONE;
    }

    /** The ground height at a block column, from the finest grid held, or {@link #NONE}. */
    public int ground(int x, int z) {
        Region r = region(x >> 9, z >> 9);
        if (r == null) {
            return NONE;
        }
        LandGrid[] g = r.grids;
        for (int l = Math.min(r.finest, LEVELS - 1); l < LEVELS; l++) {
            LandGrid grid = g[l];
            if (grid != null) {
                return grid.height[((z & 511) >> l) * grid.size + ((x & 511) >> l)];
            }
        }
        return NONE;
    }

    // ---- remote writes ---------------------------------------------------

    @Nullable
    private Region region(int x, int z) {
        long k = key(x, z);
        // The cache is plain fields, so other threads go straight to the map and never read or
        // write it.
        if (k == lastKey && Thread.currentThread() == owner) {
            return last;
        }

        Region r = regions.get(k);
        // Only the owner thread uses the one-entry cache, and only for regions found: the reader
        // threads add regions, so a miss may not stay one.
        if (r != null && Thread.currentThread() == owner) {
            lastKey = k;
            last = r;
        }

        return r;
    }

    /** The thread the store was made on, which alone uses the lookup cache. */
    private final Thread owner = Thread.currentThread();

    /**
     * Writes a 64 by 64 leaf, at leaf coordinates, into the region holding
     * it and every level held, coarsening it for each. Leaves of another size
     * are ignored.
     */
    public synchronized void patch(int leafX, int leafZ, LandGrid leaf) {
        if (closed || leaf.size != 64) {
            return;
        }

        // A leaf is 64 blocks wide, so 8 leaves span a region. For leafX = 13 the region is 1 and
        // the slot is 13 & 7 = 5.
        int rx = leafX >> 3;
        int rz = leafZ >> 3;
        Region r = regions.get(key(rx, rz));
        if (r == null) {
            // Not listed yet.
            r = new Region(rx, rz);
            regions.put(key(rx, rz), r);
            lastKey = Long.MIN_VALUE;
        }

        if (!r.exists) {
            r.exists = true;
            cover(rx, rz);
        }

        list(r);

        LandGrid[] grids = r.grids;
        // Patches only land in levels already held, so a region holding nothing at NEAR or above
        // is first given empty grids there. Finer held levels are kept as they are.
        if (r.finest >= LEVELS) {
            // Give it grids from NEAR up to write into.
            LandGrid[] fresh = grids.clone();
            for (int l = NEAR; l < LEVELS; l++) {
                if (fresh[l] == null) {
                    fresh[l] = new LandGrid(REGION >> l);
                }
            }

            grids = fresh;
            r.grids = fresh;
            r.finest = NEAR;
        }

        LandGrid part = leaf;
        boolean changed = false;
        for (int l = 0; l < LEVELS; l++) {
            if (l > 0) {
                part = part.coarser();
            }

            LandGrid into = grids[l];
            if (into == null) {
                continue;
            }

            int n = part.size;
            // The leaf's offset in the region, scaled to level l. For slot 5 at level 2 this is 5
            // * 64 >> 2 = 80.
            int ox = ((leafX & 7) * 64) >> l;
            int oz = ((leafZ & 7) * 64) >> l;
            for (int z = 0; z < n; z++) {
                int from = z * n;
                int to = (oz + z) * into.size + ox;
                for (int x = 0; x < n; x++) {
                    short h = part.height[from + x];
                    // Cells the leaf has no ground for leave the held cell as it was.
                    if (h == NONE) {
                        continue;
                    }

                    // Unchanged cells do not count, so a patch that alters nothing does not bump
                    // the revision or mark the region patched.
                    if (into.height[to + x] == h
                            && into.surface[to + x] == part.surface[from + x]
                            && into.color[to + x] == part.color[from + x]) {
                        continue;
                    }

                    into.height[to + x] = h;
                    into.surface[to + x] = part.surface[from + x];
                    into.color[to + x] = part.color[from + x];
                    changed = true;
                }
            }
        }

        if (changed) {
            // The mark makes the next read copy these cells over rather than lose them.
            r.patched = true;
            r.revision = revision.incrementAndGet();
        }
    }

    /**
     * Redoes the near list and drops detail that is no longer wanted or
     * over the caps.
     */
    private void housekeeping(long nowMs) {
        // Cleared before the walk. A listing that finds regions during the walk sets it again and
        // forces another pass.
        found = false;
        listedX = focusX;
        listedZ = focusZ;
        near.clear();

        int[] held = new int[NEAR];
        for (Region r : regions.values()) {
            // Every flag is cleared first, because the near list is rebuilt from scratch below.
            r.listed = false;
            if (!r.exists) {
                continue;
            }

            // Distance is the larger of the two axis gaps, so the reach is a square around the
            // camera.
            int far = Math.max(Math.abs(r.x - focusX), Math.abs(r.z - focusZ));
            boolean lingering = nowMs - r.wantedAtMs <= DETAIL_LINGER_MS;
            // A region still wanted recently stays listed even past DROP.
            if (far <= DROP || lingering) {
                list(r);
            }

            if (!lingering) {
                r.wanted = LEVELS;
            }

            // Beyond DROP a region keeps no levels at all unless it is still wanted.
            int place = far <= NEAR_DROP ? NEAR : far <= DROP ? FAR : LEVELS;
            int keep = Math.min(place, r.wanted);
            // A region being read is skipped. The read replaces its grids as a whole when it
            // finishes and would undo the trim.
            if (r.finest < keep && !r.reading) {
                trim(r, keep);
            }

            if (r.finest < NEAR) {
                held[r.finest]++;
            }
        }

        // Over the ceiling: the ones wanted longest ago go first.
        for (int level = 0; level < NEAR; level++) {
            // held only counts regions whose finest level is below NEAR, one bucket per level.
            int over = held[level] - DETAIL_CAP[level];
            while (over-- > 0) {
                Region oldest = null;
                for (Region r : regions.values()) {
                    if (r.finest != level || r.reading) {
                        continue;
                    }
                    if (oldest == null || r.wantedAtMs < oldest.wantedAtMs) {
                        oldest = r;
                    }
                }
                if (oldest == null) {
                    break;
                }

                // A trimmed region moves one level coarser, so it is added to that bucket and may
                // push it over its own cap in turn.
                trim(oldest, level + 1);
                if (level + 1 < NEAR) {
                    held[level + 1]++;
                }
            }
        }
    }

    private static void trim(Region r, int keep) {
        if (r.finest >= keep) {
            return;
        }

        LandGrid[] grids = r.grids.clone();
        // keep may be LEVELS, which clears every slot.
        for (int l = 0; l < Math.min(keep, LEVELS); l++) {
            grids[l] = null;
        }

        r.grids = grids;
        r.finest = keep;
        if (keep >= LEVELS) {
            // With nothing held, the next read starts afresh.
            r.readStamp = Long.MIN_VALUE;
            r.patched = false;
        }
    }

    private void startReads(long nowMs) {
        int room = READS_AT_ONCE - reading.get();
        while (room-- > 0) {
            Region best = null;
            int bestLevel = LEVELS;
            int bestScore = Integer.MAX_VALUE;

            int n = near.size();
            for (int i = 0; i < n; i++) {
                Region r = near.get(i);
                // A region whose read failed waits RETRY_MS from the start of that read before it
                // is tried again.
                if (!r.exists || r.reading || (r.failed && nowMs - r.readAtMs < RETRY_MS)) {
                    continue;
                }

                int far = Math.max(Math.abs(r.x - focusX), Math.abs(r.z - focusZ));
                // The read reaches (NEAR_REACH, REACH) are smaller than the keep reaches
                // (NEAR_DROP, DROP). A region between the two keeps its detail but is not read
                // finer.
                int base = far <= NEAR_REACH ? NEAR : far <= REACH ? FAR : LEVELS;
                int level = Math.min(base, nowMs - r.wantedAtMs <= DETAIL_LINGER_MS ? r.wanted : LEVELS);

                // A stale reread needs something held, a stamp newer than the held grids, and
                // REREAD_EVERY_MS since the last read started.
                boolean stale = r.finest < LEVELS
                        && r.stamp != r.readStamp
                        && nowMs - r.readAtMs > REREAD_EVERY_MS;

                // Nothing to do when the held grids are already fine enough and not stale.
                if (level >= r.finest && !stale) {
                    continue;
                }

                // Nearest first, and a missing level before a stale one.
                int score = far * 4 + (level < r.finest ? Math.min(level, r.finest) : 40);
                if (score < bestScore) {
                    bestScore = score;
                    best = r;
                    // A stale reread that wants nothing finer is read at the level already held.
                    bestLevel = Math.min(level, r.finest);
                }
            }

            if (best == null) {
                return;
            }

            Region r = best;
            int level = bestLevel;
            r.reading = true;
            r.readAtMs = nowMs;
            reading.incrementAndGet();

            // Once the pool is shut down, submitting is refused. The counters are undone so busy()
            // does not stay true.
            if (!submit(() -> read(r, level))) {
                r.reading = false;
                reading.decrementAndGet();
                return;
            }
        }
    }

    private boolean submit(Runnable task) {
        try {
            readers.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    // ---- worker threads --------------------------------------------------

    private void scan() {
        try {
            source.scan(dimension, (x, z, stamp) -> {
                // A patch may already have made the region before the listing saw it.
                Region r = regions.computeIfAbsent(key(x, z), k -> new Region(x, z));
                r.stamp = stamp;
                if (!r.exists) {
                    r.exists = true;
                    cover(x, z);
                    found = true;
                }
            });
        } catch (Throwable t) {
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: the {} land could not be listed: {}", source.id(), t.toString());
        } finally {
            // Set even when the listing fails, so busy() and the next listing are never stuck
            // waiting on it.
            scannedOnce = true;
            scanning = false;
        }
    }

    private void cover(int x, int z) {
        // The bounds are written from the listing worker and from patch, and the lock keeps the
        // four compare-and-set steps from interleaving.
        synchronized (covered) {
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (z < minZ) minZ = z;
            if (z > maxZ) maxZ = z;
        }

        for (int l = NEAR; l < LEVELS; l++) {
            // At level l a tile spans 2^(l - NEAR) regions on each side. At NEAR it is the region
            // itself, and at level 5 it spans 4 by 4 regions.
            covered.get(l - NEAR).add(key(x >> (l - NEAR), z >> (l - NEAR)));
        }
    }

    /**
     * Reads a region on a worker thread and hands over its grids from
     * {@code level} up.
     */
    private void read(Region r, int level) {
        try {
            // The stamp is taken before the file is read. A change during the read leaves stamp !=
            // readStamp, so the region is read again later.
            long stamp = r.stamp;

            // A file that has failed GIVE_UP times is not read again until
            // its stamp changes.
            LandGrid fine = null;
            // failures resets to 0 on any success, and only failures of the current stamp count
            // toward GIVE_UP.
            if (!closed && (r.failures < GIVE_UP || r.failedStamp != stamp)) {
                try {
                    fine = source.read(dimension, r.x, r.z);
                    r.failures = 0;
                } catch (Throwable t) {
                    // A throw caused by close(), for example an interrupt, is not counted as a
                    // failure.
                    if (closed) {
                        return;
                    }
                    if (!givenUp(r, stamp, t)) {
                        // Tried again later.
                        return;
                    }
                }
            }

            if (closed) {
                return;
            }

            LandGrid[] grids = new LandGrid[LEVELS];
            int finest;
            // A missing, wrong-sized or blank result still yields empty grids. That marks the
            // region as held, so it is not re-requested on every tick. Capping at FAR keeps empty
            // regions from holding the capped fine levels.
            if (fine == null || fine.size != REGION || fine.blank()) {
                // Nothing usable: empty grids, no finer than FAR.
                finest = Math.min(level, FAR);
                for (int l = finest; l < LEVELS; l++) {
                    grids[l] = new LandGrid(REGION >> l);
                }
            } else {
                LandGrid g = fine;
                for (int l = 0; l < LEVELS; l++) {
                    if (l > 0) {
                        g = g.coarser();
                    }
                    if (l >= level) {
                        grids[l] = g;
                    }
                }

                finest = level;
            }

            // Patch cells written before the swap are copied in so they are not lost. The
            // new grids are built first and swapped in whole, so readers never see a half-filled
            // array.
            int had;
            boolean patched;
            synchronized (this) {
                // Taken under the lock patch() holds, so patches made during the read count.
                had = r.finest;
                // A changed file replaces the cells patched over the old one; only a reread of the
                // same file, or a first read, keeps them.
                patched = r.patched && (stamp == r.readStamp || r.readStamp == Long.MIN_VALUE);
                if (patched && had < LEVELS) {
                    carry(r.grids, had, grids, finest);
                }

                r.grids = grids;
                r.finest = finest;
                r.patched = patched;
            }
            // The same stamp read again, with nothing patched, is a finer
            // read of unchanged content.
            boolean same = stamp == r.readStamp && had < LEVELS && !patched;
            r.readStamp = stamp;
            if (same) {
                r.refined = revision.incrementAndGet();
            } else {
                r.revision = revision.incrementAndGet();
            }

            r.failed = false;
            long k = key(r.x, r.z);
            // Listeners run on this worker thread, not the draw thread.
            for (LongConsumer l : readListeners) {
                l.accept(k);
            }
        } catch (Throwable t) {
            // Any other failure leaves the held grids in place and is retried after RETRY_MS.
            r.failed = true;
            SlateMenu.LOGGER.debug("[Slate Menu] 3D map: region {} {} of {} could not be taken in: {}", r.x, r.z, source.id(), t.toString());
        } finally {
            r.reading = false;
            reading.decrementAndGet();
        }
    }

    /**
     * Counts a failed read. Returns false while the region is still to be
     * tried again, and true once the same file has failed {@link #GIVE_UP}
     * times, when it is left empty. That is warned about once for all
     * regions.
     */
    private boolean givenUp(Region r, long stamp, Throwable t) {
        // Failures of an older file do not count against a new stamp.
        int n = r.failedStamp == stamp ? r.failures + 1 : 1;
        r.failedStamp = stamp;
        r.failures = n;

        if (n < GIVE_UP) {
            r.failed = true;
            SlateMenu.LOGGER.debug("[Slate Menu] 3D map: region {} {} of {} could not be read, and is tried again: {}",
                    r.x, r.z, source.id(), t.toString());
            return false;
        }

        if (warnedUnreadable.compareAndSet(false, true)) {
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: region {} {} of the {} land cannot be read ({}). It is left empty until its file changes; others like it are not named.",
                    r.x, r.z, source.id(), t.toString());
        }

        return true;
    }

    /**
     * Copies patched cells from the old grids into the new ones. Where the
     * old level was coarser than the new one, only cells still empty are
     * filled.
     */
    private static void carry(LandGrid[] old, int had, LandGrid[] grids, int finest) {
        for (int l = finest; l < LEVELS; l++) {
            LandGrid into = grids[l];
            // When the old finest level is coarser than l, the old finest grid is the source.
            LandGrid from = old[Math.max(l, had)];
            if (into == null || from == null) {
                continue;
            }

            // For example, had = 3 and l = 1 give shift 2, so each old cell covers 4 by 4 new
            // cells.
            int shift = Math.max(0, had - l);
            int n = into.size;
            for (int z = 0; z < n; z++) {
                int row = (z >> shift) * from.size;
                for (int x = 0; x < n; x++) {
                    int i = z * n + x;
                    int j = row + (x >> shift);
                    if (from.height[j] == NONE) {
                        continue;
                    }
                    // Copied-up coarse cells only fill holes and never cover finer cells from the
                    // new read.
                    if (shift > 0 && into.height[i] != NONE) {
                        continue;
                    }

                    into.height[i] = from.height[j];
                    into.surface[i] = from.surface[j];
                    into.color[i] = from.color[j];
                }
            }
        }
    }

    /**
     * Fills the three arrays with a {@code w} by {@code h} window of cells at
     * {@code level}, each from the finest grid its region holds at or above
     * that level, and {@link #NONE} where there is none.
     */
    public void window(int level, int cellX, int cellZ, int w, int h, short[] heights, short[] surfaces, int[] colors) {
        int per = REGION >> level;
        // One region spans per = 512 >> level cells, so the shift is 9 - level. At level 2 that is
        // 128 cells and a shift of 7.
        int shift = 9 - level;

        long heldKey = Long.MIN_VALUE;
        LandGrid grid = null;
        int coarser = 0;

        for (int z = 0; z < h; z++) {
            int cz = cellZ + z;
            int rz = cz >> shift;
            int lz = (cz) & (per - 1);
            for (int x = 0; x < w; x++) {
                int cx = cellX + x;
                int rx = cx >> shift;

                long k = key(rx, rz);
                // The region lookup is redone only when a cell crosses into another region, which
                // is once per run of cells along a row.
                if (k != heldKey) {
                    heldKey = k;
                    grid = null;
                    Region r = regions.get(k);
                    if (r != null) {
                        LandGrid[] g = r.grids;
                        for (int l = level; l < LEVELS; l++) {
                            if (g[l] != null) {
                                grid = g[l];
                                coarser = l - level;
                                break;
                            }
                        }
                    }
                }

                int out = z * w + x;
                if (grid == null) {
                    heights[out] = NONE;
                    surfaces[out] = NONE;
                    colors[out] = 0;
                } else {
                    // When only a coarser grid is held, the cell index is shifted down to it. For
                    // example, one level coarser means two cells share each held cell.
                    int i = (lz >> coarser) * grid.size + ((cx & (per - 1)) >> coarser);
                    heights[out] = grid.height[i];
                    surfaces[out] = grid.surface[i];
                    colors[out] = grid.color[i];
                }
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        // This interrupts the workers. Reads check closed and do not write back afterwards.
        readers.shutdownNow();

        regions.clear();
        near.clear();
        for (Set<Long> s : covered) {
            s.clear();
        }

        last = null;
        lastKey = Long.MIN_VALUE;
    }
}
