/*
 * Wires ops tooling. Common init adds a game-bus listener that registers OpsCommands on the
 * dispatcher each time commands are registered. Client init registers OpsHarness.
 */
package dev.galvimex.slate.building.forge.ops;

import dev.galvimex.slate.building.ops.client.OpsHarness;
import dev.galvimex.slate.building.ops.server.OpsCommands;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class NeoOpsGlue {

    public static void init(IEventBus modBus) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RegisterCommandsEvent.class,
                event -> OpsCommands.register(event.getDispatcher()));
    }

    public static void initClient(IEventBus modBus) {
        Client.init();
    }

    /**
     * The JVM loads this nested class only when initClient first calls it, so common init never
     * references OpsHarness.
     */
    private static final class Client {

        static void init() {
            OpsHarness.register();
        }
    }

    private NeoOpsGlue() {}
}
