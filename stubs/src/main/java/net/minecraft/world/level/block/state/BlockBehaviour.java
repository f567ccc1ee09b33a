// Stand-in for Minecraft's BlockBehaviour: what a block is like (its Properties) and the state-level
// questions answered from it (BlockStateBase).
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.properties = properties;
    }

    public MapColor defaultMapColor() {
        return this.properties.mapColor;
    }

    protected abstract Block asBlock();

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The menu a player opens by using the block; none unless a block offers one. */
    protected net.minecraft.world.MenuProvider getMenuProvider(BlockState state, net.minecraft.world.level.Level level, BlockPos pos) {
        return null;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    /** Whether the state may stay at the position; blocks that need ground override it. */
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** The full cube, or nothing for a block set up without collision. */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Always a full cube; the game uses the state's own shape, such as a slab's half cube.
        return this.properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    /**
     * What the state drops when a player harvests it: one of the block's item, or nothing when the
     * block has no item. Blocks with other drops override it.
     */
    protected List<ItemStack> getDrops(BlockState state) {
        // The game reads drops from the block's loot table; here every block drops one of its
        // item.
        ItemStack item = new ItemStack(this.asBlock().asItem());
        return item.isEmpty() ? List.of() : List.of(item);
    }

    /** How much light the block takes away: 15 for a solid block, 1 with a fluid in it, else 0. */
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isSolidRender(level, pos)) {
            return 15;
        }
        return state.getFluidState().isEmpty() ? 0 : 1;
    }

    /** How a block is set up: its map colour, light, and whether it is air. */
    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean isAir;
        boolean canOcclude = true;
        /** Hardness: the time to break it by hand scales with it; -1 is unbreakable, 0 breaks at once. */
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean hasCollision = true;
        net.minecraft.world.level.block.SoundType soundType = net.minecraft.world.level.block.SoundType.STONE;

        protected Properties() {
        }

        public Properties sound(net.minecraft.world.level.block.SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            this.lightEmission = emission;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        /** Passable: no collision, and (so) no occlusion. */
        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return this.strength(strength, strength);
        }

        /** Breaks at once. */
        public Properties instabreak() {
            return this.strength(0.0F);
        }

        /** Drops only when broken with a tool that is right for it. */
        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }
    }

    /** The state-level view of a block: each question goes to the block with this state. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        private final boolean isAir;
        private final boolean canOcclude;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
            this.isAir = owner.properties.isAir;
            this.canOcclude = owner.properties.canOcclude;
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return this.owner;
        }

        public net.minecraft.world.MenuProvider getMenuProvider(net.minecraft.world.level.Level level, BlockPos pos) {
            return this.owner.getMenuProvider(this.asState(), level, pos);
        }

        public boolean isAir() {
            return this.isAir;
        }

        public boolean canOcclude() {
            return this.canOcclude;
        }

        public int getLightEmission() {
            return this.owner.properties.lightEmission.applyAsInt(this.asState());
        }

        /** The sounds the block makes: its properties' sound type. */
        public net.minecraft.world.level.block.SoundType getSoundType() {
            return this.owner.properties.soundType;
        }

        public MapColor getMapColor() {
            return this.owner.defaultMapColor();
        }

        /** The map colour at a place; the stand-in's blocks have one colour wherever they are. */
        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            return getMapColor();
        }

        /** Whether the block stops movement: it has collision and is not a plant-like passable block. */
        public boolean blocksMotion() {
            return this.owner.properties.hasCollision && !this.isAir;
        }

        /** Whether the state is an opaque full block that hides what is behind it. */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            // The game also needs a full-cube occlusion shape, so an occluding slab counts as
            // solid here but not in the game.
            return this.canOcclude && !this.isAir && this.getRenderShape() == RenderShape.MODEL;
        }

        public int getLightBlock(BlockGetter level, BlockPos pos) {
            return this.owner.getLightBlock(this.asState(), level, pos);
        }

        /** The seed of the position's random model choice, the game's position hash. */
        public long getSeed(BlockPos pos) {
            long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
            seed = seed * seed * 42317861L + seed * 11L;
            return seed >> 16;
        }

        public RenderShape getRenderShape() {
            return this.owner.getRenderShape(this.asState());
        }

        public FluidState getFluidState() {
            return this.owner.getFluidState(this.asState());
        }

        public boolean hasBlockEntity() {
            return this.owner instanceof EntityBlock;
        }

        /** The block's hardness: -1 for unbreakable blocks, 0 for ones that break at once. */
        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return this.owner.properties.destroyTime;
        }

        public boolean requiresCorrectToolForDrops() {
            return this.owner.properties.requiresCorrectToolForDrops;
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return this.owner.getCollisionShape(this.asState(), level, pos);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return this.owner.canSurvive(this.asState(), level, pos);
        }

        /** The block tags the block is in. */
        public Stream<TagKey<Block>> getTags() {
            Holder<Block> holder = this.owner.builtInRegistryHolder();
            return holder == null ? Stream.empty() : holder.tags();
        }

        public BlockState rotate(Rotation rotation) {
            return this.owner.rotate(this.asState(), rotation);
        }

        public boolean is(Block block) {
            return this.owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            Holder<Block> holder = this.owner.builtInRegistryHolder();
            return holder != null && holder.is(tag);
        }

        public boolean is(Holder<Block> block) {
            return this.is(block.value());
        }

        public boolean is(ResourceKey<Block> key) {
            Holder<Block> holder = this.owner.builtInRegistryHolder();
            return holder != null && holder.is(key);
        }
    }
}
