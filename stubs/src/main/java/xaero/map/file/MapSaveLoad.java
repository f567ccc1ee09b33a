// Stand-in for Xaero's MapSaveLoad: where the world map's region files are kept.
package xaero.map.file;

import java.nio.file.Path;

/** Saves and loads map regions. */
public class MapSaveLoad {
    /** The folder of one multiworld under a dimension's folder. */
    public Path getMWSubFolder(Path dimensionFolder, String multiworld) {
        return dimensionFolder.resolve(multiworld);
    }

    /** The folder of a cave layer; the multiworld's own for the surface. */
    public Path getCaveLayerFolder(int caveLayer, Path multiworldFolder) {
        return caveLayer == Integer.MAX_VALUE ? multiworldFolder : multiworldFolder.resolve("caves").resolve(String.valueOf(caveLayer));
    }
}
