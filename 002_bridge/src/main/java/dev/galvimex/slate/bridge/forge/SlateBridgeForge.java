/*
 * Forge entry point that, on mod construction, registers the bridge module and subscribes to
 * Forge's command registration so bridge commands are added to each dispatcher.
 */
package dev.galvimex.slate.bridge.forge;

import dev.galvimex.slate.bridge.BridgeCommands;
import dev.galvimex.slate.bridge.SlateBridge;
import dev.galvimex.slate.core.module.Modules;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("slate_bridge")
public final class SlateBridgeForge {

    public SlateBridgeForge() {
        FMLJavaModLoadingContext.get().getModEventBus();
        Modules.register(SlateBridge.MODULE);

        // LOW priority runs this after normal-priority listeners; the false flag skips cancelled
        // events.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, RegisterCommandsEvent.class,
                event -> BridgeCommands.register(event.getDispatcher()));
    }
}
