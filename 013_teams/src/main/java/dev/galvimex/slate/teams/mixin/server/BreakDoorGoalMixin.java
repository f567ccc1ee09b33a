/*
 * Injects at the return of the door-breaking goal's start check. A true result becomes false when
 * LandGuard refuses mob griefing at the goal's position in its mob's level, and a false result is
 * left alone.
 */
package dev.galvimex.slate.teams.mixin.server;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.class_1308;
import net.minecraft.class_1339;
import net.minecraft.class_1343;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps mobs from starting to break doors where {@link LandGuard} refuses
 * mob griefing.
 */
@Mixin(class_1339.class)
public abstract class BreakDoorGoalMixin extends class_1343 {

    /**
     * The constructor lets the class compile against its superclass. Extending that superclass
     * gives the injection the inherited mob and position fields.
     */
    private BreakDoorGoalMixin(class_1308 mob) {
        super(mob);
    }

    @Inject(method = "method_6264", at = @At("RETURN"), cancellable = true)
    private void slateTeams$claimedLand(CallbackInfoReturnable<Boolean> cir) {
        // A true original result with a refusal gives false.
        if (cir.getReturnValueZ()
                && LandGuard.mobGriefRefused(field_6413.method_37908(), field_6414)) {
            cir.setReturnValue(false);
        }
    }
}
