// Stand-in for Xaero's MapElementRenderHandler: keeps the element renderers added to the world map.
package xaero.map.element;

import java.util.ArrayList;
import java.util.List;

import xaero.map.element.render.ElementRenderer;

/** The world map's element renderers. */
public class MapElementRenderHandler {
    private final List<ElementRenderer<?, ?, ?>> renderers = new ArrayList<>();

    public synchronized void add(ElementRenderer<?, ?, ?> renderer) {
        renderers.add(renderer);
    }
}
