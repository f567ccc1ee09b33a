// Stand-in for Xaero's MinimapElementRenderLocation: where minimap elements are drawn.
package xaero.hud.minimap.element.render;

/** Where an element is drawn. */
public enum MinimapElementRenderLocation {
    OVER_MINIMAP,
    IN_WORLD
}
