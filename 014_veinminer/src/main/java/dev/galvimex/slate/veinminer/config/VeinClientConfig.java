package dev.galvimex.slate.veinminer.config;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.veinminer.VeinShape;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Client-side preferences for vein mining: how it is activated, which shape is
 * selected, and how the preview and HUD are drawn.
 */
public final class VeinClientConfig {

	/** How vein mining is activated. */
	public enum Activation {
		HOLD,
		TOGGLE
	}

	/** How the previewed blocks are drawn. */
	public enum Style {
		/** A wireframe only. */
		OUTLINE,
		/** Both the wireframe and a fill. */
		OUTLINE_FILL,
		/** The fill alone, with no edges. */
		FILL
	}

	/** Which colour the preview and HUD are drawn in. */
	public enum ColorMode {
		/** The theme's accent colour. */
		ACCENT,
		/** The configured custom colour. */
		CUSTOM
	}

	/** Where the HUD readout is drawn. */
	public enum HudPosition {
		CROSSHAIR,
		BELOW_CROSSHAIR,
		ABOVE_HOTBAR,
		TOP_LEFT
	}

	/** {@link Activation#name()}. See {@link #activation()}. */
	public String activation = Activation.HOLD.name();

	/** Whether the scroll wheel cycles vein shapes. */
	public boolean scrollCycles = true;

	/** The selected shape's id. See {@link #shape()}. */
	public String shape = "shapeless";

	/** Whether a vein may branch diagonally. */
	public boolean diagonals = false;

	/** Whether a vein through a tree may branch diagonally. */
	public boolean treeDiagonals = true;

	/** Whether the vein is previewed before it is mined. */
	public boolean preview = true;

	/** {@link Style#name()}. See {@link #style()}. */
	public String previewStyle = Style.OUTLINE.name();

	/** Whether the preview is drawn through walls. */
	public boolean throughWalls = true;

	/** {@link ColorMode#name()}. See {@link #colorMode()}. */
	public String color = ColorMode.ACCENT.name();

	/** A {@code #RRGGBB} colour, used when {@link #color} is {@link ColorMode#CUSTOM}. */
	public String customColor = "#E0A458";

	/** The most blocks the preview draws. */
	public int maxPreview = 256;

	/** Whether the HUD is shown. */
	public boolean hud = true;

	/** {@link HudPosition#name()}. See {@link #hudPosition()}. */
	public String hudPosition = HudPosition.CROSSHAIR.name();

	// The enum getters fall back to the default when the stored text is missing or unknown.

	public Activation activation() {
		try {
			// Trimming and upper-casing with Locale.ROOT let "hold " or "Toggle" match; a null
			// field or unknown name throws and falls back to HOLD.
			return Activation.valueOf(activation.trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException e) {
			return Activation.HOLD;
		}
	}

	public Style style() {
		try {
			return Style.valueOf(previewStyle.trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException e) {
			return Style.OUTLINE;
		}
	}

	public ColorMode colorMode() {
		try {
			return ColorMode.valueOf(color.trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException e) {
			return ColorMode.ACCENT;
		}
	}

	public HudPosition hudPosition() {
		try {
			return HudPosition.valueOf(hudPosition.trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException e) {
			return HudPosition.CROSSHAIR;
		}
	}

	public VeinShape shape() {
		return VeinShape.parse(shape, VeinShape.SHAPELESS);
	}

	/** {@link #customColor} as an ARGB int, alpha opaque. */
	public int customArgb() {
		// Any alpha in the parsed colour is overridden, so the result is always opaque; unparsable
		// text gives the default colour.
		return 0xFF000000 | Colors.fromHex(customColor, 0xFFE0A458);
	}

	/** Normalises the enum names and shape id, and clamps the numbers, in place. */
	public VeinClientConfig sanitize() {
		// The null check must come first, since activation() would otherwise fall back without
		// writing a name back; the next line rewrites any case or spacing to the exact enum name.
		if (activation == null) activation = Activation.HOLD.name();
		activation = activation().name();
		if (previewStyle == null) previewStyle = Style.OUTLINE.name();
		previewStyle = style().name();
		if (color == null) color = ColorMode.ACCENT.name();
		color = colorMode().name();
		if (hudPosition == null) hudPosition = HudPosition.CROSSHAIR.name();
		hudPosition = hudPosition().name();
		// An unknown shape id becomes the shapeless shape's id, so the stored text is always a
		// known id afterwards.
		shape = shape().id();

		if (customColor == null || customColor.isBlank()) customColor = "#E0A458";
		// Keeps the preview between 1 and 4096 blocks; for example 0 becomes 1 and 10000 becomes
		// 4096.
		maxPreview = Math.max(1, Math.min(4096, maxPreview));
		return this;
	}

	private static JsonConfig<VeinClientConfig> file;
	private static volatile int version;

	public static synchronized JsonConfig<VeinClientConfig> file() {
		if (file == null) {
			file = JsonConfig.of("veinminer", VeinClientConfig.class, VeinClientConfig::new);
			// The first load is sanitized before anyone reads it, so getters see normalised
			// values.
			file.get().sanitize();
		}
		return file;
	}

	public static VeinClientConfig get() {
		return file().get();
	}

	/** Re-reads the file and sanitizes the result. */
	public static synchronized void reload() {
		file().load();
		file.get().sanitize();
		// Bumped only after sanitizing, so a reader seeing the new version also sees sanitized
		// values.
		version++;
	}

	/** Applies an edit, sanitizes and saves. */
	public static synchronized void edit(Consumer<VeinClientConfig> change) {
		// Sanitizing inside the update runs before the save, so the file never holds an
		// unsanitized edit.
		file().update(c -> {
			change.accept(c);
			c.sanitize();
		});
		version++;
	}

	/** Changes whenever this config is reloaded or edited. */
	public static int version() {
		// Only counts changes; readers compare it with a value they stored earlier to know when to
		// redraw.
		return version;
	}
}
