// Stand-in for Minecraft's BlockEntityType: a kind of block entity, how to make one and which blocks
// carry it; the vanilla types the project names are registered here.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /**
     * Each type in this stub makes a plain BlockEntity, not Minecraft's chest or spawner block
     * entity, so no contents or spawner data are kept.
     */
    public static final BlockEntityType<BlockEntity> CHEST = register("chest",
            BlockEntityType.Builder.of((pos, state) -> new BlockEntity(BlockEntityType.CHEST, pos, state), Blocks.CHEST));
    public static final BlockEntityType<BlockEntity> MOB_SPAWNER = register("mob_spawner",
            BlockEntityType.Builder.of((pos, state) -> new BlockEntity(BlockEntityType.MOB_SPAWNER, pos, state), Blocks.SPAWNER));
    /**
     * Trial spawner and vault list no blocks here, so isValid is false for every state, unlike
     * Minecraft, where they accept their own blocks.
     */
    public static final BlockEntityType<BlockEntity> TRIAL_SPAWNER = register("trial_spawner",
            BlockEntityType.Builder.of((pos, state) -> new BlockEntity(BlockEntityType.TRIAL_SPAWNER, pos, state)));
    public static final BlockEntityType<BlockEntity> VAULT = register("vault",
            BlockEntityType.Builder.of((pos, state) -> new BlockEntity(BlockEntityType.VAULT, pos, state)));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, name, builder.build());
    }

    public static ResourceLocation getKey(BlockEntityType<?> type) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
    }

    public T create(BlockPos pos, BlockState state) {
        return this.factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return this.validBlocks.contains(state.getBlock());
    }

    /** Makes a block entity for a position and state. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    /** Collects a factory and the blocks that carry the type. */
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, Set.of(blocks));
        }

        public BlockEntityType<T> build() {
            return new BlockEntityType<>(this.factory, this.validBlocks);
        }
    }
}
