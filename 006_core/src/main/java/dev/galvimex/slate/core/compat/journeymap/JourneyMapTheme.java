package dev.galvimex.slate.core.compat.journeymap;

import dev.galvimex.slate.core.theme.Palette;

import journeymap.client.io.ThemeLoader;
import journeymap.client.ui.theme.Theme;
import journeymap.client.ui.theme.ThemePresets;

/**
 * The theme JourneyMap is handed: a copy of the one it ships by default, recoloured from Slate's palette and with its
 * images switched off.
 */
public final class JourneyMapTheme {
    private static final float PLATE_ALPHA = 0.85f; // Alpha of the plate behind labels.

    private static Theme built;
    /**
     * -1 is never a revision the counter starts at, and a null built forces the first build
     * anyway.
     */
    private static int builtFor = -1;

    private JourneyMapTheme() {}

    /**
     * The theme to paint with, rebuilt whenever the style's revision moves. On a failure the given part is switched off
     * and theirs is returned.
     */
    public static Theme slate(Theme delegate, int part) {
        try {
            int rev = JourneyMapStyle.revision();
            // Rebuilt lazily, on the first use after the revision moves.
            if (built == null || builtFor != rev) {
                built = build();
                builtFor = rev;
            }
            return built;
        } catch (RuntimeException | LinkageError t) {
            JourneyMapStyle.failed(part, "Slate's theme", t);
            // built and builtFor are left as they were, so a later call builds again.
            return delegate;
        }
    }

    /** Resets the minimap, if there is one, so it picks the current theme up. */
    static void rebuildMinimap() {
        journeymap.client.ui.minimap.MiniMap m = journeymap.client.ui.UIManager.INSTANCE.getMiniMap();
        if (m != null) m.reset();
    }

    private static Theme build() {
        Palette p = JourneyMapStyle.palette();
        // A deep copy of their default theme, through their own Gson.
        Theme t = ThemeLoader.GSON.fromJson(ThemeLoader.GSON.toJson(ThemePresets.getDefault()), Theme.class);
        // The copy is renamed, and their default theme object is not touched.
        t.name = "Slate";
        t.author = "Slate";

        if (t.container != null && t.container.toolbar != null) {
            background(t.container.toolbar.horizontal);
            background(t.container.toolbar.vertical);
        }
        if (t.control != null) {
            button(t.control.button, p, p.textMuted());
            button(t.control.toggle, p, p.accentInk());
        }
        if (t.fullscreen != null) {
            t.fullscreen.background = color(p.bg(), 1f);
            label(t.fullscreen.statusLabel, p);
        }
        if (t.minimap != null) {
            minimap(t.minimap.circle, p);
            minimap(t.minimap.square, p);
        }
        return t;
    }

    // Toolbars without their images.
    private static void background(Theme.Container.Toolbar.ToolbarSpec spec) {
        if (spec != null) spec.useThemeImages = false;
    }

    private static void button(Theme.Control.ButtonSpec spec, Palette p, int tabColor) {
        if (spec == null) return;
        spec.useThemeImages = false;

        // Icon colours: the given colour when on, muted when off, brighter on hover.
        spec.iconOn = color(tabColor, 1f);
        spec.iconOff = color(p.textMuted(), 1f);
        // For the plain button the on colour is the muted one, so its hover brightens to the text
        // colour; the toggle keeps its accent.
        spec.iconHoverOn = color(tabColor == p.textMuted() ? p.text() : tabColor, 1f);
        spec.iconHoverOff = color(p.text(), 1f);
        spec.iconDisabled = color(p.textDim(), 0.7f);

        // The button plates are plain white in every state.
        spec.buttonOn = color(0xffffff, 1f);
        spec.buttonOff = color(0xffffff, 1f);
        spec.buttonHoverOn = color(0xffffff, 1f);
        spec.buttonHoverOff = color(0xffffff, 1f);
        spec.buttonDisabled = color(0xffffff, 1f);

        // Tooltip styles are formatting codes put in front of the text.
        spec.tooltipOnStyle = "";
        // An empty style puts no formatting code in front.
        spec.tooltipOffStyle = "";
        spec.tooltipDisabledStyle = "§8"; // dark gray
    }

    private static void label(Theme.LabelSpec spec, Palette p) {
        if (spec == null) return;
        // The plate is PLATE_ALPHA (0.85), so the map shows faintly through it.
        spec.background = color(p.bg(), PLATE_ALPHA);
        spec.foreground = color(p.text(), 1f);
        spec.highlight = color(p.accentInk(), 1f);
        spec.shadow = false;
    }

    private static void minimap(Theme.Minimap.MinimapSpec spec, Palette p) {
        if (spec == null) return;
        label(spec.labelTop, p);
        label(spec.labelBottom, p);
        if (spec.compassLabel != null) {
            // No plate behind the compass letters.
            spec.compassLabel.background = color(p.surface(), 0f);
            spec.compassLabel.foreground = color(p.text(), 1f);
            spec.compassLabel.highlight = color(p.accentInk(), 1f);
            spec.compassLabel.shadow = false;
        }
        if (spec.compassPoint != null) {
            // The point's colour is a hex string with no alpha; its alpha is a separate field.
            spec.compassPoint.color = hex(p.surface());
            spec.compassPoint.alpha = 1f;
        }
        // The reticle faint, its heading brighter in the accent.
        spec.reticle = color(p.text(), 0.35f);
        spec.reticleHeading = color(p.accentInk(), 0.7f);
        spec.frame = color(p.borderStrong(), 1f);
    }

    private static Theme.ColorSpec color(int argb, float alpha) {
        return new Theme.ColorSpec(hex(argb), alpha);
    }

    private static String hex(int argb) {
        // Alpha bits are dropped, since ColorSpec carries alpha on its own: 0x80abcdef gives
        // "#abcdef".
        return String.format(java.util.Locale.ROOT, "#%06x", argb & 0xffffff);
    }
}
