// Stand-in for Xaero's MinimapElementRenderer: draws one kind of element over the minimap or in the world, with its reader, provider and context.
package xaero.hud.minimap.element.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

/** Draws elements of one kind. */
public abstract class MinimapElementRenderer<E, C> {
    protected final MinimapElementReader<E, C> elementReader;
    protected final MinimapElementRenderProvider<E, C> provider;
    protected final C context;

    protected MinimapElementRenderer(MinimapElementReader<E, C> elementReader, MinimapElementRenderProvider<E, C> provider, C context) {
        this.elementReader = elementReader;
        this.provider = provider;
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    /** Draws one element; false if nothing was drawn. */
    public abstract boolean renderElement(E element, boolean highlighted, boolean outOfBounds, double optionalDepth,
                                          float optionalScale, double partialX, double partialY,
                                          MinimapElementRenderInfo renderInfo, GuiGraphics guiGraphics,
                                          MultiBufferSource.BufferSource vanillaBufferSource);
}
