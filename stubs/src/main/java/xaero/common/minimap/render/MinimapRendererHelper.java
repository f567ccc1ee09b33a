// Stand-in for Xaero's MinimapRendererHelper: the minimap's drawing helper, named by the project only as a type.
package xaero.common.minimap.render;

/** Draws parts of the minimap. */
public class MinimapRendererHelper {
}
