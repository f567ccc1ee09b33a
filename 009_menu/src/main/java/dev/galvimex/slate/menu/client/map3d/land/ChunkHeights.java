package dev.galvimex.slate.menu.client.map3d.land;

import dev.galvimex.slate.menu.SlateMenu;

import java.util.ArrayDeque;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Records the heights of the chunks around the player into the {@link HeightCache} of the current
 * world, for map mods whose own files hold no heights (JourneyMap). One chunk is read a tick; the
 * ring around the player is queued again every {@link #EVERY_TICKS} ticks.
 */
public final class ChunkHeights {

    /** How often the ring around the player is queued again. */
    static final int EVERY_TICKS = 40;

    /** Chunks either side of the player's that are read. */
    static final int RADIUS = 2;

    private static final ArrayDeque<ChunkPos> QUEUE = new ArrayDeque<>();
    private static int ticks;
    @Nullable
    private static HeightCache cache;
    @Nullable
    private static String cacheKey;

    private ChunkHeights() {
    }

    /**
     * Each client tick: reads one queued chunk into the cache of the world that {@code world}
     * names. Nothing happens without a world, a player or a world name.
     */
    public static void tick(Supplier<String> world) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level or a player the tick counter does not advance either.
        if (level == null || mc.player == null) return;
        // Since ticks starts at 0, the first tick queues a ring. After that, every 40 ticks the
        // old queue is dropped and 25 chunks are queued. At one chunk a tick they are read in 25
        // ticks, and 15 quiet ticks follow.
        if (ticks++ % EVERY_TICKS == 0) {
            QUEUE.clear();
            ChunkPos at = mc.player.chunkPosition();
            // A 5 by 5 square, (2 × 2 + 1)², with the player's chunk in the middle, in rows of z.
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                    QUEUE.add(new ChunkPos(at.x + dx, at.z + dz));
                }
            }
        }
        ChunkPos next = QUEUE.poll();
        if (next == null) return;
        // The chunk has already been taken off the queue, so without a world name it waits for the
        // next ring.
        String name = world.get();
        if (name == null) return;
        String dimension = level.dimension().location().toString();
        String key = name + "|" + dimension;
        // The cache changes when the world or the dimension changes. The key is the two joined
        // with "|".
        if (!key.equals(cacheKey)) {
            cache = HeightCache.of(name, dimension);
            cacheKey = key;
        }
        try {
            read(level, cache, next);
        } catch (RuntimeException e) {
            // A chunk that fails is skipped and comes round again with the next ring.
            SlateMenu.LOGGER.debug("[Slate Menu] 3D map: chunk {} was not read: {}", next, e.toString());
        }
    }

    /** Writes one chunk's columns into its region, when the region is in memory. */
    static void read(ClientLevel level, HeightCache cache, ChunkPos chunk) {
        int x0 = chunk.getMinBlockX(), z0 = chunk.getMinBlockZ();
        // Regions are 512 blocks square. The arithmetic shift floors, so block x -16 falls in
        // region -1, and -16 & 511 = 496 within it.
        HeightCache.Region region = cache.held(x0 >> 9, z0 >> 9);
        // Not read in from disk yet: the chunk comes round again with the next ring.
        if (region == null) return;
        boolean changed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = z0; z < z0 + 16; z++) {
            for (int x = x0; x < x0 + 16; x++) {
                // WORLD_SURFACE gives the height one above the top block. A top below the build
                // floor means an empty column, which is skipped.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                if (top < level.getMinBuildHeight()) continue;
                BlockState surface = level.getBlockState(pos.set(x, top, z));
                // The bed is the first block down that is neither liquid nor leaves.
                int ground = top;
                // Stops at the build floor even if everything down there is liquid or leaves.
                while (ground > level.getMinBuildHeight() && covers(level.getBlockState(pos.set(x, ground, z)))) {
                    ground--;
                }
                // pos is set back to the top, because the loop above moved it down.
                int tone = surface.getMapColor(level, pos.set(x, top, z)).id;
                int index = (z & 511) * HeightCache.SIDE + (x & 511);
                // put reports whether the column changed, and the region is told at most once per
                // chunk.
                changed |= region.put(index, ground, top, tone);
            }
        }
        if (changed) region.changed();
    }

    private static boolean covers(BlockState state) {
        return !state.getFluidState().isEmpty() || state.is(net.minecraft.tags.BlockTags.LEAVES);
    }

    /** On leaving a world: writes every cache out and closes it. */
    public static void leave() {
        QUEUE.clear();
        // Resetting ticks makes the next world queue a ring on its first tick.
        ticks = 0;
        cache = null;
        cacheKey = null;
        HeightCache.closeAll();
    }
}
