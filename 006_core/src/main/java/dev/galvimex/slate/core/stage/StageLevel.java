package dev.galvimex.slate.core.stage;

import dev.galvimex.slate.core.Slate;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_1163;
import net.minecraft.class_1266;
import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1845;
import net.minecraft.class_1863;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_22;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_269;
import net.minecraft.class_2791;
import net.minecraft.class_2802;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_3694;
import net.minecraft.class_5575;
import net.minecraft.class_5577;
import net.minecraft.class_5712;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_6539;
import net.minecraft.class_6754;
import net.minecraft.class_6756;
import net.minecraft.class_6880;
import net.minecraft.class_7699;
import net.minecraft.class_7701;
import net.minecraft.class_7923;
import net.minecraft.class_7927;
import net.minecraft.class_8527;
import net.minecraft.class_8921;
import net.minecraft.class_9209;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * A level with no world behind it: blocks live in a {@link Long2ObjectOpenHashMap} and the chunk source answers
 * nothing. Lighting is the stage's own {@link StageLighting}; tints come from region palettes or from the stage's
 * biome.
 */
public final class StageLevel extends class_1937 {

    private static final class_2680 AIR = class_2246.field_10124.method_9564();
    private static final class_2680 VOID = class_2246.field_10243.method_9564();

    private final Long2ObjectOpenHashMap<class_2680> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<class_2586> blockEntities = new Long2ObjectOpenHashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final StageChunkSource chunkSource;
    private final class_5577<class_1297> entityGetter;
    private final class_6880<class_1959> biome;
    private final class_269 scoreboard = new class_269();
    private final class_8921 tickRate = new class_8921();
    private final class_1266 difficulty = new class_1266(class_1267.field_5801, 0L, 0L, 0.0F);
    private final class_5819 random = class_5819.method_43049(20260929L);
    private final StageLighting lighting;
    private @Nullable class_1863 recipes;
    private long subTick;

    private int nextRegionX;
    private static final int REGION_SPACING = 4096;
    private final Int2ObjectOpenHashMap<int[]> regionTints = new Int2ObjectOpenHashMap<>();

    private int nextEntityId = 1;
    private final class_2338.class_2339 scratch = new class_2338.class_2339();
    private boolean flatShade;
    private boolean alone;
    private long aloneAt;

    /**
     * Creates an empty stage: an empty block map, an empty entity list, a biome to answer tint queries with and a
     * lighting to answer brightness queries with.
     *
     * @param lighting the lighting whose levels and shade this level answers with
     */
    public StageLevel(final StageLighting lighting) {
        super(new class_638.class_5271(class_1267.field_5801, false, false), class_1937.field_25179,
                StageRegistries.access(), StageRegistries.dimensionType(),
                () -> class_3694.field_16280, true, false, 0L, 0);
        this.biome = StageRegistries.biome();
        this.chunkSource = new StageChunkSource(this);
        this.entityGetter = new StageEntityGetter(this.entities);
        this.lighting = lighting;
    }

    /** The {@link StageLighting} this level answers light and shade queries with. */
    public StageLighting lighting() {
        return this.lighting;
    }

    /**
     * Hands out the origin of the next region. Regions sit {@value #REGION_SPACING} blocks apart on the x axis.
     *
     * @return the new region's origin
     */
    public class_2338 allocateRegion() {
        // Regions all start at y = 0 and z = 0; only x advances. The first call gives x = 0, the
        // next x = 4096, then 8192.
        final class_2338 region = new class_2338(this.nextRegionX, 0, 0);
        // The step must equal the divisor used by the tint lookups, or tintRegion would file a
        // palette under the wrong region.
        this.nextRegionX += REGION_SPACING;
        return region;
    }

    /**
     * Writes one block into the stage and builds its block entity. No neighbour updates, no light.
     *
     * @param pos   the world position written
     * @param state the state written
     * @param nbt   the block-entity data, when there is any
     */
    public void place(final class_2338 pos, final class_2680 state, final @Nullable class_2487 nbt) {
        this.place(pos, state, nbt, true);
    }

