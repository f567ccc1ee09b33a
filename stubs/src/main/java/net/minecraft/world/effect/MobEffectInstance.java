// Stand-in for Minecraft's MobEffectInstance: one status effect on an entity, with its duration
// (ticks) and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public Holder<MobEffect> getEffect() {
        return this.effect;
    }

    public int getDuration() {
        return this.duration;
    }

    /** The duration that never runs out. */
    public static final int INFINITE_DURATION = -1;

    private boolean ambient;
    private boolean showIcon = true;

    public boolean isInfiniteDuration() {
        return this.duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !this.isInfiniteDuration() && this.duration <= ticks;
    }

    /** Whether the effect comes from a beacon or conduit around the entity. */
    public boolean isAmbient() {
        return this.ambient;
    }

    public boolean showIcon() {
        return this.showIcon;
    }

    /** The order effects are listed in: beacon ones after the rest, then endless after timed, then by time left. */
    @Override
    public int compareTo(MobEffectInstance other) {
        // Minecraft's skips duration when both are ambient or both exceed 32147 ticks; this always
        // compares it.
        int c = Boolean.compare(this.ambient, other.ambient);
        if (c == 0) c = Boolean.compare(this.isInfiniteDuration(), other.isInfiniteDuration());
        if (c == 0) c = Integer.compare(this.duration, other.duration);
        return c != 0 ? c : Integer.compare(this.effect.value().getColor(), other.effect.value().getColor());
    }
}
