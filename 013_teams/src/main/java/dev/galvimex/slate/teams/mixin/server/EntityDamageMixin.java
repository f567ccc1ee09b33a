/*
 * Wraps the entity's immunity check for a damage source. After the check returns, a not-immune
 * answer becomes immune when LandGuard refuses the damage. So this code can only add immunity,
 * never remove it.
 */
package dev.galvimex.slate.teams.mixin.server;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.class_1282;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes an entity immune to a damage source when {@link LandGuard} refuses
 * that damage.
 */
@Mixin(class_1297.class)
public abstract class EntityDamageMixin {

    @Inject(method = "method_5679", at = @At("RETURN"), cancellable = true)
    private void slateTeams$claimedLand(class_1282 source,
            CallbackInfoReturnable<Boolean> cir) {
        // An already immune result short-circuits the LandGuard call. A false result with a
        // refusal gives true.
        if (!cir.getReturnValueZ()
                && LandGuard.damageRefused((class_1297) (Object) this, source)) {
            cir.setReturnValue(true);
        }
    }
}
