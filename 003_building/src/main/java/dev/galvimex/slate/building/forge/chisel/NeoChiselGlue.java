/*
 * Provides chisel hooks for common and client initialisation that take the mod bus and currently
 * register nothing.
 */
package dev.galvimex.slate.building.forge.chisel;

import net.minecraftforge.eventbus.api.IEventBus;

public final class NeoChiselGlue {

    public static void init(IEventBus modBus) {}

    public static void initClient(IEventBus modBus) {}

    private NeoChiselGlue() {}
}
