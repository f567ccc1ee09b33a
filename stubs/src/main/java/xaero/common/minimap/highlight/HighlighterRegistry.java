// Stand-in for Xaero's Minimap HighlighterRegistry: the chunk highlighters that mods register.
package xaero.common.minimap.highlight;

import java.util.ArrayList;
import java.util.List;

/** Keeps the registered highlighters. */
public class HighlighterRegistry {
    private final List<ChunkHighlighter> highlighters = new ArrayList<>();

    public void register(ChunkHighlighter highlighter) {
        highlighters.add(highlighter);
    }
}
