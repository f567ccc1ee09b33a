/*
 * Hooks ItemStack.onCraftedBy at its head and forwards crafts by server players to
 * QuestEvents.crafted, passing the crafted stack and amount. Calls with any other player object
 * are ignored.
 */
package dev.galvimex.slate.quests.mixin.server;

import dev.galvimex.slate.quests.server.QuestEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
public abstract class CraftedMixin {
	@Inject(method = "onCraftedBy", at = @At("HEAD"))
	private void slateQuests$crafted(Level level, Player player, int amount, CallbackInfo ci) {
		// The instanceof test drops client-side player objects, so crafts are only counted on the
		// server.
		if (player instanceof ServerPlayer crafter) {
			// The cast through Object is needed because the compiler sees this as the mixin class,
			// not as ItemStack.
			QuestEvents.crafted(crafter, (ItemStack) (Object) this, amount);
		}
	}
}
