package dev.galvimex.slate.quests.mixin.client;

import dev.galvimex.slate.quests.client.vanilla.AdvancementChapters;

import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells the advancement chapters what an update from the server changed, once the client has applied it. */
@Mixin(ClientAdvancements.class)
public abstract class ClientAdvancementsMixin {
	@Inject(method = "update", at = @At("TAIL"))
	private void slateQuests$updated(ClientboundUpdateAdvancementsPacket packet, CallbackInfo ci) {
		AdvancementChapters.updated((ClientAdvancements) (Object) this, packet);
	}
}
