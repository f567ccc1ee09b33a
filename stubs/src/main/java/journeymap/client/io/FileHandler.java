// Stand-in for JourneyMap's FileHandler: where JourneyMap keeps its files.
package journeymap.client.io;

import java.io.File;

import net.minecraft.client.Minecraft;

/** JourneyMap's folders. */
public final class FileHandler {
    private FileHandler() {}

    /** The folder of the world being played, under the game folder's journeymap/data; null without a world. */
    public static File getJMWorldDir(Minecraft mc) {
        if (mc.level == null) return null;
        String world = mc.getSingleplayerServer() != null ? "sp" : "mp";
        return new File(mc.gameDirectory, "journeymap/data/" + world + "/world");
    }

    /** The folder of a dimension under a world's folder. */
    public static File getDimPath(File worldDir, String dimension) {
        return new File(worldDir, dimension.replace(':', '~'));
    }
}
