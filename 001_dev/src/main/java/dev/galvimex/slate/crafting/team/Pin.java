package dev.galvimex.slate.crafting.team;

import com.google.gson.JsonObject;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A team pin stored server side, a recipe or a saved recipe tree.
 *
 * <p>The tree is kept verbatim as JSON.
 */
public final class Pin {
	public static final String RECIPE = "recipe";
	public static final String TREE = "tree";

	public String id = "";
	/** {@link #RECIPE} or {@link #TREE}, just the kinds this store knows. */
	public String kind = RECIPE;
	/** The recipe, a serialized id, or the goal recipe for a tree. */
	public String recipe = "";
	/** The tree itself; null for a bare recipe. */
	@Nullable public JsonObject tree;
	/** The number of entries the tree holds. */
	public int steps;
	public UUID by = new UUID(0L, 0L);
	public String byName = "";
	public long at;

	public boolean isTree() {return TREE.equals(kind);}

	/**
	 * Checks the shape of a pin and fills in missing defaults; false when the pin
	 * cannot be kept.
	 */
	public boolean sanitize() {
		// Blank or missing id means the pin cannot be addressed for unpin, so it is dropped rather
		// than repaired.
		if (id == null || id.isBlank()) return false;
		// Any unknown kind, null included, falls back to a bare recipe pin.
		if (!TREE.equals(kind)) kind = RECIPE;
		if (recipe == null || recipe.isBlank()) return false;
		// A tree pin needs its tree; only after kind is settled can this be checked.
		if (TREE.equals(kind) && tree == null) return false;
		// Missing author becomes the all-zero id, so only officers can remove such a pin
		// afterwards.
		if (by == null) by = new UUID(0L, 0L);
		if (byName == null) byName = "";
		if (steps < 0) steps = 0;
		return true;
	}
}