    /**
     * Writes one block into the stage, replacing any block entity that stood there. Air removes the block.
     *
     * @param pos        the world position written
     * @param state      the state written
     * @param nbt        the block-entity data, when there is any
     * @param withEntity <code>false</code> when the caller attaches the block entity itself
     */
    public void place(final class_2338 pos, final class_2680 state, final @Nullable class_2487 nbt,
                      final boolean withEntity) {
        final long key = pos.method_10063();
        // The old block entity is removed first.
        final class_2586 old = this.blockEntities.remove(key);
        if (old != null) {
            old.method_11012();
        }
        if (state.method_26215()) {
            this.blocks.remove(key);
            return;
        }
        // The block entity keeps the position it is given, so a copy is taken; callers may pass a
        // mutable position they go on moving, such as a reused scratch position.
        final class_2338 immutable = pos.method_10062();
        this.blocks.put(key, state);
        // A block that carries data gets its block entity, loaded from the data when there is any.
        if (withEntity && state.method_31709() && state.method_26204() instanceof class_2343 entityBlock) {
            class_2586 entity = null;
            try {
                // With data the block entity is loaded from it against this level's registries;
                // without data the block builds a fresh one.
                entity = nbt != null
                        ? class_2586.method_11005(immutable, state, nbt, this.method_30349())
                        : entityBlock.method_10123(immutable, state);
            } catch (final RuntimeException error) {
                // A block entity that fails to build is reported once; the block is drawn without it.
                StageTrouble.once("the block entity of "
                        + class_7923.field_41175.method_10221(state.method_26204()), "the block is drawn without it", error);
            }
            if (entity != null) {
                // The level is set before the entity goes into the map, so nothing can find it in
                // the map without a level.
                entity.method_31662(this);
                this.blockEntities.put(key, entity);
            }
        }
    }

    /**
     * Removes every block in the inclusive box from {@code min} to {@code max}.
     */
    public void clear(final class_2338 min, final class_2338 max) {
        // The box is inclusive on every axis, and each position costs a map removal even when
        // empty, so the work grows with the box volume. When a min coordinate is greater than its
        // max, nothing is removed.
        for (int x = min.method_10263(); x <= max.method_10263(); x++) {
            for (int y = min.method_10264(); y <= max.method_10264(); y++) {
                for (int z = min.method_10260(); z <= max.method_10260(); z++) {
                    final long key = class_2338.method_10064(x, y, z);
                    this.blocks.remove(key);
                    // Block entities in the box are torn down as well as removed, matching what
                    // writing air through place does.
                    final class_2586 entity = this.blockEntities.remove(key);
                    if (entity != null) {
                        entity.method_11012();
                    }
                }
            }
        }
    }

    /**
     * {@code true} when nothing stands at the position — the stage's definition of air.
     */
    public boolean isEmptyAt(final int x, final int y, final int z) {
        return !this.blocks.containsKey(class_2338.method_10064(x, y, z));
    }

    /**
     * Fills {@code out} with every block entity whose position falls in the inclusive box from {@code min} to {@code max}
     * and returns it.
     *
     * @param min the least corner of the region
     * @param max the greatest corner of the region
     * @param out a list the caller reuses; cleared first
     * @return the list, now holding the box's block entities
     */
    public java.util.List<class_2586> blockEntitiesIn(final class_2338 min, final class_2338 max,
                                                      final java.util.List<class_2586> out) {
        // The list is cleared even when nothing matches, so an empty box leaves it empty.
        out.clear();
        // Every stored block entity is visited, not just the box, so the cost grows with the
        // stage's total count.
        for (final class_2586 entity : this.blockEntities.values()) {
            final class_2338 pos = entity.method_11016();
            if (pos.method_10263() >= min.method_10263() && pos.method_10263() <= max.method_10263()
                    && pos.method_10264() >= min.method_10264() && pos.method_10264() <= max.method_10264()
                    && pos.method_10260() >= min.method_10260() && pos.method_10260() <= max.method_10260()) {
                out.add(entity);
            }
        }
        return out;
    }

