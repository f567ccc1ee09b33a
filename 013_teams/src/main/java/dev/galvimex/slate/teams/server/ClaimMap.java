package dev.galvimex.slate.teams.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.model.ClaimsUpdate;
import dev.galvimex.slate.teams.model.TeamData;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Who owns which chunk, in which dimension.
 */
public final class ClaimMap {
    /**
     * One claimed chunk.
     */
    public static final class Claim {
        public final TeamData team;
        /**
         * While set, this claim is also listed in forcedByTeam and counted in forcedCounts; change
         * it only through setForced.
         */
        boolean forced;
        /**
         * The held flag. Persisted with the claim.
         */
        boolean held;

        Claim(TeamData team) {
            this.team = team;
        }
    }

    public static final class Dim {
        public final String id;
        public final class_5321<class_1937> key;
        public final Long2ObjectOpenHashMap<Claim> chunks = new Long2ObjectOpenHashMap<>();
        /**
         * Chunks whose claim changed (or appeared/left) since the last map push.
         * Emptied by {@link ClaimMap#drain} and after a load.
         */
        final LongOpenHashSet pending = new LongOpenHashSet();

        Dim(String id, class_5321<class_1937> key) {
            this.id = id;
            this.key = key;
        }
    }

    /**
     * Visits a claim.
     */
    @FunctionalInterface
    interface Visitor {
        void claim(Dim dim, long chunk, Claim claim);
    }

    /**
     * A claim together with its dimension and chunk.
     */
    record Entry(Dim dim, long chunk, Claim claim) {
    }

    /**
     * HTML escaping is off so characters such as < and & in ids are written as they are.
     */
    private static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The most chunks a single pushed update carries.
     */
    private static final int UPDATE_ENTRIES = 30_000;
    /**
     * Where the ledger is written. {@code null} means nothing is read or saved.
     */
    @Nullable
    private final Path file;

    /**
     * The on-disk shape: per dimension, per team, three flat
     * {@code [x, z, x, z, …]} arrays of absolute chunk coordinates. The team's
     * UUID is the object key.
     */
    private static final class ClaimsFile {
        int version = 1;
        Map<String, Map<String, TeamChunks>> dimensions = new LinkedHashMap<>();
    }

    private static final class TeamChunks {
        int[] chunks = new int[0];
        /**
         * Forceloaded chunks: the subset of {@code chunks}, same encoding.
         */
        int[] forced = new int[0];
        /**
         * Held chunks: same encoding as {@code chunks}.
         */
        int[] held = new int[0];
    }

    /**
     * Dimension id to dimension working set.
     */
    private final Map<String, Dim> dims = new LinkedHashMap<>();
    /**
     * The same dimension objects, keyed by the registry key.
     */
    private final Reference2ObjectOpenHashMap<class_5321<class_1937>, Dim> byKey = new Reference2ObjectOpenHashMap<>();
    /**
     * Claims per team — maintained on every mutation, so counts stay O(1) at any
     * map size.
     */
    private final Object2IntOpenHashMap<UUID> counts = new Object2IntOpenHashMap<>();
    /**
     * Forceloaded claims per team, same reason as {@link #counts}.
     */
    private final Object2IntOpenHashMap<UUID> forcedCounts = new Object2IntOpenHashMap<>();
    /**
     * Forceloaded claims per team.
     */
    private final Map<UUID, List<Entry>> forcedByTeam = new HashMap<>();
    /**
     * Sum of all counts; put and remove keep it in step with the chunk maps.
     */
    private int total;

    private boolean dirty;
    /**
     * When the ledger last stopped being clean.
     */
    private long dirtySince;

    ClaimMap(@Nullable Path file) {
        this.file = file;
    }

    public boolean isEmpty() {
        return total == 0;
    }

    @Nullable
    public Dim dim(class_5321<class_1937> key) {
        return byKey.get(key);
    }

    @Nullable
    Dim dim(String id) {
        return dims.get(id);
    }

    Collection<Dim> dims() {
        return dims.values();
    }

    @Nullable
    public Claim at(class_5321<class_1937> dimension, int chunkX, int chunkZ) {
        Dim d = byKey.get(dimension);
        return d == null ? null : d.chunks.get(class_1923.method_8331(chunkX, chunkZ));
    }

    @Nullable
    Claim at(String dimension, long chunk) {
        Dim d = dims.get(dimension);
        return d == null ? null : d.chunks.get(chunk);
    }

