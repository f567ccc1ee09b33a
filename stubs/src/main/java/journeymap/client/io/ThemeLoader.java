// Stand-in for JourneyMap's ThemeLoader: the Gson JourneyMap reads and writes themes with.
package journeymap.client.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Loads and saves themes. */
public final class ThemeLoader {
    private ThemeLoader() {}

    /** Reads and writes theme JSON. */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
}
