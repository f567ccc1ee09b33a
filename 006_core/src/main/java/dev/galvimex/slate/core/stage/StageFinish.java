/*
 * Holds mutable settings for a take's finish, starting from the field defaults. Each setter
 * changes this instance and returns it, so calls can be chained. cinematic keeps the defaults as
 * they are, while glow drops the vignette and lowers bloom.
 */
package dev.galvimex.slate.core.stage;

/// Settings for the finish of a take: bloom, vignette, grading and grain.
public final class StageFinish {
	public float bloom = 0.42F;
	public float threshold = 0.8F;
	public float spread = 1.6F;

	public float vignette = 0.34F;

	public float contrast = 1.07F;
	public float saturation = 1.12F;

	public float warmth = 0.012F;

	/**
	 * Both arrays start at zero, and their setters write r, g and b in place, so anyone holding an
	 * array sees later changes.
	 */
	public final float[] shadows = new float[3];
	public final float[] highlights = new float[3];

	/**
	 * Starts at zero. The setter clamps negatives, so grain(-0.5F) stores 0.0F, but writing the
	 * field directly is not clamped.
	 */
	public float grain;

	public static StageFinish cinematic() {
		return new StageFinish();
	}

	public StageFinish shadows(float r, float g, float b) {
		shadows[0] = r;
		shadows[1] = g;
		shadows[2] = b;
		return this;
	}

	public StageFinish highlights(float r, float g, float b) {
		highlights[0] = r;
		highlights[1] = g;
		highlights[2] = b;
		return this;
	}

	/// Negative amounts are taken as zero.
	public StageFinish grain(float amount) {
		grain = Math.max(0.0F, amount);
		return this;
	}

	public StageFinish contrast(float amount) {
		contrast = amount;
		return this;
	}

	public StageFinish saturation(float amount) {
		saturation = amount;
		return this;
	}

	public StageFinish threshold(float value) {
		threshold = value;
		return this;
	}

	public StageFinish spread(float steps) {
		spread = steps;
		return this;
	}

	/// A finish without vignette and with a softer bloom.
	public static StageFinish glow() {
		// Only vignette and bloom change here, from 0.34 to 0.0 and from 0.42 to 0.34.
		var f = new StageFinish();
		f.vignette = 0.0F;
		f.bloom = 0.34F;
		return f;
	}

	public StageFinish bloom(float amount) {
		bloom = amount;
		return this;
	}

	public StageFinish vignette(float amount) {
		vignette = amount;
		return this;
	}

	public StageFinish warmth(float amount) {
		warmth = amount;
		return this;
	}
}
