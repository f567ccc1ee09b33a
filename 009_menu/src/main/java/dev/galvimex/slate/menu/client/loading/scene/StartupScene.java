package dev.galvimex.slate.menu.client.loading.scene;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

/** The scene drawn in the start-up window: the factory or the island. */
public interface StartupScene {

    String FACTORY = "factory";
    String ISLAND = "island";

    void draw(int w, int h, float progress, boolean done, float completion, LoadingScene.Feed feed);

    void dispose();

    /** The scene a setting names: the island where it says so, the factory for anything else. */
    static String kind(String setting) {
        // Case and surrounding spaces are ignored, and null or unknown values give the factory.
        return setting != null && ISLAND.equals(setting.trim().toLowerCase(Locale.ROOT)) ? ISLAND : FACTORY;
    }

    /** The scene of the given kind; where the island cannot be made, the failure is reported and the factory is used. */
    static StartupScene make(
            String kind,
            LoadingScene.Look look,
            Function<String, byte[]> fonts,
            LongSupplier clock,
            Assets assets,
            String minecraft,
            Consumer<RuntimeException> failed
    ) {
        if (ISLAND.equals(kind(kind))) {
            try {
                // Only the island loads the monocraft font, whatever font the look names.
                return new IslandScene(look, fonts.apply(LoadingScene.fontFile("monocraft")), clock, assets, minecraft);
            } catch (RuntimeException e) {
                // Only RuntimeExceptions fall back; an Error thrown while building the island
                // propagates.
                failed.accept(e);
            }
        }
        return new LoadingScene(look, fonts.apply(LoadingScene.fontFile(look.font())), clock, assets);
    }
}
