package dev.galvimex.slate.core.theme;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.screen.slot.Style;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The look everything Slate draws follows: one variant per {@link Style}, each with its
 * {@link Palette} and its shape and motion rules.
 *
 * <p>{@link #current()} is the variant of the global style in the core settings. The palettes
 * are built from the settings' accent and kept until {@link #reload()}; the panel translucency is
 * read live.
 */
public final class Theme {

    /** Corner radius of Slate's plates and controls, in GUI pixels. */
    private static final int SLATE_RADIUS = 3;

    /** How much of a panel's fill shows when panels are translucent. */
    private static final float PANEL_ALPHA = 0.86f;

    /** How much of a bar's fill shows when panels are translucent; bars let more through. */
    private static final float CHROME_ALPHA = 0.78f;

    /**
     * A copy-on-write list lets a listener be added while reload is iterating; the loop sees a
     * snapshot.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Volatile, so a variant stored on one thread is seen by others. Null means it is built on the
     * next variant call.
     */
    private static volatile Theme slate;
    private static volatile Theme vanilla;

    private final Style style;
    private final Palette palette;

    private Theme(Style style, Palette palette) {
        this.style = style;
        this.palette = palette;
    }

    /** The skin this variant draws in: Slate's own or vanilla's. */
    public Style skin() {
        return style;
    }

    // ------------------------------------------------------------------
    // The variants
    // ------------------------------------------------------------------

    /** The variant of the global style. */
    public static Theme current() {
        return variant(Slate.config().style());
    }

    /** The global style from the settings, of which {@link #current()} is the variant. */
    public static Style globalStyle() {
        return Slate.config().style();
    }

        /** The variant for {@code style}, built from the settings on first use after a reload. */
    public static Theme variant(Style style) {
        // Every style other than VANILLA gets the Slate variant.
        Theme t = style == Style.VANILLA ? vanilla : slate;
        if (t == null) {
            // Two threads may both build; the results are equal, so either one may stay.
            t = style == Style.VANILLA
                    ? new Theme(Style.VANILLA, Palette.vanilla())
                    : new Theme(Style.SLATE, Palette.dark(Colors.fromHex(Slate.config().accent, 0xFF8A1C1C)));
            if (style == Style.VANILLA) vanilla = t;
            else slate = t;
        }
        return t;
    }

    /** Calls {@code listener} after every {@link #reload()}, on the thread that reloaded. */
    public static void onChange(Runnable listener) {
        LISTENERS.add(listener);
    }

    /** Rebuilds the variants from the settings (after the accent or style changed) and tells the listeners. */
    public static void reload() {
        // Both variants are cleared before the listeners run, so a listener calling current() gets
        // one rebuilt from the new settings.
        slate = null;
        vanilla = null;
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    // ------------------------------------------------------------------
    // What a variant offers
    // ------------------------------------------------------------------

    /** The colours. */
    public Palette palette() { return palette; }

    /** Whether this is vanilla's look. */
    public boolean isVanilla() { return style == Style.VANILLA; }

    /** The speed factor for animations, from the core settings: 1 plays them as written, 0 jumps to their ends. */
    public float motion() { return (float) Math.max(0.0, Slate.config().motion); }

    /** {@code baseMs} scaled by {@link #motion()}; 0 means no animation. */
    public int ms(int baseMs) { return Math.round(baseMs * motion()); }

    /** Corner radius of plates and controls: rounded in Slate's look, square in vanilla's. */
    public int radius() { return isVanilla() ? 0 : SLATE_RADIUS; }

    /** Whether rounded corners are anti-aliased rather than stepped. */
    public boolean smoothCorners() { return !isVanilla(); }

    /** Whether clicks, ticks and chimes sound. */
    public boolean uiSounds() { return true; }

    /** Whether toasts pop up. */
    public boolean toasts() { return true; }

    /** Whether panels over a loaded world blur what is behind them: glass panels in Slate's look. */
    public boolean blurInGame() { return translucentPanels(); }

    /** Whether panels let what is behind them show through; never in vanilla's look, nor inside a panel. */
    public boolean translucentPanels() { return !isVanilla() && Slate.config().translucentPanels && panelDepth == 0; }

    /** How many panels the drawing is inside now; widgets on a panel are drawn solid. */
    private static int panelDepth;

    /** Marks the start of drawing on a panel (paired with {@link #exitPanel()}). */
    public static void enterPanel() {
        // This counter is static and shared by both variants. Each enterPanel must be matched by
        // exitPanel, or translucentPanels stays false.
        panelDepth++;
    }

    /** Marks the end of drawing on a panel. */
    public static void exitPanel() {
        // An extra exit is ignored, so the depth never goes below zero.
        if (panelDepth > 0) panelDepth--;
    }

    /** The text style headings are stamped with: bold, and in Slate's look the text colour. */
    public net.minecraft.network.chat.Style headingStyle() {
        net.minecraft.network.chat.Style bold = net.minecraft.network.chat.Style.EMPTY.withBold(true);
        // withColor takes RGB only, so the alpha byte is masked off.
        return isVanilla() ? bold : bold.withColor(palette.text() & 0xFFFFFF);
    }

    /** The alpha (0..255) panels are drawn at: below 255 when panels are translucent. */
    public int panelAlpha() {
        // round(255 × 0.86) = 219.
        return translucentPanels() ? Math.round(255 * PANEL_ALPHA) : 255;
    }

    /** A panel fill: {@code argb} as given, or see-through when panels are translucent. */
    public int panel(int argb) {
        // The panel alpha multiplies the colour's own alpha. An opaque fill becomes 219, while
        // chrome at 0.78 becomes 199.
        return translucentPanels() ? Colors.scaleAlpha(argb, PANEL_ALPHA) : argb;
    }

    /** A bar or header fill: like {@link #panel}, a little thinner when translucent. */
    public int chrome(int argb) {
        return translucentPanels() ? Colors.scaleAlpha(argb, CHROME_ALPHA) : argb;
    }

    // Palette shortcuts.

    public int accent() { return palette.accent(); }

    public int accentInk() { return palette.accentInk(); }

    public int bg() { return palette.bg(); }

    public int bg2() { return palette.bg2(); }

    public int text() { return palette.text(); }

    /** The quiet colour for things at rest: the muted text colour. */
    public int muted() { return palette.textMuted(); }

    public int shadow() { return palette.shadow(); }

    public int warning() { return palette.warning(); }
}
