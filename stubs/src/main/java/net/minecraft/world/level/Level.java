// Stand-in for Minecraft's Level: one dimension of a world, held in memory. Blocks and block entities
// live in maps keyed by packed position and entities in a list; every method can be overridden by a
// level that keeps them elsewhere. Sounds, particles and level events do nothing.
package net.minecraft.world.level;

import net.minecraft.world.level.border.WorldBorder;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * Block changes here only store the state and swap block entities. Update flags, neighbour and
 * shape updates, drops and lighting updates have no effect, unlike Minecraft.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    protected final WritableLevelData levelData;
    protected final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    /** The block entities that tick (none tick in the stand-in world). */
    protected final java.util.List<net.minecraft.world.level.block.entity.TickingBlockEntity> blockEntityTickers = new java.util.ArrayList<>();
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final Supplier<ProfilerFiller> profiler;
    private final boolean isDebug;
    private final long biomeZoomSeed;
    private final int maxChainedNeighborUpdates;

    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final LevelEntityGetter<Entity> entityGetter = new ListEntityGetter(this.entities);
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final WorldBorder worldBorder = new WorldBorder();
    private LevelLightEngine lightEngine;
    private RecipeManager recipeManager;
    private int nextMapId;
    private long subTickCount;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                    Holder<DimensionType> dimensionType, Supplier<ProfilerFiller> profiler, boolean isClientSide,
                    boolean isDebug, long biomeZoomSeed, int maxChainedNeighborUpdates) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionTypeRegistration = dimensionType;
        this.profiler = profiler;
        this.isClientSide = isClientSide;
        this.isDebug = isDebug;
        this.biomeZoomSeed = biomeZoomSeed;
        this.maxChainedNeighborUpdates = maxChainedNeighborUpdates;
    }

    // == Identity =============================================================

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return this.dimensionTypeRegistration.value();
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return this.dimensionTypeRegistration;
    }

    @Override
    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return this.isClientSide;
    }

    @Override
    public LevelData getLevelData() {
        return this.levelData;
    }

    public long getDayTime() {
        return this.levelData.getDayTime();
    }

    /**
     * Read straight from the level data here. Minecraft's isRaining instead tests the current rain
     * level above 0.2, so rain fades in and out.
     */
    public boolean isRaining() {
        return this.levelData.isRaining();
    }

    /**
     * Also read straight from the level data. Minecraft needs a thunder level above 0.9 in a
     * dimension with open sky.
     */
    public boolean isThundering() {
        return this.levelData.isThundering();
    }

    /**
     * Always the vanilla flag set here, whatever features the world enabled.
     */
    @Override
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlags.VANILLA_SET;
    }

    /**
     * Fixed at 63 here; a Minecraft server level takes its sea level from its chunk generator.
     */
    @Override
    public int getSeaLevel() {
        return 63;
    }

    // == Blocks ===============================================================

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (this.isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        BlockState state = this.blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return this.getBlockState(pos).getFluidState();
    }

    /**
     * Puts the state at the position; a block that carries a block entity gets a fresh one, and the old
     * block entity goes. Answers false outside the build height or when nothing changed.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (this.isOutsideBuildHeight(pos)) {
            return false;
        }
        long key = pos.asLong();
        BlockState old = this.getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            this.blocks.remove(key);
        } else {
            this.blocks.put(key, state);
        }
        if (old.getBlock() != state.getBlock() || !state.hasBlockEntity()) {
            this.removeBlockEntity(pos);
        }
        if (state.hasBlockEntity() && this.getBlockEntity(pos) == null && state.getBlock() instanceof EntityBlock block) {
            BlockEntity entity = block.newBlockEntity(pos.immutable(), state);
            if (entity != null) {
                this.setBlockEntity(entity);
            }
        }
        this.sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) {
        // Always leaves air here, where Minecraft leaves the block of the fluid that was there, so
        // water stays.
        return this.setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (moving ? 64 : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft) {
        if (this.getBlockState(pos).isAir()) {
            return false;
        }
        // Air takes the block's place even over a fluid, and the drop flag and entity are ignored,
        // so no items drop. Minecraft leaves the fluid's block and drops loot when asked.
        return this.setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return this.blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity entity) {
        // Stored whatever block stands there, where Minecraft keeps a block entity only at a state
        // that has one.
        BlockEntity old = this.blockEntities.put(entity.getBlockPos().asLong(), entity);
        if (old != null && old != entity) {
            old.setRemoved();
        }
        entity.setLevel(this);
        entity.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = this.blockEntities.remove(pos.asLong());
        if (entity != null) {
            entity.setRemoved();
        }
    }

    public WorldBorder getWorldBorder() {
        return this.worldBorder;
    }

    /** Whether the player may change the block there; the stand-in level has no spawn protection. */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    /** Called when a block entity's data changed; nothing listens in the stand-in game. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** Called after a block changed; nothing listens in the stand-in game. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    /** One above the top non-air block of the column, or the bottom of the level when it is empty. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, where Minecraft reads the chunk's heightmap of that
        // type. So a motion-blocking query here still counts grass and flowers.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = this.getMaxBuildHeight() - 1; y >= this.getMinBuildHeight(); y--) {
            if (!this.getBlockState(pos.set(x, y, z)).isAir()) {
                return y + 1;
            }
        }
        return this.getMinBuildHeight();
    }

    // == Chunks, light and tint ===============================================

    /** The stand-in level keeps no chunk objects. */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        // A caller asking to create a chunk still gets null here, where Minecraft loads or
        // generates it.
        return null;
    }

    /** Every column of an in-memory level is there. */
    @Override
    public boolean hasChunk(int x, int z) {
        return true;
    }

    /** The stand-in level has no chunk source. */
    @Override
    public ChunkSource getChunkSource() {
        return null;
    }

    public String gatherChunkSourceStats() {
        ChunkSource source = this.getChunkSource();
        return source == null ? "in memory" : source.gatherStats();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        ChunkSource source = this.getChunkSource();
        if (source != null) {
            return source.getLightEngine();
        }
        if (this.lightEngine == null) {
            this.lightEngine = new LevelLightEngine(new NoChunks(this), false, false);
        }
        return this.lightEngine;
    }

    /** The face shade of a lit overworld-like dimension. */
    @Override
    public float getShade(Direction direction, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // One biome lookup at the block, with no blending over nearby biomes as Minecraft's client
        // does.
        return resolver.getColor(this.getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    /** The first biome of the level's biome registry: an in-memory level is one biome throughout. */
    @Override
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return this.registryAccess.registryOrThrow(Registries.BIOME).holders().findFirst()
                .<Holder<Biome>>map(holder -> holder)
                .orElseThrow(() -> new IllegalStateException("The level has no biomes"));
    }

    @Override
    public int getSkyDarken() {
        // Always 0 here, whatever the time or weather; Minecraft darkens the sky at night and in
        // rain and thunder.
        return 0;
    }

    // == Game logic ===========================================================

    @Override
    public long nextSubTickCount() {
        return this.subTickCount++;
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        // Scheduled block and fluid ticks are dropped, so nothing scheduled ever runs, unlike a
        // Minecraft server level.
        return BlackholeTickAccess.emptyLevelList();
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return BlackholeTickAccess.emptyLevelList();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time and moon brightness are 0 here, so regional difficulty depends only on
        // the difficulty and day time. Minecraft takes them from the chunk and the moon phase.
        return new DifficultyInstance(this.getDifficulty(), this.getDayTime(), 0L, 0.0F);
    }

    /** A client level has no server; a server level answers its own. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return this.random;
    }

    public TickRateManager tickRateManager() {
        return this.tickRateManager;
    }

    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }

    public RecipeManager getRecipeManager() {
        if (this.recipeManager == null) {
            this.recipeManager = new RecipeManager(this.registryAccess);
        }
        return this.recipeManager;
    }

    public PotionBrewing potionBrewing() {
        return PotionBrewing.EMPTY;
    }

    public MapItemSavedData getMapData(MapId id) {
        return this.maps.get(id);
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        this.maps.put(id, data);
    }

    public MapId getFreeMapId() {
        // Counted per level from 0, with map data kept in this level. Minecraft counts map ids and
        // stores map data once for the whole world.
        return new MapId(this.nextMapId++);
    }

    // == Sound, particles and events (the stand-in game shows and plays none) ==

    @Override
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound,
                                SoundSource source, float volume, float pitch, long seed) {
    }

    public void playSeededSound(Player player, Entity entity, Holder<SoundEvent> sound, SoundSource source,
                                float volume, float pitch, long seed) {
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    // == Entities =============================================================

    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return damageSources;
    }

    /** Adds the entity to this level. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // Only the same object already in the list is refused; Minecraft also refuses an entity
        // whose UUID the level already holds.
        if (this.entities.contains(entity)) {
            return false;
        }
        entity.setLevel(this);
        this.entities.add(entity);
        return true;
    }

    protected LevelEntityGetter<Entity> getEntities() {
        return this.entityGetter;
    }

    public Entity getEntity(int id) {
        return this.getEntities().get(id);
    }

    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : this.getEntities().getAll()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /** The entities of the class whose boxes meet the area. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        // Spectators are included here; Minecraft's two-argument query leaves them out.
        List<T> found = new ArrayList<>();
        this.getEntities().get(area, entity -> {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        });
        return found;
    }

    /** The entities whose boxes meet the area, except the one given. */
    public List<Entity> getEntities(Entity except, AABB area) {
        // Spectators are included here too, unlike Minecraft's query without a predicate.
        List<Entity> found = new ArrayList<>();
        this.getEntities().get(area, entity -> {
            if (entity != except) {
                found.add(entity);
            }
        });
        return found;
    }

    @Override
    public void close() {
    }

    /** Light is looked up in a level that has no chunks. */
    private record NoChunks(BlockGetter getLevel) implements LightChunkGetter {
        @Override
        public LightChunk getChunkForLighting(int chunkX, int chunkZ) {
            return null;
        }
    }

    /** Entities found by walking the level's list. */
    private record ListEntityGetter(List<Entity> entities) implements LevelEntityGetter<Entity> {
        @Override
        public Entity get(int id) {
            for (Entity entity : this.entities) {
                if (entity.getId() == id) {
                    return entity;
                }
            }
            return null;
        }

        @Override
        public Entity get(UUID uuid) {
            for (Entity entity : this.entities) {
                if (entity.getUUID().equals(uuid)) {
                    return entity;
                }
            }
            return null;
        }

        @Override
        public Iterable<Entity> getAll() {
            return this.entities;
        }

        @Override
        public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AbortableIterationConsumer<U> consumer) {
            for (Entity entity : List.copyOf(this.entities)) {
                U cast = test.tryCast(entity);
                if (cast != null && consumer.accept(cast).shouldAbort()) {
                    return;
                }
            }
        }

        @Override
        public void get(AABB area, Consumer<Entity> consumer) {
            for (Entity entity : List.copyOf(this.entities)) {
                if (entity.getBoundingBox().intersects(area)) {
                    consumer.accept(entity);
                }
            }
        }

        @Override
        public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AABB area, AbortableIterationConsumer<U> consumer) {
            for (Entity entity : List.copyOf(this.entities)) {
                if (!entity.getBoundingBox().intersects(area)) {
                    continue;
                }
                U cast = test.tryCast(entity);
                if (cast != null && consumer.accept(cast).shouldAbort()) {
                    return;
                }
            }
        }
    }

    /** The entities whose boxes meet the area and pass the test, except the one given. */
    public List<Entity> getEntities(Entity except, AABB area, java.util.function.Predicate<? super Entity> test) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : this.getEntities(except, area)) {
            if (test.test(entity)) found.add(entity);
        }
        return found;
    }

    /** Takes the entity out of this level (when it moves to another); not a vanilla member. */
    public boolean removeEntity(Entity entity) {
        return this.entities.remove(entity);
    }

    /**
     * NeoForge's block-capability query (its Level extension): the block entity itself when it is of the
     * capability's type, else null. The side is not looked at: the stand-in game's stores serve every side.
     */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos,
                                  net.minecraft.world.level.block.state.BlockState state,
                                  net.minecraft.world.level.block.entity.BlockEntity blockEntity, C context) {
        Object be = blockEntity != null ? blockEntity : this.getBlockEntity(pos);
        return capability.typeClass().isInstance(be) ? capability.typeClass().cast(be) : null;
    }
}