    /**
     * Void air outside the build height, air where nothing was placed.
     */
    @Override
    public class_2680 method_8320(final class_2338 pos) {
        // The build height check comes first, so a block stored outside the height is never
        // returned here; getBlockState below still returns it.
        if (this.method_31606(pos)) {
            return VOID;
        }
        final class_2680 state = this.blocks.get(pos.method_10063());
        return state == null ? AIR : state;
    }

    /**
     * The state at the position, without the build height check.
     */
    public class_2680 getBlockState(final int x, final int y, final int z) {
        // No height check is made here, so positions outside the build height still answer AIR or
        // whatever is stored at them.
        final class_2680 state = this.blocks.get(class_2338.method_10064(x, y, z));
        return state == null ? AIR : state;
    }

    @Override
    public class_3610 method_8316(final class_2338 pos) {
        return this.method_8320(pos).method_26227();
    }

    @Override
    public @Nullable class_2586 method_8321(final class_2338 pos) {
        // While alone, only the chosen position answers.
        final long key = pos.method_10063();
        // While alone is set, every key except aloneAt answers null even when a block entity is
        // stored there; the stored entities themselves are left untouched.
        return this.alone && key != this.aloneAt ? null : this.blockEntities.get(key);
    }

    /**
     * Makes this level answer block-entity lookups for one position alone.
     *
     * @param pos the position to answer for, or <code>null</code> to answer for every position
     */
    public void alone(final @Nullable class_2338 pos) {
        // Clearing leaves aloneAt at its old value, which is harmless because it is only read
        // while alone is true.
        this.alone = pos != null;
        if (pos != null) {
            this.aloneAt = pos.method_10063();
        }
    }

    /**
     * Places the state directly, ignoring flags; writes outside the build height are refused.
     */
    @Override
    public boolean method_30092(final class_2338 pos, final class_2680 state, final int flags, final int recursive) {
        // Refusing writes outside the height keeps the block map consistent with method_8320,
        // which would answer VOID there anyway.
        if (this.method_31606(pos)) {
            return false;
        }
        // Passing no data means a block entity is always built fresh from the state; the flags and
        // recursion count have no effect.
        this.place(pos, state, null);
        return true;
    }

    @Override
    public boolean method_8650(final class_2338 pos, final boolean moving) {
        // Nothing drops; the block is just replaced with air.
        return this.method_30092(pos, AIR, 3, 512);
    }

    @Override
    public boolean method_30093(final class_2338 pos, final boolean drop, final @Nullable class_1297 entity, final int recursionLeft) {
        return this.method_30092(pos, AIR, 3, 512);
    }

    /**
     * Attaches the block entity to this level at its own position.
     */
    @Override
    public void method_8438(final class_2586 entity) {
        entity.method_31662(this);
        this.blockEntities.put(entity.method_11016().method_10063(), entity);
    }

    @Override
    public void method_8544(final class_2338 pos) {
        final class_2586 entity = this.blockEntities.remove(pos.method_10063());
        if (entity != null) {
            entity.method_11012();
        }
    }

    @Override
    public void method_8524(final class_2338 pos) {
    }

    /**
     * Nothing listens for block updates on the stage.
     */
    @Override
    public void method_8413(final class_2338 pos, final class_2680 oldState, final class_2680 newState, final int flags) {
    }

    /**
     * The shade of one face, from the stage's lighting, or full when flat shading is on.
     */
    @Override
    public float method_24852(final class_2350 direction, final boolean shade) {
        return this.flatShade ? 1.0F : this.lighting.shade(direction, shade);
    }

    /**
     * Switches flat shading, which answers every face with full brightness.
     *
     * @param on whether faces are to be answered {@code 1}
     */
    public void flatShade(final boolean on) {
        this.flatShade = on;
    }

    /**
     * The stage's fixed light for the layer, wherever it is asked.
     */
    @Override
    public int method_8314(final class_1944 layer, final class_2338 pos) {
        return layer == class_1944.field_9284 ? this.lighting.skyLight() : this.lighting.blockLight();
    }

    @Override
    public int method_22335(final class_2338 pos, final int ambient) {
        // The sky level is lowered by the ambient darkening and the block level is not. For
        // example, sky 15, ambient 4 and block 7 give max(11, 7) = 11.
        return Math.max(this.lighting.skyLight() - ambient, this.lighting.blockLight());
    }

