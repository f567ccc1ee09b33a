// Stand-in for Xaero's BuiltInHudModules: the HUD modules Xaero's Minimap ships.
package xaero.hud.minimap;

import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.module.HudModule;

/** The built-in HUD modules. */
public final class BuiltInHudModules {
    private BuiltInHudModules() {}

    public static final HudModule<MinimapSession> MINIMAP = new HudModule<>("xaerominimap", BuiltInHudModules::session);

    /** The minimap's session in a client level: its world, named for the single-player world, with an empty waypoint set. */
    private static MinimapSession session(net.minecraft.client.multiplayer.ClientLevel level) {
        xaero.hud.minimap.world.MinimapWorld world =
                new xaero.hud.minimap.world.MinimapWorld(new xaero.hud.minimap.waypoint.set.WaypointSet());
        world.setDimId(level.dimension());
        net.minecraft.client.server.IntegratedServer server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        // Every server shares the id "multiplayer" here, while Xaero's keeps multiplayer worlds
        // apart by server.
        String worldId = server == null ? "multiplayer" : server.getWorldData().getLevelName();
        return new MinimapSession(new xaero.hud.minimap.world.state.MinimapWorldState(new xaero.hud.path.XaeroPath(null, worldId)),
                new xaero.hud.minimap.world.MinimapWorldManager(world));
    }
}
