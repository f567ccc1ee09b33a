package dev.galvimex.slate.core.compat.journeymap.mixin;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_332;
import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The waypoint group list's selection highlight. On dark screens it is replaced by Slate's
 * chosen-row band, centred on the list and two pixels taller on each side.
 */
@Pseudo
@Mixin(targets = "journeymap/client/ui/waypointmanager/group/GroupPanel", remap = false)
public abstract class JourneyMapGroupPanelMixin {

    /**
     * Cancelling at the head replaces JourneyMap's highlight entirely on dark screens; on light
     * screens the original runs untouched.
     */
    @Inject(
            method = "method_44398",
            at = @At("HEAD"),
            cancellable = true,
            remap = true,
            require = 0)
    private void slate$selection(
            class_332 g,
            int top,
            int width,
            int height,
            int outerColor,
            int innerColor,
            CallbackInfo ci) {
        if (!JourneyMapStyle.screenDark()) {
            return;
        }
        class_339 list = (class_339) (Object) this;
        // Centres the band horizontally in the list: a list 200 wide at x 10 with a 180-wide row
        // gives x 20. The band starts two pixels above top and grows by four, so it overhangs two
        // pixels each way.
        JourneyMapDraw.rowChosen(g, list.method_46426() + (list.method_25368() - width) / 2, top - 2, width, height + 4);
        // Cancelling stops the original outer and inner rectangles drawing over the band.
        ci.cancel();
    }
}
