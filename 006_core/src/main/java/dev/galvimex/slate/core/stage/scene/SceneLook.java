/*
 * Holds the optional sky, rig, lamps and finish sections of a scene JSON object and later applies
 * them to a Stage. parse keeps a section only when its JSON type fits (an object for sky, rig and
 * finish; an array for lamps). The kept JSON is read only when a method needs it. addSky builds
 * one sky node and adds it, and applyLight edits the stage's lighting and finish. Settings the
 * file leaves out keep their current or built-in values.
 */
package dev.galvimex.slate.core.stage.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageFinish;
import dev.galvimex.slate.core.stage.StageLighting;
import dev.galvimex.slate.core.stage.node.SkyNode;

import net.minecraft.class_3518;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The optional look settings of a scene file: the sky, the lighting rig, the
 * lamps, and the picture finish. Anything left out keeps the stage's defaults.
 */
public final class SceneLook {

	@Nullable private final JsonObject sky;
	@Nullable private final JsonObject rig;
	@Nullable private final JsonObject finish;
	@Nullable private final JsonArray lamps;

	private SceneLook(@Nullable JsonObject sky, @Nullable JsonObject rig, @Nullable JsonArray lamps, @Nullable JsonObject finish) {
		this.sky = sky;
		this.rig = rig;
		this.lamps = lamps;
		this.finish = finish;
	}

	@Nullable
	static SceneLook parse(JsonObject json) {
		JsonObject sky = object(json, "sky");
		JsonObject rig = object(json, "rig");
		JsonObject finish = object(json, "finish");
		JsonArray lamps = json.has("lamps") && json.get("lamps").isJsonArray() ? json.getAsJsonArray("lamps") : null;
		// A file with none of the four sections, or with them all of the wrong JSON type (for
		// example "sky": 5), gets null rather than an empty look.
		if (sky == null && rig == null && finish == null && lamps == null) return null;
		return new SceneLook(sky, rig, lamps, finish);
	}

	/** True when the file supplied its own sky. */
	public boolean hasSky() {
		return this.sky != null;
	}

	/** Adds the sky node the scene's look describes. */
	void addSky(Stage stage) {
		if (this.sky == null) return;
		SkyNode node = new SkyNode(
				class_3518.method_15282(this.sky, "starCount", 260),
				class_3518.method_15280(this.sky, "seed", 11L));
		// With fewer than five colors the node keeps its own colors, and entries past the fifth
		// are ignored. Each entry is converted with 0xFF000000 as the fallback passed to
		// SceneLoader.color.
		if (this.sky.has("colors") && this.sky.get("colors").isJsonArray() && this.sky.getAsJsonArray("colors").size() >= 5) {
			JsonArray c = this.sky.getAsJsonArray("colors");
			node.colors(color(c.get(0)), color(c.get(1)), color(c.get(2)), color(c.get(3)), color(c.get(4)));
		}
		// The sun is set only when "sun" is a JSON object. The fallback passed for each of its
		// fields, such as elevation 5 or glow 0.6, is used for that field alone.
		JsonObject sun = object(this.sky, "sun");
		if (sun != null) {
			node.sun(class_3518.method_15277(sun, "yaw", 0f), class_3518.method_15277(sun, "elevation", 5f),
					color(sun.get("color"), 0xFFFFC890), class_3518.method_15277(sun, "glow", 0.6f),
					class_3518.method_15277(sun, "disc", 4f), class_3518.method_15277(sun, "reach", 40f));
		}
		node.stars(class_3518.method_15277(this.sky, "stars", 0f));
		stage.add(node);
	}

