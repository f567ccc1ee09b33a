/*
 * Lets the HUD take over the armour, air and food rows of the icon sheet, one decision per row per
 * frame. begin clears the six flags, stores the frame's draw context, and may paint the armour row
 * straight away at zero armour. icon is then asked about each row icon by its v offset. The first
 * icon of a row asks StatusBars to paint the whole row and caches whether it did, and every later
 * icon of that row gets the same answer. A different context object in icon counts as a new frame
 * and clears the flags too.
 */
package dev.galvimex.slate.hud.fabric;

import dev.galvimex.slate.hud.client.HudClient;
import dev.galvimex.slate.hud.client.Part;
import dev.galvimex.slate.hud.client.StatusBars;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/** Decides once per frame whether the armour, air and food rows of the vanilla icon sheet are repainted here or left to vanilla. */
public final class FabricRows {

    /**
     * Only rows drawn from this sheet are taken over; rows from any other sheet fall through to
     * vanilla.
     */
    private static final class_2960 ICONS =
            new class_2960("textures/gui/icons.png");

    /**
     * Vertical offsets of each row in the sheet; any other v is left to vanilla.
     */
    private static final int ARMOR_V = 9;
    private static final int AIR_V = 18;
    private static final int FOOD_V = 27;

    private static boolean armorAsked;
    private static boolean armorMine;

    private static boolean foodAsked;
    private static boolean foodMine;

    private static boolean airAsked;
    private static boolean airMine;

    /**
     * Compared by identity in icon to spot a new frame when begin was not called.
     */
    private static @Nullable class_332 frame;

    private FabricRows() {}

    /** Resets the per-frame decisions and paints the armour row when the player has no armour. */
    public static void begin(class_332 g) {
        frame = g;
        airMine = false;
        airAsked = false;
        foodMine = false;
        foodAsked = false;
        armorMine = false;
        armorAsked = false;

        if (!HudClient.draws(Part.ARMOR)) return;
        class_1657 player = HudClient.cameraPlayer();
        if (player != null && player.method_6096() <= 0) {
            // Anchored left of centre: a 320-wide screen gives x = 160 - 91 = 69.
            StatusBars.armor(g, player, g.method_51421() / 2 - 91, g.method_51443() - 49);
        }
    }

    /**
     * @return {@code false} to cancel drawing the row.
     */
    public static boolean icon(class_332 g, class_2960 sheet, int x, int y, int v) {
        // Same reset as begin, so no decision from an earlier frame leaks into this one.
        if (g != frame) {
            frame = g;
            airMine = false;
            airAsked = false;
            foodMine = false;
            foodAsked = false;
            armorMine = false;
            armorAsked = false;
        }

        switch (v) {
            case ARMOR_V -> {
                if (!armorAsked) {
                    armorAsked = true;
                    class_1657 player = mine(Part.ARMOR, sheet);
                    armorMine = player != null
                            && StatusBars.armor(g, player, g.method_51421() / 2 - 91, y);
                }
                return !armorMine;
            }
            case AIR_V -> {
                if (!airAsked) {
                    airAsked = true;
                    class_1657 player = mine(Part.AIR, sheet);
                    airMine = player != null
                            && StatusBars.air(g, player, g.method_51421() / 2 + 91, y);
                }
                return !airMine;
            }
            case FOOD_V -> {
                if (!foodAsked) {
                    foodAsked = true;
                    class_1657 player = mine(Part.HUNGER, sheet);
                    foodMine = player != null
                            && StatusBars.food(g, player, g.method_51421() / 2 + 91,
                            g.method_51443() - 39);
                }
                return !foodMine;
            }
            default -> {
                return true;
            }
        }
    }

    private static @Nullable class_1657 mine(Part part, class_2960 sheet) {
        if (!HudClient.draws(part) || !ICONS.equals(sheet)) return null;
        return HudClient.cameraPlayer();
    }
}
