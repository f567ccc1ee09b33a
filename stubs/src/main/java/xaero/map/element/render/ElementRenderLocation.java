// Stand-in for Xaero's ElementRenderLocation: where world map elements are drawn.
package xaero.map.element.render;

/** Where an element is drawn. */
public enum ElementRenderLocation {
    WORLD_MAP
}
