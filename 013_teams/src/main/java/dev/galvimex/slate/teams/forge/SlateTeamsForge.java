/*
 * Forge entry point for the slate_teams mod. Constructing it registers SlateTeams.MODULE with
 * Modules and adds a LOW-priority listener that hands the command dispatcher to TeamCommands at
 * each command registration. It then installs the land-protection listeners.
 */
package dev.galvimex.slate.teams.forge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.server.TeamCommands;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("slate_teams")
public final class SlateTeamsForge {

    public SlateTeamsForge() {
        FMLJavaModLoadingContext.get().getModEventBus();

        Modules.register(SlateTeams.MODULE);

        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, RegisterCommandsEvent.class,
                event -> TeamCommands.register(event.getDispatcher()));
        NeoTeamsProtection.register();
    }
}
