// Stand-in for JourneyMap's ThemePresets: the theme JourneyMap ships as its default.
package journeymap.client.ui.theme;

/** JourneyMap's built-in themes. */
public final class ThemePresets {
    private ThemePresets() {}

    /** A new copy of the default theme. */
    public static Theme getDefault() {
        Theme theme = new Theme();
        theme.name = "Default";
        theme.author = "JourneyMap";
        return theme;
    }
}
