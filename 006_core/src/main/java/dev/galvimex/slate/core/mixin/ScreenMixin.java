/*
 * Implements LayoutApplier.ScreenAccess on class_437 by forwarding add, remove and rebuild to the
 * shadowed methods, and reports lifecycle events to SlateClient. onScreenInit fires at the end of
 * method_25423, and after any method_41843 rebuild outside it. During method_25410, two flags
 * record whether either of those fired, and onScreenRepositioned is sent at its end only if
 * neither did. Each method_47413 render is bracketed by ContainerMotion.begin and end, followed by
 * onScreenRendered.
 */
package dev.galvimex.slate.core.mixin;

import dev.galvimex.slate.core.client.SlateClient;
import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.screen.ContainerMotion;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exposes widget add/remove/rebuild to {@link LayoutApplier} and reports screen
 * init, rebuild, resize and render to {@link SlateClient}.
 */
@Mixin(class_437.class)
public abstract class ScreenMixin implements LayoutApplier.ScreenAccess {

    @Shadow protected abstract <T extends class_364 & class_4068 & class_6379> T method_37063(T drawableElement);

    @Shadow protected abstract void method_37066(class_364 guiElement);

    @Shadow protected abstract void method_41843();

    /**
     * Set only between the head and tail of method_25423, so a rebuild triggered inside init is
     * not reported twice.
     */
    @Unique private boolean slate$inInit;

    @Override
    public <T extends class_364 & class_4068 & class_6379> T slate$add(T widget) {
        return this.method_37063(widget);
    }

    @Override
    public void slate$remove(class_364 widget) {
        this.method_37066(widget);
    }

    @Override
    public void slate$rebuild() {
        this.method_41843();
    }

    // A resize that rebuilds the widgets is reported as an init; one that does
    // not is reported as a reposition only.
    @Unique private boolean slate$inResize;
    /**
     * Cleared at each resize head, and set by the init or rebuild tails while slate$inResize is
     * true.
     */
    @Unique private boolean slate$builtInResize;

    @Inject(method = "method_25423(Lnet/minecraft/class_310;II)V", at = @At("HEAD"))
    private void slate$initHead(class_310 mc, int width, int height, CallbackInfo ci) {
        this.slate$inInit = true;
    }

    @Inject(method = "method_25423(Lnet/minecraft/class_310;II)V", at = @At("TAIL"))
    private void slate$initTail(class_310 mc, int width, int height, CallbackInfo ci) {
        this.slate$inInit = false;
        // Example: a method_25410 that calls method_25423 sends onScreenInit here, and then no
        // onScreenRepositioned at the resize tail.
        if (this.slate$inResize) this.slate$builtInResize = true;
        SlateClient.onScreenInit((class_437) (Object) this);
    }

    // Rebuilds outside init also count as a new widget set.
    @Inject(method = "method_41843", at = @At("TAIL"))
    private void slate$rebuilt(CallbackInfo ci) {
        // Init reports itself at its TAIL.
        if (this.slate$inInit) return;

        // A rebuild during resize without init likewise suppresses the reposition report, since
        // onScreenInit already covers it.
        if (this.slate$inResize) this.slate$builtInResize = true;
        SlateClient.onScreenInit((class_437) (Object) this);
    }

    @Inject(method = "method_25410", at = @At("HEAD"), require = 0)
    private void slate$resizeHead(class_310 mc, int width, int height, CallbackInfo ci) {
        this.slate$inResize = true;
        // Reset on every resize so that a build from an earlier resize cannot suppress this one's
        // report.
        this.slate$builtInResize = false;
    }

    @Inject(method = "method_25410", at = @At("TAIL"), require = 0)
    private void slate$resizeTail(class_310 mc, int width, int height, CallbackInfo ci) {
        // Cleared before reporting, so a rebuild triggered from onScreenRepositioned is reported
        // as a plain init.
        this.slate$inResize = false;

        // Already reported through init or rebuild during this resize.
        if (this.slate$builtInResize) return;
        SlateClient.onScreenRepositioned((class_437) (Object) this);
    }

    @Inject(method = "method_47413", at = @At("HEAD"))
    private void slate$renderStarts(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // ContainerMotion gets the same class_437 and class_332 here and at the tail, bracketing
        // everything method_47413 draws.
        ContainerMotion.begin((class_437) (Object) this, graphics);
    }

    @Inject(method = "method_47413", at = @At("TAIL"))
    private void slate$rendered(
            class_332 graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo ci
    ) {
        ContainerMotion.end((class_437) (Object) this, graphics);
        // Runs after ContainerMotion.end, so SlateClient draws after the motion bracket has
        // closed.
        SlateClient.onScreenRendered((class_437) (Object) this, graphics, mouseX, mouseY, partialTick);
    }
}
