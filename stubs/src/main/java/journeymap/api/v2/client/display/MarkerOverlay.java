// Stand-in for JourneyMap's MarkerOverlay: an image marker at a block, with its label and settings kept.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.TextProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A marker on JourneyMap's maps. */
public class MarkerOverlay extends Displayable {
    private final String modId;
    private BlockPos point;
    private MapImage icon;
    private ResourceKey<Level> dimension;
    private int displayOrder;
    private Context.UI[] activeUIs;
    private String label;
    private TextProperties textProperties;
    private IOverlayListener overlayListener;

    public MarkerOverlay(String modId, BlockPos point, MapImage icon) {
        this.modId = modId;
        this.point = point;
        this.icon = icon;
    }

    /** The mod the overlay belongs to. */
    public String getModId() {
        return modId;
    }

    /** Moves the marker to another block. */
    public void setPoint(BlockPos point) {
        this.point = point;
    }

    public void setIcon(MapImage icon) {
        this.icon = icon;
    }

    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setActiveUIs(Context.UI... activeUIs) {
        this.activeUIs = activeUIs;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTextProperties(TextProperties textProperties) {
        this.textProperties = textProperties;
    }

    public void setOverlayListener(IOverlayListener overlayListener) {
        this.overlayListener = overlayListener;
    }
}
