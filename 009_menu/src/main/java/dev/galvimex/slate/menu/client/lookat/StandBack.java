package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.menu.SlateMenu;

import org.jetbrains.annotations.Nullable;

/**
 * Which installed mod already shows what the crosshair is on, so the plate leaves that spot to it, and the name
 * shown when it does. The first installed id in the list owns the spot.
 */
public final class StandBack {

    /** Mods that draw their own look-at display, in the order they are asked about. */
    private static final String[] OWNERS = {"jade"};

    /** The owning mod's id, or "" for none; null until looked up. */
    @Nullable
    private static String found;

    private StandBack() {}

    /** The mod that shows the look-at display instead of the plate; {@code null} when there is none. */
    @Nullable
    public static synchronized String owner() {
        // The result is kept for the run; "" records that the lookup found no owner, so the
        // question is not asked again.
        if (found == null) {
            found = "";
            for (String id : OWNERS) {
                try {
                    if (SlatePlatform.get().isModLoaded(id)) {
                        found = id;
                        SlateMenu.LOGGER.info("[Slate Menu] the look-at plate is left to {}", id);
                        break;
                    }
                } catch (RuntimeException e) {
                    // A failed lookup skips only this id.
                    SlateMenu.LOGGER.warn("[Slate Menu] could not ask whether {} is installed: {}", id, e.toString());
                }
            }
        }
        // If every lookup fails, no mod owns the spot.
        return found.isEmpty() ? null : found;
    }

    /** The owning mod's display name, its id when that cannot be read, or empty when no mod owns the spot. */
    public static String ownerName() {
        String id = owner();
        if (id == null) return "";
        return SlatePlatform.get().modInfo(id).map(ModInfo::name).orElse(id);
    }
}
