/*
 * Hooks three class_312 input methods at their heads. Button events (method_1601) and scrolls
 * (method_1598) go to ScreenInput and are cancelled when it consumes them. Movement (method_1600)
 * only notifies ScreenInput and is never cancelled. Every hook ignores windows other than the one
 * method_4490 returns. Button and scroll routing also require field_1755 to be set and
 * method_18506 to return null.
 */
package dev.galvimex.slate.core.mixin;

import dev.galvimex.slate.core.client.ScreenInput;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives {@link ScreenInput} a say over mouse input before vanilla acts.
 */
@Mixin(class_312.class)
public abstract class MouseHandlerMixin {

    @Shadow @Final private class_310 field_1779;

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void slate$onPress(long window, int button, int action, int mods, CallbackInfo ci) {
        if (window != field_1779.method_22683().method_4490()) return;
        if (field_1779.field_1755 != null && field_1779.method_18506() == null) {
            // In GLFW, action 1 is a press and 0 a release. Any other action reaches the return
            // without calling ScreenInput.
            if (action == 1) {
                if (ScreenInput.mousePressed(button)) ci.cancel();
            } else if (action == 0 && ScreenInput.mouseReleased(button)) {
                ci.cancel();
            }
            // Returning here stops a release that ScreenInput declined from also being sent to
            // releasedElsewhere.
            return;
        }
        // No screen takes the input: still report releases.
        if (action == 0) {
            // Only observes the release: the target method still runs afterwards.
            ScreenInput.releasedElsewhere(button);
        }
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void slate$onScroll(long window, double xoffset, double yoffset, CallbackInfo ci) {
        if (window != field_1779.method_22683().method_4490()) return;
        if (field_1779.field_1755 == null || field_1779.method_18506() != null) return;
        // Same scaling as vanilla: discrete scrolling takes the sign only, then
        // the scroll sensitivity applies.
        boolean discrete = field_1779.field_1690.method_42439().method_41753();
        double sens = field_1779.field_1690.method_41806().method_41753();
        // Example: a raw offset of 3.0 with sensitivity 0.5 gives 0.5 when discrete is on and 1.5
        // when it is off. A zero offset stays zero either way.
        double sx = (discrete ? Math.signum(xoffset) : xoffset) * sens;
        double sy = (discrete ? Math.signum(yoffset) : yoffset) * sens;
        if (ScreenInput.mouseScrolled(sx, sy)) ci.cancel();
    }

    @Inject(method = "method_1600", at = @At("HEAD"))
    private void slate$onMove(long window, double xpos, double ypos, CallbackInfo ci) {
        if (window == field_1779.method_22683().method_4490()) {
            ScreenInput.mouseMoved();
        }
    }

}
