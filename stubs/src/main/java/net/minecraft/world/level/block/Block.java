// Stand-in for Minecraft's Block: a kind of block, with its state definition and default state,
// known in the block registry.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    /** Numbers handed to block states on first request, as the network ids of states. */
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Holder.Reference<Block> holder;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        this.registerDefaultState(this.stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return this.defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return this.stateDefinition;
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    /** The block's registry entry, or null before it is registered. */
    public Holder.Reference<Block> builtInRegistryHolder() {
        // May stay null here; Minecraft's block holds its holder from construction.
        if (this.holder == null) {
            this.holder = BuiltInRegistries.BLOCK.getResourceKey(this)
                    .flatMap(BuiltInRegistries.BLOCK::getHolder).orElse(null);
        }
        return this.holder;
    }

    /** The item that places this block, or air when there is none. */
    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    /** What a player picks with the pick-block key: the block's item. */
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    /** The block an item places, or air for an item that places none. */
    public static Block byItem(net.minecraft.world.item.Item item) {
        return item instanceof net.minecraft.world.item.BlockItem placing ? placing.getBlock() : Blocks.AIR;
    }

    /** The state's number, as a level event or packet carries it. */
    public static synchronized int getId(BlockState state) {
        // Ids follow call order (the first state asked gets 0), unlike Minecraft's fixed state
        // ids.
        return STATE_IDS.computeIfAbsent(state, s -> STATE_IDS.size());
    }

    /** Drops what the state drops at the position, as a player harvesting it gets it. */
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        for (ItemStack stack : state.getBlock().getDrops(state)) {
            popResource(level, pos, stack);
        }
    }

    /** Spawns the stack as an item entity in the middle of the block, as a drop. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        // Fixed spot, with no random offset and no block-drops game rule check, unlike Minecraft.
        ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    public String getDescriptionId() {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath();
    }

    public net.minecraft.network.chat.MutableComponent getName() {
        return net.minecraft.network.chat.Component.translatable(this.getDescriptionId());
    }
}
