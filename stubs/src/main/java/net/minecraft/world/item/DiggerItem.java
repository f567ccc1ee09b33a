// Stand-in for Minecraft's DiggerItem: a tool of a material that mines the blocks of one tag (mineable/...),
// wearing by one use for each block that does not break at once.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends Item {
    private final Tier tier;
    private final TagKey<Block> blocks;

    /** The tool's own attack damage and speed modifiers in the main hand, as the game gives each kind of tool. */
    private float attackDamage, attackSpeed;

    /** Sets the tool's own attack modifiers (the arguments of the game's {@code DiggerItem.createAttributes}). */
    protected void attackModifiers(float damage, float speed) {
        this.attackDamage = damage;
        this.attackSpeed = speed;
    }

    /** The attack damage in the main hand: the player's 1, the tool's own and its material's bonus. */
    public float attackDamage() {
        return 1.0F + this.attackDamage + this.tier.getAttackDamageBonus();
    }

    /** The attacks a second in the main hand: the player's 4 and the tool's own modifier. */
    public float attackSpeed() {
        return 4.0F + this.attackSpeed;
    }

    public DiggerItem(Tier tier, TagKey<Block> blocks, Item.Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
        this.blocks = blocks;
    }

    /** Right for a block of its tag that its material is not too weak for. */
    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return state.is(this.blocks) && !state.is(this.tier.getIncorrectBlocksForDrops());
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        if (!level.isClientSide() && state.getDestroySpeed(level, pos) != 0.0F) {
            stack.hurtAndBreak(1, miner, EquipmentSlot.MAINHAND);
        }
        return true;
    }
}
