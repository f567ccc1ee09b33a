package dev.galvimex.slate.teams.mixin.client;

import dev.galvimex.slate.teams.client.hud.HudKeys;
import dev.galvimex.slate.teams.client.hud.PingWheel;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link class_309}'s raw key callback. Every key event of the main
 * window is passed to {@link HudKeys#keyEvent}; presses made while no screen
 * is open are offered to the {@link PingWheel}, which may consume them.
 */
@Mixin(class_309.class)
public abstract class TeamsKeyboardHandlerMixin {

    /** Client instance, used for the window handle and the current screen. */
    @Shadow @Final
    private class_310 field_1678;

    /**
     * Runs at HEAD so the ping wheel can cancel a press before vanilla key handling, including key
     * bindings, sees it.
     */
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void slateTeams$keyPress(long window, int key, int scancode, int action,
            int mods, CallbackInfo ci) {
        // Only keys of the main window count.
        if (window != field_1678.method_22683().method_4490()) {
            // Events from other windows are ignored entirely, so HudKeys never hears them.
            return;
        }
        // HudKeys gets every action of the main window, including releases and repeats and while a
        // screen is open, so its key state stays in step.
        HudKeys.keyEvent(key, action);
        // Action 1 is a press; the ping wheel only sees it when no screen is open.
        if (action == 1 && field_1678.field_1755 == null) {
            if (PingWheel.onKeyPress(key, scancode)) {
                // Cancelling only happens when the wheel reports it consumed the key; otherwise
                // vanilla handling proceeds unchanged.
                ci.cancel();
            }
        }
    }
}
