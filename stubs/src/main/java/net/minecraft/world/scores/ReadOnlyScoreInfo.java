// Stand-in for Minecraft's ReadOnlyScoreInfo: a score's value and its own number format.
package net.minecraft.world.scores;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;

import org.jetbrains.annotations.Nullable;

public interface ReadOnlyScoreInfo {
    int value();

    @Nullable
    default NumberFormat numberFormat() {
        return null;
    }

    /** The value in its own format, else {@code fallback}; a missing score is written as 0. */
    static MutableComponent safeFormatValue(@Nullable ReadOnlyScoreInfo info, @Nullable NumberFormat fallback) {
        NumberFormat f = info != null && info.numberFormat() != null ? info.numberFormat()
                : fallback != null ? fallback : StyledFormat.NO_STYLE;
        return f.format(info == null ? 0 : info.value());
    }
}
