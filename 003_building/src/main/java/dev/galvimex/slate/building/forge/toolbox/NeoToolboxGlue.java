package dev.galvimex.slate.building.forge.toolbox;

import dev.galvimex.slate.building.registry.BuildingMenus;
import dev.galvimex.slate.building.toolbox.ToolboxMenu;
import dev.galvimex.slate.building.toolbox.ToolboxTooltip;
import dev.galvimex.slate.building.toolbox.client.ClientToolboxTooltip;
import dev.galvimex.slate.building.toolbox.client.ToolboxScreen;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Forge-only glue for the toolbox. Registers the menu screen and the client
 * tooltip component factory on the mod bus.
 *
 * <p>Client-only class references are confined to {@link Client}; {@link #initClient}
 * must be called only from the logical client.
 */
public final class NeoToolboxGlue {

    private NeoToolboxGlue() {}

    /**
     * Callable on either side; it registers no listeners.
     */
    public static void init(IEventBus modBus) {
        // No common mod-bus setup work.
    }

    /** Client-only initialiser. Invoke from the logical client only. */
    public static void initClient(IEventBus modBus) {
        Client.init(modBus);
    }

    /** The client-setup registrations, kept in a nested class so its client class
     *  references load only when {@link #initClient} first touches {@code Client}. */
    private static final class Client {
        /**
         * The cast in the screen factory holds only while every menu of the TOOLBOX type is a
         * ToolboxMenu; any other menu there would throw ClassCastException when the screen opens.
         */
        static void init(IEventBus modBus) {
            // The screen registration is queued with enqueueWork rather than run
            // directly on the parallel mod-loading worker.
            modBus.addListener(EventPriority.NORMAL, false, FMLClientSetupEvent.class,
                    e -> e.enqueueWork(() -> MenuScreens.m_96206_(
                            BuildingMenus.TOOLBOX.get(),
                            (menu, playerInventory, title) ->
                                    new ToolboxScreen((ToolboxMenu) menu, playerInventory, title))));
            // Tooltip factories are registered straight from their own event rather than queued.
            // Each ToolboxTooltip is turned into a ClientToolboxTooltip for drawing.
            modBus.addListener(EventPriority.NORMAL, false, RegisterClientTooltipComponentFactoriesEvent.class,
                    e -> e.register(ToolboxTooltip.class,
                            ClientToolboxTooltip::new));
        }
    }
}
