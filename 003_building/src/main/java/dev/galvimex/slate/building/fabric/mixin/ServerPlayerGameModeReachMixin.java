package dev.galvimex.slate.building.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.galvimex.slate.building.fabric.FabricReach;

import net.minecraft.class_3222;
import net.minecraft.class_3225;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Widens the server-side reach check in {@code method_14263}. Same approach as
 * {@link ServerGamePacketListenerReachMixin}: the squared threshold is expanded by the
 * player bonus via a sqrt, using the server-side {@link FabricReach#serverBonus}.
 */
@Mixin(class_3225.class)
public abstract class ServerPlayerGameModeReachMixin {

    @Shadow
    protected class_3222 field_14008;

    @ModifyExpressionValue(
            method = "method_14263",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_3244;field_37280:D")
    )
    private double slateBuilding$breakRange(double squared) {
        // This reads the same server-side map as the packet listener mixin, so one grant widens
        // both checks.
        double bonus = FabricReach.serverBonus(field_14008.method_5667());
        if (bonus <= 0.0D) {
            return squared;
        }
        // This works on the root, as the threshold is squared. For example, 36 with bonus 3 gives
        // 6 + 3 = 9, then 81.
        double extended = Math.sqrt(squared) + bonus;
        return extended * extended;
    }
}
