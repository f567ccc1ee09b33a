/*
 * Hooks the head of SoundManager's play and playDelayed and cancels each call while
 * ChatClient.replaying() is true, so sounds are dropped during a replay; otherwise the original
 * method runs unchanged.
 */
package dev.galvimex.slate.chat.mixin;

import dev.galvimex.slate.chat.client.ChatClient;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mutes sound playback while the chat client is replaying. */
@Mixin(SoundManager.class)
public abstract class ChatSoundManagerMixin {

    /**
     * cancellable = true is needed for ci.cancel() to work, because Mixin throws when a
     * non-cancellable callback is cancelled.
     */
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void slate$replayIsSilent(final SoundInstance sound, final CallbackInfo ci) {
        if (ChatClient.replaying()) {
            ci.cancel();
        }
    }

    @Inject(method = "playDelayed", at = @At("HEAD"), cancellable = true)
    private void slate$replayIsSilentDelayed(final SoundInstance sound, final int delay, final CallbackInfo ci) {
        if (ChatClient.replaying()) {
            // The sound is never scheduled, so it is dropped rather than played after the delay or
            // after the replay.
            ci.cancel();
        }
    }
}
