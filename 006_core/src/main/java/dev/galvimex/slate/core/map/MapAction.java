package dev.galvimex.slate.core.map;

import dev.galvimex.slate.core.gfx.Icon;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * One thing offered on a {@link MapPoint}'s popup. The module only supplies
 * what is shown and what happens when it is picked.
 *
 * @param enabled a disabled action stays listed but will not react
 * @param tip     when disabled, the line that says why — {@code null} when there
 *                is nothing useful to add
 */
public record MapAction(String id, class_2561 label, @Nullable Icon icon, Runnable run, boolean danger, boolean enabled,
						@Nullable class_2561 tip) {

	public static MapAction of(String id, class_2561 label, @Nullable Icon icon, Runnable run) {
		// Plain actions are enabled, not dangerous, and carry no tip.
		return new MapAction(id, label, icon, run, false, true, null);
	}

	public static MapAction danger(String id, class_2561 label, @Nullable Icon icon, Runnable run) {
		return new MapAction(id, label, icon, run, true, true, null);
	}

	/** The same action, listed but not reacting, saying why. */
	public MapAction disabled(class_2561 why) {
		return new MapAction(id, label, icon, run, danger, false, why);
	}

	/** {@code null} when it has no symbol. */
	@Override
	public @Nullable Icon icon() {
		return icon;
	}

	/** {@code null} when there is nothing to add. */
	@Override
	public @Nullable class_2561 tip() {
		return tip;
	}
}
