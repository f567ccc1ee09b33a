package dev.galvimex.slate.veinminer.vein;

import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The engine's view of one configuration: {@link VeinServerConfig} resolved into ready-to-use
 * values and block matchers.
 */
public final class VeinRules {

    public final boolean enabled;

    public final boolean operatorsOnly;

    public final int maxBlocks;
    public final int blocksPerTick;

    public final boolean requireHarvestTool;

    /** Exhaustion charged per mined block. */
    public final float exhaustionPerBlock;

    public final boolean stopBeforeToolBreaks;
    public final boolean allowBlockEntities;
    public final boolean allowDiagonals;

    public final VeinServerConfig.Drops drops;

    public final boolean harvestCrops;
    public final boolean toolActions;

    public final boolean deepslateOres;
    public final boolean logsByWood;
    public final boolean plantsAsOne;

    /** Enabled vein shapes, indexed by {@link VeinShape#ordinal()} for a constant-time, allocation-free probe. */
    private final boolean[] shapes = new boolean[VeinShape.count()];

    /** Block allow/deny lists; both empty means every block is eligible. */
    @Nullable

    private final Matcher allow;
    private final Matcher deny;

    /** Group-matching tag globs, checked against each block's tags. */
    private final List<TagPattern> oreTags;

    /** Vein groups as separate member matchers: a start and another block share a vein if both match one group. */
    private final List<Matcher> groups;

    @Nullable
    private static VeinRules local;

    private VeinRules(VeinServerConfig config) {
        this.enabled = config.enabled;
        this.operatorsOnly = config.permission() == VeinServerConfig.Permission.OPERATORS;
        this.maxBlocks = config.maxBlocks;
        this.blocksPerTick = config.blocksPerTick;
        this.requireHarvestTool = config.requireHarvestTool;
        this.exhaustionPerBlock = (float) config.exhaustionPerBlock;
        this.stopBeforeToolBreaks = config.stopBeforeToolBreaks;
        this.allowBlockEntities = config.allowBlockEntities;
        this.allowDiagonals = config.allowDiagonals;
        this.drops = config.drops();
        this.harvestCrops = config.harvestCrops;
        this.toolActions = config.toolActions;
        this.deepslateOres = config.deepslateOres;
        this.logsByWood = config.logsByWood;
        this.plantsAsOne = config.plantsAsOne;
        for (VeinShape s : VeinShape.all()) {
            this.shapes[s.ordinal()] = config.shapes.enabled(s);
        }

        // An empty allow list becomes null rather than an empty matcher, since an empty matcher
        // would match nothing and deny every block.
        this.allow = config.allow.isEmpty() ? null : Matcher.of(config.allow);
        // The deny matcher is always built; an empty one matches nothing.
        this.deny = Matcher.of(config.deny);

        List<TagPattern> patterns = new ArrayList<>();
        for (String p : config.oreTags) {
            TagPattern tp = TagPattern.parse(p);
            if (tp != null) patterns.add(tp);
        }
        this.oreTags = List.copyOf(patterns);

        List<Matcher> groupMatchers = new ArrayList<>();
        for (String g : config.groups) {
            List<String> entries = new ArrayList<>();
            // Group entries may be separated by commas, semicolons or whitespace, so "#c:ores,
            // stone;dirt" yields three entries.
            for (String part : g.split("[,;\\s]+")) {
                if (!part.isBlank()) entries.add(part.trim());
            }
            // Groups with no usable entries are dropped, so group indices count only non-empty
            // groups and can differ from positions in the config list.
            if (entries.size() > 0) groupMatchers.add(Matcher.of(entries));
        }
        this.groups = List.copyOf(groupMatchers);
    }

    /** Resolve a config into runtime rules. */
    public static VeinRules of(VeinServerConfig config) {
        return new VeinRules(config);
    }

    /** Cached rules of the locally loaded config, rebuilt whenever the config version changes. */
    private static int localVersion = -1;

    public synchronized static VeinRules local() {
        int version = VeinServerConfig.version();
        // A version bump from the config reloads the rules on the next call; the lock keeps two
        // threads from building them at once.
        if (local == null || version != localVersion) {
            local = of(VeinServerConfig.get());
            localVersion = version;
        }
        return local;
    }

    /** Whether a vein of the given {@code shape} may form. */
    public boolean shapeEnabled(VeinShape shape) {
        return shapes[shape.ordinal()];
    }

    /** The first enabled shape at or after {@code wanted} in cycle order, or {@code wanted} if none are enabled. */
    public VeinShape firstEnabledFrom(VeinShape wanted) {
        int n = VeinShape.count();
        for (int i = 0; i < n; i++) {
            // Wraps around the cycle, so with four shapes and wanted at ordinal 2 the order tried
            // is 2, 3, 0, 1.
            VeinShape s = VeinShape.byOrdinal((wanted.ordinal() + i) % n);
            if (shapeEnabled(s)) return s;
        }
        return wanted;
    }

