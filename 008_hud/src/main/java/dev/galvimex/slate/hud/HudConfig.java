package dev.galvimex.slate.hud;

import dev.galvimex.slate.core.config.JsonConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * How the HUD is shown, persisted through {@link JsonConfig} under the name {@code hud}.
 *
 * <p>Every part has a switch. A file written before {@code format} existed gets the
 * health, armour, hunger, air and mount health parts switched off once.</p>
 */
public final class HudConfig {
	/** The whole overlay. Until it is on nothing below is drawn at all. */
	public boolean enabled = true;

	public boolean hotbar = true;
	public boolean health = false;
	public boolean armor = false;
	public boolean hunger = false;
	public boolean air = false;
	public boolean mountHealth = false;
	public boolean jumpBar = true;
	public boolean experience = true;
	public boolean effects = true;
	public boolean itemName = true;
	public boolean bossBar = true;
	public boolean pickups = false;
	/** Off until switched on. */
	public boolean healthBars = false;

	/** Which entities get a health bar. */
	public String healthBarsShow = "hostile";
	/** Players and living things you have <em>hit</em> get one even outside {@code healthBarsShow}. */
	public boolean healthBarsHurt = true;
	/** How far, in blocks, a health bar reaches. */
	public int healthBarsRange = 32;
	public int healthBarsSize = 100;

	/// off until switched on
	public boolean damageNumbers = false;
	/** Only what reaches <em>you</em>; {@link #damageNumbersAll} adds the hits you deal. */
	public boolean damageNumbersTaken = true;
	/** Every hit, even one you land. */
	public boolean damageNumbersAll = false;
	public int damageNumbersSize = 100;

	/** Off until switched on. */
	public boolean compass = false;
	public boolean compassWaypoints = true;
	public int compassWidth = 182;
	public int compassDown = 0;

	/** Off until switched on. */
	public boolean crosshair = false;
	public String crosshairStyle = "cross";
	public String crosshairColor = "#FFFFFF";
	public boolean crosshairInvert = false;
	public boolean crosshairOutline = true;
	public int crosshairSize = 4;
	public int crosshairGap = 2;
	public int crosshairThickness = 1;

	/** Seconds left on each status effect under its icon. */
	public boolean effectTime = true;

	/** AppleSkin-style extras on the bars. */
	public boolean appleSkin = true;

	public boolean yieldToMods = true;

	/**
	 * Names of parts to hide; empty means nothing is hidden.
	 */
	public List<String> hidden = new ArrayList<>();

	/// the shape of this file; a file without it is migrated once in file()
	public int format = 2;

	private static JsonConfig<HudConfig> file;

	/**
	 * Synchronized so two first callers cannot each create and migrate the file.
	 */
	public static synchronized JsonConfig<HudConfig> file() {
		if (file == null) {
			file = JsonConfig.of("hud", HudConfig.class, HudConfig::new);
			// Runs once per session, on first access. A file that lacks a "format" key predates
			// it, so the five vital parts are switched off and format is written as 2; from then
			// on the key is there and this step is skipped.
			if (!file.fileHas("format")) {
				// update both applies the change and persists it, so the migration is written back
				// and not repeated on the next start.
				file.update(c -> {
					c.mountHealth = false;
					c.air = false;
					c.hunger = false;
					c.armor = false;
					c.health = false;
					c.format = 2;
				});
			}
		}
		return file;
	}

	/**
	 * Not synchronized; it relies on file() for creation and returns the current instance.
	 */
	public static HudConfig get() {
		return file().get();
	}

	/** Reads the file again and counts it as a change. */
	public static synchronized void reload() {
		file().load();
		// Bumped after the load so a reader who sees the new revision also sees the reloaded
		// values.
		revision++;
	}

	/**
	 * Applies and persists a change, then records it.
	 */
	public static synchronized void edit(Consumer<HudConfig> change) {
		file().update(change);
		// Same order as reload: the change is in place before the revision moves.
		revision++;
	}

	/**
	 * Advanced by {@link #edit} and {@link #reload}, so whatever measured the
	 * settings can tell that its measure is stale.
	 */
	private static volatile int revision;

	/**
	 * Volatile read, so a render thread may poll it without taking the lock.
	 */
	public static int revision() {
		return revision;
	}
}
