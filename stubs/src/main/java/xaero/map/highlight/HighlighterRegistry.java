// Stand-in for Xaero's World Map HighlighterRegistry: the chunk highlighters that mods register.
package xaero.map.highlight;

import java.util.ArrayList;
import java.util.List;

/** Keeps the registered highlighters. */
public class HighlighterRegistry {
    private final List<ChunkHighlighter> highlighters = new ArrayList<>();

    public void register(ChunkHighlighter highlighter) {
        highlighters.add(highlighter);
    }

    public List<ChunkHighlighter> getHighlighters() {
        return highlighters;
    }
}
