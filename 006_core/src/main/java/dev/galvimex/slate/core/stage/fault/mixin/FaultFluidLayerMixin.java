package dev.galvimex.slate.core.stage.fault.mixin;

import dev.galvimex.slate.core.stage.StageFaults;

import net.minecraft.class_1921;
import net.minecraft.class_3610;
import net.minecraft.class_4696;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports the lookup of a fluid's render layer to {@link StageFaults} while faults are on.
 */
@Mixin(
	class_4696.class
)
public abstract class FaultFluidLayerMixin {

	/**
	 * <p>{@code require = 0}: the mixin still applies where this method cannot be found.
	 */
	@Inject(
		method = "method_23680(Lnet/minecraft/class_3610;)Lnet/minecraft/class_1921;",
		at = @At("HEAD"),
		require = 0
	)
	private static void slate$faultWithoutPlayer(class_3610 fluid, CallbackInfoReturnable<class_1921> cir) {
		// Only the lookup is reported; the injection never cancels, so the game still returns its
		// own render layer.
		if (StageFaults.on()) {
			// The text is the name the report shows for this call, and it is passed as given.
			StageFaults.noPlayer("ItemBlockRenderTypes.getRenderLayer(FluidState)");
		}
	}

}
