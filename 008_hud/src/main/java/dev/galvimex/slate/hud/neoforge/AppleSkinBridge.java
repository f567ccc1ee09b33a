/*
 * Lets Slate's hunger and health bars draw AppleSkin's overlays instead of AppleSkin. init
 * resolves AppleSkin's event classes and public fields by reflection. Only after every field
 * checks out does it register the four handlers and turn food readouts on in HudClient. Each
 * handler checks wanted, reads the event's fields and passes them to a StatusBars method. It
 * cancels the event only when that method reports it drew. The first read failure sets broken and
 * turns the readouts off for good.
 */
package dev.galvimex.slate.hud.neoforge;

import dev.galvimex.slate.hud.HudConfig;
import dev.galvimex.slate.hud.SlateHud;
import dev.galvimex.slate.hud.client.HudClient;
import dev.galvimex.slate.hud.client.Part;
import dev.galvimex.slate.hud.client.StatusBars;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * AppleSkin's readouts, in Slate's bars. AppleSkin tells of them before drawing — the saturation
 * bar, the exhaustion drain, the points that will be eaten — and where Slate draws them, AppleSkin's
 * own drawing is cancelled.
 *
 * <p>The events are looked up by name and their shape is checked — fields, types, and that they can
 * be cancelled. When the shape is not there, nothing is wired and AppleSkin keeps drawing its own.
 * When a readout cannot be read the moment it is drawn, all of them are given back to it, once.
 */
final class AppleSkinBridge {
    /**
     * AppleSkin's mod id.
     */
    static final String MOD = "appleskin";

    /**
     * Nested event classes are found by appending "$" and a name to this class name.
     */
    private static final String EVENTS = "squeek.appleskin.api.event.HUDOverlayEvent";

    /** The exhaustion that costs one point of saturation or hunger. */
    private static final float EXHAUSTION_A_POINT = 4.0f;

    /** The fields of AppleSkin's events that are read. */
    private static Field x;
    private static Field y;
    private static Field graphics;
    private static Field saturationLevel;
    private static Field exhaustion;
    private static Field foodLevel;
    private static Field foodProperties;
    private static Field modifiedHealth;

    /**
     * Volatile so a failure seen on one call is seen by every later handler call. Once true it is
     * never reset, so wanted stays false.
     */
    private static volatile boolean broken;

    private AppleSkinBridge() {}

    /**
     * Runs once. Every failure, from a missing class to a wrong field type, lands in the single
     * catch, which only logs.
     */
    static void init() {
        try {
            Class<?> base = Class.forName(EVENTS);
            // A NoSuchFieldException is thrown here on purpose so the shape check shares the catch
            // path. It also makes the later cast in cancel sound.
            if (!Event.class.isAssignableFrom(base) || !ICancellableEvent.class.isAssignableFrom(base)) {
                throw new NoSuchFieldException(EVENTS + " is not a cancellable event of this loader");
            }
            Class<?> saturation = Class.forName(EVENTS + "$Saturation");
            Class<?> spent = Class.forName(EVENTS + "$Exhaustion");
            Class<?> hunger = Class.forName(EVENTS + "$HungerRestored");
            Class<?> health = Class.forName(EVENTS + "$HealthRestored");

            // All eight fields are resolved before any listener is added, so a missing field
            // leaves nothing registered.
            x = field(base, "x", int.class);
            y = field(base, "y", int.class);
            graphics = field(base, "guiGraphics", GuiGraphics.class);
            saturationLevel = field(saturation, "saturationLevel", float.class);
            exhaustion = field(spent, "exhaustion", float.class);
            foodLevel = field(hunger, "currentFoodLevel", int.class);
            foodProperties = field(hunger, "foodProperties", FoodProperties.class);
            modifiedHealth = field(health, "modifiedHealth", float.class);

            listen(spent, AppleSkinBridge::onExhaustion);
            listen(saturation, AppleSkinBridge::onSaturation);
            listen(hunger, AppleSkinBridge::onHungerRestored);
            listen(health, AppleSkinBridge::onHealthRestored);
            // Turned on only after all four listeners are in place.
            HudClient.foodReadouts(true);
            SlateHud.LOGGER.info("[Slate HUD] AppleSkin's readouts are drawn on Slate's bars");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            SlateHud.LOGGER.info("[Slate HUD] AppleSkin's HUD events are not the ones known here; it keeps its own drawings ({})",
                    e.toString());
        }
    }

