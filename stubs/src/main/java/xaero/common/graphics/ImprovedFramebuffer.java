// Stand-in for Xaero's ImprovedFramebuffer: the minimap's framebuffer.
package xaero.common.graphics;

/** An off-screen framebuffer of the minimap. */
public class ImprovedFramebuffer {
    /** Binds it for reading; no GL here. */
    public void bindRead() {
    }
}
