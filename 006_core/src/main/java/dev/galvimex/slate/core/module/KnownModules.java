package dev.galvimex.slate.core.module;

import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Names of modules by id, for lists that group things by the module they belong to. */
public final class KnownModules {

    private KnownModules() {}

    /**
     * The module's name: its translation ({@code slate.module.<id>}) when there is one, else the
     * loaded mod's display name, else its id with "slate_" dropped and the words capitalised.
     */
    public static Component name(String id) {
        // The fallback is computed even when a translation exists. A translation takes precedence
        // when present.
        String fallback = SlatePlatform.get().modInfo(id).map(ModInfo::name).orElseGet(() -> words(id));
        return Component.translatableWithFallback("slate.module." + id, fallback);
    }

    private static String words(String id) {
        // Example: "slate_map_waypoints" gives "Slate Map Waypoints". Parts that are "slate" or
        // empty between separators are skipped.
        String bare = id.startsWith("slate_") ? id.substring(6) : id;
        StringBuilder out = new StringBuilder("Slate");
        for (String part : bare.split("[_.]")) {
            if (part.isEmpty() || part.equals("slate")) continue;
            out.append(' ').append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return out.toString();
    }
}