    /**
     * getField sees only public fields, including inherited ones. The type must match exactly, so
     * a boxed or wider type is rejected.
     */
    private static Field field(Class<?> owner, String name, Class<?> type) throws NoSuchFieldException {
        Field f = owner.getField(name);
        if (f.getType() != type) {
            throw new NoSuchFieldException(owner.getName() + "." + name + " is a " + f.getType().getName());
        }
        return f;
    }

    /**
     * The unchecked cast holds because each type passed in is a subclass of the base already
     * checked to extend Event.
     */
    @SuppressWarnings("unchecked")
    private static void listen(Class<?> type, Consumer<Event> handler) {
        // Passing false means the handler is not called for an event another listener has already
        // cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                (Class<Event>) type, handler);
    }

    /**
     * Enabled by config, the matching part drawn by Slate, and no earlier read failure.
     */
    private static boolean wanted(Part part) {
        return !broken && HudConfig.get().appleSkin && HudClient.draws(part);
    }

    private static void cancel(Event event) {
        ((ICancellableEvent) event).setCanceled(true);
    }

    /**
     * Only the first failure turns the readouts off and logs. Later failures return at once, so
     * there is a single warning.
     */
    private static void broke(Throwable e) {
        if (broken) {
            return;
        }
        broken = true;
        HudClient.foodReadouts(false);
        SlateHud.LOGGER.warn("[Slate HUD] AppleSkin's readouts could not be read; it draws its own from here on ({})",
                e.toString());
    }

    private static void onExhaustion(Event event) {
        if (!wanted(Part.HUNGER)) {
            return;
        }
        try {
            // Exhaustion is converted to a fraction of a point. For example, 3.0 / 4.0 = 0.75 of a
            // point about to drain.
            if (StatusBars.exhaustion(exhaustion.getFloat(event) / EXHAUSTION_A_POINT)) {
                cancel(event);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            broke(e);
        }
    }

    /**
     * Graphics, position and saturation are all read from the event, so Slate draws exactly where
     * AppleSkin would have.
     */
    private static void onSaturation(Event event) {
        if (!wanted(Part.HUNGER)) {
            return;
        }
        try {
            if (StatusBars.saturation((GuiGraphics) graphics.get(event),
                    x.getInt(event), y.getInt(event), saturationLevel.getFloat(event))) {
                cancel(event);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            broke(e);
        }
    }

    private static void onHungerRestored(Event event) {
        if (!wanted(Part.HUNGER)) {
            return;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            // With no player or no food properties, this returns without cancelling, so AppleSkin
            // draws the readout itself. The instanceof pattern also rejects null.
            if (mc.player == null || !(foodProperties.get(event) instanceof FoodProperties food)) {
                return;
            }
            FoodData now = mc.player.getFoodData();
            int level = foodLevel.getInt(event);
            /* Saturation never rises above the food level, so the gain is cut to what fits under
               the hunger after eating. */
            float after = now.getSaturationLevel() + food.saturation();
            // Cap is the food level plus nutrition. With level 14, nutrition 6, saturation 10 and
            // food saturation 12: 22 > 20, so the gain is 20 − 10 = 10. With saturation 5, 17
            // fits, so the gain is 12. Math.max below floors any negative result at 0.
            float gained = after > level + food.nutrition()
                    ? level + food.nutrition() - now.getSaturationLevel()
                    : food.saturation();
            if (StatusBars.foodAhead((GuiGraphics) graphics.get(event),
                    x.getInt(event), y.getInt(event),
                    level, food.nutrition(), now.getSaturationLevel(), Math.max(0, gained))) {
                cancel(event);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            broke(e);
        }
    }

    /**
     * Like the hunger handler, but gated on the health part, with the player passed so StatusBars
     * can read current health.
     */
    private static void onHealthRestored(Event event) {
        if (!wanted(Part.HEALTH)) {
            return;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }
            if (StatusBars.healthAhead((GuiGraphics) graphics.get(event), mc.player,
                    x.getInt(event), y.getInt(event), modifiedHealth.getFloat(event))) {
                cancel(event);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            broke(e);
        }
    }
}