    /** Whether any shape is enabled at all. */
    public boolean anyShape() {
        for (boolean on : shapes) {
            if (on) return true;
        }
        return false;
    }

    /** Whether the block may join a vein at all (deny overrides allow; empty allow means all). */
    public boolean blockAllowed(BlockState state) {
        if (deny.matches(state)) return false;
        return allow == null || allow.matches(state);
    }

    /**
     * Whether two block states join the same vein. States group when they share a key derived from
     * the configured modes: block type, block tags matched by the ore tag patterns,
     * {@code ore:<namespace>:<path>} (deepslate collapsed) for ores, {@code wood:<namespace>:<wood>}
     * for logs (wood shared across logs, bark, stems and the stripped forms), a shared group index,
     * and {@code plant} for plants-as-one. Any shared key links them into one vein. {@code cache}
     * memoises the keys per block.
     */
    public boolean sameGroup(BlockState start, BlockState other,
                             IdentityHashMap<Block, Object[]> cache) {
        Block startBlock = start.getBlock();
        Block otherBlock = other.getBlock();
        // Same block always shares a vein, before any key is computed, so blocks with no keys
        // still vein with themselves.
        if (startBlock == otherBlock) return true;

        Object[] startKeys = keys(start, cache);
        Object[] otherKeys = keys(other, cache);
        // A block with no keys can only join a vein of its own block type.
        if (startKeys.length == 0 || otherKeys.length == 0) return false;
        for (Object a : startKeys) {
            for (Object b : otherKeys) {
                if (a.equals(b)) return true;
            }
        }
        return false;
    }

    /** Whether the state is a log (bark, stem and stripped forms included). */
    public static boolean isLog(BlockState state) {
        return state.is(BlockTags.LOGS);
    }

