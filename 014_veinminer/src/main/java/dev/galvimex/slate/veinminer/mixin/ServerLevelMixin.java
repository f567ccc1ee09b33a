package dev.galvimex.slate.veinminer.mixin;

import dev.galvimex.slate.veinminer.server.DropCollector;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Offers every entity the server adds to a level to the {@link DropCollector} first, so a vein's drops
 * can be moved or taken while a capture is open.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

	/**
	 * At HEAD, so the collector sees the entity before any of the vanilla add runs; cancellable
	 * lets it stop the rest.
	 */
	@Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
	private void slateVeinminer$addFreshEntity(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		// A drop the collector took (into the inventory or a sink) never enters the world.
		if (DropCollector.intercept((ServerLevel) (Object) this, entity)) {
			// Setting the return value cancels the method, and false tells the caller the entity
			// was not added.
			cir.setReturnValue(false);
		}
	}
}
