package dev.galvimex.slate.menu.client.lookat;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1508;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_268;
import net.minecraft.class_310;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

/** The living entity under the crosshair that the plate should show, if any.
 *
 * <p>Armor stands, the player, dead or invisible mobs and mobs whose team hides
 * their name tag from the player are left out. */
final class LookTarget {

    private LookTarget() {}

    static @Nullable class_1309 of(class_310 mc) {
        if (mc.field_1724 == null || !(mc.field_1765 instanceof class_3966 hit)) return null;
        Object target = hit.method_17782();
        // A dragon part stands for the whole dragon.
        if (target instanceof class_1508 part) target = part.field_7007;
        // A vehicle without a living driver or passenger returns null, and is then rejected below.
        if (!(target instanceof class_1309)) target = rider((class_1297) target);
        if (!(target instanceof class_1309 mob) || mob instanceof class_1531) return null;
        // Both invisibility and team tag rules are checked against the local player, so a mob
        // whose name would be hidden gets no plate.
        return mob == mc.field_1724
                        || !mob.method_5805() || mob.method_5756(mc.field_1724) || tagHidden(mob, mc.field_1724)
                ? null : mob;
    }

    /** A vehicle under the crosshair stands in for its driver, or else its first
     * living passenger. */
    private static @Nullable class_1297 rider(class_1297 vehicle) {
        // The controlling driver is preferred over passenger order.
        class_1309 steers = vehicle.method_5642();
        if (steers != null) return steers;
        for (class_1297 passenger : vehicle.method_5685()) {
            if (passenger instanceof class_1309) return passenger;
        }
        return null;
    }

    /** Whether the mob's team hides its name tag from this viewer. */
    private static boolean tagHidden(class_1309 mob, class_1657 viewer) {
        class_268 team = mob.method_5781();
        if (team == null) return false;
        class_268 theirs = viewer.method_5781();
        return switch (team.method_1201()) {
            case field_1443 -> true; // never shown
            // When the viewer has no team, the tag stays visible under these rules.
            case field_1444 -> theirs != null && !team.method_1206(theirs); // hidden from other teams
            case field_1446 -> theirs != null && team.method_1206(theirs); // hidden from its own team
            default -> false;
        };
    }
}
