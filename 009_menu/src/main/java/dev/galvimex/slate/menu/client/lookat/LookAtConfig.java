package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.core.config.JsonConfig;

/**
 * Toggles for the look-at plate, stored as the "lookat" JSON config.
 */
public final class LookAtConfig {

	// --- Behaviour ---

	/** Master switch. */
	public boolean enabled = true;
	/** Stay out of the way while another mod claims the look-at display. */
	public boolean yieldToMods = true;

	// --- Plate ---

	/** Entity portrait. */
	public boolean portrait = true;
	public boolean name = true;
	public boolean kind = true;

	public boolean health = true;
	public boolean armor = true;

	public boolean baby = true;
	public boolean owner = true;
	public boolean villager = true;

	public boolean mount = true;
	public boolean effects = true;

	// --- Storage ---

	private static JsonConfig<LookAtConfig> file;
	/**
	 * Volatile so the render thread sees increments made by settings code; the increments
	 * themselves are not atomic.
	 */
	private static volatile int revision;

	public static synchronized JsonConfig<LookAtConfig> file() {
		// Synchronized so concurrent first calls create only one JsonConfig.
		if (file == null) {
			file = JsonConfig.of("lookat", LookAtConfig.class, LookAtConfig::new);
		}
		return file;
	}

	public static LookAtConfig get() {
		return file().get();
	}

	public static void save() {
		file().save();
		// The revision bumps after saving so the plate re-measures for the saved settings on its
		// next frame.
		revision++;
	}

	/** Marks the settings as changed without saving. */
	public static void touch() {
		revision++;
	}

	public static void reload() {
		file().load();
		// Reloading bumps the revision too, since loaded values may differ from the ones last
		// measured.
		revision++;
	}

	/** Bumps whenever anything the plate was measured for may have changed. */
	public static int revision() {
		return revision;
	}
}
