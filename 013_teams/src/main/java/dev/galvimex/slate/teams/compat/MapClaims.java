package dev.galvimex.slate.teams.compat;

import dev.galvimex.slate.core.map.MapAreas;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.LandNames;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

/**
 * The claim overlay shared by the map backends.
 * Ownership arrives per chunk; a region look is the hash of its 32x32 chunks PLUS the edge chunks
 * of its neighbours (multiplied by an odd constant before summing). A claim, a recolour, a rename
 * of the team that owns it or an opacity change therefore flips that region's look; an untouched
 * region keeps it.
 * <p>
 * All work that scales with the number of claims is done once in {@link #rebuild}; readers only
 * do dimension-keyed lookups.
 */
public final class MapClaims {

    public enum Relation {
        /** Own team. */
        OWN,
        /** An ally's land. */
        ALLY,
        /** Everyone else. */
        OTHER
    }

    /** Fallback colour for an owner with no known summary. */
    private static final int UNKNOWN_RGB = 0x9AA5B4;

    /**
     * One owner's look, resolved once per rebuild: fill and outline alphas, a look hash and a map
     * area.
     */
    public static final class Team {
        public final UUID id;
        public final String name;
        public final String tag;
        public final int rgb;
        public final Relation relation;
        public final boolean server;
        /** Solo players' personal land. */
        public final boolean personal;
        /** The fill alpha, 0..255. */
        public final int fillAlpha;
        /** The stronger outline alpha, 0..255. */
        public final int borderAlpha;
        /** Folded into a region's look hash: any change an owner's paint can show shifts it. */
        public final int look;
        public final MapAreas.Area area;

        Team(UUID id, String name, String tag, int rgb, Relation relation, double opacity) {
            this(id, name, tag, rgb, relation, opacity, false);
        }

        Team(UUID id, String name, String tag, int rgb, Relation relation, double opacity,
             boolean personal) {
            this.id = id;
            this.name = name;
            this.tag = tag;
            // Only the low 24 bits are kept, so an alpha byte passed in with the colour can't leak
            // into rgb or the look.
            this.rgb = rgb & 0xFFFFFF;
            this.relation = relation;
            this.server = TeamSummary.SERVER_LAND.equals(id);
            this.personal = personal;
            // Own land reads stronger than anyone else's; the outline scales with the fill.
            double fill = relation == Relation.OWN ? Math.min(1.0, opacity * 1.3 + 0.05) : opacity;
            double border = Math.min(1.0, fill * 1.6 + 0.25);
            this.fillAlpha = (int) Math.round(fill * 255);
            this.borderAlpha = (int) Math.round(border * 255);
            // Any owner field a map can show feeds this hash, so a change in colour, alpha,
            // relation or name moves the hash and every region that owner touches.
            this.look = ((((id.hashCode() * 31 + this.rgb) * 31 + fillAlpha) * 31
                    + borderAlpha) * 31 + relation.ordinal()) * 31 + name.hashCode();
            this.area = new MapAreas.Area(id.toString(),
                    name.isEmpty() ? class_2561.method_43471("slate_teams.map.claimed")
                            : class_2561.method_43470(name),
                    this.rgb, fillAlpha, borderAlpha);
        }
    }

    /**
     * A dimension's claims as chunk-keyed owners, the forced set and the precomputed region looks.
     */
    public static final class Dim {
        /**
         * Shared by every dimension with no claims; differing() returns no change at once when
         * before and after are both this instance.
         */
        public static final Dim EMPTY = new Dim(
                new Long2ObjectOpenHashMap<>(0), new LongOpenHashSet(0), new Long2IntOpenHashMap(0));

        private final Long2ObjectOpenHashMap<Team> owners;
        private final LongOpenHashSet forced;
        private final Long2IntOpenHashMap regions;

