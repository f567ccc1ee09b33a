package dev.galvimex.slate.core.stage.node;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.mesh.BlockMesh;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * A small build of blocks, {@code sx} by {@code sy} by {@code sz}, kept in its own region of the stage's
 * level. Blocks are {@link #put} first; {@link #done} reads them into a mesh, which is what is drawn.
 * In node space the build runs from (0, 0, 0) to its size, or is centred on its footprint.
 */
public class BlocksNode extends StageNode {
    private final StageLevel level;
    private final int sx;
    private final int sy;
    private final int sz;
    private final BlockPos origin;
    @Nullable private BlockMesh mesh;
    private boolean dirty;
    private boolean finished;
    private boolean softLit;
    private boolean centered;

    public BlocksNode(StageLevel level, int sx, int sy, int sz) {
        this.level = level;
        // Each size is raised to at least 1, so the far corner origin + (size - 1), used for the
        // mesh and for clearing, never falls below the origin.
        this.sx = Math.max(1, sx);
        this.sy = Math.max(1, sy);
        this.sz = Math.max(1, sz);
        // Each node takes its own region of the shared level, so two builds never write into the
        // same blocks. dispose clears the region again.
        this.origin = level.allocateRegion();
        bounds(0, 0, 0, this.sx, this.sy, this.sz);
    }

    /** Puts a block at (x, y, z) of the build; places outside it are ignored. */
    public BlocksNode put(int x, int y, int z, BlockState state) {
        // Places outside the build are dropped rather than written, because they would land in
        // blocks beyond this node's region.
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return this;
        level.place(origin.offset(x, y, z), state, null);
        dirty = true;
        return this;
    }

    /** The block at (x, y, z) of the build (whole numbers; {@link #at(float, float, float)} places the node). */
    public BlockState at(int x, int y, int z) {
        // There is no range check here. A place outside the build reads whatever the level holds
        // there, so test with inside first.
        return level.getBlockState(origin.offset(x, y, z));
    }

    /** Whether (x, y, z) lies inside the build. */
    public boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz;
    }

    /** Where the build's corner (0, 0, 0) lies in the stage's level. */
    public BlockPos origin() {
        return origin;
    }

    /** The blocks changed in place: the mesh is read again before the next frame. */
    public void invalidateMesh() {
        dirty = true;
    }

    /** Ends the building: the blocks are read into the mesh before the next frame. */
    public BlocksNode done() {
        finished = true;
        dirty = true;
        return this;
    }

    /** Whether the blocks are read with flat shading and their own light (the stage's soft look). */
    public BlocksNode softLit(boolean softLit) {
        // Only a real change marks the mesh stale, so setting the same value again does not cause
        // a rebuild.
        if (this.softLit != softLit) dirty = true;
        this.softLit = softLit;
        return this;
    }

    /** Puts the node's origin at the middle of the build's footprint, at its foot. */
    public BlocksNode centered() {
        this.centered = true;
        // Same shift as modelView applies to the mesh. For a 3 by 4 footprint, x runs -1.5..1.5
        // and z runs -2..2.
        bounds(-sx / 2.0F, 0, -sz / 2.0F, sx / 2.0F, sy, sz / 2.0F);
        return this;
    }

    public int sizeX() {
        return sx;
    }

    public int sizeY() {
        return sy;
    }

    public int sizeZ() {
        return sz;
    }

    @Override
    public BlocksNode at(float x, float y, float z) {
        super.at(x, y, z);
        return this;
    }

    @Override
    public BlocksNode scale(float scale) {
        super.scale(scale);
        return this;
    }

    @Override
    public BlocksNode scale(float x, float y, float z) {
        super.scale(x, y, z);
        return this;
    }

    @Override
    public BlocksNode named(String name) {
        super.named(name);
        return this;
    }

    @Override
    public BlocksNode visible(boolean visible) {
        super.visible(visible);
        return this;
    }

    /** The mesh as of now: read again after blocks changed. */
    @Nullable
    private BlockMesh mesh() {
        // Nothing is drawn before done, so placing blocks one by one never builds a mesh for each
        // put.
        if (!finished) return null;
        if (dirty || mesh == null) {
            // The old mesh is closed before it is replaced, so its buffers are not left behind.
            if (mesh != null) mesh.close();
            // The corners are inclusive: a 3 by 2 by 3 build reads offsets 0..2, 0..1 and 0..2
            // from the origin.
            mesh = BlockMesh.build(level, origin, origin.offset(sx - 1, sy - 1, sz - 1), origin, softLit);
            dirty = false;
        }
        return mesh;
    }

    private Matrix4f modelView(StageRenderContext ctx) {
        Matrix4f mv = new Matrix4f(ctx.pose.last().pose());
        // This mirrors the bounds set in centered(). meshOffset is applied after it, in the node's
        // turned space.
        if (centered) mv.translate(-sx / 2.0F, 0, -sz / 2.0F);
        mv.translate(meshOffset);
        return mv;
    }

    @Override
    protected void draw(StageRenderContext ctx) {
        BlockMesh m = mesh();
        if (m == null || m.isEmpty()) return;
        // In the soft look both passes go through drawSoft, with false for the opaque faces and
        // true for the see-through ones.
        if (ctx.soft) m.drawSoft(false, modelView(ctx), ctx.camera.projection(), alpha());
        else m.drawOpaque(modelView(ctx), ctx.camera.projection());
    }

    @Override
    public boolean hasTranslucentPass() {
        // Always true, since any block may be see-through. drawTranslucent returns at once when
        // the mesh is empty or not built.
        return true;
    }

    @Override
    protected void drawTranslucent(StageRenderContext ctx) {
        BlockMesh m = mesh();
        if (m == null || m.isEmpty()) return;
        if (ctx.soft) m.drawSoft(true, modelView(ctx), ctx.camera.projection(), alpha());
        else m.drawTranslucent(modelView(ctx), ctx.camera.projection());
    }

    @Override
    public void dispose() {
        if (mesh != null) mesh.close();
        mesh = null;
        // The mesh is closed first, then the region is emptied, so the level keeps nothing of this
        // node.
        level.clear(origin, origin.offset(sx - 1, sy - 1, sz - 1));
    }

    /** Puts the block's default state at (x, y, z). */
    public BlocksNode put(int x, int y, int z, net.minecraft.world.level.block.Block block) {
        return put(x, y, z, block.defaultBlockState());
    }

    /** Puts a block with its block entity's data at (x, y, z); places outside the build are ignored. */
    public BlocksNode put(int x, int y, int z, BlockState state, @Nullable net.minecraft.nbt.CompoundTag data) {
        if (!inside(x, y, z)) return this;
        level.place(origin.offset(x, y, z), state, data);
        dirty = true;
        return this;
    }

    /** Puts a block drawn from its model alone, with no block entity made for it. */
    public BlocksNode putStatic(int x, int y, int z, BlockState state) {
        if (!inside(x, y, z)) return this;
        level.place(origin.offset(x, y, z), state, null, false);
        dirty = true;
        return this;
    }

    /** Fills the box between two corners, both included, with the state. */
    public BlocksNode fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        // Min and max let the corners come in either order. Places outside the build are dropped
        // by put.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) put(x, y, z, state);
        return this;
    }

    public BlocksNode fill(int x0, int y0, int z0, int x1, int y1, int z1, net.minecraft.world.level.block.Block block) {
        return fill(x0, y0, z0, x1, y1, z1, block.defaultBlockState());
    }

    /** Where the mesh sits in node space, moved by this much: the node turns about its own origin. */
    private final org.joml.Vector3f meshOffset = new org.joml.Vector3f();
    /** Degrees a second the node turns about its vertical axis. */
    private float spin;

    public BlocksNode meshOffset(float x, float y, float z) {
        meshOffset.set(x, y, z);
        return this;
    }

    /** Keeps the node turning about its vertical axis, in degrees a second; 0 stops it. */
    public BlocksNode spin(float degreesPerSecond) {
        this.spin = degreesPerSecond;
        return this;
    }

    @Override
    public void update(dev.galvimex.slate.core.stage.StageRenderContext ctx) {
        // The modulo keeps yaw within one turn. At 90 degrees a second and a 16 ms frame, each
        // step adds 1.44 degrees.
        if (spin != 0) yaw((yaw() + spin * ctx.deltaMs / 1000.0F) % 360.0F);
    }
}
