// Stand-in for Minecraft's Player: a living entity played by someone, known by their game profile, with
// an inventory and the menu open on it.
package net.minecraft.world.entity.player;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.food.FoodData;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(this.inventory, level == null || !level.isClientSide, this);
        this.containerMenu = this.inventoryMenu;
        this.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    /** Whether a click uses the item rather than the block: while sneaking. */
    public boolean isSecondaryUseActive() {
        return this.isShiftKeyDown();
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    // -- food, experience, attack strength ---------------------------------------------------------

    /** Ticks an attack takes to recharge with a bare hand (attack speed 4). */
    private static final float ATTACK_DELAY = 5.0F;

    protected FoodData foodData = new FoodData();
    public int experienceLevel;
    public int totalExperience;
    /** Progress toward the next level, 0 to 1. */
    public float experienceProgress;
    /** Ticks since the last swing; full strength once it reaches the attack delay. */
    protected int attackStrengthTicker = (int) ATTACK_DELAY;

    public FoodData getFoodData() {
        return this.foodData;
    }

    // -- abilities, tools and hunger at work ---------------------------------------------------------

    private final Abilities abilities = new Abilities();

    /** What the game mode lets the player do (creative building, flying). */
    public Abilities getAbilities() {
        return this.abilities;
    }

    public boolean isCreative() {
        return this.abilities.instabuild;
    }

    /** Whether the player may use command blocks, structure blocks and jigsaws: creative and an operator. */
    public boolean canUseGameMasterBlocks() {
        return this.abilities.instabuild && this.hasPermissions(2);
    }

    /** How far the player reaches blocks: the block interaction range attribute. */
    public double blockInteractionRange() {
        return this.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_INTERACTION_RANGE);
    }

    /** Forge 47's name for the block reach; its BLOCK_REACH attribute is the same attribute here. */
    public double getBlockReach() {
        return this.blockInteractionRange();
    }

    /** Work makes the player hungry; not while invulnerable (creative), and only on the server. */
    public void causeFoodExhaustion(float exhaustion) {
        if (!this.abilities.invulnerable && !this.level().isClientSide()) {
            this.foodData.addExhaustion(exhaustion);
        }
    }

    /** Whether breaking the block now would drop it: it needs no tool, or the held item is right for it. */
    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || this.inventory.getSelected().isCorrectToolForDrops(state);
    }

    /** NeoForge's form of the check, which may look at the block's place; the stand-in asks the state alone. */
    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        return this.hasCorrectToolForDrops(state);
    }

    /** A message to the player, in chat or (with {@code actionBar}) above the hotbar; the server sends it. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? this.inventory.getSelected() : this.getOffhandItem();
    }

    /** Adds experience points, moving up (or down) through the levels as they fill. */
    public void giveExperiencePoints(int points) {
        // Unlike the game, this does not add the points to the score, so getScore stays 0.
        this.experienceProgress += (float) points / (float) this.getXpNeededForNextLevel();
        this.totalExperience = Math.max(0, Math.min(this.totalExperience + points, Integer.MAX_VALUE));
        while (this.experienceProgress < 0.0F) {
            float lost = this.experienceProgress * (float) this.getXpNeededForNextLevel();
            if (this.experienceLevel > 0) {
                this.giveExperienceLevels(-1);
                this.experienceProgress = 1.0F + lost / (float) this.getXpNeededForNextLevel();
            } else {
                this.giveExperienceLevels(-1);
                this.experienceProgress = 0.0F;
            }
        }
        while (this.experienceProgress >= 1.0F) {
            this.experienceProgress = (this.experienceProgress - 1.0F) * (float) this.getXpNeededForNextLevel();
            this.giveExperienceLevels(1);
            this.experienceProgress /= (float) this.getXpNeededForNextLevel();
        }
    }

    /** Adds (or with a negative number takes) whole levels; never below level 0. */
    public void giveExperienceLevels(int levels) {
        this.experienceLevel += levels;
        if (this.experienceLevel < 0) {
            this.experienceLevel = 0;
            this.experienceProgress = 0.0F;
            this.totalExperience = 0;
        }
    }

    /** The player's luck: none in the stand-in (no luck effects or attributes). */
    public float getLuck() {
        return 0.0F;
    }

    /** The experience the current level needs, as the game counts it. */
    public int getXpNeededForNextLevel() {
        if (this.experienceLevel >= 30) return 112 + (this.experienceLevel - 30) * 9;
        return this.experienceLevel >= 15 ? 37 + (this.experienceLevel - 15) * 5 : 7 + this.experienceLevel * 2;
    }

    /** How charged the next attack is, 0 to 1. */
    public float getAttackStrengthScale(float adjustTicks) {
        // The delay is fixed at 5 here; the game divides 20 by the attack speed attribute.
        return Math.max(0.0F, Math.min(1.0F, (this.attackStrengthTicker + adjustTicks) / ATTACK_DELAY));
    }

    public String getScoreboardName() {
        return this.gameProfile.getName();
    }

    /** The player's name. */
    @Override
    public Component getName() {
        return Component.literal(this.gameProfile.getName());
    }

    @Override
    public ItemStack getOffhandItem() {
        return this.inventory.offhand.get(0);
    }

    // == Ender chest, sleep, menus and drops ==================================

    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChestInventory =
            new net.minecraft.world.inventory.PlayerEnderChestContainer();
    private boolean sleeping;

    public net.minecraft.world.inventory.PlayerEnderChestContainer getEnderChestInventory() {
        return this.enderChestInventory;
    }

    public boolean isSleeping() {
        // Always false here, as nothing in this stub starts sleep.
        return this.sleeping;
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        // Only clears the flag here; the game also moves the player out of the bed.
        this.sleeping = false;
    }

    /** Sends the abilities to the client; the stand-in's client reads them in place. */
    public void onUpdateAbilities() {
    }

    /** Opens the provider's menu; answers its container id. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        // The game's Player opens nothing and answers empty; only the server player opens menus.
        if (provider == null) return java.util.OptionalInt.empty();
        int id = this.containerMenu == null ? 1 : this.containerMenu.containerId % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(id, this.getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        this.containerMenu = menu;
        return java.util.OptionalInt.of(id);
    }

    /** Closes the open menu; the player's own inventory menu is open again. */
    public void closeContainer() {
        this.containerMenu = this.inventoryMenu;
    }

    /** Drops the stack at the player's feet as an item entity in the level; null for an empty stack. */
    public net.minecraft.world.entity.item.ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                this.level(), this.getX(), this.getEyePosition().y - 0.3, this.getZ(), stack);
        // The game waits 40 ticks and gives the item a throw; includeThrowerName is ignored here.
        item.setDefaultPickUpDelay();
        this.level().addFreshEntity(item);
        return item;
    }

    // The skin layers switched off.
    private final java.util.EnumSet<PlayerModelPart> hiddenParts = java.util.EnumSet.noneOf(PlayerModelPart.class);

    public boolean isModelPartShown(PlayerModelPart part) {
        // Every part always shows here; the game reads the parts from the client's settings.
        return !hiddenParts.contains(part);
    }

    /** The score shown on the death screen: experience gathered. */
    private int score;

    public int getScore() {
        return this.score;
    }
}
