// Stand-in for Xaero's Minimap's MultiTextureRenderTypeRendererProvider: batched renderers handed to element renderers, named only as a type.
package xaero.common.graphics.renderer.multitexture;

/** Provides batched renderers. */
public class MultiTextureRenderTypeRendererProvider {
}