    /**
     * Whether the state counts as a plant for plants-as-one: bushes, and dry, collision-free flowers
     * or tree-replaceable plants. Crops, stems, nether wart, saplings and leaves are excluded.
     */
    public static boolean isPlant(BlockState state) {
        // Tag checks come first and also rule out modded crops and saplings that do not extend the
        // vanilla classes.
        if (state.is(BlockTags.CROPS) || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.LEAVES)) {
            return false;
        }
        Block b = state.getBlock();
        // Crops, stems, nether wart and saplings are bushes too, so they are ruled out before the bush check.
        if (b instanceof CropBlock || b instanceof StemBlock
                || b instanceof AttachedStemBlock || b instanceof NetherWartBlock
                || b instanceof SaplingBlock) {
            return false;
        }
        if (b instanceof BushBlock) {
            return true;
        }
        // Non-bush plants count only if they are flowers or tree-replaceable, hold no fluid, and
        // have no collision, which keeps waterlogged and solid blocks out.
        if (!(state.is(BlockTags.FLOWERS) || state.is(BlockTags.REPLACEABLE_BY_TREES))
                || !state.getFluidState().isEmpty()) {
            return false;
        }
        return hasNoCollision(state);
    }

    /** Whether the state has an empty collision shape; a state that cannot be queried counts as solid. */
    private static boolean hasNoCollision(BlockState state) {
        try {
            // Queried with an empty getter at the origin, so shapes that depend on neighbours are
            // judged as if isolated.
            return state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static final Object[] NONE = new Object[0];

    private Object[] keys(BlockState state, IdentityHashMap<Block, Object[]> cache) {
        Block block = state.getBlock();
        // Keys depend only on the block, not its state properties, so one entry per block serves
        // every state; the cache must not be shared between rules built from different configs.
        Object[] hit = cache.get(block);
        if (hit != null) return hit;

        List<Object> out = new ArrayList<>(2);
        if (!oreTags.isEmpty()) {
            // Each matching tag is added once, even when several patterns match it, because the
            // inner loop stops at the first match.
            state.getTags().forEach(tag -> {
                for (TagPattern p : oreTags) {
                    if (p.matches(tag.location())) {
                        out.add(tag);
                        break;
                    }
                }
            });
        }

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        String path = id.getPath();
        // Deepslate variants share a key with their plain ore.
        if (deepslateOres && path.endsWith("_ore")) {
            // For example "deepslate_iron_ore" and "iron_ore" both give "ore:minecraft:iron_ore",
            // so the two link into one vein.
            out.add("ore:" + id.getNamespace() + ":"
                    + (path.startsWith("deepslate_") ? path.substring("deepslate_".length()) : path));
        }
        if (logsByWood && isLog(state)) {
            String wood = wood(path);
            // Logs whose path has none of the known suffixes get no wood key and fall back to the
            // other keys.
            if (wood != null) out.add("wood:" + id.getNamespace() + ":" + wood);
        }

        // Tag the block by each matching group index, so any two sharing a group link into one vein.
        for (int i = 0; i < groups.size(); i++) {
            // Integer keys cannot equal the string or tag keys, so a group index only links blocks
            // in that same group.
            if (groups.get(i).matches(state)) out.add(Integer.valueOf(i));
        }

        // One key for every plant, so mixed plants merge into one vein.
        if (plantsAsOne && isPlant(state)) out.add(PLANT);

        // Empty results share one array, so blocks with no keys add no allocation.
        Object[] keys = out.isEmpty() ? NONE : out.toArray();
        cache.put(block, keys);
        return keys;
    }

    /** Plants-as-one group tag. */
    private static final String PLANT = "plant";

    /** The wood a log-like block belongs to, stripped of prefixes/suffixes, or {@code null}. */
    @Nullable
    static String wood(String path) {
        // "stripped_oak_log" and "oak_wood" both give "oak", so bark and stripped forms share a
        // wood key.
        String p = path.startsWith("stripped_") ? path.substring("stripped_".length()) : path;
        for (String suffix : new String[] {"_log", "_wood", "_stem", "_hyphae"}) {
            // The length check rejects a bare suffix such as "_log", which would give an empty
            // wood name.
            if (p.endsWith(suffix) && p.length() > suffix.length()) {
                return p.substring(0, p.length() - suffix.length());
            }
        }
        return null;
    }

    /** A set of blocks (by reference) plus block-tag keys, matched by block or any of those tags. */
    static final class Matcher {

        private final Set<Block> blocks;
        private final List<TagKey<Block>> tags;

        private Matcher(Set<Block> blocks, List<TagKey<Block>> tags) {
            this.blocks = blocks;
            this.tags = tags;
        }

        static Matcher of(List<String> entries) {
            Set<Block> blocks = Collections.newSetFromMap(new IdentityHashMap<>());
            List<TagKey<Block>> tags = new ArrayList<>();
            for (String raw : entries) {
                // Entries are lower-cased before parsing, so ids and tags match regardless of case
                // in the config.
                String e = raw.trim().toLowerCase(Locale.ROOT);
                if (e.isEmpty()) continue;
                if (e.startsWith("#")) {
                    ResourceLocation rl = ResourceLocation.tryParse(e.substring(1));
                    if (rl != null) {
                        tags.add(TagKey.create(Registries.BLOCK, rl));
                    } else {
                        SlateVeinminer.LOGGER.warn("[Slate Veinminer] not a tag: {}", raw);
                    }
                    continue;
                }
                ResourceLocation rl = ResourceLocation.tryParse(e);
                if (rl == null) {
                    SlateVeinminer.LOGGER.warn("[Slate Veinminer] not a block id: {}", raw);
                    continue;
                }
                // Well-formed ids with no registered block are skipped without a warning.
                BuiltInRegistries.BLOCK.getOptional(rl).ifPresent(blocks::add);
            }
            return new Matcher(blocks, List.copyOf(tags));
        }

        boolean matches(BlockState state) {
            if (blocks.contains(state.getBlock())) return true;
            for (TagKey<Block> t : tags) {
                if (state.is(t)) return true;
            }
            return false;
        }
    }

    /** A block-tag glob: exact {@code ns:path}, or {@code ns:prefix*suffix} to match many tags. */
    record TagPattern(String namespace, String prefix, String suffix, boolean wildcard) {

        /** Parses a pattern, or {@code null} if it is not {@code ns:path} or {@code ns:pre*suf}. */
        @Nullable
        static TagPattern parse(String raw) {
            String s = raw.trim().toLowerCase(Locale.ROOT);
            if (s.startsWith("#")) s = s.substring(1);
            int colon = s.indexOf(':');
            // Rejects a missing namespace or an empty path, such as ":ores" or "c:".
            if (colon <= 0 || colon == s.length() - 1) return null;
            String ns = s.substring(0, colon);
            String path = s.substring(colon + 1);
            int star = path.indexOf('*');
            // Without a star the whole path is kept in prefix and matched exactly.
            if (star < 0) return new TagPattern(ns, path, "", false);
            // Only one star is allowed; "c:*ores*" is rejected.
            if (path.indexOf('*', star + 1) >= 0) return null;
            return new TagPattern(ns, path.substring(0, star), path.substring(star + 1), true);
        }

        /** Whether a block's tag location is in this pattern's family. */
        boolean matches(ResourceLocation tag) {
            if (!tag.getNamespace().equals(namespace)) return false;
            String p = tag.getPath();
            if (!wildcard) return p.equals(prefix);
            return p.length() > prefix.length() + suffix.length()
                    && p.startsWith(prefix) && p.endsWith(suffix);
        }
    }
}
