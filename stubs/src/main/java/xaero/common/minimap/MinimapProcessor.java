// Stand-in for Xaero's MinimapProcessor: the minimap's worker, holding its writer.
package xaero.common.minimap;

import xaero.common.minimap.write.MinimapWriter;

/** Processes the minimap. */
public class MinimapProcessor {
    private final MinimapWriter minimapWriter = new MinimapWriter();

    public MinimapWriter getMinimapWriter() {
        return minimapWriter;
    }
}
