package dev.galvimex.slate.building.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.galvimex.slate.building.fabric.FabricReach;

import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Widens the server-side reach checks in {@code method_12046}. They read two squared
 * thresholds — {@code field_37280} and a literal {@code 64.0} — which are expanded
 * here by the player's current bonus.
 */
@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerReachMixin {

    @Shadow
    public class_3222 field_14140;

    /** The threshold read from {@code field_37280}. */
    @ModifyExpressionValue(
            method = "method_12046",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_3244;field_37280:D")
    )
    private double slateBuilding$clickRange(double squared) {
        // The same widening is applied to the field read, using the grant stored for this
        // listener's player.
        return widen(squared, FabricReach.serverBonus(field_14140.method_5667()));
    }

    /** The squared literal 8.0 with no named field, hence matched by value. */
    @ModifyConstant(method = "method_12046", constant = @Constant(doubleValue = 64.0D))
    private double slateBuilding$placeRange(double squared) {
        // This matches by value, so every 64.0 literal in method_12046 is widened, not just one.
        return widen(squared, FabricReach.serverBonus(field_14140.method_5667()));
    }

    /**
     * The thresholds are squared distances, so the bonus is added to the root and the sum squared
     * again. For example, 64 with bonus 2 gives 8 + 2 = 10, then 100. A non-positive bonus returns
     * the input unchanged.
     */
    private static double widen(double squared, double bonus) {
        if (bonus <= 0.0D) {
            return squared;
        }
        double extended = Math.sqrt(squared) + bonus;
        return extended * extended;
    }
}
