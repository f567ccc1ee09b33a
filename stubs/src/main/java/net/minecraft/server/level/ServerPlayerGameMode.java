// Stand-in for Minecraft's ServerPlayerGameMode: the game mode a server player is in, its breaking of blocks (with
// drops, tool wear and hunger in survival) and its using of items on blocks. Fabric API's break and use-block events
// fire here, where Fabric fires them.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.DEFAULT_MODE;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Switches to the mode; false when the player already is in it. */
    public boolean changeGameModeForPlayer(GameType gameModeForPlayer) {
        if (gameModeForPlayer == this.gameModeForPlayer) return false;
        this.gameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer.updatePlayerAbilities(player.getAbilities());
        return true;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /**
     * The player breaks the block: it is removed from the player's level. False when there was none to break, or
     * the player may not break it (spectators and adventurers break nothing, only creative operators break game
     * master blocks, unbreakable blocks break only in creative) or a break listener refused. In creative that is
     * all; otherwise the held item wears, and the block drops when it needs no tool or the right one is held,
     * which also makes the player a little hungry.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        boolean creative = gameModeForPlayer.isCreative();
        // Adventure players break nothing here; the game lets them break blocks their held item is
        // allowed to break.
        if (gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) return false;
        if (state.getBlock() instanceof GameMasterBlock && !(creative && player.hasPermissions(2))) return false;
        if (!creative && state.getDestroySpeed(level, pos) < 0.0F) return false;
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state,
                level.getBlockEntity(pos))) {
            return false;
        }
        if (!level.removeBlock(pos, false)) return false;
        // Fabric's AFTER break event is never fired here, unlike Fabric.
        if (creative) return true;
        boolean drops = player.hasCorrectToolForDrops(state);
        player.getMainHandItem().mineBlock(level, state, pos, player);
        if (drops) {
            player.causeFoodExhaustion(0.005F);
            // Drops ignore the held tool and the block entity here, so enchantments such as Silk
            // Touch have no effect, unlike the game.
            Block.dropResources(state, level, pos);
        }
        return true;
    }

    /**
     * The player uses the stack in the hand on the block the ray hit: the use-block listeners may decide first
     * (Fabric asks them on entry, before the game mode is looked at), then the item acts on the block. Spectators
     * use nothing.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hitResult) {
        InteractionResult decided = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hitResult);
        if (decided != InteractionResult.PASS) return decided;
        // The block is used first unless a sneaking player holds something: a block with a menu opens it (for
        // spectators too).
        BlockPos pos = hitResult.getBlockPos();
        net.minecraft.world.MenuProvider menu = level.getBlockState(pos).getMenuProvider(level, pos);
        if (menu != null && (gameModeForPlayer == GameType.SPECTATOR || !player.isSecondaryUseActive() || stack.isEmpty())) {
            player.openMenu(menu);
            return InteractionResult.SUCCESS;
        }
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (stack.isEmpty() || gameModeForPlayer == GameType.ADVENTURE) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(level, player, hand, stack, hitResult));
    }
}