    @Override
    public class_3568 method_22336() {
        return this.chunkSource.method_12130();
    }

    /**
     * Equips one region with three palette colours: grass, foliage and water. Anything left at zero hands its
     * question to the biome.
     *
     * @param origin  the region's origin, the position {@link #allocateRegion()} gave out
     * @param grass   grass; 0 lets the biome answer
     * @param foliage leaves, vines; 0 lets the biome answer
     * @param water   fluids; 0 lets the biome answer
     */
    public void tintRegion(final class_2338 origin, final int grass, final int foliage, final int water) {
        // The key is the region index along x, so a region covers the 4096 x values from its
        // origin upward. For example, an origin at x = 8192 gives key 2, and x = -1 gives key -1
        // because floorDiv rounds toward negative infinity. A second call for the same region
        // replaces the first palette.
        this.regionTints.put(Math.floorDiv(origin.method_10263(), REGION_SPACING), new int[]{grass, foliage, water});
    }

    /**
     * Drops a region's palette, handing its colours back to the biome.
     */
    public void clearRegionTint(final class_2338 origin) {
        this.regionTints.remove(Math.floorDiv(origin.method_10263(), REGION_SPACING));
    }

    /**
     * A palette colour: the region's when one hangs there and names this question, otherwise the stage biome's.
     */
    @Override
    public int method_23752(final class_2338 pos, final class_6539 resolver) {
        // The emptiness check skips the index arithmetic and map lookup for stages that have no
        // palettes.
        if (!this.regionTints.isEmpty()) {
            final int[] tint = this.regionTints.get(Math.floorDiv(pos.method_10263(), REGION_SPACING));
            if (tint != null) {
                // Only the three listed resolvers read a palette slot; any other resolver gets 0
                // and falls through to the biome.
                final int colour = resolver == class_1163.field_5665 ? tint[0]
                        : resolver == class_1163.field_5664 ? tint[1]
                        : resolver == class_1163.field_5666 ? tint[2] : 0;
                // Zero means the slot is unset, so a palette colour of exactly 0 can never be
                // returned from a region; the biome answers instead.
                if (colour != 0) {
                    return colour;
                }
            }
        }
        return resolver.getColor(this.biome.comp_349(), pos.method_10263(), pos.method_10260());
    }

    @Override
    public class_6880<class_1959> method_22387(final int x, final int y, final int z) {
        return this.biome;
    }

    @Override
    public int method_8594() {
        return 0;
    }

    /**
     * Answers nothing: the stage has no chunks.
     */
    @Override
    public @Nullable class_2791 method_8402(final int x, final int z, final class_2806 status, final boolean create) {
        return null;
    }

    @Override
    public boolean method_8393(final int x, final int z) {
        // This answers true for every position even though no chunk is ever returned, so callers
        // that check first still go on to query blocks.
        return true;
    }

    /**
     * Reads the top placed block of the column from the block map.
     */
    @Override
    public int method_8624(final class_2902.class_2903 type, final int x, final int z) {
        // An empty column answers the bottom of the build height. Otherwise the answer is one
        // above the highest placed block, so a single block at y = 70 gives 71.
        int top = this.method_31607();
        // The scan runs from the top of the build height downward and checks one map entry per y,
        // so its cost grows with the world height rather than with the number of blocks placed.
        for (int y = this.method_31600() - 1; y >= this.method_31607(); y--) {
            if (this.blocks.containsKey(class_2338.method_10064(x, y, z))) {
                top = y + 1;
                break;
            }
        }
        return top;
    }

    @Override
    public int method_8615() {
        return 63;
    }

    @Override
    public class_7699 method_45162() {
        return class_7701.field_40183;
    }

    @Override
    public class_2802 method_8398() {
        return this.chunkSource;
    }

    @Override
    public class_6756<class_2248> method_8397() {
        return class_6754.method_39362();
    }

    @Override
    public class_6756<class_3611> method_8405() {
        return class_6754.method_39362();
    }

