// Stand-in for Minecraft's FeatureFlagSet: a set of enabled feature flags (experiments), by name.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }

    public boolean isEmpty() {
        return this.flags.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof FeatureFlagSet that && this.flags.equals(that.flags);
    }

    @Override
    public int hashCode() {
        return this.flags.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + this.flags;
    }
}
