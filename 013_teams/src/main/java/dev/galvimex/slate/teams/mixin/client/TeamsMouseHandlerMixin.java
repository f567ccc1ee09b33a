package dev.galvimex.slate.teams.mixin.client;

import dev.galvimex.slate.teams.client.hud.PingWheel;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link class_312}'s mouse button, scroll and camera turn handling so
 * the {@link PingWheel} can consume clicks, scrolling and mouse movement.
 */
@Mixin(class_312.class)
public abstract class TeamsMouseHandlerMixin {
    /** Client instance, used for the window handle and the current screen. */
    @Shadow @Final
    private class_310 field_1779;

    // Accumulated mouse movement for the next camera turn.
    @Shadow private double field_1789;
    /**
     * Shadowed so the turn hook can read and clear the pending movement directly.
     */
    @Shadow private double field_1787;

    /**
     * Checked before offering clicks, so presses with a free cursor are never taken by the wheel.
     */
    @Shadow
    public abstract boolean method_1613();

    /**
     * At HEAD so a consumed click never reaches vanilla attack or use handling.
     */
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void slateTeams$onPress(long window, int button, int action, int mods,
            CallbackInfo ci) {
        // Action 1 is a press; only presses in the main window with no screen
        // open and the cursor grabbed reach the wheel.
        if (action != 1
                || window != field_1779.method_22683().method_4490()
                || field_1779.field_1755 != null
                || !method_1613()) {
            // Releases are never cancelled, so vanilla still sees the button go up even if the
            // wheel took the press.
            return;
        }
        if (PingWheel.onMousePress(button)) {
            ci.cancel();
        }
    }

    /** Swallows scrolling while the wheel is open. */
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void slateTeams$onScroll(long window, double xOffset, double yOffset,
            CallbackInfo ci) {
        if (window != field_1779.method_22683().method_4490()
                || field_1779.field_1755 != null) {
            return;
        }
        // Scrolling is swallowed whether or not the wheel uses it, so the hotbar cannot change
        // while it is open.
        if (PingWheel.isOpen()) {
            ci.cancel();
        }
    }

    /**
     * While the wheel is open, pending mouse movement is offered to it; when
     * the wheel takes it, the movement is cleared and the camera is not turned.
     */
    @Inject(method = "method_1606", at = @At("HEAD"), cancellable = true)
    private void slateTeams$turnPlayer(double movementTime, CallbackInfo ci) {
        // Zero movement on both axes skips the wheel call; the camera turn then runs as usual.
        if (!PingWheel.isOpen()
                || (field_1789 == 0.0 && field_1787 == 0.0)) {
            return;
        }
        if (PingWheel.onMouseLook(field_1789, field_1787)) {
            // Clearing both values keeps the movement from being applied on a later turn after the
            // wheel closes.
            field_1789 = 0.0;
            field_1787 = 0.0;
            ci.cancel();
        }
    }
}
