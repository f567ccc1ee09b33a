package dev.galvimex.slate.menu.mixin;

import dev.galvimex.slate.menu.client.infohud.LatencyProbe;

import net.minecraft.class_2923;
import net.minecraft.class_8761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the Info HUD latency readout: each pong the debug monitor receives is
 * handed to {@link LatencyProbe}.
 */
@Mixin(class_8761.class)
public abstract class PingDebugMonitorMixin {

    /**
     * Taken at HEAD, so the probe sees every pong before the monitor handles it.
     */
    @Inject(method = "method_53487", at = @At("HEAD"), require = 0)
    private void slate$pong(class_2923 packet, CallbackInfo ci) {
        LatencyProbe.pong(packet.comp_2201());
    }
}
