package dev.galvimex.slate.crafting.team;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Checks a pin or unpin request the server receives. A pin may only be removed by
 * the player who added it or by a team officer; the limits below bound what one
 * request may spend.
 */
public final class PinRules {
	/** The most pins held per team. */
	public static final int MAX_PINS = 100;
	/** The most entries a tree pin may hold. */
	public static final int MAX_STEPS = 2000;
	/** The largest tree payload accepted over the wire. */
	public static final int MAX_TREE_BYTES = 30_000;
	public static final int MAX_ID = 256;

	public static final String NO_TEAM = "no_team";
	public static final String OTHER_TEAM = "other_team";
	public static final String UNKNOWN_RECIPE = "unknown_recipe";
	public static final String FULL = "full";
	public static final String TOO_BIG = "too_big";
	public static final String ALREADY = "already";
	public static final String NO_PIN = "no_pin";
	public static final String NOT_YOURS = "not_yours";
	public static final String INVALID = "invalid";

	public static boolean recipeKnown(@Nullable String id, Predicate<class_2960> serverRecipes) {
		if (id == null || id.isEmpty() || id.length() > MAX_ID) return false;
		class_2960 key = class_2960.method_12829(id);
		if (key == null) return false;
		// Paths starting with "/" are accepted without asking the server's recipes.
		if (key.method_12832().startsWith("/")) return key.method_12832().length() > 1;
		return serverRecipes.test(key);
	}

	@Nullable
	public static String refusePin(
			@Nullable TeamsLink.TeamInfo team,
			String askedTeam,
			List<Pin> pins,
			Pin pin,
			Predicate<class_2960> serverRecipes
	) {
		if (team == null) return NO_TEAM;
		// Team ids are compared as text, the form the request carries them in.
		if (!team.id().toString().equals(askedTeam)) return OTHER_TEAM;
		if (!recipeKnown(pin.recipe, serverRecipes)) return UNKNOWN_RECIPE;
		if (pin.isTree()) {
			if (pin.tree == null) return INVALID;
			// The pinned recipe must match the goal the tree names, so the listing cannot show one
			// recipe for another tree.
			if (!pin.recipe.equals(goalRecipe(pin.tree))) return INVALID;
			// The declared step count and the counted entries are both bounded; a tree claiming 0
			// steps is refused too.
			if (pin.steps < 1 || pin.steps > MAX_STEPS) return TOO_BIG;
			if (entries(pin.tree) > MAX_STEPS) return TOO_BIG;
		}
		// Duplicates are reported before fullness, so re-pinning an existing pin on a full team
		// reads as already pinned.
		for (Pin p : pins) if (same(p, pin)) return ALREADY;
		if (pins.size() >= MAX_PINS) return FULL;
		return null;
	}

	@Nullable
	public static String refuseUnpin(
			@Nullable TeamsLink.TeamInfo team,
			String askedTeam,
			UUID player,
			@Nullable Pin pin
	) {
		if (team == null) return NO_TEAM;
		if (!team.id().toString().equals(askedTeam)) return OTHER_TEAM;
		if (pin == null) return NO_PIN;
		// The author may always unpin; anyone else needs officer rank in that team.
		if (player.equals(pin.by) || team.isOfficer(player)) return null;
		return NOT_YOURS;
	}

	/**
	 * Whether two pins are the same pin: same kind and recipe, and for a tree also
	 * the same tree. A bare recipe and a tree for that recipe stay two pins.
	 */
	public static boolean same(Pin a, Pin b) {
		if (!a.kind.equals(b.kind) || !a.recipe.equals(b.recipe)) return false;
		// Tree pins compare whole JSON trees by value.
		return !a.isTree() || Objects.equals(a.tree, b.tree);
	}

	/**
	 * The goal recipe of a tree, read from its "recipe" field, null when the JSON
	 * names none.
	 */
	@Nullable
	public static String goalRecipe(@Nullable JsonObject tree) {
		JsonElement el = tree == null ? null : tree.get("recipe");
		return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
	}

	/** The size of the largest known entry array in the tree. */
	static int entries(JsonObject tree) {
		int most = 0;
		// Only these arrays are counted; the answer is the longest one, not the total, e.g. 300
		// and 1500 give 1500.
		for (String key : new String[]{"resolutions", "found", "folded", "given", "islands"}) {
			JsonElement el = tree.get(key);
			if (el != null && el.isJsonArray()) most = Math.max(most, el.getAsJsonArray().size());
		}
		return most;
	}

	private PinRules() {}
}
