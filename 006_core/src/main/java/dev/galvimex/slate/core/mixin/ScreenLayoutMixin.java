/*
 * Lets LayoutBackground take over background drawing for class_437, and hides the mouse position
 * from the screen's own drawing while the layout editor overlay asks for it. method_47413 first
 * calls LayoutBackground.beginFrame. Its call to method_25394 may then get off-screen mouse
 * arguments. The background is intercepted in two places: at the call from method_25394 to
 * method_25420, and at the head of method_25420 itself. This covers both ways of reaching
 * method_25420. Every hook has require = 0, so a missing target drops that hook instead of
 * failing.
 */
package dev.galvimex.slate.core.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.layout.LayoutBackground;
import dev.galvimex.slate.core.layout.editor.EditorOverlay;
import dev.galvimex.slate.core.layout.editor.LayoutEditor;

import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_766;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Lets {@link LayoutBackground} draw a screen's background in place of vanilla's,
 * and hides the screen's mouse position while the layout editor asks for it.
 */
@Mixin(value = class_437.class, priority = 1500)
public abstract class ScreenLayoutMixin {

    /**
     * The same static class_766 is passed to every LayoutBackground.render call.
     */
    @Shadow @Final protected static class_766 field_49509;

    @Inject(method = "method_47413", at = @At("HEAD"), require = 0)
    private void slate$beginFrame(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Called on every render of any class_437, before the background hooks below run for that
        // frame.
        LayoutBackground.beginFrame((class_437) (Object) this);
    }

    // While the editor overlay hides the screen mouse, elements get an off-screen position.
    @ModifyArgs(
            method = "method_47413",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_437;method_25394(Lnet/minecraft/class_332;IIF)V"),
            require = 0
    )
    private void slate$editorMouse(Args args) {
        EditorOverlay ed = LayoutEditor.overlay();
        // Only the screen the overlay is attached to, compared by identity, loses its mouse
        // position.
        if (ed != null && ed.screen() == (Object) this && ed.hidesScreenMouse()) {
            // Indices 1 and 2 are the int mouse arguments of method_25394 (index 0 is the
            // class_332). -9999 puts the pointer far outside any element.
            args.set(1, -9999);
            args.set(2, -9999);
        }
    }

    @WrapOperation(
            method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_437;method_25420(Lnet/minecraft/class_332;IIF)V"),
            require = 0
    )
    private void slate$wrapBackground(
            class_437 screen,
            class_332 graphics, int mouseX, int mouseY, float partialTick,
            Operation<Void> original
    ) {
        // If render returns true it drew the background, so the wrapped call is skipped. If it
        // returns false, the wrapped call runs with unchanged arguments.
        if (!LayoutBackground.render(screen, graphics, partialTick, field_49509)) {
            original.call(screen, graphics, mouseX, mouseY, partialTick);
        }
    }

    @Inject(
            method = "method_25420",
            at = @At("HEAD"), cancellable = true, require = 0
    )
    private void slate$directBackground(
            class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci
    ) {
        // When render declined at the call site, the wrapped call arrives here and render is asked
        // a second time in the same frame.
        if (LayoutBackground.render((class_437) (Object) this, graphics, partialTick, field_49509)) {
            ci.cancel();
        }
    }
}
