/*
 * On mod initialization, registers the quests module with the shared module registry and adds the
 * quest commands each time Fabric builds a command dispatcher.
 */
package dev.galvimex.slate.quests.fabric;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.server.QuestCommands;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

/** Fabric entrypoint for the quests module. */
public final class SlateQuestsFabric implements ModInitializer {

	@Override
	public void onInitialize() {
		Modules.register(SlateQuests.MODULE);
		// Registry access and environment are unused, so commands register the same way in every
		// environment.
		CommandRegistrationCallback.EVENT.register(
				(dispatcher, registryAccess, environment) -> QuestCommands.register(dispatcher)
		);
	}
}
