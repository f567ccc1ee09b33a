package dev.galvimex.slate.bridge.mixin;

import dev.galvimex.slate.bridge.Bridge;

import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Where the server takes a chat line a player typed, before any chat mod rewords it: the bridge
 * notes what was typed, so a reworded copy sent later as a system line is still known as the
 * player's.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {

    @Shadow
    public ServerPlayer player;

    @Inject(method = "handleChat(Lnet/minecraft/network/protocol/game/ServerboundChatPacket;)V",
            at = @At("HEAD"))
    private void slateBridge$typed(ServerboundChatPacket packet, CallbackInfo ci) {
        Bridge.chatTyped(player, packet.message());
    }
}
