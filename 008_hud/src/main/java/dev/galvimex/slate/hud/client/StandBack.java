package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.hud.SlateHud;

import org.jetbrains.annotations.Nullable;

/**
 * Which installed mods already draw a part, so we leave that part to them, and the name we
 * show when we do.
 *
 * <p>Checked by mod id, per part: the first installed id in a part's list owns it.
 */
public final class StandBack {
    /**
     * Indexed by part ordinal; parts with no entry stay null and are always drawn by this mod.
     */
    private static final String[][] OWNERS = new String[Part.ALL.length][];

    static {
        OWNERS[Part.HOTBAR.ordinal()] = new String[]{"betterinventory"};
        OWNERS[Part.HEALTH.ordinal()] = new String[]{"overflowingbars", "colorfulhearts", "classicbar"};
        OWNERS[Part.ARMOR.ordinal()] = new String[]{"overflowingbars", "classicbar"};
        OWNERS[Part.HUNGER.ordinal()] = new String[]{"classicbar"};
        OWNERS[Part.AIR.ordinal()] = new String[]{"classicbar"};
        OWNERS[Part.MOUNT_HEALTH.ordinal()] = new String[]{"classicbar"};
        OWNERS[Part.PICKUPS.ordinal()] = new String[]{"pickupnotifier"};
        OWNERS[Part.HEALTH_BARS.ordinal()] = new String[]{"healthindicators", "healthindicatortxf"};
        OWNERS[Part.DAMAGE_NUMBERS.ordinal()] = new String[]{"healthindicatortxf"};
        OWNERS[Part.CROSSHAIR.ordinal()] = new String[]{"dynamiccrosshair"};
    }

    /** The owning mod id for each part, looked up once; {@code null} until then. */
    @Nullable
    private static String[] found;

    private StandBack() {
    }

    /** The mod that draws this part instead of us; {@code null} when there is none. */
    @Nullable
    public static synchronized String owner(Part part) {
        // Looked up once and cached; synchronized so threads share a single lookup and all see the
        // same result.
        if (found == null) {
            String[] out = new String[Part.ALL.length];
            for (Part p : Part.ALL) {
                String[] ids = OWNERS[p.ordinal()];
                if (ids == null) {
                    continue;
                }
                for (String id : ids) {
                    try {
                        // Order within a list matters: the first installed id is named owner even
                        // when a later one is installed too.
                        if (SlatePlatform.get().isModLoaded(id)) {
                            out[p.ordinal()] = id;
                            break;
                        }
                    } catch (RuntimeException e) {
                        // A failed lookup skips only this id.
                        SlateHud.LOGGER.warn("[Slate HUD] could not ask whether {} is installed: {}", id, e.toString());
                    }
                }
                if (out[p.ordinal()] != null) {
                    SlateHud.LOGGER.info("[Slate HUD] {} is left to {}", p.key, out[p.ordinal()]);
                }
            }
            found = out;
        }
        return found[part.ordinal()];
    }

    /** The owning mod's display name, its id when that cannot be read, or empty when no mod
     *  owns the part. */
    public static String ownerName(Part part) {
        String id = owner(part);
        if (id == null) {
            return "";
        }
        try {
            // Falls back to the id both when no info is found and when the lookup throws.
            return SlatePlatform.get().modInfo(id).map(info -> info.name()).orElse(id);
        } catch (RuntimeException e) {
            return id;
        }
    }
}
