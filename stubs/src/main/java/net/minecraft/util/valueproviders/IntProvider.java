// Stand-in for Minecraft's IntProvider: a whole number drawn from a rule (here: uniform between two bounds).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    public abstract int sample(RandomSource random);

    public abstract int getMinValue();

    public abstract int getMaxValue();
}
