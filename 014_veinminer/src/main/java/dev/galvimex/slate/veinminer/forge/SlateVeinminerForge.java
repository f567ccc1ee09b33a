/*
 * Forge entry point for the veinminer module: its constructor registers the shared module, adds a
 * low-priority listener that registers the vein commands each time the game builds its command
 * dispatcher, and runs client setup on a physical client.
 */
package dev.galvimex.slate.veinminer.forge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.server.VeinCommands;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("slate_veinminer")
public final class SlateVeinminerForge {

    public SlateVeinminerForge() {
        FMLJavaModLoadingContext.get().getModEventBus();

        Modules.register(SlateVeinminer.MODULE);

        // Register the vein commands on the game bus.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, RegisterCommandsEvent.class,
                e -> VeinCommands.register(e.getDispatcher()));

        // Guarding this call keeps the client class, which references screen and rendering types,
        // from loading on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            SlateVeinminerForgeClient.init();
        }
    }
}
