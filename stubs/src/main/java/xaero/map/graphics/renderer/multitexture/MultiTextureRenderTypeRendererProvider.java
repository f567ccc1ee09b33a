// Stand-in for Xaero's World Map's MultiTextureRenderTypeRendererProvider: batched renderers handed to element renderers, named only as a type.
package xaero.map.graphics.renderer.multitexture;

/** Provides batched renderers. */
public class MultiTextureRenderTypeRendererProvider {
}
