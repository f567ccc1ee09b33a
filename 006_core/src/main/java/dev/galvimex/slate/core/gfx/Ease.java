package dev.galvimex.slate.core.gfx;

/**
 * An easing curve: maps linear progress {@code t} (0..1) to eased progress, 0 at the start and 1
 * at the end. {@link Anim} runs its blends through one.
 */
@FunctionalInterface
public interface Ease {

    /** A fast start with a gentle landing: {@code 1 - (1 - t)^3}; at t = 0.5 it reads 0.875. */
    Ease OUT_CUBIC = t -> {
        float out = 1f - t;
        return 1f - out * out * out;
    };

    /** Overshoots a little past the end, then settles back: the standard back curve (c = 1.70158). */
    Ease OUT_BACK = t -> {
        // c1 sets how far the curve overshoots. At t = 0 it gives 1 - 2.70158 + 1.70158 = 0, and
        // at t = 1 (u = 0) it gives exactly 1.
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    };

    /** Slow at both ends, fast in the middle: the cubic in-out curve; at t = 0.5 it reads 0.5. */
    Ease IN_OUT_CUBIC = t -> t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;

    /** No easing: the progress as it is. */
    Ease LINEAR = t -> t;

    /** The eased progress for linear progress {@code t}. */
    float apply(float t);
}
