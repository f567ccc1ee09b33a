/*
 * Intercepts method_1507 so ScreenSwaps can put a different class_437 in place of the requested
 * one, and reports each change to SlateClient. beforeScreenShown runs at the head with the screen
 * about to be shown. onScreenChanged runs at the tail with whatever field_1755 then holds. A swap
 * cancels the outer call and calls method_1507 again with the replacement.
 */
package dev.galvimex.slate.core.mixin;

import dev.galvimex.slate.core.client.SlateClient;
import dev.galvimex.slate.core.screen.ScreenSwaps;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftMixin {

    @Shadow public class_638 field_1687;

    @Shadow public class_437 field_1755;

    @Shadow public abstract void method_1507(class_437 screen);

    /**
     * True only during the nested method_1507 call, so that call skips the swap lookup and
     * beforeScreenShown.
     */
    @Unique private boolean slate$reentering;

    @Inject(method = "method_1507", at = @At("HEAD"), cancellable = true)
    private void slate$swapScreen(class_437 guiScreen, CallbackInfo ci) {
        if (slate$reentering) return;
        Screen_candidate: {
        }
        class_437 candidate = guiScreen;
        // With no world loaded a null screen means the title screen.
        if (candidate == null && this.field_1687 == null) candidate = new class_442();

        // A null result means no swap. If there is no swap, method_1507 continues with its own
        // argument, so a class_442 built above for a null request is only used here and in
        // beforeScreenShown.
        class_437 swapped = ScreenSwaps.apply(candidate);
        SlateClient.beforeScreenShown(swapped != null ? swapped : candidate);
        // A different screen replaces the requested one: cancel and show it instead,
        // skipping the swap lookup on the nested call.
        if (swapped != null && swapped != candidate) {
            // Because the outer call is cancelled, its TAIL hook never runs, so onScreenChanged
            // fires once, from the nested call.
            ci.cancel();
            this.slate$reentering = true;
            try {
                this.method_1507(swapped);
            } finally {
                // The finally block clears the flag even if the nested call throws, so later calls
                // still get swapped.
                this.slate$reentering = false;
            }
        }
    }

    @Inject(method = "method_1507", at = @At("TAIL"))
    private void slate$screenChanged(class_437 guiScreen, CallbackInfo ci) {
        SlateClient.onScreenChanged(this.field_1755);
    }
}
