// Stand-in for NeoForge's NeoForge: the game's event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    public static final IEventBus EVENT_BUS = IEventBus.create();
}
