// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint through which a mod offers its config screen.
package com.terraformersmc.modmenu.api;

import java.util.Map;

/** A mod's Mod Menu entry. */
public interface ModMenuApi {
    /** The factory of this mod's config screen; by default one that makes none. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }

    /** Config screen factories this mod offers for other mods, by their ids; by default none. */
    default Map<String, ConfigScreenFactory<?>> getProvidedConfigScreenFactories() {
        return Map.of();
    }
}
