/*
 * Mirrors selected game packets into Slate's pickup feed and combat tracker. Each handler is
 * injected into the client packet listener, skips any call not on the render thread, and forwards
 * the packet's fields to PickupsPart or Combat. Item pickups, slot updates, whole-container
 * updates and damage events are caught at HEAD, before the game's handler applies them. Experience
 * is caught at RETURN, after the handler has run. The two combat hooks also wait on
 * Combat.listening().
 */
package dev.galvimex.slate.hud.mixin;

import dev.galvimex.slate.hud.client.Combat;
import dev.galvimex.slate.hud.client.PickupsPart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The packets Slate listens for. Each injection is optional: when one cannot be applied, only
 * that feature falls silent.
 *
 * <p>Packet handlers can also arrive on the network thread; Slate is told only when the packet
 * is handled on the render thread.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    /**
     * Forwards the picked-up item's entity id, the collector's id and the amount.
     */
    @Inject(method = "handleTakeItemEntity", at = @At("HEAD"), require = 0)
    private void slateHud$taken(ClientboundTakeItemEntityPacket packet, CallbackInfo ci) {
        if (Minecraft.getInstance().isSameThread()) {
            PickupsPart.taken(packet.getItemId(), packet.getPlayerId(), packet.getAmount());
        }
    }

    /**
     * At HEAD the local inventory still holds the slot's old contents when PickupsPart.told runs.
     */
    @Inject(method = "handleContainerSetSlot", at = @At("HEAD"), require = 0)
    private void slateHud$told(ClientboundContainerSetSlotPacket packet, CallbackInfo ci) {
        if (Minecraft.getInstance().isSameThread()) {
            PickupsPart.told(packet.getContainerId(), packet.getSlot(), packet.getItem());
        }
    }

    /**
     * The whole-container counterpart of told: it passes the container id and the full item list.
     */
    @Inject(method = "handleContainerContent", at = @At("HEAD"), require = 0)
    private void slateHud$toldAll(ClientboundContainerSetContentPacket packet, CallbackInfo ci) {
        if (Minecraft.getInstance().isSameThread()) {
            PickupsPart.toldAll(packet.getContainerId(), packet.getItems());
        }
    }

    /**
     * At RETURN, so the game has already applied the new experience values when
     * PickupsPart.experience is called.
     */
    @Inject(method = "handleSetExperience", at = @At("RETURN"), require = 0)
    private void slateHud$experience(ClientboundSetExperiencePacket packet, CallbackInfo ci) {
        if (Minecraft.getInstance().isSameThread()) {
            PickupsPart.experience();
        }
    }

    /**
     * Both checks must pass. When Combat is not listening, the packet is ignored here and only the
     * game handles it.
     */
    @Inject(method = "handleDamageEvent", at = @At("HEAD"), require = 0)
    private void slateHud$damaged(ClientboundDamageEventPacket packet, CallbackInfo ci) {
        if (Minecraft.getInstance().isSameThread() && Combat.listening()) {
            Combat.damaged(packet.entityId(), packet.sourceCauseId());
        }
    }

    /**
     * Returns early on either failed check, so the action is never examined off the render thread.
     */
    @Inject(method = "handleAnimate", at = @At("HEAD"), require = 0)
    private void slateHud$animated(ClientboundAnimatePacket packet, CallbackInfo ci) {
        if (!Minecraft.getInstance().isSameThread() || !Combat.listening()) {
            return;
        }
        // Only the two critical-hit actions reach Combat.critical; every other animation action is
        // ignored.
        if (packet.getAction() == ClientboundAnimatePacket.CRITICAL_HIT
                || packet.getAction() == ClientboundAnimatePacket.MAGIC_CRITICAL_HIT) {
            Combat.critical(packet.getId());
        }
    }
}
