// Stand-in for Xaero's MinimapElementReader: tells a renderer where an element is, its boxes and its menu text.
package xaero.hud.minimap.element.render;

import net.minecraft.client.Minecraft;

/** Reads elements for drawing and interaction. */
public abstract class MinimapElementReader<E, C> {
    public abstract boolean isHidden(E element, C context);

    public abstract double getRenderX(E element, C context, float partialTicks);

    public abstract double getRenderY(E element, C context, float partialTicks);

    public abstract double getRenderZ(E element, C context, float partialTicks);

    public abstract double getCoordinateScale(E element, C context, MinimapElementRenderInfo renderInfo);

    public abstract int getInteractionBoxLeft(E element, C context, float partialTicks);

    public abstract int getInteractionBoxRight(E element, C context, float partialTicks);

    public abstract int getInteractionBoxTop(E element, C context, float partialTicks);

    public abstract int getInteractionBoxBottom(E element, C context, float partialTicks);

    public abstract int getRenderBoxLeft(E element, C context, float partialTicks);

    public abstract int getRenderBoxRight(E element, C context, float partialTicks);

    public abstract int getRenderBoxTop(E element, C context, float partialTicks);

    public abstract int getRenderBoxBottom(E element, C context, float partialTicks);

    /** How much the element's boxes are scaled; not at all unless a reader says so. */
    public float getBoxScale(MinimapElementRenderLocation location, E element, C context) {
        return 1.0F;
    }

    public abstract int getLeftSideLength(E element, Minecraft mc);

    public abstract String getMenuName(E element);

    public abstract String getFilterName(E element);

    public abstract int getMenuTextFillLeftPadding(E element);

    public abstract int getRightClickTitleBackgroundColor(E element);

    /** Whether the element answers the pointer; not unless a reader says so. */
    public boolean isInteractable(MinimapElementRenderLocation location, E element) {
        return false;
    }
}
