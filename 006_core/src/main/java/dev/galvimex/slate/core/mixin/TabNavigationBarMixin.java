/*
 * In dark mode, replaces the render of class_8089. The head hook cancels the rest of the method,
 * has ReskinDraw.tabBar fill a strip from the origin, and then renders each class_8209 in
 * field_42148 itself, passing the same mouse and tick arguments. With dark mode off, the class
 * renders as usual.
 */
package dev.galvimex.slate.core.mixin;

import com.google.common.collect.ImmutableList;

import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;

import net.minecraft.class_332;
import net.minecraft.class_8089;
import net.minecraft.class_8209;
import net.minecraft.class_8667;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Under Dark mode the tab bar draws Slate's bar background, then its tabs.
 */
@Mixin(class_8089.class)
public abstract class TabNavigationBarMixin {

    @Shadow @Final private class_8667 field_43080;
    @Shadow private int field_42145;
    @Shadow @Final private ImmutableList<class_8209> field_42148;

    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$render(final class_332 graphics, final int mouseX, final int mouseY, final float partialTick, final CallbackInfo ci) {
        if (!Reskin.dark()) return;
        ci.cancel();
        // The width is field_42145. The last argument is field_43080's method_46427 plus its
        // method_25364; for example 10 and 24 give 34.
        ReskinDraw.tabBar(graphics, 0, 0, this.field_42145, this.field_43080.method_46427() + this.field_43080.method_25364());

        // Tabs are drawn after the bar so they paint over it, in list order.
        for (class_8209 b : this.field_42148) {
            b.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }
}
