// Stand-in for JourneyMap's ThemeLoader: the Gson JourneyMap reads and writes themes with.
package journeymap.client.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Loads and saves themes. */
public final class ThemeLoader {
    private ThemeLoader() {}

    /** Reads and writes theme JSON. */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static journeymap.client.ui.theme.Theme current;

    /** The theme in use: the default one until another is chosen. */
    public static synchronized journeymap.client.ui.theme.Theme getCurrentTheme() {
        if (current == null) current = journeymap.client.ui.theme.ThemePresets.getDefault();
        return current;
    }
}