    @Override
    public long method_39224() {
        // This is a post-increment, so the first call answers 0, then 1, 2 and so on.
        return this.subTick++;
    }

    /**
     * The same fixed difficulty everywhere.
     */
    @Override
    public class_1266 method_8404(final class_2338 pos) {
        return this.difficulty;
    }

    @Override
    public @Nullable MinecraftServer method_8503() {
        return null;
    }

    @Override
    public class_5819 method_8409() {
        return this.random;
    }

    @Override
    public String method_31419() {
        return "stage";
    }

    @Override
    public void method_8396(final @Nullable class_1657 player, final class_2338 pos, final class_3414 sound, final class_3419 source,
                            final float volume, final float pitch) {
        // The stage makes no sound.
    }

    @Override
    public void method_8465(final @Nullable class_1657 player, final double x, final double y, final double z,
                            final class_6880<class_3414> sound, final class_3419 source,
                            final float volume, final float pitch, final long seed) {
    }

    @Override
    public void method_8449(final @Nullable class_1657 player, final class_1297 entity,
                            final class_6880<class_3414> sound, final class_3419 source,
                            final float volume, final float pitch, final long seed) {
    }

    @Override
    public void method_8406(final class_2394 options, final double x, final double y,
                            final double z, final double dx, final double dy, final double dz) {
        // The stage shows no particles.
    }

    @Override
    public void method_8444(final @Nullable class_1657 player, final int type, final class_2338 pos, final int data) {
    }

    @Override
    public void method_32888(final class_6880<class_5712> event,
                             final class_243 pos, final class_5712.class_7397 context) {
    }

    @Override
    public void method_8517(final int id, final class_2338 pos, final int progress) {
    }

    @Override
    public class_8921 method_54719() {
        return this.tickRate;
    }

    /**
     * The stage keeps no map data.
     */
    @Override
    public @Nullable class_22 method_17891(final class_9209 id) {
        return null;
    }

    @Override
    public void method_17890(final class_9209 id, final class_22 data) {
    }

    @Override
    public class_9209 method_17889() {
        return new class_9209(0);
    }

    @Override
    public class_269 method_8428() {
        return this.scoreboard;
    }

    /**
     * Built on first use from this level's registries.
     */
    @Override
    public class_1863 method_8433() {
        // The recipe manager is only built once something asks for it, so stages that never need
        // recipes never build one.
        if (this.recipes == null) {
            this.recipes = new class_1863(this.method_30349());
        }
        return this.recipes;
    }

    @Override
    public class_1845 method_59547() {
        return class_1845.field_51402;
    }

    @Override
    protected class_5577<class_1297> method_31592() {
        return this.entityGetter;
    }

