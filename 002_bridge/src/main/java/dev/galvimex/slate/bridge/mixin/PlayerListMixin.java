package dev.galvimex.slate.bridge.mixin;

import dev.galvimex.slate.bridge.Bridge;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Where the server tells everybody something: every chat line (typed chat, /me, /say, private
 * and team messages alike) and every system line (joins, deaths, advancements, /tellraw) goes
 * through here, and the bridge sorts out what Discord hears.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

    @Inject(method = "broadcastChatMessage(Lnet/minecraft/network/chat/PlayerChatMessage;"
            + "Ljava/util/function/Predicate;Lnet/minecraft/server/level/ServerPlayer;"
            + "Lnet/minecraft/network/chat/ChatType$Bound;)V", at = @At("HEAD"))
    private void slateBridge$chat(PlayerChatMessage message, Predicate<ServerPlayer> filtered,
                                  @Nullable ServerPlayer sender, ChatType.Bound bound, CallbackInfo ci) {
        Bridge.chatBroadcast((PlayerList) (Object) this, message, sender, bound);
    }

    @Inject(method = "broadcastSystemMessage(Lnet/minecraft/network/chat/Component;"
            + "Ljava/util/function/Function;Z)V", at = @At("HEAD"))
    private void slateBridge$system(Component message, Function<ServerPlayer, Component> perPlayer,
                                    boolean overlay, CallbackInfo ci) {
        // Action-bar lines are no chat.
        if (!overlay) Bridge.systemBroadcast((PlayerList) (Object) this, message, perPlayer);
    }
}
