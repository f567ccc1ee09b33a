// Stand-in for JourneyMap's FullscreenMapEvent: events on the fullscreen map, with the click event Slate listens to.
package journeymap.api.v2.client.event;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** An event on the fullscreen map. */
public abstract class FullscreenMapEvent {
    /** Before or after JourneyMap handles it. */
    public enum Stage {
        PRE,
        POST
    }

    private final Stage stage;

    protected FullscreenMapEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    /** A mouse button pressed on the map, at a block. */
    public static class ClickEvent extends FullscreenMapEvent {
        private final int button;
        private final BlockPos location;
        private final ResourceKey<Level> level;

        public ClickEvent(Stage stage, int button, BlockPos location, ResourceKey<Level> level) {
            super(stage);
            this.button = button;
            this.location = location;
            this.level = level;
        }

        public int getButton() {
            return button;
        }

        public BlockPos getLocation() {
            return location;
        }

        /** The dimension shown on the map. */
        public ResourceKey<Level> getLevel() {
            return level;
        }
    }
}