    @Override
    public @Nullable class_1297 method_8469(final int id) {
        for (final class_1297 entity : this.entities) {
            if (entity.method_5628() == id) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public List<? extends class_1657> method_18456() {
        // The stage has no players.
        return List.of();
    }

    /**
     * Creates an entity of the type, gives it an id, position and rotation and adds it to the stage. Returns
     * {@code null} when the type cannot be created here.
     */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> @Nullable T spawn(final class_1299<T> type, final double x, final double y,
                                                    final double z, final float yaw) {
        final T entity;
        try {
            // Any exception from the factory is caught, so one type that cannot be built here
            // costs a log line and a null rather than the whole stage.
            entity = type.method_5883(this);
        } catch (final Exception ex) {
            // One failing entity is skipped, not the whole stage.
            Slate.LOGGER.warn("[Slate] stage: cannot create {}: {}",
                    class_1299.method_5890(type), ex.toString());
            return null;
        }
        if (entity == null) {
            return null;
        }
        // Ids start at 1 and only grow within this level, so id lookups over the list find at most
        // one entity per id handed out here.
        entity.method_5838(this.nextEntityId++);
        // Position and rotation are set before the entity joins the list, so no lookup ever sees
        // it at its default place.
        entity.method_5808(x, y, z, yaw, 0.0F);
        entity.method_5847(yaw);
        entity.method_5636(yaw);
        entity.method_22862();
        this.entities.add(entity);
        return entity;
    }

    /**
     * Takes an entity out of the stage.
     */
    public void discard(final class_1297 entity) {
        // Only the list entry goes; nothing else is done to the entity.
        this.entities.remove(entity);
    }

    public List<class_1297> entities() {
        // This is the live list that the entity getter also reads, so changes made through it show
        // up in every lookup.
        return this.entities;
    }

    /**
     * Ignored: the stage has no clock.
     */
    public void setDayTimeFraction(final float fraction) {
    }

    /**
     * Always {@code 0}: the stage has no clock.
     */
    public float getDayTimeFraction() {
        return 0.0F;
    }

    /**
     * Always {@code 1}.
     */
    public float getDayTimePerTick() {
        return 1.0F;
    }

    public void setDayTimePerTick(final float perTick) {
    }

    @Override
    public class_2791 method_8392(final int x, final int z) {
        // Delegates to the inherited chunk lookup.
        return super.method_8497(x, z);
    }

    // == Chunk source ========================================================

    /**
     * A chunk source with nothing loaded and a light engine without block or sky light.
     */
    private static final class StageChunkSource extends class_2802 {

        private final StageLevel level;
        private final class_3568 light;

        StageChunkSource(final StageLevel level) {
            this.level = level;
            // A light engine that does nothing: the lighting is the stage's, not the world's.
            this.light = new class_3568(this, false, false);
        }

        @Override
        public @Nullable class_2791 method_12121(final int x, final int z,
                                                 final class_2806 status, final boolean create) {
            return null;
        }

        @Override
        public @Nullable class_8527 method_12246(final int chunkX, final int chunkZ) {
            return null;
        }

        @Override
        public void method_12127(final BooleanSupplier hasTimeLeft, final boolean tickChunks) {
        }

        @Override
        public String method_12122() {
            return "stage";
        }

        @Override
        public int method_14151() {
            return 0;
        }

        @Override
        public class_3568 method_12130() {
            return this.light;
        }

        @Override
        public class_1922 method_16399() {
            return this.level;
        }
    }

    // == Entity getter =======================================================

    /**
     * Looks up entities in the plain list the stage keeps them in.
     */
    private static final class StageEntityGetter implements class_5577<class_1297> {

        private final java.util.List<class_1297> entities;

        StageEntityGetter(final java.util.List<class_1297> entities) {
            // The getter keeps the level's own list rather than a copy, so spawn and discard are
            // seen here at once.
            this.entities = entities;
        }

        @Override
        public @Nullable class_1297 method_31804(final int id) {
            for (final class_1297 entity : this.entities) {
                if (entity.method_5628() == id) {
                    return entity;
                }
            }
            return null;
        }

        @Override
        public @Nullable class_1297 method_31808(final UUID uuid) {
            for (final class_1297 entity : this.entities) {
                if (entity.method_5667().equals(uuid)) {
                    return entity;
                }
            }
            return null;
        }

        @Override
        public Iterable<class_1297> method_31803() {
            return this.entities;
        }

        @Override
        public <U extends class_1297> void method_31806(final class_5575<class_1297, U> test,
                                                        final class_7927<U> consumer) {
            for (final class_1297 entity : this.entities) {
                final U cast = test.method_31796(entity);
                // The walk stops as soon as the consumer asks it to; entities the test turns away
                // never reach the consumer.
                if (cast != null && consumer.accept(cast).method_47543()) {
                    return;
                }
            }
        }

        @Override
        public void method_31807(final class_238 area, final Consumer<class_1297> consumer) {
            for (final class_1297 entity : this.entities) {
                if (entity.method_5829().method_994(area)) {
                    consumer.accept(entity);
                }
            }
        }

        @Override
        public <U extends class_1297> void method_31805(final class_5575<class_1297, U> test,
                                                        final class_238 area,
                                                        final class_7927<U> consumer) {
            for (final class_1297 entity : this.entities) {
                // The bounding box test comes before the type test, so entities outside the area
                // are never passed to the test.
                if (!entity.method_5829().method_994(area)) {
                    continue;
                }
                final U cast = test.method_31796(entity);
                if (cast != null && consumer.accept(cast).method_47543()) {
                    return;
                }
            }
        }
    }
}
