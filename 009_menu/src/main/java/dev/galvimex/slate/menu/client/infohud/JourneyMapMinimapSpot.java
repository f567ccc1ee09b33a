package dev.galvimex.slate.menu.client.infohud;

import journeymap.client.ui.UIManager;
import journeymap.client.ui.minimap.DisplayVars;

/**
 * The patch of screen JourneyMap's minimap sits in, for the info overlay to keep clear of. JourneyMap places its
 * minimap in window pixels, so the box is turned into GUI units with the GUI scale.
 */
final class JourneyMapMinimapSpot {

    private JourneyMapMinimapSpot() {}

    static void add(Rects out, double guiScale) {
        DisplayVars at = UIManager.INSTANCE.getMiniMap().getDisplayVars();
        // A minimap not laid out yet has no size, so there is nothing on screen to dodge.
        if (at == null || at.width <= 0 || at.height <= 0) return;
        // A scale under 1 is taken as 1, so nothing divides by zero. At scale 2, a minimap at x
        // 100 and 64 wide covers GUI x 48 to 84 with the margin.
        double s = Math.max(1.0, guiScale);
        // Two pixels of margin all round, rounded outward so the box never shrinks.
        out.add((int) Math.floor(at.x / s) - 2, (int) Math.floor(at.y / s) - 2,
                (int) Math.ceil((at.x + at.width) / s) + 2, (int) Math.ceil((at.y + at.height) / s) + 2);
    }
}