        private Dim(Long2ObjectOpenHashMap<Team> owners, LongOpenHashSet forced,
                    Long2IntOpenHashMap regions) {
            this.owners = owners;
            this.forced = forced;
            this.regions = regions;
        }

        public boolean isEmpty() {
            return owners.isEmpty();
        }

        @Nullable
        public Team at(int chunkX, int chunkZ) {
            return owners.get(class_1923.method_8331(chunkX, chunkZ));
        }

        /** Whether the chunk's claim is forced. */
        public boolean forced(int chunkX, int chunkZ) {
            // The isEmpty check skips key packing and hashing when the dimension has no forced
            // claims.
            return !forced.isEmpty() && forced.contains(class_1923.method_8331(chunkX, chunkZ));
        }

        /** The look of a 32x32 region; 0 means no claim is in it. */
        public int regionLook(int regionX, int regionZ) {
            // Long2IntOpenHashMap returns 0 for a missing key, and build() never stores 0, so 0
            // means unclaimed without ambiguity.
            return regions.get(regionKey(regionX, regionZ));
        }

        public LongSet regionKeys() {
            return regions.keySet();
        }

        // Raw views for backends that paint per chunk.
        public Long2ObjectMap<Team> chunks() {
            return owners;
        }

        public LongSet forcedChunks() {
            return forced;
        }
    }

    /** A region key, packed like a chunk position. */
    public static long regionKey(int regionX, int regionZ) {
        return class_1923.method_8331(regionX, regionZ);
    }

    public static int regionX(long regionKey) {
        return class_1923.method_8325(regionKey);
    }

    public static int regionZ(long regionKey) {
        return class_1923.method_8332(regionKey);
    }

    /** Snapshot swapped whole, so readers on other threads see a complete generation. */
    private static volatile Map<String, Dim> dims = Map.of();

    /**
     * Caches the registry id string per dimension key, so a map lookup does not build a string
     * each time.
     */
    private static final Map<class_5321<class_1937>, String> NAMES = new ConcurrentHashMap<>();

    /** Per-dimension generation counters. */
    private static final Map<String, Long> REVISIONS = new ConcurrentHashMap<>();

    /** The look stamp the last rebuild was built against; see {@link #looksChanged}. */
    private static int looksStamp;

    public static Dim of(String dimension) {
        Dim d = dims.get(dimension);
        return d == null ? Dim.EMPTY : d;
    }

    /**
     * A null dimension reads as no claims rather than failing.
     */
    public static Dim of(@Nullable class_5321<class_1937> dimension) {
        if (dimension == null) {
            return Dim.EMPTY;
        }
        String name = NAMES.get(dimension);
        // A race can put the same name twice; both writes hold the same string, so this is
        // harmless.
        if (name == null) {
            name = dimension.method_29177().toString();
            NAMES.put(dimension, name);
        }
        return of(name);
    }

    /**
     * Whether anything an owner's look depends on (the map settings, the own team, the holder
     * catalogue, alliances) changed since the last rebuild.
     */
    static boolean looksChanged() {
        return looksStamp() != looksStamp;
    }

    /**
     * This must cover every input team() reads (config, own team, holders, alliances). Otherwise a
     * look change would not trigger a full rebuild.
     */
    private static int looksStamp() {
        TeamsConfig cfg = TeamsConfig.get();
        int h = (cfg.mapClaims ? 1 : 0);
        h = h * 31 + Double.hashCode(opacity(cfg));
        TeamData own = TeamsState.land();
        // The solo flag is added after the chain, so it shifts the hash by 1 and is not multiplied
        // in.
        h = h * 31 + (own == null ? 0
                : (own.id.hashCode() * 31 + own.color) * 31 + own.name.hashCode()
                + (own.solo ? 1 : 0));
        for (TeamSummary s : TeamsState.holders()) {
            h = h * 31 + s.id.hashCode();
            h = h * 31 + s.color;
            h = h * 31 + s.name.hashCode();
            h = h * 31 + s.tag.hashCode();
            // Solo and ally status share one slot as the values 2 and 1, so each of the four
            // combinations adds a different amount.
            h = h * 31 + (s.solo ? 2 : 0) + (TeamsState.isAlly(s.id) ? 1 : 0);
        }
        return h;
    }