    int count(UUID team) {
        return counts.getInt(team);
    }

    int forced(UUID team) {
        return forcedCounts.getInt(team);
    }

    int total() {
        return total;
    }

    /**
     * Whether {@code chunk} borders a claim of {@code team} (diagonals do not touch).
     */
    boolean touches(String dimension, long chunk, TeamData team) {
        Dim d = dims.get(dimension);
        if (d == null) {
            return false;
        }
        // Unpacks the long key into x and z; put, remove and the file all use this same packing.
        int x = class_1923.method_8325(chunk);
        int z = class_1923.method_8332(chunk);
        return owns(d, x + 1, z, team) || owns(d, x - 1, z, team) || owns(d, x, z + 1, team)
                || owns(d, x, z - 1, team);
    }

    private static boolean owns(Dim d, int x, int z, TeamData team) {
        Claim c = d.chunks.get(class_1923.method_8331(x, z));
        // Compares by reference: a different TeamData instance with the same id does not count as
        // owning.
        return c != null && c.team == team;
    }

    /**
     * Visits every claim of {@code team}.
     */
    void each(TeamData team, Visitor visitor) {
        // Walks every claim in every dimension, so the cost grows with map size, not with the
        // team's claim count.
        for (Dim d : dims.values()) {
            var iterator = d.chunks.long2ObjectEntrySet().iterator();
            while (iterator.hasNext()) {
                Long2ObjectMap.Entry<Claim> e = iterator.next();
                if (e.getValue().team == team) {
                    visitor.claim(d, e.getLongKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Records a claim and returns it, or {@code null} when the chunk is already
     * claimed or the dimension id is not valid.
     */
    @Nullable
    Claim put(String dimension, long chunk, TeamData team) {
        Dim d = dimFor(dimension);
        // An existing claim is never overwritten, even one held by the same team.
        if (d == null || d.chunks.containsKey(chunk)) {
            return null;
        }
        Claim c = new Claim(team);
        d.chunks.put(chunk, c);
        d.pending.add(chunk);
        counts.addTo(team.id, 1);
        total++;
        markDirty();
        return c;
    }

    @Nullable
    Claim remove(String dimension, long chunk) {
        Dim d = dims.get(dimension);
        if (d == null) {
            return null;
        }
        Claim c = d.chunks.remove(chunk);
        if (c == null) {
            return null;
        }
        d.pending.add(chunk);
        counts.addTo(c.team.id, -1);
        // A forced claim has to leave the forced count and list too, or both would keep a chunk
        // that no longer exists.
        if (c.forced) {
            forcedCounts.addTo(c.team.id, -1);
            unlist(c);
        }
        total--;
        markDirty();
        return c;
    }

    void setForced(Dim d, long chunk, Claim claim, boolean forced) {
        // Setting the flag again is a no-op, so the counts cannot be raised twice.
        if (claim.forced == forced) {
            return;
        }
        claim.forced = forced;
        forcedCounts.addTo(claim.team.id, forced ? 1 : -1);
        if (forced) {
            forcedByTeam.computeIfAbsent(claim.team.id, k -> new ArrayList<>(4))
                    .add(new Entry(d, chunk, claim));
        } else {
            unlist(claim);
        }
        // The pushed update carries the forced flag too.
        d.pending.add(chunk);
        markDirty();
    }

    /**
     * Removes a claim from its team's forced list.
     */
    private void unlist(Claim claim) {
        List<Entry> list = forcedByTeam.get(claim.team.id);
        if (list == null) {
            return;
        }
        // Matches by reference, so only this exact Claim object's entry is removed.
        list.removeIf(e -> e.claim() == claim);
        // Empty lists are dropped so allForced only gives back teams that still force chunks.
        if (list.isEmpty()) {
            forcedByTeam.remove(claim.team.id);
        }
    }

    List<Entry> forcedOf(UUID team) {
        List<Entry> list = forcedByTeam.get(team);
        return list == null ? List.of() : list;
    }

    Collection<List<Entry>> allForced() {
        return forcedByTeam.values();
    }

    /**
     * A held flag changed; persist it.
     */
    void heldChanged() {
        markDirty();
    }

    /**
     * Every claim of {@code team}.
     */
    List<Entry> of(TeamData team) {
        List<Entry> out = new ArrayList<>();
        each(team, (d, chunk, claim) -> out.add(new Entry(d, chunk, claim)));
        return out;
    }

    @Nullable
    private Dim dimFor(String id) {
        Dim d = dims.get(id);
        if (d != null) {
            return d;
        }
        // Ids that do not parse as a resource location are refused, so put returns null for them.
        class_2960 location = class_2960.method_12829(id);
        if (location == null) {
            return null;
        }
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, location);
        d = new Dim(id, key);
        dims.put(id, d);
        byKey.put(key, d);
        return d;
    }

    private void markDirty() {
        if (!dirty) {
            dirtySince = System.currentTimeMillis();
        }
        dirty = true;
    }

    /**
     * Everything as pushable packets, split every {@link #UPDATE_ENTRIES} chunks.
     * Each dimension gets at least one packet, and its first one resets it.
     */
    List<ClaimsUpdate> whole() {
        List<ClaimsUpdate> out = new ArrayList<>();
        for (Dim d : dims.values()) {
            LongArrayList chunks = new LongArrayList(d.chunks.size());
            chunks.addAll(d.chunks.keySet());
            int from = 0;
            // Runs at least once even with no chunks, so a dimension that was emptied still gets a
            // reset packet.
            for (boolean first = true; from < chunks.size() || first; first = false,
                    from += UPDATE_ENTRIES) {
                out.add(update(d, first, chunks.subList(from, Math.min(chunks.size(), from + UPDATE_ENTRIES))));
            }
        }
        return out;
    }

    /**
     * Empties every pending set into deltas, one per {@link #UPDATE_ENTRIES}. The
     * empty list is the common answer.
     */
    List<ClaimsUpdate> drain() {
        // A shared immutable empty list is returned when nothing is pending; a list is only built
        // once there is work.
        List<ClaimsUpdate> out = List.of();
        for (Dim d : dims.values()) {
            if (d.pending.isEmpty())
                continue;
            if (out.isEmpty())
                out = new ArrayList<>();
            // Copied before clearing; the pending set is then empty for changes made from now on.
            LongArrayList all = new LongArrayList(d.pending);
            d.pending.clear();
            for (int from = 0; from < all.size(); from += UPDATE_ENTRIES) {
                out.add(update(d, false, all.subList(from, Math.min(all.size(), from + UPDATE_ENTRIES))));
            }
        }
        return out;
    }

    private static ClaimsUpdate update(Dim d, boolean reset, List<Long> chunks) {
        List<UUID> palette = new ArrayList<>();
        Object2IntOpenHashMap<UUID> index = new Object2IntOpenHashMap<>();
        index.defaultReturnValue(-1);
        LongArrayList set = new LongArrayList();
        LongArrayList removed = new LongArrayList();
        IntArrayList owners = new IntArrayList();
        IntArrayList flags = new IntArrayList();
        for (long chunk : chunks) {
            Claim c = d.chunks.get(chunk);
            // A pending chunk that no longer has a claim goes out as removed.
            if (c == null) {
                removed.add(chunk);
                continue;
            }
            // Each team id enters the palette once; owners holds palette indexes, so two teams
            // over 5 chunks send 2 UUIDs.
            int i = index.getInt(c.team.id);
            if (i < 0) {
                i = palette.size();
                palette.add(c.team.id);
                index.put(c.team.id, i);
            }
            set.add(chunk);
            owners.add(i);
            flags.add(c.forced ? 1 : 0);
        }
        byte[] f = new byte[flags.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = (byte) flags.getInt(i);
        }
        return new ClaimsUpdate(d.id, reset, palette, set.toLongArray(), owners.toIntArray(), f, removed.toLongArray());
    }

    /**
     * Reads the ledger of the last run. {@code holders} maps each claimant to its
     * team, {@code null} when that team is gone; such chunks are freed.
     */
    void load(Function<UUID, TeamData> holders) {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // The shared config Gson reads this file; COMPACT is only used for writing.
            ClaimsFile f = JsonConfig.GSON.fromJson(r, ClaimsFile.class);
            if (f == null || f.dimensions == null) {
                return;
            }
            int orphans = 0;
            for (Map.Entry<String, Map<String, TeamChunks>> dim : f.dimensions.entrySet()) {
                if (dim.getValue() == null) {
                    continue;
                }
                for (Map.Entry<String, TeamChunks> e : dim.getValue().entrySet()) {
                    TeamChunks h = e.getValue();
                    if (h == null || h.chunks == null) {
                        continue;
                    }
                    TeamData team = null;
                    try {
                        // A key that is not a UUID is handled as a team that is gone.
                        team = holders.apply(UUID.fromString(e.getKey()));
                    } catch (IllegalArgumentException ignored) {

                    }
                    if (team == null) {
                        // Pairs are counted, so an array of 6 ints counts as 3 orphan chunks.
                        orphans += h.chunks.length / 2;
                        continue;
                    }
                    // A trailing unpaired int is skipped.
                    for (int i = 0; i + 1 < h.chunks.length; i += 2) {
                        // Goes through put, so a chunk already claimed by an earlier team in the
                        // file keeps that owner.
                        put(dim.getKey(), class_1923.method_8331(h.chunks[i], h.chunks[i + 1]), team);
                    }
                    Dim d = dims.get(dim.getKey());
                    if (d == null)
                        continue;
                    if (h.forced != null) {
                        for (int i = 0; i + 1 < h.forced.length; i += 2) {
                            long chunk = class_1923.method_8331(h.forced[i], h.forced[i + 1]);
                            Claim c = d.chunks.get(chunk);
                            // A forced or held entry only applies if the chunk really went to this
                            // team, so a chunk lost to a duplicate elsewhere takes no flags.
                            if (c != null && c.team == team) {
                                setForced(d, chunk, c, true);
                            }
                        }
                    }
                    if (h.held != null) {
                        for (int i = 0; i + 1 < h.held.length; i += 2) {
                            Claim c = d.chunks.get(class_1923.method_8331(h.held[i], h.held[i + 1]));
                            if (c != null && c.team == team)
                                c.held = true;
                        }
                    }
                }
            }
            if (orphans > 0) {
                SlateTeams.LOGGER.warn("[Slate Teams] {} claimed chunk(s) belonged to teams that are gone and were freed",
                        orphans);
            }
            // What was just loaded is not a pending change.
            for (Dim d : dims.values()) {
                d.pending.clear();
            }
            dirty = orphans > 0; // re-persist so the orphans vanish from the file too
            // Reset after load so a re-save of orphans waits the full delay from now.
            dirtySince = System.currentTimeMillis();
        } catch (Exception e) {
            // Any failure leaves whatever was already loaded in place; the file itself is not
            // changed here.
            SlateTeams.LOGGER.error("[Slate Teams] {} could not be read; the server starts without claims",
                    file, e);
            // A copy of the unreadable file is kept, since the next save rewrites it.
            TeamStore.keepAside(file);
        }
    }

    /**
     * Called from the server tick: lazily writes out a change that has waited a
     * few seconds, so a burst of claims or abandons is saved once.
     */
    void tick(Saver saver) {
        // Five seconds after the first unsaved change; saves are lazy and batched.
        if (dirty && System.currentTimeMillis() - dirtySince >= 5_000) {
            save(saver);
        }
    }

    void save(Saver saver) {
        if (!dirty)
            return;
        // Cleared before the null-file check, so a map with no file never stays dirty.
        dirty = false;
        if (file == null)
            return;
        ClaimsFile f = new ClaimsFile();
        for (Dim d : dims.values()) {
            // Dimensions with no claims are left out of the file.
            if (d.chunks.isEmpty())
                continue;
            Map<UUID, IntArrayList[]> perTeam = new LinkedHashMap<>();
            for (var iterator = d.chunks.long2ObjectEntrySet().iterator(); iterator.hasNext();) {
                Long2ObjectMap.Entry<Claim> e = iterator.next();
                Claim c = e.getValue();
                IntArrayList[] lists = perTeam.computeIfAbsent(c.team.id,
                        k -> new IntArrayList[] { new IntArrayList(), new IntArrayList(), new IntArrayList() });
                int x = class_1923.method_8325(e.getLongKey());
                int z = class_1923.method_8332(e.getLongKey());
                lists[0].add(x);
                lists[0].add(z);
                if (c.forced) {
                    lists[1].add(x);
                    lists[1].add(z);
                }
                if (c.held) {
                    lists[2].add(x);
                    lists[2].add(z);
                }
            }
            Map<String, TeamChunks> out = new LinkedHashMap<>();
            for (Map.Entry<UUID, IntArrayList[]> e : perTeam.entrySet()) {
                TeamChunks h = new TeamChunks();
                h.chunks = e.getValue()[0].toIntArray();
                h.forced = e.getValue()[1].toIntArray();
                h.held = e.getValue()[2].toIntArray();
                out.put(e.getKey().toString(), h);
            }
            f.dimensions.put(d.id, out);
        }
        // Written compact, on one line.
        saver.text(file, COMPACT.toJson(f));
    }

}
