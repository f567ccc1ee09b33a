package dev.galvimex.slate.teams.neoforge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.server.TeamCommands;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod("slate_teams")
public final class SlateTeamsNeoForge {

    public SlateTeamsNeoForge(IEventBus modBus, ModContainer container) {
        // The module is registered before any listener, so it is known before commands or
        // protection events can fire.
        Modules.register(SlateTeams.MODULE);

        // Commands are registered on the game bus at LOW priority.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOW, RegisterCommandsEvent.class,
                e -> TeamCommands.register(e.getDispatcher()));

        // Plot protection listeners go on the game bus too.
        NeoTeamsProtection.register();
    }
}
