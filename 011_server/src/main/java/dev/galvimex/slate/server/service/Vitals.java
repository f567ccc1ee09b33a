package dev.galvimex.slate.server.service;

import net.minecraft.class_1702;
import net.minecraft.class_3222;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hunger and thirst of a player as they were read, held so that nothing lowers them.
 *
 * Food and saturation are put back when they drop, exhaustion when it rises; gains are kept.
 * Health is not touched.
 */
final class Vitals {

	// the most exhaustion that is held
	private static final float DROP = 4.0F;

	private int food;
	private float saturation;
	private float exhaustion;
	@Nullable
	private final float[][] thirst;

	private Vitals(@NotNull final class_3222 player) {

		final class_1702 hunger = player.method_7344();
		this.food = hunger.method_7586();
		this.saturation = hunger.method_7589();
		// Capped at DROP, so a player read with more exhaustion is held to at most that much from
		// the start.
		this.exhaustion = Math.min(hunger.method_35219(), DROP);
		this.thirst = Thirst.read(player);
	}

	static @NotNull Vitals of(@NotNull final class_3222 player) {

		return new Vitals(player);
	}

	/// Puts back what was lost since the last call; anything gained is kept as the new value.
	void hold(@NotNull final class_3222 player) {

		final class_1702 hunger = player.method_7344();
		// Each value is compared with the one held, not with its own bound, so a gain raises what
		// later drops are put back to.
		if(hunger.method_7586() < this.food) {

			hunger.method_7580(this.food);
		} else {

			this.food = hunger.method_7586();
		}
		if(hunger.method_7589() < this.saturation) {

			hunger.method_7581(this.saturation);
		} else {

			this.saturation = hunger.method_7589();
		}
		// Exhaustion runs the other way: a rise is the loss, so it is put back, and a fall becomes
		// the new held value.
		if(hunger.method_35219() > this.exhaustion) {

			hunger.method_35218(this.exhaustion);
		} else {

			this.exhaustion = hunger.method_35219();
		}
		if(this.thirst != null) {

			Thirst.hold(player, this.thirst);
		}
	}
}
