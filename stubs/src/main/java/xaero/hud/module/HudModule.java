// Stand-in for Xaero's HudModule: one HUD module and its session for the world being played.
package xaero.hud.module;

import org.jetbrains.annotations.Nullable;

/** A HUD module. */
public class HudModule<S> {
    /** The session of the client level it was made for: one while the client is in a world and the module's mod is loaded. */
    private @Nullable S currentSession;
    private @Nullable Object sessionLevel;
    private final @Nullable String modId;
    private final @Nullable java.util.function.Function<net.minecraft.client.multiplayer.ClientLevel, S> sessions;

    /** A module that makes no sessions. */
    public HudModule() {
        this(null, null);
    }

    /** A module of the mod {@code modId}, making a session for each client level with {@code sessions}. */
    public HudModule(@Nullable String modId,
                     @Nullable java.util.function.Function<net.minecraft.client.multiplayer.ClientLevel, S> sessions) {
        this.modId = modId;
        this.sessions = sessions;
    }

    /** The session for the world being played, or null. */
    public synchronized @Nullable S getCurrentSession() {
        if (sessions == null) return currentSession;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc == null ? null : mc.level;
        if (level == null || !net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded(modId)) {
            sessionLevel = null;
            return currentSession = null;
        }
        if (sessionLevel != level) {
            currentSession = sessions.apply(level);
            sessionLevel = level;
        }
        return currentSession;
    }

    private final xaero.hud.pushbox.PushboxHandler.State pushState = new xaero.hud.pushbox.PushboxHandler.State();

    /** Where the module sits on the screen. */
    public xaero.hud.pushbox.PushboxHandler.State getPushState() {
        return pushState;
    }
}
