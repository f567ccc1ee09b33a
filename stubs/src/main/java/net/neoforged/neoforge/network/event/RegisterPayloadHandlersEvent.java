// Stand-in for NeoForge's RegisterPayloadHandlersEvent: posted on each mod's bus at start, where mods register
// their payload types, codecs and handlers through a registrar.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
