package dev.galvimex.slate.quests.client.overhaul;

import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.StageResources;
import dev.galvimex.slate.core.stage.mesh.BlockMesh;
import dev.galvimex.slate.quests.SlateQuests;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Captures three-dimensional scenery from the real game and hands it to the stage.
 *
 * <p>Nothing here invents geometry. A prop is placed in a scratch patch of the stage
 * level, built with the core block mesher, lifted out as a mesh, and erased.
 *
 * <p>Everything is done lazily, once per prop name, on first use.
 */
final class Props implements AutoCloseable {
    /** Props reach this many blocks from their centre on x and z, and are this tall. */
    private static final int REACH = 2, HEIGHT = 6;

    /** Meshes held across every cache. */
    private static int held;
    /**
     * Counts live meshes across every Props instance, for checking that closes match builds.
     */
    static int held() { return held; }

    private final StageLevel level;
    private final BlockPos origin;
    private final Map<String, BlockMesh> meshes = new HashMap<>();

    private int generation = -1;
    private boolean soft;

    Props(StageLevel level) {
        this.level = level;
        this.origin = level.allocateRegion();
    }

    /**
     * Builds a prop the first time it is asked for. The builder places blocks at
     * positions relative to (0,0,0); they are shifted onto the scratch region here, so
     * a prop is written in plain terms rather than in region coordinates.
     */
    @Nullable BlockMesh get(String key, boolean softNow, Consumer<Placer> build) {
        int gen = StageResources.generation();
        // A reload of stage resources or a switch of render mode makes the cached meshes stale, so
        // all are dropped and rebuilt on demand.
        if (gen != generation || softNow != soft) {
            close();
            generation = gen;
            soft = softNow;
        }
        // A prop that failed is cached as null, so it is not tried again until the next reset.
        if (meshes.containsKey(key)) return meshes.get(key);

        BlockMesh mesh = null;
        // The scratch region is a 5 by 6 by 5 box: REACH 2 gives x and z 0..4 and HEIGHT 6 gives y
        // 0..5.
        BlockPos max = origin.offset(REACH * 2, HEIGHT - 1, REACH * 2);
        try {
            build.accept((x, y, z, state) -> {
                // Blocks outside the box are dropped without a word, so they never spill beyond
                // the region that gets cleared.
                if (Math.abs(x) <= REACH && Math.abs(z) <= REACH && y >= 0 && y < HEIGHT)
                    level.place(origin.offset(REACH + x, y, REACH + z), state, null, false);
            });
            mesh = BlockMesh.build(level, origin, max, origin.offset(REACH, 0, REACH), softNow);
            // Counted only after a successful build, matching the decrement in close(), which
            // skips nulls.
            held++;
        } catch (Exception e) {
            // A block that will not mesh should cost one prop, not the book. Say so, and
            // draw nothing where it was.
            SlateQuests.LOGGER.warn("[Slate Quests] a piece of the quest island could not be built ({}): {}",
                    key, e.toString());
        } finally {
            // Cleared even after a failure, so a half-built prop never leaks into the next one.
            level.clear(origin, max);
        }
        meshes.put(key, mesh);
        return mesh;
    }

    /** Draws a prop already in island space, around its own centre. */
    static void draw(@Nullable BlockMesh mesh, StageRenderContext ctx, float alpha) {
        if (mesh == null || mesh.isEmpty()) return;
        ctx.pose.pushPose();
        // Capture cells are block corners; nodes in the stage sit on block centres.
        ctx.pose.translate(-0.5f, 0f, -0.5f);
        // Soft drawing takes the fade alpha; the opaque path ignores it.
        if (ctx.soft) mesh.drawSoft(false, ctx.pose.last().pose(), ctx.camera.projection(), alpha);
        else mesh.drawOpaque(ctx.pose.last().pose(), ctx.camera.projection());
        ctx.pose.popPose();
    }

    @Override
    public void close() {
        for (BlockMesh m : meshes.values()) {
            if (m == null) continue;
            m.close();
            // Keeps the shared count in step; null entries were never counted.
            held--;
        }
        meshes.clear();
    }

    /** A thing that places a block. */
    @FunctionalInterface
    interface Placer {
        void put(int x, int y, int z, BlockState state);
    }
}
