package dev.galvimex.slate.menu.client.lookat;

/** One value that eases toward a target. */
final class Glide {
	float value;
	float target;

	private boolean begun;

	/**
	 * The first target also becomes the value, so a fresh glide starts in place instead of easing
	 * in from zero.
	 */
	void to(float where) {
		target = where;
		if (!begun) {
			begun = true;
			value = where;
		}
	}

	void snap(float where) {
		begun = true;
		target = where;
		value = where;
	}

	/** Closes {@code share} of the remaining gap; once it lands it sits exactly on the target. */
	float step(float share) {
		float left = target - value;
		// A share of 1 or more, or a gap under 0.004, lands exactly so the value never creeps
		// forever toward the target.
		if (share >= 1.0F || Math.abs(left) < 0.004F) {
			value = target;
			return value;
		}
		value += left * share;
		return value;
	}
}
