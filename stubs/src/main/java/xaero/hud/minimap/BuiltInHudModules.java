// Stand-in for Xaero's BuiltInHudModules: the HUD modules Xaero's Minimap ships.
package xaero.hud.minimap;

import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.module.HudModule;

/** The built-in HUD modules. */
public final class BuiltInHudModules {
    private BuiltInHudModules() {}

    public static final HudModule<MinimapSession> MINIMAP = new HudModule<>();
}
