// Stand-in for Xaero's Minimap's HudMod: the mod object, holding its minimap and its configs.
package xaero.common;

import xaero.hud.config.HudConfigs;
import xaero.hud.minimap.Minimap;

/** Xaero's Minimap. */
public class HudMod {
    /** The mod, made when its classes load. */
    public static final HudMod INSTANCE = new HudMod();

    private final Minimap minimap = new Minimap();
    private final HudConfigs hudConfigs = new HudConfigs();

    /** Whether the client side has finished loading; the stand-in has nothing left to load. */
    public boolean isLoadedClient() {
        return true;
    }

    public Minimap getMinimap() {
        return minimap;
    }

    public HudConfigs getHudConfigs() {
        return hudConfigs;
    }

    private final xaero.common.mods.SupportMods supportMods = new xaero.common.mods.SupportMods();

    /** What the minimap knows of the other mods it works with: the bridge to World Map once World Map is loaded. */
    public xaero.common.mods.SupportMods getSupportMods() {
        if (supportMods.worldmapSupport == null
                && net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("xaeroworldmap")) {
            supportMods.worldmapSupport = new xaero.common.mods.SupportXaeroWorldmap();
        }
        return supportMods;
    }
}
