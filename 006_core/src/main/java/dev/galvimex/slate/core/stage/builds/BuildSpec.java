package dev.galvimex.slate.core.stage.builds;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.galvimex.slate.core.platform.SlatePlatform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3518;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * One scene's build, as read from the scene JSON: which schematic, which part of it, how it is
 * turned and placed, what it tints, clears and sets, which mods it needs, who made it, where it
 * can be fetched from, and the land laid around it.
 */
public record BuildSpec(
		class_2960 scene,
		String file,
		/** One corner of the part of the schematic to use, or null for all of it. */
		@Nullable
		int[] from,
		/** The far corner, or null for all of it. */
		@Nullable
		int[] to,
		/** Turn about the vertical, in degrees: 0 / 90 / 180 / 270. */
		int rotate,
		Vector3f at,
		/** Tint colours for grass, foliage and water in this scene; 0 when unset. */
		int grass,
		int foliage,
		int water,
		boolean light,
		/** The light's colour, as ARGB. */
		int lightColor,
		float lightStrength,
		/** Glow factor, 1 by default. */
		float glow,
		/** Fade start, 1 when the scene has no {@code fade} object and 0.7 by default inside it. */
		float fadeFrom,
		/** Fade rounding, 0 when the scene has no {@code fade} object and 3 by default inside it. */
		float fadeRound,
		/** Boxes to empty, as { x0,y0,z0,x1,y1,z1 }. */
		List<int[]> clear, List<BuildSpec.Edit> edits,
		/** The most entities a build may stamp. */
		int maxEntities,
		/** How far out (blocks) the builder looks for the scene's entities. */
		float entityReach,
		/** Tint applied to entities, as ARGB; -1 when unset. */
		int entityTint,
		/** Mod IDs that must be present; see {@link #available()}. */
		List<String> requires,
		/** Who made it, where from, and under what licence. */
		@Nullable
		BuildSpec.Credit credit,
		/**
		 * Where a missing schematic comes from, and how to know a download is actually this
		 * build. Null when unset.
		 */
		@Nullable
		BuildSpec.Download download,
		/** A reference point in the build used to seat it, or null when unset. */
		@Nullable
		BuildSpec.Fit fit,
		/** Turns the stamped build about the vertical, separately from {@code rotate}. */
		float yaw,
		/** The land laid around the build, or null when the scene sets none. */
		@Nullable
		BuildSpec.Land land,
		/**
		 * Spare scenes that stand in for a build this one can't include, keyed by target id →
		 * candidate scene ids. Empty when the scene declares none.
		 */
		Map<String, List<String>> standins) {
	/** Schematic file extensions looked for, in order of preference. */
	public static final List<String> EXTENSIONS = List.of("schem", "litematic", "nbt", "schematic");

	/** The stand-in candidates declared for a target id, or null when it declared none. */
	@Nullable
	public List<String> standinsFor(String id) {
		return standins.get(id);
	}

	/** Reads the optional {@code fit} object, or null when it is absent. */
	@Nullable
	private static Fit parseFit(@Nullable com.google.gson.JsonElement el) {
		if (el == null || !el.isJsonObject()) return null;
		com.google.gson.JsonObject f = el.getAsJsonObject();
		return new Fit(
				class_3518.method_15282(f, "x", 0),
				class_3518.method_15282(f, "ground", -1),
				class_3518.method_15282(f, "front", -12));
	}

	/** Null when the scene has no build object. */
	@Nullable
	public static BuildSpec parse(class_2960 scene, @Nullable JsonObject o) {
		if (o == null) return null;
		String file = class_3518.method_15253(o, "file", scene.method_12832());
		int[] from = ints(o.get("from"), 3);
		int[] to = ints(o.get("to"), 3);
		// Snaps to the nearest quarter turn and wraps into 0..359, so 135 becomes 180, -90 becomes
		// 270 and 450 becomes 90.
		int rotate = Math.floorMod(Math.round(class_3518.method_15277(o, "rotate", 0f) / 90f) * 90, 360);
		int[] at = ints(o.get("at"), 3);

		int grass = 0;
		int foliage = 0;
		int water = 0;
		if (o.has("tint") && o.get("tint").isJsonObject()) {
			JsonObject t = o.getAsJsonObject("tint");
			grass = color(t.get("grass"));
			foliage = color(t.get("foliage"));
			water = color(t.get("water"));
		}

		boolean light = false;
		int lightColor = 0xFFFFC283;
		float lightStrength = 1f;
		if (o.has("light")) {
			JsonElement l = o.get("light");
			if (l.isJsonPrimitive()) light = l.getAsBoolean();
			else if (l.isJsonObject()) {
				light = class_3518.method_15258(l.getAsJsonObject(), "enabled", true);
				// Without a "color" key the warm default is kept; a "color" that can't be read
				// gives 0, not the default.
				if (l.getAsJsonObject().has("color")) lightColor = color(l.getAsJsonObject().get("color"));
				lightStrength = class_3518.method_15277(l.getAsJsonObject(), "strength", 1f);
			}
		}

		float fadeFrom = 1f;
		float fadeRound = 0f;
		if (o.has("fade") && o.get("fade").isJsonObject()) {
			fadeFrom = class_3518.method_15277(o.getAsJsonObject("fade"), "from", 0.7f);
			fadeRound = class_3518.method_15277(o.getAsJsonObject("fade"), "round", 3f);
		}

		List<int[]> clear = new ArrayList<>();
		if (o.has("clear") && o.get("clear").isJsonArray()) {
			for (JsonElement e : o.getAsJsonArray("clear")) {
				int[] box = ints(e, 6);
				if (box != null) clear.add(box);
			}
		}

		List<Edit> edits = new ArrayList<>();
		if (o.has("set") && o.get("set").isJsonArray()) {
			for (JsonElement e : o.getAsJsonArray("set")) {
				if (!e.isJsonObject()) continue;
				JsonObject s = e.getAsJsonObject();
				String block = class_3518.method_15253(s, "block", "minecraft:air");
				// A single "at" sets both corners to the same block; otherwise "from" and "to" are
				// the two corners, in either order.
				int[] a = ints(s.has("at") ? s.get("at") : s.get("from"), 3);
				int[] b = ints(s.has("at") ? s.get("at") : s.get("to"), 3);
				// An entry with a missing or short corner is skipped rather than failing the whole
				// scene.
				if (a == null || b == null) continue;
				// Corners are sorted per axis so every Edit runs from min to max; from (5,0,2) to
				// (1,3,2) gives (1,0,2)..(5,3,2).
				edits.add(new Edit(
						Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
						Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2]),
						block));
			}
		}

		int maxEntities = 256;
		int entityTint = 0xFFFFFFFF;
		float reach = 72f;
		if (o.has("entities") && o.get("entities").isJsonObject()) {
			JsonObject e = o.getAsJsonObject("entities");
			maxEntities = class_3518.method_15282(e, "max", maxEntities);
			reach = class_3518.method_15277(e, "reach", reach);
			// Alpha is forced opaque, so "#00FF00" and "8000FF00" both give 0xFF00FF00; without
			// the tint key it stays -1 (white).
			if (e.has("tint")) entityTint = color(e.get("tint")) | 0xFF000000;
		}

		List<String> requires = new ArrayList<>();
		if (o.has("requires") && o.get("requires").isJsonArray()) {
			for (JsonElement e : o.getAsJsonArray("requires")) {
				// Ids are trimmed and lower-cased so the loaded-mod check in available() ignores
				// case and stray spaces.
				if (e.isJsonPrimitive()) requires.add(e.getAsString().trim().toLowerCase(java.util.Locale.ROOT));
			}
		}

		Credit credit = null;
		if (o.has("credit") && o.get("credit").isJsonObject()) {
			JsonObject c = o.getAsJsonObject("credit");
			credit = new Credit(
					class_3518.method_15253(c, "title", ""),
					class_3518.method_15253(c, "author", ""),
					class_3518.method_15253(c, "url", ""),
					class_3518.method_15253(c, "license", ""));
		}

		Download download = null;
		if (o.has("download") && o.get("download").isJsonObject()) {
			JsonObject d = o.getAsJsonObject("download");
			Match match = null;
			if (d.has("match") && d.get("match").isJsonObject()) {
				JsonObject m = d.getAsJsonObject("match");
				int[] size = ints(m.get("size"), 3);
				if (size != null) {
					match = new Match(size[0], size[1], size[2],
							class_3518.method_15282(m, "blocks", 0),
							strings(m.get("has")));
				}
			}
			download = new Download(
					d.has("url") ? class_3518.method_15265(d, "url") : null,
					d.has("page") ? class_3518.method_15265(d, "page") : null,
					strings(d.get("names")),
					match);
		}

		// Spare scenes standing in for a build this one can't include, keyed by the included
		// target id → candidate scene ids. Targets normalize via BuildPeek.id.
		Map<String, List<String>> standins = new LinkedHashMap<>();
		if (o.has("standins") && o.get("standins").isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("standins").entrySet()) {
				List<String> candidates = e.getValue().isJsonArray() ? strings(e.getValue())
						: e.getValue().isJsonPrimitive() ? List.of(e.getValue().getAsString()) : List.of();
				// Keys are normalized through BuildPeek.id so lookups by target id agree with it;
				// targets with no usable candidates are left out, which makes standinsFor return
				// null for them.
				if (!candidates.isEmpty()) standins.put(BuildPeek.id(e.getKey()), candidates);
			}
		}

		// A missing or short "at" places the build at the origin; negative entity limits are
		// clamped to 0.
		return new BuildSpec(
				scene, file, from, to, rotate,
				at == null ? new Vector3f() : new Vector3f(at[0], at[1], at[2]),
				grass, foliage, water,
				light, lightColor, lightStrength, class_3518.method_15277(o, "glow", 1f),
				fadeFrom, fadeRound,
				List.copyOf(clear), List.copyOf(edits),
				Math.max(0, maxEntities), reach, entityTint, List.copyOf(requires), credit, download, parseFit(o.get("fit")),
				class_3518.method_15277(o, "yaw", 0f),
				Land.parse(o.get("land")),
				java.util.Collections.unmodifiableMap(standins));
	}

	/** A JSON array of strings, or empty when it isn't one. */
	private static List<String> strings(@Nullable com.google.gson.JsonElement el) {
		if (el == null || !el.isJsonArray()) return List.of();
		List<String> out = new ArrayList<>();
		for (com.google.gson.JsonElement e : el.getAsJsonArray()) {
			if (e.isJsonPrimitive()) out.add(e.getAsString().trim());
		}
		return List.copyOf(out);
	}

	/**
	 * Whether every mod this scene names is installed. With none named it is always
	 * available.
	 */
	public boolean available() {
		for (String id : requires) {
			if (!SlatePlatform.get().isModLoaded(id)) return false;
		}
		return true;
	}

	/** A string identifying what this places: specs with the same key stamp the same thing. */
	public String key() {
		// Every field that changes what is stamped goes in, so two specs share a key only when
		// their results match. Credit, download, light colour and land are not part of it.
		StringBuilder b = new StringBuilder(scene.method_12836()).append(':').append(file);
		if (from != null && to != null) {
			b.append('|').append(java.util.Arrays.toString(from)).append(java.util.Arrays.toString(to));
		}
		b.append("|r").append(rotate).append("|l").append(light ? 1 : 0);
		for (int[] c : clear) b.append("|c").append(java.util.Arrays.toString(c));
		for (Edit e : edits) b.append("|s").append(e);
		b.append("|t").append(Integer.toHexString(grass)).append(',').append(Integer.toHexString(foliage))
				.append(',').append(Integer.toHexString(water));
		b.append("|y").append(yaw);
		if (fit != null) b.append("|f").append(fit);
		else b.append("|a").append(at.x).append(',').append(at.y).append(',').append(at.z);
		// Which spare scenes stand in changes what gets stamped, so it's part of the key.
		if (!standins.isEmpty()) b.append("|st").append(standins.hashCode());
		return b.toString();
	}

	/** The directory schematics are looked up in. */
	public static Path configDir() {
		return dev.galvimex.slate.core.platform.SlatePlatform.get().configDir().resolve("slate").resolve("scenes");
	}

	/** The last path segment of {@code file}, with the given extension. */
	public String fileName(String extension) {
		int slash = file.lastIndexOf('/');
		return (slash >= 0 ? file.substring(slash + 1) : file) + "." + extension;
	}

	public record Match(int sizeX, int sizeY, int sizeZ, int blocks, List<String> has) {
		/** Size must match exactly; block counts may differ within this fraction (at least 16). */
		static final float TOLERANCE = 0.02F;

		/** Does a saved schematic describe the build this scene needs? */
		public boolean matches(BuildPeek.Signature s) {
			// The height must match exactly, but the footprint may be swapped, so a schematic
			// saved at a quarter turn still matches.
			boolean size = s.sizeY() == sizeY
					&& (s.sizeX() == sizeX && s.sizeZ() == sizeZ || s.sizeX() == sizeZ && s.sizeZ() == sizeX);
			if (!size) return false;
			// Allowed drift is 2% of the count but never under 16 blocks: 5000 allows 100, 300
			// allows 16. A count of 0 or less skips this check.
			if (blocks > 0 && Math.abs(s.blocks() - blocks) > Math.max(16, blocks * TOLERANCE)) return false;
			if (has.isEmpty()) return true;
			int found = 0;
			for (String id : has) {
				if (s.kinds().contains(id)) found++;
			}
			// Three quarters of the listed blocks is enough.
			return found >= Math.ceil(has.size() * 0.75);
		}
	}

	/** Where to fetch one, where a human would look, its names, and how to recognize a match. */
	public record Download(@Nullable String url, @Nullable String page, List<String> names, @Nullable Match match) {}

	/** Who made the build and under what terms. */
	public record Credit(String title, String author, String url, String license) {}

	/** A box, from its min to its max corner, to fill with {@code block}. */
	public record Edit(int x0, int y0, int z0, int x1, int y1, int z1, String block) {}

	/** A reference point in the build used to seat it. */
	public record Fit(int x, int ground, int front) {}

	/**
	 * The land laid around the build.
	 *
	 * @param level        base height of the land, 0 by default.
	 * @param sea          the water level, meaningful only when {@code hasSea}.
	 * @param hasSea       whether the scene set a sea level.
	 * @param hills        vertical scale of the low land, 18 by default.
	 * @param hillSize     width of the hills, in blocks, at least 8.
	 * @param mountains    vertical scale of the high land, 0 by default.
	 * @param mountainSize width of the high land, in blocks, at least 16.
	 * @param mountainFrom where the high land begins, in blocks, 900 by default.
	 * @param snow         snow setting, 0.6 by default.
	 * @param trees        0..1, 0.3 by default.
	 * @param ground       surface material: 0 grass, 1 sand, 2 stone, 3 snow, 4 gravel, 5 dirt.
	 * @param blend        blend distance, at least 1, 48 by default.
	 * @param rings        pairs of positive values, {@link #RINGS} by default.
	 * @param under        false by default.
	 * @param seed         7 by default.
	 * @param keep         at least 0, 0 by default.
	 */
	public record Land(
			float level, float sea, boolean hasSea, float hills, float hillSize, float mountains,
			float mountainSize, float mountainFrom, float snow,
			float trees, int ground, float blend, int[][] rings, boolean under, long seed, float keep) {
		static final int[][] RINGS = {{1, 32}, {4, 700}, {12, 3200}};

		@Nullable
		static Land parse(@Nullable com.google.gson.JsonElement el) {
			if (el == null || !el.isJsonObject()) return null;
			JsonObject o = el.getAsJsonObject();
			float[] hills = floats(o.get("hills"), new float[] {18, 260});
			float[] mountains = floats(o.get("mountains"), new float[] {0, 700, 900});
			int[][] rings = RINGS;
			if (o.has("rings") && o.get("rings").isJsonArray()) {
				java.util.List<int[]> parsed = new java.util.ArrayList<>();
				for (com.google.gson.JsonElement r : o.getAsJsonArray("rings")) {
					int[] pair = BuildSpec.ints(r, 2);
					// Rings with either value below 1 are dropped; if none are left, the default
					// rings are kept.
					if (pair != null && pair[0] >= 1 && pair[1] >= 1) parsed.add(pair);
				}
				if (!parsed.isEmpty()) rings = parsed.toArray(new int[0][]);
			}
			String g = class_3518.method_15253(o, "ground", "grass").toLowerCase(java.util.Locale.ROOT);
			int ground = switch (g) {
				case "sand" -> 1;
				case "stone" -> 2;
				case "snow" -> 3;
				case "gravel" -> 4;
				case "dirt" -> 5;
				default -> 0;
			};
			// `sea` has its own flag rather than a sentinel, so any height can be a sea level.
			boolean sea = o.has("sea") && o.get("sea").isJsonPrimitive();
			return new Land(
					class_3518.method_15277(o, "level", 0f),
					sea ? o.get("sea").getAsFloat() : 0f,
					sea,
					hills[0], Math.max(8f, hills[1]),
					mountains[0], Math.max(16f, mountains[1]),
					mountains.length > 2 ? mountains[2] : 900f, class_3518.method_15277(o, "snow", 0.6f),
					Math.max(0f, Math.min(1f, class_3518.method_15277(o, "trees", 0.3f))),
					ground, Math.max(1f, class_3518.method_15277(o, "blend", 48f)),
					rings, class_3518.method_15258(o, "under", false),
					class_3518.method_15280(o, "seed", 7L), Math.max(0f, class_3518.method_15277(o, "keep", 0f)));
		}

		/** A number sets the first value; an array sets as many as it has. */
		private static float[] floats(@Nullable com.google.gson.JsonElement el, float[] fallback) {
			// The fallback is cloned before any change because callers pass their own defaults and
			// these arrays are shared with the caller.
			if (el == null) return fallback;
			if (el.isJsonPrimitive()) {
				float[] out = fallback.clone();
				out[0] = el.getAsFloat();
				return out;
			}
			if (!el.isJsonArray()) return fallback;
			float[] out = fallback.clone();
			com.google.gson.JsonArray a = el.getAsJsonArray();
			// Extra entries past the fallback's length are ignored; for example, [10] for hills
			// keeps the default width of 260.
			for (int i = 0; i < Math.min(a.size(), out.length); i++) out[i] = a.get(i).getAsFloat();
			return out;
		}

		/** A string identifying every setting of this land. */
		String key() {
			StringBuilder b = new StringBuilder()
					.append(level).append(',').append(hasSea ? String.valueOf(sea) : "-").append(',')
					.append(hills).append(',').append(hillSize).append(',')
					.append(mountains).append(',').append(mountainSize).append(',')
					.append(mountainFrom).append(',').append(snow).append(',')
					.append(trees).append(',').append(ground).append(',')
					.append(blend).append(',').append(under).append(',')
					.append(seed).append(',').append(keep);
			for (int[] r : rings) b.append(';').append(r[0]).append('x').append(r[1]);
			return b.toString();
		}
	}

	/** Where a schematic was found: a file, or a bundled resource. */
	public record Found(@Nullable Path path, @Nullable class_2960 resource, String extension) {
		public InputStream open() throws IOException {
			if (path != null) return Files.newInputStream(path);
			// Only a bundled resource gets here, read through the client's resource manager; if it
			// has disappeared since find(), this throws IOException.
			var res = class_310.method_1551().method_1478().method_14486(resource);
			return res.orElseThrow(() -> new IOException("gone: " + resource)).method_14482();
		}

		@Override
		public String toString() {
			return path != null ? path.toString() : String.valueOf(resource);
		}
	}

	public String baseName() {
		int slash = file.lastIndexOf('/');
		return slash >= 0 ? file.substring(slash + 1) : file;
	}

	static @Nullable int[] ints(@Nullable com.google.gson.JsonElement el, int count) {
		if (el == null || !el.isJsonArray()) return null;
		JsonArray a = el.getAsJsonArray();
		if (a.size() < count) return null;
		int[] out = new int[count];
		// Values are rounded, so 2.6 gives 3 and -0.5 gives 0. Entries past count are ignored; too
		// few gives null.
		for (int i = 0; i < count; i++) out[i] = Math.round(a.get(i).getAsFloat());
		return out;
	}

	static int color(@Nullable com.google.gson.JsonElement el) {
		if (el == null || el.isJsonNull()) return 0;
		try {
			// A number is used as given, with no alpha added, so 0x00FF00 stays transparent-black
			// in its alpha byte.
			if (el.getAsJsonPrimitive().isNumber()) return el.getAsInt();
			String s = el.getAsString().trim();
			if (s.startsWith("#")) s = s.substring(1);
			// Six hex digits get full alpha; eight are taken as ARGB. Any other length, or text
			// that isn't hex, gives 0.
			if (s.length() == 6) return 0xFF000000 | (int) Long.parseLong(s, 16);
			if (s.length() == 8) return (int) Long.parseLong(s, 16);
		} catch (RuntimeException e) {
			return 0;
		}
		return 0;
	}

	/** One corner of the part of the schematic to use, or null for all of it. */
	public @Nullable int[] from() {
		return from;
	}

	public @Nullable int[] to() {
		return to;
	}

	/** Who made the build and under what terms. */
	public @Nullable Credit credit() {
		return credit;
	}

	/** Where this scene's build can be fetched from, if it has one. */
	public @Nullable Download download() {
		return download;
	}

	/** The build's reference point, or null when unset. */
	public @Nullable Fit fit() {
		return fit;
	}

	/** The land laid around the build, or null when the scene sets none. */
	public @Nullable Land land() {
		return land;
	}

	/**
	 * Where the schematic is, or null. Files in the config directory named for this scene come
	 * first ({@code <namespace>.<file>.<ext>} or the bare name), the most recently modified one
	 * winning; then whatever {@link BuildFinder} picks out of that directory; then a bundled
	 * resource under {@code slate/scenes/}.
	 */
	public @Nullable Found find() {
		Path dir = configDir();
		Path named = null;
		String namedExt = null;
		long newest = Long.MIN_VALUE;
		// Only a later modification time replaces the current pick; on a tie, the earlier
		// extension in EXTENSIONS stays.
		for (String ext : EXTENSIONS) {
			// Both spellings name this scene's file. Several can be present at once; the most
			// recently modified one wins.
			for (Path p : new Path[]{dir.resolve(scene.method_12836() + "." + file.replace('/', '.') + "." + ext),
					dir.resolve(fileName(ext))}) {
				if (!java.nio.file.Files.isRegularFile(p)) continue;
				long t;
				try { t = java.nio.file.Files.getLastModifiedTime(p).toMillis(); }
				catch (java.io.IOException e) { t = 0; }
				if (named == null || t > newest) {
					named = p; namedExt = ext; newest = t;
				}
			}
		}
		if (named != null) return new Found(named, null, namedExt);
		Path own = BuildFinder.inFolder(this, dir);
		if (own != null) return new Found(own, null, BuildFinder.extension(own));
		// Bundled, as this scene's file, in whichever format is found first.
		try {
			net.minecraft.class_3300 rm = class_310.method_1551().method_1478();
			for (String ext : EXTENSIONS) {
				class_2960 r = class_2960.method_60655(scene.method_12836(), "slate/scenes/" + file + "." + ext);
				if (rm.method_14486(r).isPresent()) return new Found(null, r, ext);
			}
		} catch (RuntimeException e) {
			// Resource manager not available.
		}
		return null;
	}

}
