package dev.galvimex.slate.core.compat.journeymap;

import dev.galvimex.slate.core.compat.CompatMixinPlugin;

/** Gates the JourneyMap restyle's mixins on JourneyMap being installed. */
public final class JourneyMapMixinPlugin extends CompatMixinPlugin {
    public JourneyMapMixinPlugin() {
        // A resource path with slashes, not a dotted class name.
        super("journeymap/client/JourneymapClient");
    }
}
