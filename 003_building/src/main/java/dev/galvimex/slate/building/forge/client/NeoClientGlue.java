/*
 * Provides client glue hooks for common and client initialisation that take the mod bus and
 * currently register nothing.
 */
package dev.galvimex.slate.building.forge.client;

import net.minecraftforge.eventbus.api.IEventBus;

public final class NeoClientGlue {

    public static void init(IEventBus modBus) {}

    public static void initClient(IEventBus modBus) {}

    private NeoClientGlue() {}
}
