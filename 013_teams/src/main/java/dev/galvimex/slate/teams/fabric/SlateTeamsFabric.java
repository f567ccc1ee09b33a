package dev.galvimex.slate.teams.fabric;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.server.TeamCommands;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2960;

/**
 * Slate Teams on Fabric — the shared code writing against this loader's API.
 */
public final class SlateTeamsFabric implements ModInitializer {

    /**
     * A command registration phase after the default one, so the team commands
     * are registered after the other listeners'.
     */
    private static final class_2960 LATE = SlateTeams.id("commands");

    @Override
    public void onInitialize() {
        Modules.register(SlateTeams.MODULE);
        // LATE runs after the default phase
        CommandRegistrationCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, LATE);
        CommandRegistrationCallback.EVENT.register(LATE,
                (dispatcher, registries, environment) -> TeamCommands.register(dispatcher));
        // Protection callbacks are registered once, at server-side initialization, on every side.
        FabricTeamsProtection.register();
    }

}
