// Stand-in for the food-readout mod's HUD overlay events (NeoForge build), which 008_hud's NeoForge bridge reads by
// reflection: posted before the mod draws a readout on the hunger or health row; cancelling one keeps the mod's own
// drawing out. The fields are the ones the bridge reads.
package squeek.appleskin.api.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.food.FoodProperties;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class HUDOverlayEvent extends Event implements ICancellableEvent {
    /** Where the row the readout goes on is drawn. */
    public int x;
    public int y;
    public GuiGraphics guiGraphics;

    protected HUDOverlayEvent(int x, int y, GuiGraphics guiGraphics) {
        this.x = x;
        this.y = y;
        this.guiGraphics = guiGraphics;
    }

    /** The saturation over the hunger row. */
    public static class Saturation extends HUDOverlayEvent {
        public float saturationLevel;

        public Saturation(float saturationLevel, int x, int y, GuiGraphics guiGraphics) {
            super(x, y, guiGraphics);
            this.saturationLevel = saturationLevel;
        }
    }

    /** The exhaustion spent towards the next point of saturation or hunger. */
    public static class Exhaustion extends HUDOverlayEvent {
        public float exhaustion;

        public Exhaustion(float exhaustion, int x, int y, GuiGraphics guiGraphics) {
            super(x, y, guiGraphics);
            this.exhaustion = exhaustion;
        }
    }

    /** What the food in hand would restore to the hunger row. */
    public static class HungerRestored extends HUDOverlayEvent {
        public int currentFoodLevel;
        public FoodProperties foodProperties;

        public HungerRestored(int currentFoodLevel, FoodProperties foodProperties, int x, int y, GuiGraphics guiGraphics) {
            super(x, y, guiGraphics);
            this.currentFoodLevel = currentFoodLevel;
            this.foodProperties = foodProperties;
        }
    }

    /** The health the food in hand would restore to. */
    public static class HealthRestored extends HUDOverlayEvent {
        public float modifiedHealth;

        public HealthRestored(float modifiedHealth, int x, int y, GuiGraphics guiGraphics) {
            super(x, y, guiGraphics);
            this.modifiedHealth = modifiedHealth;
        }
    }
}
