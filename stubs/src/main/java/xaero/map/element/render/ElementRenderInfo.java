// Stand-in for Xaero's ElementRenderInfo: the state of the world map draw element renderers are handed.
package xaero.map.element.render;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** About the current world map draw. */
public class ElementRenderInfo {
    /** The dimension shown on the map. */
    public final ResourceKey<Level> mapDimension;

    public ElementRenderInfo(ResourceKey<Level> mapDimension) {
        this.mapDimension = mapDimension;
    }
}
