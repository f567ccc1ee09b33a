/*
 * Builds the tooltip lines for the crafting tree: node() describes one node, and island()
 * summarizes a folded group of steps. node() starts from the ingredient's own tooltip, then adds
 * lines picked by the state in the session's figures for that node's path, a left-over line, the
 * recipe that makes it, and key hints when the help level allows. island() reads the session's
 * fold for a row and lists its step counts and raw materials. Both build their text through the
 * shared line, colored, counted and amount helpers.
 */
package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.EmiRenderHelper;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.config.HelpLevel;
import dev.emi.emi.screen.tooltip.RecipeTooltipComponent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;

/** Tooltips of the crafting tree. */
final class TreeTips {

	private TreeTips() {}

	/** One tooltip line of the text. */
	private static class_5684 line(class_2561 text) {
		return class_5684.method_32662(text.method_30937());
	}

	/** A translated text in the given color. */
	private static class_5250 colored(String key, int color, Object... args) {
		// The mask keeps only the low 24 bits, so the alpha byte that paint colors such as
		// 0xFFFFFF55 carry is dropped before the color is applied.
		return class_2561.method_43469(key, args).method_27694(s -> s.method_36139(color & 0xFFFFFF));
	}

	/** A translated text, using the {@code .one} key when the count is one. */
	static class_5250 counted(String key, long count, Object... args) {
		return class_2561.method_43469(count == 1L ? key + ".one" : key, args);
	}

	/** The amount as text; with a chance below one it is scaled and marked with {@code ~}. */
	static String amount(@Nullable EmiIngredient ingredient, long amount, float chance) {
		// The amount is scaled by the chance and rounded, but a positive amount never falls to
		// zero: for amount 3 and chance 0.25, round(0.75) gives 1, shown as "~1"; for amount 1 and
		// chance 0.1, round(0.1) gives 0, and the max lifts it back to 1.
		long shown = chance == 1 ? amount : Math.max(amount > 0L ? 1L : 0L, Math.round(amount * chance));
		// A zero amount is written as "0" directly instead of going through the ingredient's
		// amount text.
		String text = ingredient == null ? Long.toString(shown) : shown == 0L ? "0" : EmiRenderHelper.getAmountText(ingredient, shown).getString();
		return chance == 1 ? text : "~" + text;
	}

