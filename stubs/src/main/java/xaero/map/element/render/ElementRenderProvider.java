// Stand-in for Xaero's ElementRenderProvider: hands a world map renderer the elements to draw, one pass at a time.
package xaero.map.element.render;

/** Iterates the elements of one draw pass. */
public abstract class ElementRenderProvider<E, C> {
    public abstract void begin(ElementRenderLocation location, C context);

    public abstract boolean hasNext(ElementRenderLocation location, C context);

    public abstract E getNext(ElementRenderLocation location, C context);

    public abstract void end(ElementRenderLocation location, C context);
}
