package dev.galvimex.slate.crafting.team.client;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.widget.RecipeButtonWidget;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.crafting.look.LookButtons;
import dev.galvimex.slate.crafting.team.Pin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_5684;

import org.joml.Matrix4f;

/**
 * The team-pin toggle on a recipe page: filled when the team has the recipe pinned.
 */
public final class PinButton extends RecipeButtonWidget {

	/** Screen position of the button's centre, as last drawn. */
	static int lastX = -1;
	static int lastY = -1;

	/**
	 * Whether a team pin belongs on this recipe page at all.
	 */
	public static boolean wanted(EmiRecipe recipe) {
		// Any runtime failure while checking the recipe hides the button instead of breaking the
		// recipe page.
		try {
			return TeamPinsClient.active()
					&& recipe != null
					&& recipe.getId() != null
					&& !recipe.getOutputs().isEmpty();
		} catch (RuntimeException e) {
			return false;
		}
	}

	public PinButton(int x, int y, EmiRecipe recipe) {
		// Zero width and height: drawing and bounds come from the look helper and getBounds.
		super(x, y, 0, 0, recipe);
	}

	@Override
	public void method_25394(class_332 raw, int mouseX, int mouseY, float delta) {
		Pin pin = TeamPinsClient.recipePin(recipe);
		// A pin that is not there can always be added; a pin that is there is enabled only for
		// someone allowed to remove it.
		boolean enabled = pin == null || TeamPinsClient.mayUnpin(pin);
		LookButtons.smallButton(this, raw, x, y, Icon.PIN, pin != null, enabled, getBounds().contains(mouseX, mouseY));

		// Remember where the button actually drew, including the current translation.
		Matrix4f at = raw.method_51448().method_23760().method_23761();
		// The matrix translation is added so that lastX and lastY are screen positions. Example: a
		// translation of 100 with x at 20 gives 126, the 6 reaching the centre.
		lastX = Math.round(at.m30()) + x + 6;
		lastY = Math.round(at.m31()) + y + 6;
	}

	@Override
	public List<class_5684> getTooltip(int mouseX, int mouseY) {
		Pin pin = TeamPinsClient.recipePin(recipe);
		List<class_2561> lines = new ArrayList<>();
		if (pin == null) {
			lines.add(class_2561.method_43471("slate_crafting.team.recipe.pin"));
			lines.add(TeamText.hint("slate_crafting.team.recipe.pin.tip"));
		} else {
			lines.add(class_2561.method_43471("slate_crafting.team.recipe.pinned"));
			lines.add(TeamText.pinnedBy(pin));
			lines.add(TeamText.hint(TeamPinsClient.mayUnpin(pin)
					? "slate_crafting.team.recipe.unpin.tip"
					: "slate_crafting.team.recipe.theirs.tip"));
		}
		List<class_5684> out = new ArrayList<>();
		for (class_2561 line : lines) out.add(class_5684.method_32662(line.method_30937()));
		return out;
	}

	@Override
	public boolean mouseClicked(int mouseX, int mouseY, int button) {
		// Only the left button (0) acts; any other button is left for other handlers.
		if (button != 0) return false;

		Pin pin = TeamPinsClient.recipePin(recipe);
		if (pin == null) {
			TeamPinsClient.pinRecipe(recipe);
		} else {
			// Returning false plays no sound and lets the click through.
			if (!TeamPinsClient.mayUnpin(pin)) return false; // nobody else's pin is yours to take down
			TeamPinsClient.unpin(pin);
		}
		playButtonSound();
		return true;
	}
}
