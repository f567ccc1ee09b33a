// Stand-in for MCEF, the mod that puts Chromium browsers into the game, drawn as textures. There is no Chromium
// here: a browser loads its page only through the scheme handlers registered with the app (JCEF's served Java API),
// keeps what it got, and draws nothing.
package com.cinemamod.mcef;

import net.fabricmc.loader.api.FabricLoader;

public final class MCEF {
    private static final MCEFApp APP = new MCEFApp();

    private MCEF() {
    }

    /** Whether the browser side has started: here, once the mcef mod is among the loaded mods. */
    public static boolean isInitialized() {
        return FabricLoader.getInstance().isModLoaded("mcef");
    }

    public static MCEFApp getApp() {
        return APP;
    }

    /** A browser of width x height page pixels that loads {@code url}. */
    public static MCEFBrowser createBrowser(String url, boolean transparent, int width, int height) {
        if (!isInitialized()) throw new IllegalStateException("MCEF is not initialized");
        // Size and transparency go unused here, unlike in MCEF.
        return new MCEFBrowser(APP, url);
    }
}
