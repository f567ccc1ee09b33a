/*
 * Registers each compatibility listener only when its target mod is loaded: KleeSlabs handling in
 * common init and Create handling in client init. The mod bus argument is not used.
 */
package dev.galvimex.slate.building.forge.compat;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;

public final class NeoCompatGlue {

    public static void init(IEventBus modBus) {
        if (ModList.get().isLoaded("kleeslabs")) {
            KleeSlabsCompat.register();
        }
    }

    public static void initClient(IEventBus modBus) {
        if (ModList.get().isLoaded("create")) {
            CreateToolbeltCompat.register();
        }
    }

    private NeoCompatGlue() {}
}
