package dev.galvimex.slate.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu module's settings, stored as the "menu" JSON config (see {@link SlateMenu#configFile()}).
 */
public final class MenuConfig {

    /** The title scene's id (see {@code TitleScene.of}); unknown ids fall back to the default scene. */
    public String titleScene = "hearth";

    /** The texture style the title scene is built with (see {@code TitleStyle.of}). */
    public String titleTextures = "default";

    /** Whether the Slate tab list replaces the game's own. */
    public boolean tabList = true;

    /** Whether the stats screen offers the server rankings tab. */
    public boolean statsRankings = true;

    /** The creative tabs' registry ids in the order the user dragged them into; empty for the game's order. */
    public List<String> creativeTabOrder = new ArrayList<>();
}
