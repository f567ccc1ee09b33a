package dev.galvimex.slate.veinminer.config;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.veinminer.VeinShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Server-side vein-mining settings: limits, permissions, drops, allowed shapes
 * and block lists.
 */
public final class VeinServerConfig {

	/** Who may vein-mine. */
	public enum Permission {
		/** Anyone. */
		EVERYONE,
		/** Operators only. */
		OPERATORS
	}

	/** What becomes of a vein's drops. */
	public enum Drops {
		FIRST_BLOCK,
		INVENTORY,
		IN_PLACE
	}

	public boolean enabled = true;

	/** {@link Permission#name()}. See {@link #permission()}. */
	public String permission = Permission.EVERYONE.name();

	/** The most blocks a vein may reach, clamped to {@link #MAX_BLOCKS_CAP}. */
	public int maxBlocks = 64;

	/** The most blocks broken per tick, clamped to {@link #MAX_BLOCKS_CAP}. */
	public int blocksPerTick = 16;

	/** Whether the tool must be able to harvest the block. */
	public boolean requireHarvestTool = true;

	/** Exhaustion added per block broken, clamped to 0..40. */
	public double exhaustionPerBlock = 0.1;

	/** Whether mining stops before the tool would break. */
	public boolean stopBeforeToolBreaks = true;

	/** Whether blocks with block entities may be part of a vein. */
	public boolean allowBlockEntities = false;

	/** Whether a vein may branch diagonally. */
	public boolean allowDiagonals = true;

	/** {@link Drops#name()}. See {@link #drops()}. */
	public String drops = Drops.FIRST_BLOCK.name();

	/** Whether crops are harvested as a vein. */
	public boolean harvestCrops = true;

	/** Whether tool actions (right-click uses) apply across a vein. */
	public boolean toolActions = true;

	/** Which shapes may be used. */
	public Shapes shapes = new Shapes();

	/** Blocks explicitly allowed. */
	public List<String> allow = new ArrayList<>();

	/** Blocks never vein-mined. */
	public List<String> deny = new ArrayList<>(List.of(
			"minecraft:budding_amethyst",
			"minecraft:reinforced_deepslate"
	));

	/** Tag patterns that identify ores. */
	public List<String> oreTags = new ArrayList<>(List.of(
			"c:ores/*",
			"forge:ores/*",
			"c:*_ores"));

	/** Whether deepslate ores are mined together with their stone counterparts. */
	public boolean deepslateOres = true;

	/** Whether logs are grouped by wood type. */
	public boolean logsByWood = true;

	/** Whether plants are mined as one vein. */
	public boolean plantsAsOne = true;

	/** Groups of block ids, separated by commas, that are mined as one vein. */
	public List<String> groups = new ArrayList<>(List.of(
			"minecraft:red_mushroom_block, minecraft:brown_mushroom_block, minecraft:mushroom_stem",
			"minecraft:nether_wart_block, minecraft:shroomlight", // crimson forests
			"minecraft:warped_wart_block, minecraft:shroomlight" // warped forests
	));

	/** The upper limit for {@link #maxBlocks} and {@link #blocksPerTick}. */
	public static final int MAX_BLOCKS_CAP = 4096;

