// Stand-in for Xaero's PushboxHandler: where each HUD module sits on the screen, so modules can push each other aside.
package xaero.hud.pushbox;

/** The HUD modules' screen boxes. */
public class PushboxHandler {
    /** A module's box on the screen, in GUI pixels. */
    public static class State {
        public int x;
        public int y;
        public int w;
        public int h;
    }
}
