// Stand-in for Forge's FMLJavaModLoadingContext: the mod's own event bus, on which loading events are posted.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private final IEventBus modEventBus = IEventBus.create();

    /** The context of the mod being constructed; FML makes one per mod. */
    private static FMLJavaModLoadingContext current = INSTANCE;

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    /** The launcher's hook (with --loader forge): a new context, with its own mod bus, for the mod it constructs next. */
    public static FMLJavaModLoadingContext begin() {
        current = new FMLJavaModLoadingContext();
        return current;
    }

    public IEventBus getModEventBus() {
        return this.modEventBus;
    }
}
