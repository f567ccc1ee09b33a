package dev.galvimex.slate.teams.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A team crest: a base banner dye plus up to {@value #MAX_LAYERS} pattern layers, each a
 * pattern key ("minecraft:stripe_middle") and a dye name.
 */
public final class BannerData {

	/** Maximum number of layers on one crest. */
	public static final int MAX_LAYERS = 6;

	/** Base dye name. */
	public String base = "white";
	/** Pattern layers, bottom first. */
	public List<Layer> layers = new ArrayList<>();

	public BannerData() {}

	public BannerData(String base) {
		this.base = base;
	}

	/** One pattern layer. */
	public static final class Layer {
		/** The pattern's identifier, e.g. {@code minecraft:square_top_left}. */
		public String pattern = "minecraft:base";
		/** The dye name drawn with. */
		public String color = "black";

		public Layer() {}

		public Layer(String pattern, String color) {
			this.pattern = pattern;
			this.color = color;
		}
	}

	/** Appends a layer when there is room; returns this for chaining. */
	public BannerData layer(String pattern, String color) {
		// Once the crest holds MAX_LAYERS layers, further calls are silently ignored, so the
		// caller cannot tell that a layer was refused.
		if (layers.size() < MAX_LAYERS) layers.add(new Layer(pattern, color));
		return this;
	}

	/** Restores defaults over corrupt or hand-edited values. */
	public void sanitize() {
		if (base == null || base.isBlank()) base = "white";
		if (layers == null) layers = new ArrayList<>();
		// A layer with a null pattern or colour is dropped whole rather than repaired, so the
		// later layers shift down one place.
		layers.removeIf(layer -> layer == null || layer.pattern == null || layer.color == null);
		while (layers.size() > MAX_LAYERS) layers.remove(layers.size() - 1);
	}

	/** A stable signature of the crest's appearance. */
	public String signature() {
		StringBuilder sb = new StringBuilder(base);
		// Base "white" with one layer gives "white|minecraft:base@black"; the order of layers
		// changes the signature.
		for (Layer layer : layers) sb.append('|').append(layer.pattern).append('@').append(layer.color);
		return sb.toString();
	}
}
