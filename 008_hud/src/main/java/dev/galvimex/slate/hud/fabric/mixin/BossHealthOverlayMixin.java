package dev.galvimex.slate.hud.fabric.mixin;

import dev.galvimex.slate.hud.client.BossBarPart;
import dev.galvimex.slate.hud.client.CompassPart;

import net.minecraft.class_332;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the compass and lets the boss bar part replace the vanilla boss bars. */
@Mixin(value = class_337.class, priority = 1500)
public abstract class BossHealthOverlayMixin {
    /**
     * require = 0 lets the game load even if this target is absent; the hook then never runs.
     * Priority 1500 orders it against other mixins on the same method.
     */
    @Inject(method = "method_1796", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void slateHud$bossBars(class_332 graphics, CallbackInfo ci) {
        // Drawn first so it still shows when the vanilla boss bars are cancelled.
        CompassPart.draw(graphics);
        // A true return means the part drew the bars itself, so the vanilla bars are skipped.
        if (BossBarPart.draw(graphics)) {
            ci.cancel();
        }
    }
}
