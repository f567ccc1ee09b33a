// Stand-in for Xaero's ElementReader: tells a world map renderer where an element is, its boxes, menu text and right-click options.
package xaero.map.element.render;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;

import xaero.map.gui.IRightClickableElement;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/** Reads elements for drawing and interaction. */
public abstract class ElementReader<E, C, R extends ElementRenderer<E, C, R>> {
    public abstract boolean isHidden(E element, C context);

    public abstract double getRenderX(E element, C context, float partialTicks);

    /** Height, which the flat world map does not use unless a reader gives one. */
    public double getRenderY(E element, C context, float partialTicks) {
        return 0.0;
    }

    public abstract double getRenderZ(E element, C context, float partialTicks);

    public abstract int getInteractionBoxLeft(E element, C context, float partialTicks);

    public abstract int getInteractionBoxRight(E element, C context, float partialTicks);

    public abstract int getInteractionBoxTop(E element, C context, float partialTicks);

    public abstract int getInteractionBoxBottom(E element, C context, float partialTicks);

    public abstract int getRenderBoxLeft(E element, C context, float partialTicks);

    public abstract int getRenderBoxRight(E element, C context, float partialTicks);

    public abstract int getRenderBoxTop(E element, C context, float partialTicks);

    public abstract int getRenderBoxBottom(E element, C context, float partialTicks);

    public abstract float getBoxScale(ElementRenderLocation location, E element, C context);

    public abstract boolean isInteractable(ElementRenderLocation location, E element);

    /** Whether a right-click menu opened on the element still applies to it. */
    public abstract boolean isRightClickValid(E element);

    public abstract int getLeftSideLength(E element, Minecraft mc);

    public abstract String getMenuName(E element);

    public abstract String getFilterName(E element);

    public abstract int getMenuTextFillLeftPadding(E element);

    public abstract int getRightClickTitleBackgroundColor(E element);

    /** The element's right-click menu entries. */
    public abstract ArrayList<RightClickOption> getRightClickOptions(E element, IRightClickableElement target);
}
