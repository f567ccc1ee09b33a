// Stand-in for Minecraft's Lighting: picks the light directions items are shaded with. No GL here:
// only which setup is current is kept.
package com.mojang.blaze3d.platform;

public class Lighting {
    private static boolean flatItems;

    public static void setupForFlatItems() {
        flatItems = true;
    }

    public static void setupFor3DItems() {
        flatItems = false;
    }

    /** The light for an entity shown in an inventory: not the flat item light. */
    public static void setupForEntityInInventory() {
        flatItems = false;
    }
}
