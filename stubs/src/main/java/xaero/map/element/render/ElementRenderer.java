// Stand-in for Xaero's ElementRenderer: draws one kind of element on the world map, with its context, provider and reader.
package xaero.map.element.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

/** Draws elements of one kind on the world map. */
public abstract class ElementRenderer<E, C, R extends ElementRenderer<E, C, R>> {
    protected final C context;
    protected final ElementRenderProvider<E, C> provider;
    protected final ElementReader<E, C, R> reader;

    protected ElementRenderer(C context, ElementRenderProvider<E, C> provider, ElementReader<E, C, R> reader) {
        this.context = context;
        this.provider = provider;
        this.reader = reader;
    }

    public C getContext() {
        return context;
    }

    /** Draws the element's shadow. */
    public abstract void renderElementShadow(E element, boolean hovered, float optionalScale, double partialX, double partialY,
                                             ElementRenderInfo renderInfo, GuiGraphics guiGraphics,
                                             MultiBufferSource.BufferSource vanillaBufferSource,
                                             MultiTextureRenderTypeRendererProvider rendererProvider);

    /** Draws one element; false if nothing was drawn. */
    public abstract boolean renderElement(E element, boolean hovered, double optionalDepth, float optionalScale,
                                          double partialX, double partialY, ElementRenderInfo renderInfo,
                                          GuiGraphics guiGraphics, MultiBufferSource.BufferSource vanillaBufferSource,
                                          MultiTextureRenderTypeRendererProvider rendererProvider);
}