    private static double opacity(TeamsConfig cfg) {
        double o = cfg.mapClaimOpacity;
        // Clamps to 0..1. For example, 1.4 becomes 1 and -0.2 becomes 0. NaN falls back to 0.35,
        // because Math.min and Math.max would pass NaN through.
        return Double.isNaN(o) ? 0.35 : Math.max(0, Math.min(1, o));
    }

    /**
     * Rebuilds the given dimensions and returns, per dimension, the regions whose look differs.
     */
    static Map<String, LongSet> rebuild(Collection<String> updated) {
        TeamsConfig cfg = TeamsConfig.get();
        boolean shown = cfg.mapClaims;
        double opacity = opacity(cfg);                        // default 0.35 for an unset (NaN) value
        // The stamp is taken before building, so a change made during the build shows up as
        // changed at the next check.
        looksStamp = looksStamp();
        // This cache is shared across all updated dimensions, so a team spanning dimensions
        // resolves once and gets the same look everywhere.
        Map<UUID, Team> teams = new HashMap<>();               // one resolution per team for this rebuild
        // Untouched dimensions carry over from the current snapshot. Only those named in updated
        // are rebuilt.
        Map<String, Dim> next = new HashMap<>(dims);
        Map<String, LongSet> changed = new HashMap<>();
        for (String dimension : updated) {
            Dim before = of(dimension);
            // With claims hidden, every dimension becomes EMPTY, and each region it had is
            // reported as changed.
            Dim after = shown ? build(TeamsState.claims(dimension), teams, opacity) : Dim.EMPTY;
            // Empty dimensions are dropped, so dimensions() lists only those with claims.
            if (after.isEmpty()) {
                next.remove(dimension);
            } else {
                next.put(dimension, after);
            }
            LongSet diff = differing(before, after);
            if (!diff.isEmpty()) {
                changed.put(dimension, diff);
            }
        }
        // One volatile write publishes the new immutable map, so readers see either the old
        // generation or the new one, never a mix.
        dims = Map.copyOf(next);
        // Dimensions whose regions changed advance their generation.
        for (String dimension : changed.keySet()) {
            // The generation is bumped only after publishing, so a reader that sees the new
            // revision also finds the new Dim.
            REVISIONS.merge(dimension, 1L, Long::sum);
        }
        return changed;
    }

    /**
     * The dimension's claims generation, bumped by every rebuild that changed one of its regions.
     */
    public static long revision(String dimension) {
        Long r = REVISIONS.get(dimension);
        return r == null ? 0 : r;
    }

    /** The dimensions that currently carry claims. */
    public static Collection<String> dimensions() {
        return dims.keySet();
    }

