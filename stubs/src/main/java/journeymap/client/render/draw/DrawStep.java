// Stand-in for JourneyMap's DrawStep: one step of drawing the map, of which the project names the pass.
package journeymap.client.render.draw;

/** A step of drawing the map. */
public interface DrawStep {
    /** The pass a step draws in. */
    enum Pass {
        /** The backgrounds behind labels. */
        TextBG,
        /** The labels' text. */
        Text
    }
}
