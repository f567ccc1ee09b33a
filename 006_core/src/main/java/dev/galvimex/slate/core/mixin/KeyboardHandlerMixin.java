/*
 * Sends key presses and typed characters to ScreenInput before class_309 handles them. If
 * ScreenInput reports that it consumed the event, the rest of the target method is cancelled. Both
 * hooks ignore events from any window other than the one method_4490 returns. They also act only
 * while field_1755 is set and method_18506 returns null; in every other case the target method
 * runs unchanged.
 */
package dev.galvimex.slate.core.mixin;

import dev.galvimex.slate.core.client.ScreenInput;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class KeyboardHandlerMixin {

    @Shadow @Final private class_310 field_1678;

    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void slate$keyPress(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        if (window != field_1678.method_22683().method_4490()) return;
        if (field_1678.field_1755 == null || field_1678.method_18506() != null) return;
        // Releases never reach ScreenInput. Only press and repeat actions can cancel the event.
        if ((action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT)
                && ScreenInput.keyPressed(key, scancode, modifiers)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1457", at = @At("HEAD"), cancellable = true)
    private void slate$charTyped(long window, int codePoint, int modifiers, CallbackInfo ci) {
        if (window != field_1678.method_22683().method_4490()) return;
        if (field_1678.field_1755 == null || field_1678.method_18506() != null) return;
        // Only code points that fit in a single char are routed to Slate.
        if (Character.charCount(codePoint) != 1) return;
        // The int is cast to char only after the check above, so the cast never truncates.
        if (ScreenInput.charTyped((char) codePoint, modifiers)) {
            ci.cancel();
        }
    }
}