    private static Dim build(Long2ObjectMap<TeamsState.Claim> claims, Map<UUID, Team> teams,
                             double opacity) {
        if (claims.isEmpty()) {
            return Dim.EMPTY;
        }
        Long2ObjectOpenHashMap<Team> owners = new Long2ObjectOpenHashMap<>(claims.size());
        LongOpenHashSet forced = new LongOpenHashSet();
        Long2LongOpenHashMap inside = new Long2LongOpenHashMap();
        Long2LongOpenHashMap outside = new Long2LongOpenHashMap();
        for (Long2ObjectMap.Entry<TeamsState.Claim> e
                : Long2ObjectMaps.fastIterable(claims)) {
            long pos = e.getLongKey();
            TeamsState.Claim claim = e.getValue();
            // A claim with no team is skipped. It leaves no owner and adds nothing to any region
            // look.
            if (claim == null || claim.team() == null) {
                continue;
            }
            Team team = teams.computeIfAbsent(claim.team(), id -> team(id, opacity));
            owners.put(pos, team);
            boolean kept = claim.forced();
            if (kept) {
                forced.add(pos);
            }
            int cx = class_1923.method_8325(pos);
            int cz = class_1923.method_8332(pos);
            // An arithmetic shift, so negative chunks floor into the right region. Chunk -1 falls
            // in region -1, not 0.
            int rx = cx >> 5;
            int rz = cz >> 5;
            // Forced state is folded in, so toggling a claim's forced flag also changes the
            // region's look.
            long h = mix(pos) * 31 + team.look + (kept ? 0x9E37L : 0);
            // Sums are order-independent, so the map's iteration order does not affect the result.
            inside.addTo(regionKey(rx, rz), h);
            // The neighbour bleed: an edge chunk's claim also dyes the adjacent region's ring.
            int lx = cx & 31;
            int lz = cz & 31;
            if (lx == 0) {
                outside.addTo(regionKey(rx - 1, rz), h);
            }
            if (lx == 31) {
                outside.addTo(regionKey(rx + 1, rz), h);
            }
            if (lz == 0) {
                outside.addTo(regionKey(rx, rz - 1), h);
            }
            if (lz == 31) {
                outside.addTo(regionKey(rx, rz + 1), h);
            }
        }
        Long2IntOpenHashMap regions = new Long2IntOpenHashMap(inside.size());
        // Only regions with a claim of their own get a look. A region touched only by a
        // neighbour's edge bleed stays absent.
        for (Long2LongMap.Entry e : inside.long2LongEntrySet()) {
            // Neighbour contributions are scaled by an odd constant, so the same hash arriving as
            // own versus bled-in gives different totals.
            long v = e.getLongValue() + 0x9E3779B97F4A7C15L * outside.get(e.getLongKey());
            int look = (int) (v ^ (v >>> 32));
            // 0 is reserved for no claim, so a fold that lands on 0 is bumped to 1.
            regions.put(e.getLongKey(), look == 0 ? 1 : look);
        }
        return new Dim(owners, forced, regions);
    }

    private static Team team(UUID id, double opacity) {
        TeamData own = TeamsState.land();
        // The own team is matched first, so it is OWN even if it also appears as a holder or an
        // ally.
        if (own != null && own.id.equals(id)) {
            return new Team(id, LandNames.of(own).getString(), own.tag, own.color,
                    Relation.OWN, opacity, own.solo);
        }
        TeamSummary s = TeamsState.summary(id);
        if (s == null) {
            // An unknown owner is still painted, with the fallback colour and an empty name, which
            // Team shows as the generic claimed label.
            return new Team(id, "", "", UNKNOWN_RGB, Relation.OTHER, opacity);
        }
        return new Team(id, LandNames.of(s).getString(), s.tag, s.color,
                TeamsState.isAlly(id) ? Relation.ALLY : Relation.OTHER, opacity, s.solo);
    }

    private static LongSet differing(Dim before, Dim after) {
        LongSet out = new LongOpenHashSet();
        if (before == after) {
            return out;
        }
        // Lists a region whose look changed or that is new (a missing key reads as 0, which never
        // equals a stored look). The second loop lists regions that disappeared.
        for (Long2IntMap.Entry e : after.regions.long2IntEntrySet()) {
            if (before.regions.get(e.getLongKey()) != e.getIntValue()) {
                out.add(e.getLongKey());
            }
        }
        for (long key : before.regions.keySet()) {
            if (!after.regions.containsKey(key)) {
                out.add(key);
            }
        }
        return out;
    }

    /** splitmix64's finalizer: a chunk key through it, so count-preserving churn still changes sums. */
    private static long mix(long x) {
        // Spreads a chunk key across all bits. Without it, moving a claim between chunks could
        // keep the plain sum of keys unchanged.
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    private MapClaims() {}
}
