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

    /** The eased progress for linear progress {@code t}. */
    float apply(float t);
}
