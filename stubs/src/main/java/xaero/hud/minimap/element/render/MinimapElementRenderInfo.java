// Stand-in for Xaero's MinimapElementRenderInfo: the state of the minimap draw element renderers are handed.
package xaero.hud.minimap.element.render;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** About the current minimap draw. */
public class MinimapElementRenderInfo {
    /** The dimension shown on the map. */
    public final ResourceKey<Level> mapDimension;
    /** The dimension of the entity the map follows. */
    public final ResourceKey<Level> renderEntityDimension;
    public final double renderEntityDimensionScale;
    public final double backgroundCoordinateScale;

    public MinimapElementRenderInfo(ResourceKey<Level> mapDimension, ResourceKey<Level> renderEntityDimension,
                                    double renderEntityDimensionScale, double backgroundCoordinateScale) {
        this.mapDimension = mapDimension;
        this.renderEntityDimension = renderEntityDimension;
        this.renderEntityDimensionScale = renderEntityDimensionScale;
        this.backgroundCoordinateScale = backgroundCoordinateScale;
    }
}
