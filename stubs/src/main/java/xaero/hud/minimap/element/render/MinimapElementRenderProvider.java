// Stand-in for Xaero's MinimapElementRenderProvider: hands a renderer the elements to draw, one pass at a time.
package xaero.hud.minimap.element.render;

/** Iterates the elements of one draw pass. */
public abstract class MinimapElementRenderProvider<E, C> {
    public abstract void begin(MinimapElementRenderLocation location, C context);

    public abstract boolean hasNext(MinimapElementRenderLocation location, C context);

    public abstract E getNext(MinimapElementRenderLocation location, C context);

    public abstract void end(MinimapElementRenderLocation location, C context);
}