	static List<class_5684> node(TreeSession session, TreeNode node) {
		List<class_5684> out = new ArrayList<>();
		EmiIngredient shown = node.ingredient();
		// A node without an ingredient gets an empty tooltip, with no state, recipe or key lines.
		if (shown == null)
			return out;
		out.addAll(shown.getTooltip());

		TreeFigures f = session.figures(node.path);
		String have = amount(shown, f.have(), f.chance);
		String wanted = amount(shown, f.wanted, f.chance);
		String missing = amount(shown, f.missing, f.chance);

		switch (f.state) {
			// A done node that was never asked for (wanted is zero) uses the unasked key and the
			// muted color instead of the success color.
			case DONE -> out.add(line(colored(f.wanted > 0L ? "slate_crafting.tree.tip.done" : "slate_crafting.tree.tip.unasked",
					f.wanted > 0L ? TreePaint.success() : TreePaint.muted(), wanted)));
			case COVERED -> {
				out.add(line(colored("slate_crafting.tree.tip.covered", TreePaint.muted(),
						amount(shown, f.leftOver(), f.chance))));
				if (f.have() > 0L)
					out.add(line(colored("slate_crafting.tree.tip.have", TreePaint.muted(), have, wanted)));
			}
			case READY -> {
				// The ready_some wording is used only when more than one craft is possible but not
				// all of them can be made now.
				out.add(line(colored(!f.readyForAll && f.crafts > 1L ? "slate_crafting.tree.tip.ready_some" : "slate_crafting.tree.tip.ready",
						TreePaint.vanilla() ? 0xFFFFFF55 : TreePaint.accent(), f.crafts)));
				out.add(line(colored("slate_crafting.tree.tip.have", TreePaint.muted(), have, wanted)));
			}
			case WAITING -> {
				out.add(line(colored("slate_crafting.tree.tip.waiting", TreePaint.muted())));
				out.add(line(colored("slate_crafting.tree.tip.have", TreePaint.muted(), have, wanted)));
			}
			case MISSING -> out.add(line(colored("slate_crafting.tree.tip.missing", TreePaint.warning(), missing, have, wanted)));
			case GIVEN -> {
				out.add(line(colored("slate_crafting.tree.tip.given", TreePaint.muted())));
				out.add(line(colored("slate_crafting.tree.tip.missing", TreePaint.warning(), missing, have, wanted)));
			}
		}

		// Covered and done nodes already show the left-over amount.
		if (f.state != TreeFigures.State.COVERED && f.state != TreeFigures.State.DONE && f.leftOver() > 0)
			out.add(line(colored("slate_crafting.tree.tip.left_over", TreePaint.dim(), amount(shown, f.leftOver(), f.chance))));

		EmiRecipe recipe = node.recipe();
		// The recipe is shown only on nodes that are steps; the flag passed to the recipe
		// component is false exactly when the node is done.
		if (recipe != null && node.step()) {
			out.add(line(colored("slate_crafting.tree.tip.made_by", TreePaint.dim(), recipe.getCategory().getName())));
			out.add(new RecipeTooltipComponent(recipe, f.state != TreeFigures.State.DONE));
		}

		if (EmiConfig.helpLevel.has(HelpLevel.NORMAL)) {
			if (session.foldMode)
				out.add(line(colored(session.firstPoint == null ? "slate_crafting.tree.tip.fold_first" : "slate_crafting.tree.tip.fold_second",
						TreePaint.dim())));
			else {
				// The craft hint appears only for a ready node whose figures are marked here, and
				// says craft_all when more than one craft is possible.
				if (f.state == TreeFigures.State.READY && f.here)
					out.add(line(colored(f.crafts > 1L ? "slate_crafting.tree.tip.keys.craft_all" : "slate_crafting.tree.tip.keys.craft",
							TreePaint.dim(), f.crafts)));
				out.add(line(colored("slate_crafting.tree.tip.keys", TreePaint.dim())));
			}
		}
		return out;
	}

	static List<class_5684> island(TreeSession session, TreeRow row) {
		List<class_5684> out = new ArrayList<>();
		TreeFigures.Fold fold = session.fold(row);

		out.add(line(counted("slate_crafting.tree.island.title", fold.steps, fold.steps).method_27694(s -> s.method_36139(TreePaint.text() & 0xFFFFFF))));
		out.add(line(colored("slate_crafting.tree.island.done", fold.complete() ? TreePaint.success() : TreePaint.muted(),
				fold.done, fold.steps)));
		if (fold.ready)
			out.add(line(colored("slate_crafting.tree.island.ready", TreePaint.vanilla() ? 0xFFFFFF55 : TreePaint.accent())));

		if (!fold.raws.isEmpty()) {
			out.add(line(colored("slate_crafting.tree.island.raws", TreePaint.dim())));
			// At most eight raw materials are listed.
			int listed = 0;
			for (TreeFigures.Raw raw : fold.raws) {
				// The counter is checked before it is incremented, so with ten raws the first
				// eight are listed and the ninth pass adds "more" with a count of 2; with exactly
				// eight raws, the loop ends without that line.
				if (listed++ == 8) {
					out.add(line(colored("slate_crafting.tree.island.more", TreePaint.dim(), fold.raws.size() - 8)));
					break;
				}
				// A chance of 1 means these amounts are never scaled; the tilde marks only a
				// wanted amount that is estimated.
				String count = amount(raw.ingredient, raw.have(), 1f) + " / " + (raw.estimated ? "~" : "")
						+ amount(raw.ingredient, raw.wanted, 1f);
				out.add(line(class_2561.method_43470("  " + count + "  ")
						.method_27694(s -> s.method_36139((raw.missing > 0L ? TreePaint.warning() : TreePaint.success()) & 0xFFFFFF))
						.method_10852(TreeActions.name(raw.ingredient).method_27661().method_27694(s -> s.method_36139(TreePaint.muted() & 0xFFFFFF)))));
			}
		}
		if (EmiConfig.helpLevel.has(HelpLevel.NORMAL))
			out.add(line(colored("slate_crafting.tree.island.keys", TreePaint.dim())));
		return out;
	}
}
