package dev.galvimex.slate.core.compat.xaero;

import dev.galvimex.slate.core.compat.CompatMixinPlugin;

/** Gates the Xaero restyle's mixins on Xaero's Minimap or World Map being installed. */
public final class XaeroMixinPlugin extends CompatMixinPlugin {
    public XaeroMixinPlugin() {
        // Either mod alone is enough to apply the Xaero mixins.
        super("xaero/common/HudMod", "xaero/map/WorldMap");
    }
}
