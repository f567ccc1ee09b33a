// Stand-in for Xaero's HudModule: one HUD module and its session for the world being played.
package xaero.hud.module;

import org.jetbrains.annotations.Nullable;

/** A HUD module. */
public class HudModule<S> {
    /** Made by Xaero when a world is joined; the stand-in game runs no Xaero world tracking, so it stays null. */
    private @Nullable S currentSession;

    /** The session for the world being played, or null. */
    public @Nullable S getCurrentSession() {
        return currentSession;
    }

    private final xaero.hud.pushbox.PushboxHandler.State pushState = new xaero.hud.pushbox.PushboxHandler.State();

    /** Where the module sits on the screen. */
    public xaero.hud.pushbox.PushboxHandler.State getPushState() {
        return pushState;
    }
}
