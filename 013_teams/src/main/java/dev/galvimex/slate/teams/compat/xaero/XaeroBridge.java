package dev.galvimex.slate.teams.compat.xaero;

import dev.galvimex.slate.teams.compat.MapBridge;

/** Map-layer seam shared by the minimap and the world map. See {@link MapBridge}. */
public interface XaeroBridge extends MapBridge {
    /** Registers the claim highlighters with the map mod. */
    void highlighters(Object highlighter);
}