	public Permission permission() {
		try {
			// Matching ignores case and surrounding spaces; a null or unknown value means
			// EVERYONE.
			return Permission.valueOf(permission.trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException e) {
			return Permission.EVERYONE;
		}
	}

	public Drops drops() {
		try {
			return Drops.valueOf(drops.trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException e) {
			return Drops.FIRST_BLOCK;
		}
	}

	/** Normalises the enum names, clamps the numbers and cleans the lists, in place. */
	public VeinServerConfig sanitize() {
		if (permission == null) permission = Permission.EVERYONE.name();
		permission = permission().name();
		if (drops == null) drops = Drops.FIRST_BLOCK.name();
		drops = drops().name();
		// Both limits stay within 1..MAX_BLOCKS_CAP, so a vein always breaks at least one block
		// per tick.
		maxBlocks = Math.max(1, Math.min(MAX_BLOCKS_CAP, maxBlocks));
		blocksPerTick = Math.max(1, Math.min(MAX_BLOCKS_CAP, blocksPerTick));
		// NaN and infinities reset to the default 0.1 rather than being clamped, since Math.min
		// and Math.max pass NaN through.
		exhaustionPerBlock = Double.isFinite(exhaustionPerBlock)
				? Math.max(0, Math.min(40, exhaustionPerBlock)) : 0.1;
		if (shapes == null) shapes = new Shapes();
		// Lists are rebuilt rather than edited, so a null or immutable list from the file is
		// replaced by a fresh mutable one.
		allow = clean(allow);
		deny = clean(deny);
		oreTags = clean(oreTags);
		groups = clean(groups);
		return this;
	}

	/** Drops null and blank entries and trims the rest. */
	private static List<String> clean(List<String> in) {
		List<String> out = new ArrayList<>();
		if (in == null) return out;
		// Entries are trimmed, so " minecraft:stone " and "minecraft:stone" match the same way.
		for (String s : in) if (s != null && !s.isBlank()) out.add(s.trim());
		return out;
	}

	/** One switch per shape. */
	public static final class Shapes {
		public boolean shapeless = true;
		public boolean tunnel1x2 = true;
		public boolean tunnel3x3 = true;
		public boolean staircase = true;
		public boolean square3x3 = true;
		public boolean column = true;

		public boolean enabled(VeinShape shape) {
			// Lists every constant with no default, so adding a shape stops this from compiling
			// until it gets a switch here.
			return switch (shape) {
				case SHAPELESS -> shapeless;
				case TUNNEL_1X2 -> tunnel1x2;
				case TUNNEL_3X3 -> tunnel3x3;
				case STAIRCASE -> staircase;
				case SQUARE_3X3 -> square3x3;
				case COLUMN -> column;
			};
		}

		public void set(VeinShape shape, boolean on) {
			switch (shape) {
				case SHAPELESS -> shapeless = on;
				case TUNNEL_1X2 -> tunnel1x2 = on;
				case TUNNEL_3X3 -> tunnel3x3 = on;
				case STAIRCASE -> staircase = on;
				case SQUARE_3X3 -> square3x3 = on;
				case COLUMN -> column = on;
				// Unlike enabled(), a shape without a switch is ignored here.
				default -> { }
			}
		}
	}

	/** An independent, sanitized copy of these settings, made through a JSON round trip. */
	public VeinServerConfig copy() {
		// Going through JSON gives a deep copy, the nested Shapes and lists included, so editing
		// the copy never touches the active config.
		return JsonConfig.GSON.fromJson(JsonConfig.GSON.toJson(this), VeinServerConfig.class).sanitize();
	}

	private static JsonConfig<VeinServerConfig> file;

	/** Bumped whenever the active config is loaded, reloaded or edited. */
	private static volatile int version;

	public static synchronized JsonConfig<VeinServerConfig> file() {
		if (file == null) {
			file = JsonConfig.of("veinminer-server", VeinServerConfig.class, VeinServerConfig::new);
			file.get().sanitize();
			// Starting at 1 lets a reader holding 0 treat the first load as a change.
			version++; // the initial load counts as a change
		}
		return file;
	}

	public static VeinServerConfig get() {
		return file().get();
	}

	/** Re-reads the file, sanitizes the result and returns it. */
	public static synchronized VeinServerConfig reload() {
		file().load();
		file.get().sanitize();
		version++;
		return file.get();
	}

	/** Applies an edit, sanitizes and saves. */
	public static synchronized void edit(Consumer<VeinServerConfig> change) {
		file().update(c -> {
			change.accept(c);
			c.sanitize();
		});
		version++;
	}

	/** The current version, loading the file first if it has not been loaded yet. */
	public static int version() {
		// Loading first ensures the first caller never gets the pre-load value 0.
		file();
		return version;
	}
}
