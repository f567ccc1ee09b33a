package dev.galvimex.slate.config.option;

/**
 * The bounds of a number row: its slider runs from {@code min} to {@code max} in steps of
 * {@code step}.
 */
public record NumberRange(double min, double max, double step) {

  /**
   * The value brought into the range: clamped to [min, max] and, with a positive step, moved to
   * the nearest step counted from {@code min}.
   */
  public double clamp(double value) {
    // Caught first: Math.max and Math.min carry a NaN through to the result.
    if (Double.isNaN(value)) return min;
    double v = Math.max(min, Math.min(max, value));
    if (step > 0) {
      // For min 1, step 2: 8.2 gives round(3.6) = 4, so 9; 99 clamps to 10, snaps to 11, then is
      // held at 10.
      v = min + Math.round((v - min) / step) * step;
      // Rounding to a step can overshoot a max that is not on the grid.
      v = Math.min(max, v);
    }
    return v;
  }
}
