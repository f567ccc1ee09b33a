// Stand-in for JourneyMap's DrawUtil: its drawing helpers, of which the project names only the label alignment types.
package journeymap.client.render.draw;

/** JourneyMap's drawing helpers. */
public final class DrawUtil {
    private DrawUtil() {}

    /** Horizontal alignment of a label. */
    public enum HAlign {
    }

    /** Vertical alignment of a label. */
    public enum VAlign {
    }
}