	/** Applies the lighting rig, the lamps, and the finish to the stage. */
	public void applyLight(Stage stage) {
		StageLighting light = stage.lighting();

		if (this.rig != null) {
			Vector3f key = vec(this.rig.get("key"));
			if (key != null) light.key(key.x, key.y, key.z);
			Vector3f keyColor = vec(this.rig.get("keyColor"));
			if (keyColor != null) light.keyColor(keyColor.x, keyColor.y, keyColor.z);
			JsonObject fill = object(this.rig, "fill");
			if (fill != null) {
				Vector3f dir = vec(fill.get("dir"));
				Vector3f c = vec(fill.get("color"));
				// A fill object with no usable "dir" or "color" still sets a fill light. A missing
				// vector is replaced by direction (-1, 0.25, 0.2) or color (0.11, 0.14, 0.20); an
				// array shorter than three counts as missing.
				light.fill(dir != null ? dir.x : -1f, dir != null ? dir.y : 0.25f, dir != null ? dir.z : 0.2f,
						c != null ? c.x : 0.11f, c != null ? c.y : 0.14f, c != null ? c.z : 0.20f);
			}
			Vector3f ambient = vec(this.rig.get("ambient"));
			if (ambient != null) light.ambientColor(ambient.x, ambient.y, ambient.z);
			JsonObject rim = object(this.rig, "rim");
			if (rim != null) {
				Vector3f c = vec(rim.get("color"));
				light.rim(c != null ? c.x : 1f, c != null ? c.y : 0.9f, c != null ? c.z : 0.76f,
						class_3518.method_15277(rim, "strength", 0.20f));
			}
			// Wrap is set only when the key exists, whereas fill and rim are set whenever their
			// object exists.
			if (this.rig.has("wrap")) light.wrap(class_3518.method_15277(this.rig, "wrap", 0.45f));
		}

		if (this.lamps != null) {
			// Any lamps array clears the stage's lamps first, even an empty one, so "lamps": []
			// removes them all. Entries that are not objects, or that lack a usable "at" or
			// "color", are skipped.
			light.clearLamps();
			for (JsonElement e : this.lamps) {
				if (!e.isJsonObject()) continue;
				JsonObject l = e.getAsJsonObject();
				Vector3f at = vec(l.get("at"));
				Vector3f c = vec(l.get("color"));
				if (at == null || c == null) continue;
				int slot = light.lamp(at.x, at.y, at.z, c.x, c.y, c.z, class_3518.method_15277(l, "reach", 6f));
				// Flicker is applied only when lamp returns a non-negative slot and the entry
				// names "flicker".
				if (slot >= 0 && l.has("flicker")) light.lampFlicker(slot, class_3518.method_15277(l, "flicker", 0f));
			}
		}

		if (this.finish != null) {
			// The stage's current finish is edited, or a cinematic preset when the stage has none.
			// Each named key passes the field's current value as its fallback, and the edited
			// finish is then set back on the stage.
			StageFinish f = stage.finish() != null ? stage.finish() : StageFinish.cinematic();
			if (this.finish.has("bloom")) f.bloom(class_3518.method_15277(this.finish, "bloom", f.bloom));
			if (this.finish.has("vignette")) f.vignette(class_3518.method_15277(this.finish, "vignette", f.vignette));
			if (this.finish.has("warmth")) f.warmth(class_3518.method_15277(this.finish, "warmth", f.warmth));
			if (this.finish.has("contrast")) f.contrast(class_3518.method_15277(this.finish, "contrast", f.contrast));
			if (this.finish.has("saturation")) f.saturation(class_3518.method_15277(this.finish, "saturation", f.saturation));
			if (this.finish.has("grain")) f.grain(class_3518.method_15277(this.finish, "grain", f.grain));
			if (this.finish.has("threshold")) f.threshold(class_3518.method_15277(this.finish, "threshold", f.threshold));
			if (this.finish.has("spread")) f.spread(class_3518.method_15277(this.finish, "spread", f.spread));
			Vector3f shadows = vec(this.finish.get("shadows"));
			Vector3f highlights = vec(this.finish.get("highlights"));
			if (shadows != null) f.shadows(shadows.x, shadows.y, shadows.z);
			if (highlights != null) f.highlights(highlights.x, highlights.y, highlights.z);
			stage.finish(f);
		}
	}

	// -- JSON helpers ----------------------------------------------------------------------

	@Nullable
	private static JsonObject object(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
	}

	@Nullable
	private static Vector3f vec(@Nullable JsonElement el) {
		// An array with more than three entries gives a vector from the first three, so [1, 2, 3,
		// 4] becomes (1, 2, 3).
		if (el == null || !el.isJsonArray() || el.getAsJsonArray().size() < 3) return null;
		JsonArray a = el.getAsJsonArray();
		return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
	}

	private static int color(@Nullable JsonElement el) {
		return color(el, 0xFF000000);
	}

	private static int color(@Nullable JsonElement el, int fallback) {
		return SceneLoader.color(el, fallback);
	}
}
