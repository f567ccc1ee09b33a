// Stand-in for Minecraft's CropBlock: a crop on farmland that grows through ages 0 to 7. Ripe, it drops its
// produce and seeds; before that, one seed.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike Minecraft's class, this stub has no random-tick growth or bone meal, so age changes only
 * through getStateForAge.
 */
public class CropBlock extends BushBlock {
    public static final int MAX_AGE = 7;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(this.getAgeProperty(), 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(Blocks.FARMLAND);
    }

    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    public int getMaxAge() {
        return MAX_AGE;
    }

    public int getAge(BlockState state) {
        return state.getValue(this.getAgeProperty());
    }

    public BlockState getStateForAge(int age) {
        return this.defaultBlockState().setValue(this.getAgeProperty(), age);
    }

    public final boolean isMaxAge(BlockState state) {
        return this.getAge(state) >= this.getMaxAge();
    }

    /** The seed that plants this crop. */
    protected ItemLike getBaseSeedId() {
        return Items.WHEAT_SEEDS;
    }

    /** What a ripe crop yields besides seeds. */
    protected ItemLike getProduce() {
        return Items.WHEAT;
    }

    /** Picking a crop gives its seed. */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this.getBaseSeedId());
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state) {
        if (!this.isMaxAge(state)) {
            return List.of(new ItemStack(this.getBaseSeedId()));
        }
        // A ripe crop gives a fixed one produce and two seeds, unlike Minecraft, whose loot table
        // gives a random seed count.
        return List.of(new ItemStack(this.getProduce()), new ItemStack(this.getBaseSeedId(), 2));
    }
}
