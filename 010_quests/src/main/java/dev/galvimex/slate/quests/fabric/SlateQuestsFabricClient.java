package dev.galvimex.slate.quests.fabric;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client entrypoint. Empty by design — no client-side code runs from this module.
 */
public final class SlateQuestsFabricClient implements ClientModInitializer {

	/**
	 * Fabric calls this on the client; the class-level comment already says nothing runs here.
	 */
	@Override
	public void onInitializeClient() {
		// Intentionally empty.
	}
}
