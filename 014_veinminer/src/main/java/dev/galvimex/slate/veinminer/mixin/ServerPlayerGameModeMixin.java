/*
 * Links the server's block-break and item-use-on-block handling to the vein miner, using fields on
 * this game-mode instance to carry state from one hook to the next. A START or STOP destroy action
 * records the block and face. The destroyBlock head hook uses that face only when the position
 * matches, asks VeinServer for a plan, and keeps it until the return hook passes the plan and the
 * break's boolean result to afterBreak. useItemOn works the same way through VeinExtras.before and
 * after, except that a HANDLED result skips the vanilla use.
 */
package dev.galvimex.slate.veinminer.mixin;

import dev.galvimex.slate.veinminer.server.VeinExtras;
import dev.galvimex.slate.veinminer.server.VeinServer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks block breaking and item use on the server to run vein mining and its
 * tool-action extras.
 *
 * <p>The block action packet's position and face are remembered so the break
 * that follows knows which face was mined.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeMixin {

	@Shadow
	@Final
	protected ServerPlayer player;

	@Shadow
	protected ServerLevel level;

	@Unique
	@Nullable
	private BlockPos slateVeinminer$minedPos;

	@Unique
	@Nullable
	private Direction slateVeinminer$minedFace;

	@Unique
	@Nullable
	private VeinServer.Plan slateVeinminer$plan;

	@Unique
	@Nullable
	private VeinExtras.Use slateVeinminer$use;

	@Inject(method = "handleBlockBreakAction", at = @At("HEAD"))
	private void slateVeinminer$action(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face,
			int maxBuildHeight, int sequence, CallbackInfo ci) {
		// Only start and stop record a face; any other action keeps the previous record.
		if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK
				|| action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
			// An immutable copy is stored, so a mutable position that is reused later cannot alter
			// the remembered one.
			slateVeinminer$minedPos = pos.immutable();
			slateVeinminer$minedFace = face;
		}
	}

	@Inject(method = "destroyBlock", at = @At("HEAD"))
	private void slateVeinminer$before(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
		// The face is only known when this is the block the last action packet named.
		Direction face = null;
		if (pos.equals(slateVeinminer$minedPos)) {
			face = slateVeinminer$minedFace;
			// The record is consumed, so a later destroyBlock at the same spot gets a null face
			// until another action packet names it.
			slateVeinminer$minedPos = null;
		}
		slateVeinminer$plan = VeinServer.beforeBreak(player, level, pos, face);
	}

	@Inject(method = "destroyBlock", at = @At("RETURN"))
	private void slateVeinminer$after(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
		VeinServer.Plan plan = slateVeinminer$plan;
		// The field is cleared before use, so a plan never carries over into the next destroyBlock
		// call.
		slateVeinminer$plan = null;

		if (plan != null) {
			VeinServer.afterBreak(player, plan, cir.getReturnValueZ());
		}
	}

	@Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
	private void slateVeinminer$useBefore(ServerPlayer user, Level world, ItemStack stack, InteractionHand hand,
			BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
		VeinExtras.Use use = VeinExtras.before(user, world, stack, hand, hit);

		if (use == VeinExtras.HANDLED) {
			// Setting a return value on this cancellable callback returns SUCCESS right away, so
			// the vanilla use and the RETURN hook's work do not run.
			cir.setReturnValue(InteractionResult.SUCCESS);
			return;
		}

		slateVeinminer$use = use;
	}

	@Inject(method = "useItemOn", at = @At("RETURN"))
	private void slateVeinminer$useAfter(ServerPlayer user, Level world, ItemStack stack, InteractionHand hand,
			BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
		VeinExtras.Use use = slateVeinminer$use;
		slateVeinminer$use = null;

		if (use != null) {
			// VeinExtras.after receives the interaction result that vanilla returned, or the one
			// set at the head.
			VeinExtras.after(use, cir.getReturnValue());
		}
	}
}
