// Stand-in for Xaero's MinimapElementRendererHandler: keeps the element renderers added to it.
package xaero.hud.minimap.element.render;

import java.util.ArrayList;
import java.util.List;

/** A list of element renderers. */
public class MinimapElementRendererHandler {
    private final List<MinimapElementRenderer<?, ?>> renderers = new ArrayList<>();

    public synchronized void add(MinimapElementRenderer<?, ?> renderer) {
        renderers.add(renderer);
    }
}
